/*
 * The device's part of a run, with Robolectric as the device: not a test, and it asserts nothing.
 * It starts the server stand-in with the two data files named on the command line, shows Wi-Fi as
 * connected, launches StartActivity, creates and starts the service from the intent the activity
 * started, queues one log line, and lets the service's timer and the LogSender thread run for real
 * for 75 s while the main looper is idled. It prints each notification posted; the stand-in
 * prints each poll it answers and each log block it receives.
 * Run: mvn -q test-compile exec:java -Doffline=FILE -Donline=FILE
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jy.gourdbaby.LogSender;
import com.jy.service.NotificationService;
import com.lordenor.bwz.StartActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader, so the files go by system property
        System.setProperty("run.offline", args[0]);
        System.setProperty("run.online", args[1]);
        JUnitCore.runClasses(RunApp.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServer server = Device.server(new File(System.getProperty("run.offline")), new File(System.getProperty("run.online")));
        Device.wifi(true);

        Robolectric.buildActivity(StartActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        LogSender.sendContent("log line queued by the run at " + new java.util.Date());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (long end = System.currentTimeMillis() + 75000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (notification != shown) {
                    shown = notification;
                    System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
        server.stop();
    }
}
