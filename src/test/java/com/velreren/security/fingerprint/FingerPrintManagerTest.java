/*
 * Tests getting the fingerprint (dfp) against a local FingerPrintServer: the first request,
 * caching, expiry and renewal, falling back to a backup-IP list when the sign host cannot be
 * reached, failure reporting, and the collected environment info and signed payload. setUp starts
 * the server, points the sign, backup-IP and HTTP-DNS system properties at it, clears
 * FingerPintHelper's statics, and configures the delegate with a fixed device id and a post hook
 * that runs work on the calling thread. Each Result latch takes one callback, and tearDown stops
 * the server and clears the properties.
 */
package com.velreren.security.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.cache.LocalFingerPrintCacheHelper;
import com.velreren.security.fingerprint.entity.FingerPrintData;
import com.velreren.security.fingerprint.utils.FingerPintHelper;
import com.velreren.security.fingerprint.utils.FingerPrintOuterUtils;
import com.velreren.security.fingerprint.utils.FingerPrintUtils;
import com.velreren.security.fingerprint.wrapper.FingerPrintDelegate;
import com.velreren.security.fingerprint.wrapper.FpConfigure;
import com.velreren.security.fingerprint.wrapper.info.FpDeviceInfoImpl;
import com.velreren.security.fingerprint.wrapper.schedule.IFingerPrintAsyncPost;
import com.velreren.security.fingerprint.wrapper.sp.FpSpHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.FingerPrintServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FingerPrintManagerTest {

    private FingerPrintServer server;
    private Application app;

    /** Records the one outcome of a fingerprint request. */
    private static class Result implements Callback<String> {
        /**
         * A count of one, so await returns after whichever of onSuccess or onFailed comes first;
         * the fields are volatile because a callback may run on another thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String success;
        volatile String failed;

        @Override
        public void onSuccess(String result) {
            success = result;
            done.countDown();
        }

        @Override
        public void onFailed(String result) {
            failed = result;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test if no callback arrives within 30 s, and returns this so the caller
            // can read a field directly.
            assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = FingerPrintServer.start();
        System.setProperty("fingerprint.sign.url", server.url(FingerPrintServer.SIGN_PATH));
        System.setProperty("fingerprint.backupip.url", server.url(FingerPrintServer.IPS_PATH));
        System.setProperty("fingerprint.httpdns.servers", "[\"" + server.url("").substring("http://".length()) + "\"]");
        // These statics persist across tests in one sandbox, so dfp, ttl, expirtTime, dim,
        // lastSaveTime and liteDim are cleared.
        FingerPintHelper.dfp = null;
        FingerPintHelper.ttl = null;
        FingerPintHelper.expirtTime = null;
        FingerPintHelper.dim = null;
        FingerPintHelper.lastSaveTime = 0L;
        FingerPintHelper.liteDim = null;
        app = RuntimeEnvironment.getApplication();
        // Hooks: a host-supplied device id, and posted work run at once on the caller's thread.
        FingerPrintDelegate.getInstance().setFpConfig(app, new FpConfigure.Builder()
                .fpDeviceInfo(new FpDeviceInfoImpl() {
                    @Override
                    public String getDeviceId(Context context) {
                        return "qy-test";
                    }
                })
                .asyncPost(new IFingerPrintAsyncPost() {
                    @Override
                    public void asyncPostRunnable(Runnable runnable) {
                        // Running posted work inline makes it synchronous, so a job posted by one
                        // call has finished before the next line of the test runs.
                        runnable.run();
                    }
                })
                .build());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("fingerprint.sign.url");
        System.clearProperty("fingerprint.backupip.url");
        System.clearProperty("fingerprint.httpdns.servers");
    }

    /**
     * Binds an ephemeral port and closes it at once, giving a port where nothing listens, so
     * connections to it are refused.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The error record is written just after the callback, so it is waited for. */
    private boolean errorRecordHas(String text) throws Exception {
        File f = new File(app.getFilesDir(), "finger/dfp_error");
        // Checks up to 100 times at 100 ms intervals, about 10 s, and returns false instead of
        // failing so that the caller's assertTrue reports the result.
        for (int i = 0; i < 100; i++) {
            if (f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void requestCachesFingerPrintAndExpiredCacheIsRenewed() throws Exception {
        Result first = new Result();
        // With nothing cached, the call returns "" at once and the dfp arrives through the
        // callback.
        assertEquals("", FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(app, first));
        String dfp = first.await().success;
        assertTrue(dfp != null && !dfp.isEmpty());
        Map<String, String> sent = server.signRequests().get(0);
        // The first request sends an empty dfp and the platform ANDROID.
        assertEquals("", sent.get("dfp"));
        assertEquals("ANDROID", sent.get("plat"));
        assertEquals(dfp, FingerPintHelper.dfp);
        assertEquals(dfp, FpSpHelper.get(app, "DFP_DEV_FP", null));

        // cached: answered at once, no new request
        Result second = new Result();
        // A cached dfp is returned synchronously, and the callback has already fired, since
        // second.success is read without awaiting.
        assertEquals(dfp, FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(app, second));
        assertEquals(dfp, second.success);
        assertEquals(1, server.signRequests().size());

        // memory cleared: from preferences; preferences emptied as well: from the file
        FingerPintHelper.dfp = null;
        assertEquals(dfp, FingerPrintOuterUtils.getCacheDfp(app));
        FingerPintHelper.dfp = null;
        // With memory and preferences both empty, only the file copy is left to supply the dfp.
        FpSpHelper.set(app, "DFP_DEV_FP", "");
        assertEquals(dfp, FingerPrintOuterUtils.getCacheDfp(app));

        // expired in memory and preferences: not used, and a new request renews the old dfp
        long stale = System.currentTimeMillis() - FingerPrintServer.TTL_MILLIS - 1000;
        FingerPintHelper.lastSaveTime = stale;
        FpSpHelper.set(app, "DFP_DEV_FP", dfp);
        FpSpHelper.set(app, "DFP_LAST_GET_TIME", String.valueOf(stale));
        assertEquals("", FingerPrintOuterUtils.getCacheDfp(app));
        Result third = new Result();
        assertEquals("", FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(app, third));
        assertEquals(dfp, third.await().success);
        assertEquals(2, server.signRequests().size());
        // The renewal request carries the old dfp, and the server answers with the same one.
        assertEquals(dfp, server.signRequests().get(1).get("dfp"));
        assertEquals(dfp, FingerPrintOuterUtils.getCacheDfp(app));
    }

    @Test
    public void unreachableSignHostIsReachedThroughBackupIp() throws Exception {
        // The sign host does not resolve: the first request and the retry fail, then the backup
        // IP list is fetched and the DNS policy sends the third request to a listed IP.
        String url = server.url(FingerPrintServer.SIGN_PATH).replace("127.0.0.1", "dfp-sign.invalid");
        System.setProperty("fingerprint.sign.url", url);
        Result result = new Result();
        FingerPrintOuterUtils.init(app, result);
        String dfp = result.await().success;
        assertTrue(dfp != null && !dfp.isEmpty());
        assertEquals(1, server.ipRequests());
        assertEquals(1, FingerPrintUtils.getCloudIpNum(app));
        assertEquals("127.0.0.1", FingerPrintUtils.getCloudIp(app, 0));
        assertEquals(1, server.signRequests().size());
        assertEquals(dfp, FingerPrintOuterUtils.getCacheDfp(app));
    }

    @Test
    public void storedBackupIpsAreUsedWhenSignHostIsUnreachable() throws Exception {
        // With an IP list already stored, no backup-IP fetch is expected (ipRequests stays 0).
        FingerPrintUtils.setCloudIpNum(app, 1);
        FingerPrintUtils.setCloudIp(app, Collections.singletonList("127.0.0.1"));
        System.setProperty("fingerprint.sign.url", server.url(FingerPrintServer.SIGN_PATH).replace("127.0.0.1", "dfp-sign.invalid"));
        Result result = new Result();
        FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(app, result);
        String dfp = result.await().success;
        assertTrue(dfp != null && !dfp.isEmpty());
        assertEquals(0, server.ipRequests());
        assertEquals(1, server.signRequests().size());
    }

    @Test
    public void failureOnBackupIpReportsAndRecordsError() throws Exception {
        System.setProperty("fingerprint.sign.url", "http://127.0.0.1:" + deadPort() + FingerPrintServer.SIGN_PATH);
        Result result = new Result();
        FingerPrintOuterUtils.init(app, result);
        assertNull(result.await().success);
        assertTrue(result.failed, result.failed.contains("127.0.0.1"));
        assertEquals(1, server.ipRequests());
        assertTrue(errorRecordHas("dfp data responsed failed"));
        assertEquals("", FingerPrintOuterUtils.getCacheDfp(app));
    }

    @Test
    public void unreachableBackupIpSourceReportsAndRecordsError() throws Exception {
        // Both URLs share the refused port, so the IP list cannot be fetched, the callback gets
        // "get remote Ip failed", and no IP count is stored.
        int dead = deadPort();
        System.setProperty("fingerprint.sign.url", "http://127.0.0.1:" + dead + FingerPrintServer.SIGN_PATH);
        System.setProperty("fingerprint.backupip.url", "http://127.0.0.1:" + dead + FingerPrintServer.IPS_PATH);
        Result result = new Result();
        FingerPrintOuterUtils.init(app, result);
        assertEquals("get remote Ip failed", result.await().failed);
        assertTrue(errorRecordHas("get remote Ip failed"));
        assertEquals(0, FingerPrintUtils.getCloudIpNum(app));
    }

    @Test
    public void envInfoIsCollectedStoredAndSigned() throws Exception {
        // nothing stored: "" now, collected by the posted job
        assertEquals("", FingerPrintOuterUtils.getCachedDeviceInfo(app));
        String dim = FingerPrintOuterUtils.getCachedDeviceInfo(app);
        // dim is Base64 (NO_WRAP) JSON holding the model, the device id from the hook as qyid and
        // retry 0, and the same text is written to files/finger/dev_env_data.
        JSONObject env = new JSONObject(new String(Base64.decode(dim, Base64.NO_WRAP), "UTF-8"));
        assertEquals(Build.MODEL, env.getString("model"));
        assertEquals("qy-test", env.getString("qyid"));
        assertEquals(0, env.getInt("retry"));
        assertEquals(dim, new String(Files.readAllBytes(new File(app.getFilesDir(), "finger/dev_env_data").toPath()), "UTF-8"));

        // a retry collection is handed back but not stored
        String retry = FingerPrintManager.getInstance().getEnvInfo(app, true);
        assertEquals(1, new JSONObject(new String(Base64.decode(retry, Base64.NO_WRAP), "UTF-8")).getInt("retry"));
        assertEquals(dim, FpSpHelper.get(app, "DFP_DEV_ENV_INFO", null));

        // The statics are seeded with a dfp valid for 60 s, so getAllFingerPrintInfo can use it
        // from memory.
        long now = System.currentTimeMillis();
        FingerPintHelper.dfp = "dfp-1";
        FingerPintHelper.ttl = "60000";
        FingerPintHelper.expirtTime = String.valueOf(now + 60000);
        FingerPintHelper.lastSaveTime = now;
        JSONObject all = FingerPrintManager.getInstance().getAllFingerPrintInfo(app);
        assertEquals("dfp-1", all.getString("dfp"));
        assertEquals(dim, all.getString("dim"));
        // sig is the server's HMAC over dfp + dim + "ANDROID" + "6.0" joined together; the
        // assertNotEquals checks that the last two parts are included.
        assertEquals(FingerPrintServer.hmac("dfp-1" + dim + "ANDROID" + "6.0"), all.getString("sig"));
        assertNotEquals(all.getString("sig"), FingerPrintServer.hmac("dfp-1" + dim));
        // A second call returns the same object, so the payload is kept once it has been built.
        assertSame(all, FingerPrintManager.getInstance().getAllFingerPrintInfo(app));
    }

    @Test
    public void payloadBuiltBeforeAnythingIsCachedIsBuiltAgainLater() throws Exception {
        // first launch: nothing cached yet, so the payload is empty; the env info is collected now
        JSONObject early = FingerPrintManager.getInstance().getAllFingerPrintInfo(app);
        assertEquals("", early.getString("dfp"));
        assertEquals("", early.getString("dim"));
        Result result = new Result();
        FingerPrintOuterUtils.init(app, result);
        String dfp = result.await().success;
        // The empty early payload is not kept: after init the call returns the new dfp and the
        // stored dim.
        JSONObject later = FingerPrintManager.getInstance().getAllFingerPrintInfo(app);
        assertEquals(dfp, later.getString("dfp"));
        assertEquals(FingerPrintOuterUtils.getCachedDeviceInfo(app), later.getString("dim"));
        assertTrue(later.getString("dim").length() > 0);
    }

    @Test
    public void newFingerPrintFileWinsOverLegacyFile() throws Exception {
        // a file left directly under files by an earlier version, then a new fingerprint written
        long now = System.currentTimeMillis();
        // Base64 JSON with dfp, exp_time, ttl and last_time, unexpired, written to
        // files/fingerprint.
        String legacy = "{\"dfp\":\"old-dfp\",\"exp_time\":\"" + (now + 60000) + "\",\"ttl\":\"60000\",\"last_time\":" + now + "}";
        Files.write(new File(app.getFilesDir(), "fingerprint").toPath(), Base64.encodeToString(legacy.getBytes("UTF-8"), Base64.NO_WRAP).getBytes("UTF-8"));
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(app);
        helper.writeFingerPrintToFile(new FingerPrintData("new-dfp", String.valueOf(now + 60000), "60000"), now);
        // Both entries are unexpired, and the test expects the newly written one to be read.
        assertEquals("new-dfp", helper.readFingerPrintFromFile());
    }

    @Test
    public void requestFailingWithoutMessageEscalatesAndReports() throws Exception {
        // a sign host that drops the connection in the middle of a chunked answer
        final ServerSocket dropping = new ServerSocket(0);
        final AtomicInteger connections = new AtomicInteger();
        // Accepts connections until the socket closes: reads once from the request, answers with
        // headers that announce a chunked body, then closes without sending any chunk, so the
        // client's body ends early with no error message.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        try (Socket s = dropping.accept()) {
                            connections.incrementAndGet();
                            InputStream in = s.getInputStream();
                            byte[] buf = new byte[8192];
                            in.read(buf);
                            OutputStream out = s.getOutputStream();
                            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes("UTF-8"));
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.start();
        try {
            System.setProperty("fingerprint.sign.url", "http://127.0.0.1:" + dropping.getLocalPort() + FingerPrintServer.SIGN_PATH);
            Result result = new Result();
            FingerPrintOuterUtils.init(app, result);
            assertNull(result.await().success);
            assertEquals(1, server.ipRequests());
            // Three connections: the first request, its retry, and the request sent after the
            // backup-IP fetch, which reaches the same port.
            assertEquals(3, connections.get());
            assertTrue(errorRecordHas("dfp data responsed failed"));
        } finally {
            // Closing the server socket makes accept throw, which ends the thread's loop.
            dropping.close();
        }
    }
}
