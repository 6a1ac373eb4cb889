/*
 * Launches StartActivity twice and checks that it starts the notification service, that only one
 * LogSender thread exists afterwards, that Wi-Fi checks follow the device's state, and that the
 * service's own timer polls the server.
 */
package com.lordenor.bwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jy.gourdbaby.LogSender;
import com.jy.service.NotificationService;

import host.Device;
import host.GameServer;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.utils.PSNetwork;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launchStartsServiceOneLogSenderAndPolling() throws Exception {
        GameServer server = Device.server(new File("missing"), new File("missing"));
        // Zero makes the service's first timer tick poll.
        Device.setStatic(NotificationService.class, "interval_counter", 0);
        Robolectric.buildActivity(StartActivity.class).setup();
        // The second launch must not add a LogSender, since StartActivity keeps it in a static
        // field.
        Robolectric.buildActivity(StartActivity.class).setup();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof LogSender).count());
        Device.wifi(false);
        // PSNetwork can answer from ConnectivityManager only because onCreate handed it the
        // application context.
        assertFalse(PSNetwork.isLocalWiFiAvailable());
        Device.wifi(true);
        assertTrue(PSNetwork.isLocalWiFiAvailable());

        // the service's own timer makes its first tick after 10 s
        NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().get();
        // Two polls, one of each type, well inside await's 20 s limit.
        Device.await(() -> server.polls.size() == 2);
        Device.stop(service);
        server.stop();
        assertTrue(server.polls.containsAll(Arrays.asList(Device.form("type", "1", "id", "0"), Device.form("type", "0", "ver", "1"))));
    }
}
