/*
 * Checks that LocalNotificationService turns server events into system notifications and stops
 * once notifications are switched off in the saved settings. The test starts the sample server and
 * saves a login, then starts the service and pushes device events. It reads the posted
 * notifications through the Robolectric shadow of NotificationManager. After the first
 * notification it writes "notificacao_off" into the "configuracoes" record and pushes one more
 * event, which must not add a notification of its own type.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Repository.ConfigRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {
    private TrackingServer server;

    @After
    public void tearDown() throws Exception {
        // The server is created inside the test, so it exists for teardown only once the test has
        // got that far.
        server.shutdown();
    }

    private void event(String type) throws Exception {
        // Builds the event JSON for device 1 with a fixed event time, and the type goes in
        // unescaped, so it must not hold quotes or backslashes.
        server.addEvent("{\"deviceId\":1,\"type\":\"" + type + "\",\"eventTime\":\"2026-12-17T11:00:00.000+00:00\"}");
    }

    private static String extra(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so a wrong notification fails
        // the equality check with a readable message instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void serverEventsBecomeNotificationsWhileTheyAreOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
        // Runs onCreate and then onStartCommand with no flags and start id 1, as the system would
        // for a first start.
        Robolectric.buildService(LocalNotificationService.class).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Events reach only an open socket: push until the first one arrives.
        TestSupport.waitUntil(() -> {
            event("deviceOverspeed");
            return !notifications.getAllNotifications().isEmpty();
        });
        Notification first = notifications.getAllNotifications().get(0);
        // The title is the device's name from the sample data and the text is the raw event type.
        assertEquals("Caminhão 01", extra(first, Notification.EXTRA_TITLE));
        assertEquals("deviceOverspeed", extra(first, Notification.EXTRA_TEXT));
        ConfigRepository repository = new ConfigRepository(app);
        ConfigModel c = repository.GetConfig("configuracoes");
        // The information field of the settings record holds the notification switch, and the
        // service is expected to read it again before posting each event.
        c.setRa_informacao("notificacao_off");
        repository.Atualizar(c);
        event("ignitionOn");
        // Waiting has no condition to wait for, so the looper runs for a second to let a wrongly
        // posted notification appear before every one is checked.
        TestSupport.runFor(1000);
        for (Notification n : notifications.getAllNotifications()) {
            assertEquals("deviceOverspeed", extra(n, Notification.EXTRA_TEXT));
        }
    }
}
