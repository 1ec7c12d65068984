/*
 * Tests crash handling end to end under Robolectric. BingoTestSupport supplies stub log and
 * pingback servers and records the handlers that crashes are chained to; BingoTestSupport.start
 * brings the library up with a network flag. A crash writes a raw .jca report, raises a per-day
 * counter, can back up to external storage, stores a JSON log for upload and sends a pingback.
 * Later starts upload the stored logs and resend failed pingbacks. Some tests swap the static
 * BingoPingBack.POSTURLMSG to force failures and restore it afterwards.
 */
package com.iqiyi.game.bingo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.pingback.BingoPingBack;
import com.iqiyi.game.bingo.pingback.DateUtil;
import com.iqiyi.game.bingo.pingback.PingBackController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.iqiyi.game.bingo.BingoTestSupport.await;
import static com.iqiyi.game.bingo.BingoTestSupport.read;
import static com.iqiyi.game.bingo.BingoTestSupport.uploadFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BingoCrashReportTest {
    private Context context;
    private BingoTestSupport support;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        support = new BingoTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Calls the installed default handler directly instead of throwing, so the test thread
     * survives. The last entry in support.chained must be this exception, which proves the handler
     * passes crashes on to the one it replaced.
     */
    private void crash(String message) {
        RuntimeException ex = new IllegalStateException(message);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
        assertSame(ex, support.chained.get(support.chained.size() - 1));
    }

    /**
     * The counter file's name carries the current date in yyyy-MM-dd form, and the file holds that
     * day's crash count as text.
     */
    private File counterFile() {
        return new File(StorageConfigMgr.getInstance().getBingoUploadDir(),
                "java_report_info_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    @Test
    public void javaCrash_isWrittenCountedBackedUpStoredAndPingedBack() throws Exception {
        // Turns on the external backup through the crash_policy preference before start.
        context.getSharedPreferences("crash_policy", Context.MODE_PRIVATE).edit().putBoolean("backupToExternal", true).commit();
        // Going by the test names, false means mobile data and true means Wi-Fi, so no upload pass
        // runs here.
        BingoTestSupport.start(context, false);

        crash("boom");

        // With false, uploadFiles lists the raw reports; with true, it lists the logs stored for
        // upload.
        List<File> jca = uploadFiles(".jca", false);
        assertEquals(1, jca.size());
        assertTrue(read(jca.get(0)).contains("java.lang.IllegalStateException: boom"));
        // This is the first crash of the day, so the counter reads "1".
        assertEquals("1", read(counterFile()));
        File[] backups = new File(StorageConfigMgr.getInstance().getBingoBackupDir()).listFiles();
        assertEquals(1, backups.length);
        assertTrue(read(backups[0]).contains("boom"));

        List<File> stored = uploadFiles(".jca", true);
        assertEquals(1, stored.size());
        JsonObject log = JsonParser.parseString(read(stored.get(0))).getAsJsonObject();
        assertEquals("java_crash", log.get("bugType").getAsString());
        assertEquals("game", log.get("productType").getAsString());
        assertEquals("4321", log.get("productId").getAsString());
        assertTrue(log.get("logContent").getAsString().contains("boom"));

        // The pingback is sent off the test thread, so the test polls for it.
        await("crash pingback", () -> support.pingbackServer.getPingbacks().size() == 1);
        Map<String, String> pingback = support.pingbackServer.getPingbacks().get(0);
        assertEquals("java_crash", pingback.get("bug_type"));
        assertEquals("4321", pingback.get("game_id2"));
        // log_name ties the pingback to the stored log it announces.
        assertEquals(log.get("logName").getAsString(), pingback.get("log_name"));

        // over today's limit (50): no report, only the backup
        FileOutputStream out = new FileOutputStream(counterFile());
        // 51 is past the limit of 50, so the second crash is only backed up. The counter stays at
        // 51, the stored logs stay at one and the backups rise to two.
        out.write("51".getBytes());
        out.close();
        crash("again");
        assertEquals(1, uploadFiles(".jca", true).size());
        assertEquals("51", read(counterFile()));
        assertEquals(2, new File(StorageConfigMgr.getInstance().getBingoBackupDir()).listFiles().length);
    }

    @Test
    public void storedLogs_keptOnMobileData_uploadedOnWifi_acceptedDeletedRejectedKept() throws Exception {
        BingoTestSupport.start(context, false);
        crash("boom");
        File stored = uploadFiles(".jca", true).get(0);
        // A second stored log whose body is not JSON, for the log server to reject.
        File rejected = new File(stored.getParentFile(), "broken_1_to_upload.jca");
        FileOutputStream out = new FileOutputStream(rejected);
        out.write("not json".getBytes());
        out.close();
        // the upload pass deletes files it doesn't know at once, before its uploads run
        File unknown = new File(stored.getParentFile(), "unknown.txt");
        new FileOutputStream(unknown).close();

        // On mobile data no upload pass runs, so the unknown file survives and nothing reaches the
        // log server.
        BingoTestSupport.start(context, false);
        assertTrue(unknown.exists());
        assertTrue(support.logServer.getLogs().isEmpty());

        BingoTestSupport.start(context, true);
        // Checked right after start with no waiting, since the deletion comes before the uploads.
        assertFalse(unknown.exists());

        // Accepted logs are deleted, so the stored file disappearing marks the end of its upload.
        await("both uploads answered", () -> support.logServer.getLogs().size() == 1
                && support.logServer.getRejected() == 1 && !stored.exists());
        JsonObject log = support.logServer.getLogs().get(0);
        assertEquals("java_crash", log.get("bugType").getAsString());
        assertTrue(log.get("logContent").getAsString().contains("java.lang.IllegalStateException: boom"));
        // A log the server rejected stays on disk.
        assertTrue(rejected.exists());
        assertEquals(Collections.emptyList(), uploadFiles(".jca", false));
        // The upload pass leaves the daily counter in place.
        assertTrue(counterFile().exists());
    }

    @Test
    public void failedPingbacks_areQueuedUnderToday_andResentOnNextStart() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port where connections are
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String live = BingoPingBack.POSTURLMSG;
        BingoPingBack.POSTURLMSG = "http://127.0.0.1:" + closed.getLocalPort() + "/v5/yx/";
        closed.close();
        BingoTestSupport.start(context, false);
        SharedPreferences cache = context.getSharedPreferences("PingBackFailureCacheBingo", Context.MODE_PRIVATE);

        PingBackController.getInstance().crashPingback(context, Collections.singletonMap("bug_type", "first"));
        // Each failed pingback lands in the PingBackFailureCacheBingo preferences under the
        // current day's key.
        await("first queued", () -> cache.getString(DateUtil.getToday(), "").contains("bug_type=first"));
        PingBackController.getInstance().crashPingback(context, Collections.singletonMap("bug_type", "second"));
        await("second queued", () -> cache.getString(DateUtil.getToday(), "").contains("bug_type=second"));

        BingoPingBack.POSTURLMSG = live;
        // Restarting with the live URL triggers the resend of the queue.
        BingoTestSupport.start(context, false);

        // the head goes out at start, the rest after its success
        await("queued pingbacks resent", () -> support.pingbackServer.getPingbacks().size() == 2);
        assertEquals("first", support.pingbackServer.getPingbacks().get(0).get("bug_type"));
        assertEquals("second", support.pingbackServer.getPingbacks().get(1).get("bug_type"));
        await("queue emptied", () -> cache.getAll().isEmpty());
        // Once the queue is empty, the current day's key is removed rather than left as an empty
        // string.
        assertFalse(cache.contains(DateUtil.getToday()));
    }

    @Test
    public void pingbacksFailingTogether_eachQueueTheMapTheySent() throws Exception {
        // A backlog of 2 lets both connections wait. The socket timeout limits each accept to 15
        // seconds, so a missing request fails the test instead of hanging it.
        ServerSocket failing = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        failing.setSoTimeout(15000);
        String live = BingoPingBack.POSTURLMSG;
        BingoPingBack.POSTURLMSG = "http://127.0.0.1:" + failing.getLocalPort() + "/v5/yx/";
        try {
            BingoTestSupport.start(context, false);
            SharedPreferences cache = context.getSharedPreferences("PingBackFailureCacheBingo", Context.MODE_PRIVATE);

            PingBackController.getInstance().crashPingback(context, Collections.singletonMap("bug_type", "first"));
            PingBackController.getInstance().crashPingback(context, Collections.singletonMap("bug_type", "second"));
            // both requests are out before either answer comes back
            Socket[] requests = {failing.accept(), failing.accept()};
            for (Socket request : requests) {
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
                // Reads the request headers up to the blank line before answering.
                while (!in.readLine().isEmpty()) {
                }
                // A 500 with an empty body makes each pingback fail.
                request.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                request.close();
            }

            // Queued entries share one string separated by "∑". Two parts means each failing
            // request queued its own map and neither overwrote the other.
            await("both queued", () -> cache.getString(DateUtil.getToday(), "").split("∑").length == 2);
            String queued = cache.getString(DateUtil.getToday(), "");
            assertTrue(queued, queued.contains("bug_type=first") && queued.contains("bug_type=second"));
        } finally {
            BingoPingBack.POSTURLMSG = live;
            failing.close();
        }
    }
}
