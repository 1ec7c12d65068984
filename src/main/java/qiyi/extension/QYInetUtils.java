/*
 * Copies the DNS type from a connection's route address onto an OkHttp call; only a private
 * constructor exists, so the class is never instantiated.
 */
package qiyi.extension;

import java.net.InetSocketAddress;

import okhttp3.Call;
import okhttp3.RealCall;
import okhttp3.internal.connection.RealConnection;

public class QYInetUtils {


    private QYInetUtils() {
    }

    public static void recordDnsType(Call call, RealConnection connection) {
        // Without a route there is no socket address to inspect, and the call is left unchanged,
        // as it also is when either type check below fails.
        if (connection.route() == null) {
            return;
        }
        InetSocketAddress inetSocketAddress = connection.route().socketAddress();
        if (call instanceof RealCall && inetSocketAddress instanceof QYInetSocketAddress) {
            ((RealCall) call).setDnsType(((QYInetSocketAddress) inetSocketAddress).getType());
        }
    }

}
