/*
 * Drives MainActivity's map screen against the sample tracking server. Each test saves a login,
 * builds MainActivity and finds MapFragment as its content fragment, then waits until the Google
 * map holds the expected number of markers. Markers are matched by their tag, which holds the
 * device id, and by whether they are flat. Taps, clicks and menu items are fired through
 * Robolectric shadows. Any activity they start is read back as the next started Intent, and the
 * main looper is idled to let sheets, dialogs and server answers settle.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Repository.ConfigRepository;
import br.inf.gr.sinadagps.util.Tools;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * A field initialiser runs per test instance, so each test reads the application Robolectric
     * built for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingServer server;
    /**
     * Kept so tests can pause, stop, resume or destroy the activity that open() built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MapFragment open(int markers) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapFragment f = (MapFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Marker counts are six with captions on and three after the captions are turned off;
        // open(0) returns after the first idle, because no server means no markers.
        TestSupport.waitUntil(() -> TestSupport.map(f).getMarkers().size() == markers);
        return f;
    }

    private static Marker marker(MapFragment f, long id) {
        return marker(f, id, true);
    }

    /**
     * Flat markers are the device icons; the non-flat marker with the same tag is the other marker
     * of that device, which moves ahead of the icon. Returns null when nothing matches.
     */
    private static Marker marker(MapFragment f, long id, boolean icon) {
        for (Marker m : TestSupport.map(f).getMarkers()) {
            if (m.isFlat() == icon && m.getTag().equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static void settle(MapFragment f, int state) {
        // One second of looper time lets the bottom sheet finish its state change before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(state, f.behavior.getState());
    }

    private static String text(MapFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private Intent click(MapFragment f, int id) {
        f.getView().findViewById(id).performClick();
        // Pops the Intent the click started, or null if it started none, so each call consumes one
        // started activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent menu(MapFragment f, int id) {
        shadowOf(f.getActivity()).clickMenuItem(id);
        return shadowOf(app).getNextStartedActivity();
    }

    private static WebView webView(Activity a) {
        // The web screens add their WebView as the first child of the content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void liveMapSelectsAndMovesDevices() throws Exception {
        MapFragment f = open(6);
        GoogleMap map = TestSupport.map(f);
        View comandos = f.getView().findViewById(R.id.comandos);
        // The flat marker of device 3 sits at that device's last position from the sample data.
        assertEquals(new LatLng(-23.6207, -46.6994), marker(f, 3).getPosition());
        map.tapMarker(marker(f, 2));
        settle(f, BottomSheetBehavior.STATE_EXPANDED);
        // Device 2 is blocked in the sample data, so the command button shows the locked icon;
        // device 1 shows the unlocked one.
        assertEquals(R.drawable.ic_bloqueado, shadowOf(comandos.getBackground()).getCreatedFromResId());
        // A tap on empty map clears the selection and hides the sheet.
        map.tapMap(new LatLng(0, 0));
        settle(f, BottomSheetBehavior.STATE_HIDDEN);
        map.tapMarker(marker(f, 1));
        settle(f, BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(R.drawable.ic_desbloqueado, shadowOf(comandos.getBackground()).getCreatedFromResId());
        assertEquals("Caminhão 01", text(f, R.id.device_name));
        // Speed is formatted with the default locale, so the expectation is built the same way
        // rather than written as a literal.
        assertEquals(String.format("%.1f", 0.0), text(f, R.id.speedTXT));
        assertEquals("Avenida Brigadeiro Faria Lima, São Paulo", text(f, R.id.address));
        server.addPosition("{\"deviceId\":1,\"fixTime\":\"2026-12-17T10:40:00.000+00:00\",\"latitude\":-23.6,\"longitude\":-46.7,"
                + "\"speed\":10.0,\"course\":90.0,\"address\":\"Rua Nova\",\"attributes\":{}}");
        // The non-flat marker jumps to a new position first; the extra two seconds of looper time
        // let the flat icon finish following it.
        TestSupport.waitUntil(() -> marker(f, 1, false).getPosition().equals(new LatLng(-23.6, -46.7)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new LatLng(-23.6, -46.7), marker(f, 1).getPosition());
        // The server reports speed in knots, and the sheet shows km/h: 10 times 1.852 gives 18.52,
        // shown as 18.5.
        assertEquals(String.format("%.1f", 10 * 1.852), text(f, R.id.speedTXT));
        assertEquals("Rua Nova", text(f, R.id.address));
        // Tools formats the fix time in the device zone, so the expected text is built through the
        // same formatter.
        String fixTime = new Tools().FormataData(Date.from(Instant.parse("2026-12-17T10:40:00Z")));
        assertTrue(text(f, R.id.last_update).endsWith("Última posição: " + fixTime));
    }

    @Test
    public void togglesChangeTheMapAndAreKept() throws Exception {
        MapFragment f = open(6);
        // The settings screen covers the map and turns the captions off.
        controller.pause().stop();
        ConfigRepository repository = new ConfigRepository(app);
        ConfigModel c = repository.GetConfig("configuracoes");
        c.setRa_controle("legenda_off");
        repository.Atualizar(c);
        controller.start().resume();
        // One click each switches traffic on, the map type to hybrid and notifications off.
        for (int id : new int[]{R.id.layer_traffic, R.id.layers_popup, R.id.alert_popup}) {
            f.getView().findViewById(id).performClick();
        }
        assertTrue(TestSupport.map(f).isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, TestSupport.map(f).getMapType());
        c = repository.GetConfig("configuracoes");
        // Each toggle is kept in its own field of the "configuracoes" record; the caption setting
        // written before the clicks must survive them.
        assertEquals("traffic_on mapa_hybrid notificacao_off legenda_off",
                c.getRa_configuracao() + " " + c.getRa_complemento() + " " + c.getRa_informacao() + " " + c.getRa_controle());
        controller.pause().stop().destroy();
        // A new activity must restore traffic from the stored settings, with captions still off.
        MapFragment again = open(3);
        assertTrue(((ToggleButton) again.getView().findViewById(R.id.layer_traffic)).isChecked());
        assertTrue(TestSupport.map(again).isTrafficEnabled());
    }

    @Test
    public void connectivityLossShowsDialogAndReconnects() throws Exception {
        open(6);
        // The "InternetStatus" broadcast with "disconnected" is what opens the connection-lost
        // dialog.
        app.sendBroadcast(new Intent("InternetStatus").putExtra("status", "disconnected"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertTrue(TestSupport.texts(lost.getWindow().getDecorView()).contains(app.getString(R.string.connection_lost)));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected Wi-Fi network in the standard connectivity broadcast closes the dialog,
        // shows a toast and restarts the notification service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lost.isShowing());
        assertEquals(app.getString(R.string.internet_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(LocalNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After reconnecting, a progress dialog covers the reload and must close once the server
        // answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.waitUntil(() -> !progress.isShowing());
    }

    @Test
    public void mapAddsNotificationTokenToUser() throws Exception {
        open(6);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The map screen sends the messaging token to the server, which keeps it in user 1's
        // attributes.
        TestSupport.waitUntil(() -> token.equals(server.user(1).path("attributes").path("notificationTokens").asText()));
    }

    @Test
    public void deviceButtonsOpenInfoStreetViewAndDirections() throws Exception {
        MapFragment f = open(6);
        TestSupport.map(f).tapMarker(marker(f, 1));
        Intent info = click(f, R.id.bottom_sheet);
        assertEquals(DevicesInfoActivity.class.getName(), info.getComponent().getClassName());
        // The device id travels to the info screen as a string.
        assertEquals("1", info.getStringExtra("deviceId"));
        WebView street = webView(Robolectric.buildActivity(StreetViewActivity.class, click(f, R.id.street_view)).setup().get());
        // Street view and directions both use device 1's position from the sample data.
        assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=-23.5936,-46.6853", shadowOf(street).getLastLoadedUrl());
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-23.5936%2C-46.6853", click(f, R.id.direction).getDataString());
    }

    @Test
    public void menuOpensScreensAndDeviceListCentresMap() throws Exception {
        MapFragment f = open(6);
        TextView versao = Robolectric.buildActivity(SobreActivity.class, menu(f, R.id.action_sobre)).setup().get().findViewById(R.id.textViewVersao);
        // The about screen shows the app version name after its label.
        assertEquals("Versão :  1.0", versao.getText().toString());
        WebView web = webView(Robolectric.buildActivity(WebViewActivity.class, menu(f, R.id.web_view)).setup().get());
        assertEquals(server.url(), shadowOf(web).getLastLoadedUrl());
        assertEquals("https://api.whatsapp.com/send?phone=5500000000000&text=Ol%C3%A1%2C%20preciso%20de%20suporte%20no%20aplicativo%20SinadaGPS",
                menu(f, R.id.action_suporte).getDataString());
        assertEquals(ReportAlertasActivity.class.getName(), menu(f, R.id.action_notifications).getComponent().getClassName());
        Intent devices = menu(f, R.id.action_devices);
        assertEquals(DevicesActivity.class.getName(), devices.getComponent().getClassName());
        // The device list answers with RESULT_FIRST_USER and a long device id, and the map centres
        // on that device's position.
        shadowOf(f.getActivity()).receiveResult(devices, Activity.RESULT_FIRST_USER, new Intent().putExtra("deviceId", 2L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(-23.5273, -46.6788), TestSupport.map(f).getCameraPosition().target);
    }

    @Test
    public void menuLogoutAndCloseWithoutConnection() throws Exception {
        // With the server down the map gets no devices, yet the menu items must still open their
        // screens.
        server.shutdown();
        MapFragment f = open(0);
        assertEquals(ConfiguracoesActivity.class.getName(), menu(f, R.id.action_configurar).getComponent().getClassName());
        assertEquals(SobreActivity.class.getName(), menu(f, R.id.action_sobre).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), menu(f, R.id.action_logout).getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void closingConnectedMapShowsNoDialog() throws Exception {
        open(6);
        controller.pause().stop().destroy();
        TestSupport.runFor(500);
        // getLatestDialog is dereferenced, so a dialog must have been shown during loading, and
        // answers that arrive after destroy must not show it again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
