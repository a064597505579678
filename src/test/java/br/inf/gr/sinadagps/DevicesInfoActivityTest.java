/*
 * Checks DevicesInfoActivity against the local tracking server. It covers the fields shown for a
 * device, the periodic refresh of its position and that refresh stopping once the screen is
 * destroyed, the send-command button for a read-only user, and how displayPos turns position
 * attributes into text. The static open helper logs in, then waits for the session and for the
 * first address; CommandsTest uses it too. The text helper reads a hidden field as "-", so
 * expected lists can show which rows are hidden.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.inf.gr.sinadagps.Model.Position;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;
import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesInfoActivityTest {
    private TrackingServer server;
    private DevicesInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
        }
        server.shutdown();
    }

    /** Logs in as the given user, then opens the device's info and waits for its position. */
    static DevicesInfoActivity open(String url, String email, String password, String deviceId) throws Exception {
        TestSupport.saveLogin(url, email, password);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The empty callback only triggers the login; open then waits on getSessionUser instead of
        // on the callback.
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
            }

            public boolean onFailure() {
                return false;
            }
        });
        TestSupport.waitUntil(() -> app.getSessionUser() != null);
        // The device id goes in as a String extra.
        DevicesInfoActivity activity = Robolectric.buildActivity(DevicesInfoActivity.class,
                new Intent().putExtra("deviceId", deviceId)).setup().get();
        // A filled-in address means the first position has been shown.
        TestSupport.waitUntil(() -> text(activity, R.id.txtAddress).length() > 0);
        return activity;
    }

    private static String text(DevicesInfoActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : "-";
    }

    private List<String> texts(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(activity, id));
        }
        return texts;
    }

    @Test
    public void showsDeviceAndPollsItsPosition() throws Exception {
        activity = open(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD, "1");
        // Expected values include the odometer in km with two decimals, and the charge line made
        // of the charge state plus the battery level.
        assertEquals(Arrays.asList("Caminhão 01", "GT06", "online", "11988880001", "Desligada", "-23.59360", "-46.68530", "W",
                        "Avenida Brigadeiro Faria Lima, São Paulo", "131.98 km", "Charging,  Cheia"),
                texts(R.id.deviceName, R.id.txtDeviceModel, R.id.txtDeviceStatus, R.id.txtSimNumber, R.id.txtIgnition, R.id.txtLat,
                        R.id.txtLng, R.id.txtDirection, R.id.txtAddress, R.id.txtOdometer, R.id.chargeStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_command).getVisibility());

        server.addPosition("{\"deviceId\":1,\"fixTime\":\"2026-12-17T11:00:00.000+00:00\",\"latitude\":-23.6,\"longitude\":-46.7,"
                + "\"speed\":0,\"course\":100,\"address\":\"Rua Nova\",\"attributes\":{\"charge\":true,\"totalDistance\":132000.0}}");
        // Runs ten seconds of main-looper time, then waits in real time for the Timer-driven poll
        // to fetch the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(5000); // the poll runs on a java.util.Timer, in real time
        TestSupport.waitUntil(() -> text(activity, R.id.txtAddress).equals("Rua Nova"));
        // Course 100 shows as E, and a totalDistance of 132000.0 m shows as 132.00 km.
        assertEquals(Arrays.asList("E", "132.00 km"), texts(R.id.txtDirection, R.id.txtOdometer));

        activity.onBackPressed(); // the system back action, then the system destroys the screen
        // After destroy, a further position is added and the test waits past the next poll. The
        // address must still read Rua Nova, so the poll no longer updates a destroyed screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        server.addPosition("{\"deviceId\":1,\"fixTime\":\"2026-12-17T11:10:00.000+00:00\",\"latitude\":-23.6,\"longitude\":-46.7,"
                + "\"speed\":0,\"course\":100,\"address\":\"Rua Final\",\"attributes\":{}}");
        Thread.sleep(11000); // past the next poll
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rua Nova", ((TextView) activity.findViewById(R.id.txtAddress)).getText().toString());
    }

    @Test
    public void hidesSendCommandForReadOnlyUser() throws Exception {
        activity = open(server.url(), "visitante@exemplo.com", "visita123", "1");
        // For a read-only login the button is removed from the layout (GONE), not just made
        // invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.send_command).getVisibility());
    }

    @Test
    public void positionRules() throws Exception {
        activity = open(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD, "1");
        // Each case holds a course, the attributes JSON, and the expected
        // direction|ignition|charge|odometer. Courses 350 and 345 both show N, 15 shows NE and 200
        // shows SW. Only a boolean ignition counts: the string "true" shows Desligada, and a
        // missing ignition shows Não conectado. totalDistance is in meters, so 123456.0 gives
        // 123.46 km and 5.0 gives 0.01 km. Battery 6 reads Cheia, 5 reads Baixa and 4 reads 50%.
        String[][] cases = {
                {"350", "{\"ignition\":true,\"charge\":true,\"battery\":6,\"totalDistance\":123456.0}", "N|Ligada|Charging,  Cheia|123.46 km"},
                {"100", "{\"ignition\":false,\"charge\":false,\"battery\":4,\"totalDistance\":5.0}", "E|Desligada|Not Charging,  50%|0.01 km"},
                {"200", "{\"ignition\":\"true\",\"charge\":true,\"battery\":5}", "SW|Desligada|Charging,  Baixa|-"},
                {"15", "{\"charge\":false}", "NE|Não conectado|Not Charging,  Não conectado|-"},
                {"345", "{}", "N|Não conectado|-|-"}};
        // All cases run on one screen in sequence. A field shown by one case must therefore be
        // hidden again by a later case that lacks that attribute, as the "-" entries require.
        for (String[] c : cases) {
            activity.displayPos(new ObjectMapper().readValue("{\"course\":" + c[0] + ",\"attributes\":" + c[1] + "}", Position.class));
            assertEquals(c[2], String.join("|", texts(R.id.txtDirection, R.id.txtIgnition, R.id.chargeStatus, R.id.txtOdometer)));
        }
    }
}
