/*
 * Runs the LogSender thread against real files in the app's files directory and the local server,
 * checking how queued entries reach log2, how log1 is posted in blocks and resumed from a stored
 * line count, and when nothing is posted. The "gameConf" preferences hold that count, and the
 * teardown stops every LogSender thread.
 */
package com.jy.gourdbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import host.Device;
import host.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.cocos2dx.utils.PSNetwork;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSenderTest {

    private Application app;
    private SharedPreferences prefs;
    private File log1;
    private File log2;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
        log1 = new File(app.getFilesDir(), "log1");
        log2 = new File(app.getFilesDir(), "log2");
        PSNetwork.setContext(app);
        // as in a new process
        Device.setStatic(LogSender.class, "sending", false);
        Device.setStatic(LogSender.class, "queue", Collections.synchronizedList(new ArrayList<String>()));
        // Both answer files are missing; only the log endpoint matters in these tests.
        server = Device.server(new File("missing"), new File("missing"));
    }

    @After
    public void tearDown() throws Exception {
        Device.stop();
        server.stop();
    }

    /**
     * The 20 is the sleep time that setParams stores, as the last test shows.
     */
    private static LogSender start(String url, int fileEndInterval, int blockSize, int limit) {
        LogSender sender = new LogSender(RuntimeEnvironment.getApplication());
        sender.setParams(url, 20, fileEndInterval, blockSize, limit);
        sender.start();
        return sender;
    }

    @Test
    public void queuedEntriesAreAppendedCrlfEndedUntilTheLimit() throws Exception {
        // log1 already holds text, so the queued entries are expected in log2.
        Device.file(log1, "being sent\r\n");
        LogSender.sendContent("abc");
        LogSender.sendContent("def\r\n");
        // "abc" gets a CRLF added and "def\r\n" keeps its single one; both are written although
        // their ten bytes pass the 4-byte limit, while "ghi", queued once log2 is over it, must
        // still be absent after 300 ms.
        start("", 60, 2048, 4);
        Device.await(() -> "abc\r\ndef\r\n".equals(Device.read(log2)));
        LogSender.sendContent("ghi");
        Thread.sleep(300);
        assertEquals("abc\r\ndef\r\n", Device.read(log2));
    }

    @Test
    public void uploadSendsBlocksResumesAndDeletesTheSentFile() throws Exception {
        Device.wifi(true);
        Device.file(log1, "l1\r\nl2\r\nl3\r\nl4\r\nl5\r\n");
        Device.file(log2, "next\r\n");
        // A stored count of 2 makes the upload start at the third line.
        prefs.edit().putInt("log_line_num", 2).commit();
        // With block size 5 the first block posted is "l3\r\nl4\r\n" and the count moves from 2 to
        // 4.
        start(Device.meta("logUrl"), 3600, 5, 1000);
        Device.await(() -> prefs.getInt("log_line_num", 0) == 4);
        assertEquals("l3\r\nl4\r\n", server.logs.get(0));
        // Once log1 is fully sent, log2's content becomes log1, log2 is left empty and the count
        // returns to 0; no third block may follow within 300 ms.
        Device.await(() -> log2.length() == 0 && "next\r\n".equals(Device.read(log1)));
        assertEquals(2, server.logs.size());
        assertEquals("l5\r\n", server.logs.get(1));
        assertEquals(0, prefs.getInt("log_line_num", -1));
        Thread.sleep(300);
        assertEquals(2, server.logs.size());
    }

    @Test
    public void entriesFromManyThreadsAtOnceAreAllWritten() throws Exception {
        Device.file(log1, "being sent\r\n");
        start("", 60, 2048, 1 << 30);
        Thread[] game = new Thread[4];
        for (int t = 0; t < game.length; t++) {
            game[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++) {
                    LogSender.sendContent("e");
                }
            });
            game[t].start();
        }
        for (Thread thread : game) {
            thread.join();
        }
        // Each "e" is written as "e\r\n", so 4 × 5000 × 3 = 60000 bytes, a size reached only if no
        // entry is lost.
        Device.await(() -> log2.length() == 4 * 5000 * 3);
    }

    @Test
    public void aFailedBlockGoesBackIntoTheQueue() throws Exception {
        server.stop();
        Device.wifi(true);
        Device.file(log1, "x1\r\nx2\r\n");
        // With the server down and block size 1, "x1" is posted alone, fails, and is expected back
        // in log2 ahead of "x2".
        start(Device.meta("logUrl"), 3600, 1, 1000);
        Device.await(() -> log2.length() > 0);
        assertEquals("x1\r\n", Device.read(log2));
        Device.await(() -> "x1\r\nx2\r\n".equals(Device.read(log2)));
    }

    @Test
    public void nothingIsSentWithoutWifiOrUrl() throws Exception {
        Device.file(log1, "kept\r\n");
        Device.wifi(true);
        // An empty URL stops posting even on Wi-Fi; a URL set on the running sender while Wi-Fi is
        // off posts nothing either, and log1 goes only once both are present.
        LogSender sender = start("", 60, 2048, 1000);
        Thread.sleep(300);
        Device.wifi(false);
        sender.setParams(Device.meta("logUrl"), 20, 60, 2048, 1000);
        Thread.sleep(300);
        assertTrue(server.logs.isEmpty());
        assertEquals("kept\r\n", Device.read(log1));
        Device.wifi(true);
        Device.await(() -> server.logs.size() == 1 && !log1.exists());
    }

    @Test
    public void setParamsStoresSleepBlockSizeAndInterval() {
        // The limit and the URL are not among the stored values checked.
        new LogSender(app).setParams("url", 100, 7, 9, 1000);
        assertEquals(100, prefs.getInt("sleep_time", 0));
        assertEquals(7, prefs.getInt("file_end_interval", 0));
        assertEquals(9, prefs.getInt("block_size", 0));
    }
}
