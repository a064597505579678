/*
 * Covers DevicesActivity's list and search against the local tracking server, and its teardown
 * before any data arrives. It also covers the status line that DeviceListViewAdapter builds from
 * status, speed and fix age. Search text is set through the SearchView in the options menu, and
 * rows are read back as flat text lists via TestSupport.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import br.inf.gr.sinadagps.Model.Device;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void listsFiltersAndReturnsTappedDevice() throws Exception {
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().getItem(0).getActionView();
        // A query typed before the list loads does not filter it: all three devices still appear.
        search.setQuery("Moto", false); // typed before the list has loaded
        TestSupport.waitUntil(() -> list.getChildCount() == 3);
        List<String> texts = TestSupport.texts(list);
        // In the flattened texts, indices 0, 3 and 6 are the three device names, and indices 2, 5
        // and 8 are their status lines.
        assertEquals(Arrays.asList("Caminhão 01", "Moto Entrega", "Carro Reserva"), Arrays.asList(texts.get(0), texts.get(3), texts.get(6)));
        assertTrue(texts.get(2).startsWith("Parado ") && texts.get(5).startsWith("Parado ") && texts.get(8).startsWith("Desconhecido "));

        // Matching ignores case: RESERVA finds Carro Reserva.
        search.setQuery("RESERVA", false);
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Carro Reserva", TestSupport.texts(list).get(0));
        search.setQuery("", false);
        TestSupport.waitUntil(() -> list.getChildCount() == 3);

        // Tapping the second row closes the screen and returns RESULT_FIRST_USER with that
        // device's id, 2, as a long extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(2L, shadowOf(activity).getResultIntent().getLongExtra("deviceId", 0));
    }

    @Test
    public void leavingBeforeTheListHasLoaded() throws Exception {
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
        // The screen is destroyed before any answer arrives. Running on for a second lets the late
        // answers arrive, and the test passes as long as that does not throw.
        Robolectric.buildActivity(DevicesActivity.class).setup().pause().stop().destroy();
        TestSupport.runFor(1000); // the answers still arrive
    }

    @Test
    public void statusTextFollowsStatusSpeedAndAge() {
        // Each case holds a status, a speed, the fix age in seconds and the expected text. Speed
        // 1.0 counts as stopped. Speed 10.0 shows as moving at 18.5 km/h for a fix 30 s old, but
        // reads Parado again at 3630 s. An unknown status reads Desconhecido and adds days, as in
        // 3days 4hr 5min 6sec. Leading zero units are left out (5min 6sec), yet 1hr 0min 30sec
        // keeps the middle zero. Offline reads Parado despite speed 10.0.
        Object[][] cases = {
                {"online", 1.0, 2 * 3600 + 3 * 60 + 5, "Parado 2hr 3min 5sec "},
                {"online", 10.0, 30, "Em movimento 18.5 km/h"},
                {"online", 10.0, 3600 + 30, "Parado 1hr 0min 30sec "},
                {"unknown", 0.0, 3 * 86400 + 4 * 3600 + 5 * 60 + 6, "Desconhecido 3days 4hr 5min 6sec "},
                {"offline", 10.0, 5 * 60 + 6, "Parado 5min 6sec "}};
        Device device = new Device();
        device.setFixTime(new Date());
        DeviceListViewAdapter adapter = new DeviceListViewAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(device));
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        for (Object[] c : cases) {
            device.setStatus((String) c[0]);
            device.setSpeed((Double) c[1]);
            // The extra 500 ms keeps the age a little over c[2] seconds, so the whole-second count
            // cannot drop by one while the test runs.
            device.setFixTime(new Date(System.currentTimeMillis() - (Integer) c[2] * 1000L - 500));
            // Passing the row back as convertView makes the adapter rebind that same view, so its
            // text can be read after each case.
            adapter.getView(0, row, null);
            assertEquals(c[3], ((TextView) row.findViewById(R.id.viewStatus)).getText().toString());
        }
    }
}
