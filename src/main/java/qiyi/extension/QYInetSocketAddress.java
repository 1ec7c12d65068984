/*
 * An InetSocketAddress carrying an extra int type fixed at construction, which QYInetUtils copies
 * onto the call using this address.
 */
package qiyi.extension;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class QYInetSocketAddress extends InetSocketAddress {

    private int type = 0;

    public QYInetSocketAddress(InetAddress inetAddress, int port, int type) {
        super(inetAddress, port);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
