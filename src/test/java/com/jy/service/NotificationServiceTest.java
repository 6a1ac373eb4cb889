/*
 * Runs the notification service's timer task by hand under a shifted local clock and checks which
 * notification, if any, it posts: offline reminders chosen by a check-point time window and by
 * hours since the game was last in front, spaced more than 61 minutes apart; online messages fired
 * at their points inside their time window; and polls whose answers replace the stored sets. State
 * lives in the "noticeService" preferences and in two statics reset before each test, so a restart
 * is modelled by creating a second service.
 */
package com.jy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.lordenor.bwz.StartActivity;

import host.Device;
import host.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * LAST_ONLINE_TIME holds System.currentTimeMillis() values, hence an hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;
    private static final String BAND_0_6 = "奥特曼！奥特曼？你在吗？";
    private static final String BAND_7_10 = "我们快顶不住啦！急需奥特曼前来帮手！";
    // shown all day; the 6 hour bands overlap
    private static final String ALL_DAY = "{\"type\":0,\"ver\":3,\"checkPoints\":[{\"t1\":0,\"t2\":2359}],\"msgList\":["
            + "{\"min\":0,\"max\":5,\"msg\":\"a\"},{\"min\":6,\"max\":10,\"msg\":\"b\"},{\"min\":6,\"max\":99999,\"msg\":\"c\"}]}";

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    /**
     * Every service created here, so the teardown can cancel each one's timer.
     */
    private final List<NotificationService> services = new ArrayList<NotificationService>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("noticeService", Context.MODE_PRIVATE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // as in a new process, but with no poll on the next tick unless a test asks for one
        Device.setStatic(NotificationService.class, "interval_counter", 1);
        Device.setStatic(NotificationService.class, "lastOffTime", 0L);
    }

    @After
    public void tearDown() throws Exception {
        // Cancels those timers and stops any LogSender thread left running.
        Device.stop(services.toArray());
    }

    private NotificationService start() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        services.add(service);
        return service;
    }

    /** One timer tick, on a thread of its own as the service's timer runs it. */
    private static void tick(NotificationService service) throws InterruptedException {
        // The task is an inner class of the service, so it needs a service instance to be built.
        Thread timer = new Thread(service.new ServerMessageCheckTask());
        timer.start();
        timer.join();
    }

    /** The text of the notification shown, or null; it is cleared. */
    private String shown() {
        // Reads notification id 0; cancelling all afterwards means the next call sees only what a
        // later tick posts.
        Notification notification = shadowOf(notifications).getNotification(0);
        notifications.cancelAll();
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void inFront(String pkg) {
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        // ServiceUtils.checkAppIsRuning looks only at the top activity of the first running task,
        // so one task is enough to put a package in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    private void storeOnline(boolean showInRunning, long endTime) {
        // endTime is in seconds, as callers pass System.currentTimeMillis() / 1000 plus or minus
        // an offset; "8:30" is the point the tests tick around.
        prefs.edit().putString("OnLineMsg", "{\"type\":1,\"id\":3,\"startTime\":0,\"endTime\":" + endTime
                + ",\"showInRunning\":" + showInRunning + ",\"points\":\"8:30\",\"msg\":\"online\"}").commit();
    }

    @Test
    public void offlineReminderShowsBandOfHoursAwayOncePer61Minutes() throws Exception {
        Device.localTime(8, 30, 0);
        // No OFFLineMsg is stored, so the built-in set decides, and eight hours away falls in its
        // 7 to 10 hour band.
        prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis() - 8 * HOUR).commit();
        NotificationService service = start();
        tick(service);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("BWZ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(BAND_7_10, shown());
        // An immediate second tick posts nothing, the last reminder being under 61 minutes old.
        tick(service);
        assertNull(shown());
    }

    @Test
    public void checkPointBoundsAreInclusiveAndAFirstTickCountsFromNow() throws Exception {
        NotificationService service = start();
        // Times are HHMM, so 829 becomes 8:29. Resetting lastOffTime each round keeps the
        // 61-minute spacing from hiding a reminder, leaving only the 8:30 to 9:30 window to
        // decide; both ends count as inside.
        for (int t : new int[] {829, 830, 930, 931}) {
            Device.setStatic(NotificationService.class, "lastOffTime", 0L);
            Device.localTime(t / 100, t % 100, 0);
            tick(service);
            // No LAST_ONLINE_TIME is stored, so the time away counts as zero hours and the 0 to 6
            // hour band shows.
            assertEquals("at " + t, t == 829 || t == 931 ? null : BAND_0_6, shown());
        }
    }

    @Test
    public void bandBoundsAreInclusiveAndTheFirstMatchWins() throws Exception {
        prefs.edit().putString("OFFLineMsg", ALL_DAY).commit();
        NotificationService service = start();
        String[] expected = {"a", "b"};
        // 5 h sits at the top of the 0 to 5 band and gives "a"; 6 h matches both 6 to 10 and 6 to
        // 99999, and "b", the earlier entry, is chosen.
        int[] hours = {5, 6};
        for (int i = 0; i < hours.length; i++) {
            Device.setStatic(NotificationService.class, "lastOffTime", 0L);
            prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis() - hours[i] * HOUR).commit();
            tick(service);
            assertEquals(hours[i] + " h", expected[i], shown());
        }
    }

    @Test
    public void spacingOfOver61MinutesSurvivesRestart() throws Exception {
        // LAST_OFF_TIME is in seconds. 61 minutes is 3660 s, so 3659 s ago is one second too
        // recent and 3661 s is one past; each check uses a new service, which has to load the
        // value from the preferences because the static lastOffTime was reset to 0.
        prefs.edit().putString("OFFLineMsg", ALL_DAY).putLong("LAST_OFF_TIME", System.currentTimeMillis() / 1000 - 3659).commit();
        tick(start());
        assertNull(shown());
        prefs.edit().putLong("LAST_OFF_TIME", System.currentTimeMillis() / 1000 - 3661).commit();
        tick(start());
        assertEquals("a", shown());
    }

    @Test
    public void gameInFrontIsSeenAndHoldsTheReminderBack() throws Exception {
        long before = System.currentTimeMillis();
        Device.localTime(8, 30, 0);
        inFront(app.getPackageName());
        NotificationService service = start();
        tick(service);
        // With the game in front, the tick records when it saw it and posts no reminder.
        long seen = prefs.getLong("LAST_ONLINE_TIME", 0);
        assertTrue(seen >= before);
        assertNull(shown());
        inFront("com.other.game");
        tick(service);
        // With another package in front the stored time stays, and being only moments old it
        // selects the 0 to 6 hour band.
        assertEquals(seen, prefs.getLong("LAST_ONLINE_TIME", 0));
        assertEquals(BAND_0_6, shown());
    }

    @Test
    public void onlineMessageFiresAfterItsPointUnlessTheGameIsInFront() throws Exception {
        // showInRunning is false and endTime a minute ahead; 8:30:12 lies just after the 8:30
        // point.
        storeOnline(false, System.currentTimeMillis() / 1000 + 60);
        NotificationService service = start();
        Device.localTime(8, 30, 12);
        tick(service);
        assertEquals("online", shown());
        JSONObject saved = new JSONObject(prefs.getString("OnLineMsg", ""));
        // Firing writes a count and the time of the last firing back into the stored message.
        assertEquals(1, saved.getInt("times"));
        assertTrue(saved.getLong("lastTime") > 0);
        inFront(app.getPackageName());
        tick(service);
        // With showInRunning false, the game being in front holds the message back.
        assertNull(shown());
    }

    @Test
    public void onlineMessageFiresOnlyOnTheTickAfterAPointAndInsideItsWindow() throws Exception {
        // showInRunning is true here, so the game in front does not stop the message.
        inFront(app.getPackageName());
        storeOnline(true, System.currentTimeMillis() / 1000 + 60);
        NotificationService service = start();
        // Of ticks at 8:30:00, 8:30:30 and 8:30:31 on one service, only the 8:30:30 one posts it.
        for (int s : new int[] {0, 30, 31}) {
            Device.localTime(8, 30, s);
            tick(service);
            assertEquals("8:30:" + s, s == 30 ? "online" : null, shown());
        }
        // An endTime one second past keeps the message from firing on a new service even at
        // 8:30:30.
        storeOnline(true, System.currentTimeMillis() / 1000 - 1);
        service = start();
        Device.localTime(8, 30, 30);
        tick(service);
        assertNull(shown());
    }

    @Test(expected = IllegalStateException.class)
    public void destroyStopsTheTimer() {
        // Timer.schedule throws IllegalStateException once its timer is cancelled, so the
        // exception shows destroy cancelled messageCheckTimer.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().destroy().get();
        ((Timer) Device.field(service, "messageCheckTimer")).schedule(new TimerTask() {
            public void run() {
            }
        }, 1000);
    }

    @Test
    public void restartBringsBackOfflineSetAndOnlineMessageWithItsPoints() throws Exception {
        storeOnline(false, System.currentTimeMillis() / 1000 + 60);
        prefs.edit().putString("OFFLineMsg", ALL_DAY).commit();
        Device.localTime(8, 30, 12);
        tick(start());
        assertEquals("online", shown());
        NotificationService again = start();
        // The second service takes ver 3 from the stored ALL_DAY set.
        assertEquals(3, again.ver);
        tick(again);
        assertEquals("online", shown());
        // A count of 2 shows the second service carried on from the count the first one stored.
        assertEquals(2, new JSONObject(prefs.getString("OnLineMsg", "")).getInt("times"));
    }

    @Test
    public void pollsReplaceAndStoreWhatTheServerAnswers() throws Exception {
        // The offline answer is ALL_DAY with its version raised to 5.
        File offline = Device.file(File.createTempFile("offline", ".json"), ALL_DAY.replace("\"ver\":3", "\"ver\":5"));
        File online = Device.file(File.createTempFile("online", ".json"),
                "{\"type\":1,\"id\":7,\"startTime\":0,\"endTime\":0,\"showInRunning\":false,\"points\":\"\",\"msg\":\"new\"}");
        GameServer server = Device.server(offline, online);
        try {
            NotificationService service = start();
            // Zero makes the next tick poll the server.
            Device.setStatic(NotificationService.class, "interval_counter", 0);
            tick(service);
            // The answers arrive asynchronously, so await idles the main looper until both are
            // applied.
            Device.await(() -> service.ver == 5 && prefs.getString("OnLineMsg", "").contains("\"id\":7"));
            assertTrue(prefs.getString("OFFLineMsg", "").contains("\"ver\":5"));
            // With nothing stored, the polls report online id 0 and offline ver 1; each polling
            // tick sends one poll of each type.
            assertTrue(server.polls.containsAll(Arrays.asList(Device.form("type", "1", "id", "0"), Device.form("type", "0", "ver", "1"))));

            // An online answer without an id clears the service's onLineMsg.
            Device.file(online, "{\"type\":1}");
            Device.setStatic(NotificationService.class, "interval_counter", 0);
            tick(service);
            Device.await(() -> server.polls.size() == 4 && Device.field(service, "onLineMsg") == null);
            // The second pair of polls carries the stored id 7 and ver 5.
            assertTrue(server.polls.containsAll(Arrays.asList(Device.form("type", "1", "id", "7"), Device.form("type", "0", "ver", "5"))));
        } finally {
            server.stop();
        }
    }
}
