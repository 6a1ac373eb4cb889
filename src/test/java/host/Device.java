/*
 * Static helpers that act for the device in the tests: manifest meta-data, the local server, Wi-Fi
 * state, the local clock, file contents, reflective access to private fields, waiting while the
 * main looper is idled, and stopping what the app leaves running.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jy.gourdbaby.LogSender;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests do in the device's place. */
public class Device {

    /**
     * Reads a meta-data value from the app's manifest, such as noticeUrl or logUrl.
     */
    public static String meta(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
    }

    /** The server stand-in on the manifest's urls, answering from the given files. */
    public static GameServer server(File offline, File online) throws Exception {
        return new GameServer(meta("noticeUrl"), meta("logUrl"), offline, online);
    }

    /**
     * Takes keys and values alternately; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key.
     */
    public static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    public static File file(File file, String text) throws Exception {
        // Replaces any earlier content and returns the file so a call can be used inline.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Only the Wi-Fi entry is set, the one PSNetwork reads.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Sets the default time zone so that the local time is now h:m:s. */
    public static void localTime(int h, int m, int s) {
        long now = System.currentTimeMillis();
        // The offset is the wanted time of day minus the current time within the UTC day. At
        // 10:00:00 UTC, now % 86400000 is 36000000 and 8:30:00 is 30600000, so the offset is
        // -5400000 ms, an hour and a half behind; the clock then runs on from the set time.
        TimeZone.setDefault(new SimpleTimeZone((int) ((h * 3600 + m * 60 + s) * 1000L - now % 86400000L), "test"));
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling lets work posted to the main thread run while waiting.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String read(File file) {
        try {
            // A missing file reads as null, which the tests compare with expected text.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null owner is what Field.set takes for a static field.
        field.set(null, value);
    }

    /** Ends what the app leaves running: the services' timers and every LogSender thread. */
    @SuppressWarnings("removal")
    public static void stop(Object... services) throws Exception {
        // Cancelling each service's timer first keeps any further tick from running.
        for (Object service : services) {
            ((Timer) field(service, "messageCheckTimer")).cancel();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof LogSender) {
                // join waits until the stopped thread has died, so none carries over into the next
                // test.
                thread.stop();
                thread.join();
            }
        }
    }
}
