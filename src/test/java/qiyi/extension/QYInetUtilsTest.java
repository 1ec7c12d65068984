/*
 * Tests QYInetUtils.recordDnsType: a connection whose route targets a QYInetSocketAddress must
 * copy that address's dns type onto the RealCall, while a plain InetSocketAddress or a connection
 * with no route must leave the call's type as it was. newCall and connectionTo build these inputs
 * from one shared client and a fresh connection pool.
 */
package qiyi.extension;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Address;
import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.Route;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RealConnectionPool;

public class QYInetUtilsTest {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static RealCall newCall() {
        return new RealCall(CLIENT, new Request.Builder().url("http://game.test/").build());
    }

    /**
     * A null socketAddress gives a connection whose route field has been cleared, so both the
     * route and the no-route cases can be tested.
     */
    private static RealConnection connectionTo(InetSocketAddress socketAddress) {
        Address address = new Address("game.test", 80, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
                Authenticator.NONE, null, Collections.singletonList(Protocol.HTTP_1_1),
                Collections.singletonList(ConnectionSpec.CLEARTEXT), ProxySelector.getDefault());
        Route route = socketAddress == null ? null : new Route(address, java.net.Proxy.NO_PROXY, socketAddress);
        // The RealConnection constructor requires a pool; nothing is put into this one.
        RealConnectionPool pool = new RealConnectionPool(TaskRunner.INSTANCE, 1, 1, TimeUnit.MINUTES);
        if (route != null) {
            return new RealConnection(pool, route);
        }
        // okhttp never builds a connection without a route; clear it to reach the null-route branch
        RealConnection connection = new RealConnection(pool, new Route(address, java.net.Proxy.NO_PROXY,
                InetSocketAddress.createUnresolved("game.test", 80)));
        try {
            Field field = RealConnection.class.getDeclaredField("route");
            field.setAccessible(true);
            field.set(connection, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return connection;
    }

    @Test
    public void dnsTypeOfQyAddressIsPassedToCall() throws Exception {
        // A literal loopback address needs no DNS lookup, so the test does not depend on the
        // network.
        InetAddress ip = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        RealCall call = newCall();
        // The third argument, 3, is the dns type that the call is expected to end up with.
        QYInetUtils.recordDnsType(call, connectionTo(new QYInetSocketAddress(ip, 80, 3)));
        assertEquals(3, call.getDnsType());
    }

    @Test
    public void plainAddressOrNullRouteLeavesTypeUnchanged() throws Exception {
        RealCall call = newCall();
        // A preset of 7 makes an untouched type distinguishable from the field's default of 0.
        call.setDnsType(7);
        QYInetUtils.recordDnsType(call, connectionTo(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 80)));
        assertEquals(7, call.getDnsType());
        // The same call is reused, so the type must also survive the null-route case after the
        // plain-address case.
        QYInetUtils.recordDnsType(call, connectionTo(null));
        assertEquals(7, call.getDnsType());
    }
}
