/*
 * Feeds the ANR handler hand-written trace files and checks what it writes to the upload
 * directory, the daily record file and the pingback server. Each test starts a fresh reporter
 * through BingoTestSupport with mobile data as the active network. writeTrace and writeRecord
 * prepare the trace and the per-day record before each handleTraceFile call. The assertions read
 * the record's first line as the number of ANRs counted today.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonParser;
import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.BingoTestSupport;
import com.iqiyi.game.bingo.config.StorageConfigMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.iqiyi.game.bingo.BingoTestSupport.await;
import static com.iqiyi.game.bingo.BingoTestSupport.read;
import static com.iqiyi.game.bingo.BingoTestSupport.uploadFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnrHandlerTest {
    private Context context;
    private BingoTestSupport support;
    private File trace;
    /**
     * Incremented for every trace written, so each dump carries a different sCount even when the
     * blocked method repeats.
     */
    private int dumps;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        support = new BingoTestSupport();
        BingoTestSupport.start(context, false);
        // One trace file is reused; every writeTrace call overwrites it.
        trace = new File(context.getCacheDir(), "traces.txt");
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** A trace of this process whose main thread waits in the given method; its counters move on each dump. */
    private File writeTrace(String method) throws Exception {
        // The Cmd line carries this process's name from the report parameters, so the trace block
        // names the running process.
        String process = Bingo.getInstance().getReportParams().getProcessName();
        FileOutputStream out = new FileOutputStream(trace);
        // The block has a pid header, a Blocked main thread whose top frame is Game.<method>, and
        // a second waiting thread, followed by the end marker.
        out.write(("\n----- pid 4242 at 2024-01-31 23:59:59 -----\nCmd line: " + process + "\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  | group=\"main\" sCount=" + (++dumps) + "\n  at com.example.Game." + method + "(Game.java:10)\n\n"
                + "\"Thread-2\" prio=5 tid=12 Waiting\n  at java.lang.Object.wait(Native method)\n\n----- end 4242 -----\n").getBytes());
        out.close();
        return trace;
    }

    /**
     * The name is the report tag plus the local date of the run, e.g. the tag followed by
     * 2024-01-31, so the record is per calendar day.
     */
    private File recordFile() {
        return new File(StorageConfigMgr.getInstance().getBingoUploadDir(),
                AnrHandler.REPORT_TAG + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /**
     * The first line holds count, and the second holds the time ago milliseconds before now. For
     * example, writeRecord(51, 60000) records 51 ANRs with the last one a minute ago.
     */
    private void writeRecord(int count, long ago) throws Exception {
        FileOutputStream out = new FileOutputStream(recordFile());
        out.write((count + "\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ago)) + "\n").getBytes());
        out.close();
    }

    @Test
    public void anr_buildsAnrFileFromTrace_storesAndReportsIt() throws Exception {
        AnrHandler.getInstance().handleTraceFile(writeTrace("draw"), "");

        List<File> anr = uploadFiles(".anr", false);
        assertEquals(1, anr.size());
        String content = read(anr.get(0));
        assertTrue(content.contains("at com.example.Game.draw(Game.java:10)"));
        assertTrue(content.contains(">>> Bingo Info <<<"));
        assertTrue(read(recordFile()).startsWith("1\n"));

        // Apart from the raw .anr file, one copy carrying the upload-failed tag holds a JSON
        // report whose bugType is anr.
        List<File> stored = uploadFiles(".anr", true);
        assertEquals(1, stored.size());
        assertEquals("anr", JsonParser.parseString(read(stored.get(0))).getAsJsonObject().get("bugType").getAsString());
        // The pingback is sent asynchronously, so the test polls until the server has received
        // exactly one.
        await("anr pingback", () -> support.pingbackServer.getPingbacks().size() == 1);
        assertEquals("anr", support.pingbackServer.getPingbacks().get(0).get("bug_type"));
    }

    @Test
    public void anr_within15s_overDailyLimit_orSameStack_isNotReported() throws Exception {
        AnrHandler.getInstance().handleTraceFile(writeTrace("draw"), "");
        assertTrue(read(recordFile()).startsWith("1\n"));

        // a new ANR less than 15 s after the last one
        AnrHandler.getInstance().handleTraceFile(writeTrace("layout"), "");
        // The count stays at 1: an ANR less than 15 s after the previous one is not counted.
        assertTrue(read(recordFile()).startsWith("1\n"));

        // today's limit (50) passed
        writeRecord(51, 60000);
        AnrHandler.getInstance().handleTraceFile(writeTrace("measure"), "");
        // The last ANR was 60 s ago, so only the count of 51, already above the limit of 50, can
        // block this one, and the record stays at 51.
        assertTrue(read(recordFile()).startsWith("51\n"));

        // at the limit and 16 s later: reported, but the same stack dumped again is not
        writeRecord(50, 16000);
        AnrHandler.getInstance().handleTraceFile(writeTrace("measure"), "");
        // Starting from 50 with the last ANR 16 s ago, a new stack is counted and the record rises
        // to 51.
        assertTrue(read(recordFile()).startsWith("51\n"));
        writeRecord(50, 16000);
        AnrHandler.getInstance().handleTraceFile(writeTrace("measure"), "");
        // The same method is dumped again with a different sCount and the record stays at 50, so
        // this stack counts as a repeat even though its counter line changed.
        assertTrue(read(recordFile()).startsWith("50\n"));
    }
}
