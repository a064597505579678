/*
 * Drives the app's screens end to end under Robolectric, against a local tracking server started
 * fresh for each test: splash, the local password lock, server login and logout. Started
 * activities are read from the shadow application's queue of started intents, so each call to
 * next() consumes one intent. Tests that go over the network poll with TestSupport.waitUntil
 * rather than sleeping for a fixed time.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Repository.ConfigRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Intent next() {
        // Takes the oldest intent not yet consumed, or null when none was started; the tests use
        // null to prove that a screen did not move on.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent waitNext() throws Exception {
        // A one-element array lets the lambda hand the intent it found back out, since a lambda
        // can only capture effectively final locals.
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = next()) != null);
        return started[0];
    }

    private static void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Types a login into LoginActivity, clicks and waits for MainActivity or the toast. */
    private Activity login(Intent intent, String url, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.input_url)).setText(url);
        ((TextView) login.findViewById(R.id.input_email)).setText(TestSupport.EMAIL);
        ((TextView) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // The count is taken after the click, so the wait ends on any later toast or on the screen
        // finishing, whichever comes first.
        int toasts = ShadowToast.shownToastCount();
        TestSupport.waitUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return login;
    }

    @Test
    public void splashShowsVersionThenOpensLock() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Versão :  1.0", ((TextView) splash.findViewById(R.id.textViewVersao)).getText().toString());
        // Nothing is started at once; the splash moves on to LoginUser only later, which waitNext
        // waits out.
        assertNull(next());
        assertOpens(LoginUser.class, waitNext());
    }

    @Test
    public void appLockChecksPassword() throws Exception {
        // Turns the lock on with password 1234 directly in the database, so LoginUser asks for it.
        ConfigRepository repo = new ConfigRepository(app);
        ConfigModel lock = repo.GetConfig("pedeSenha");
        lock.setRa_informacao("sim");
        lock.setRa_complemento("1234");
        repo.Atualizar(lock);
        Activity user = Robolectric.buildActivity(LoginUser.class).setup().get();
        TextView senha = user.findViewById(R.id.id_senha);
        // Three of the four digits is a wrong password: a toast appears, the screen stays and
        // nothing is started.
        senha.setText("123");
        user.findViewById(R.id.buttonEntrar).performClick();
        assertEquals(app.getString(R.string.txt_senha_incorreta), ShadowToast.getTextOfLatestToast());
        assertFalse(user.isFinishing());
        assertNull(next());
        senha.setText("1234");
        user.findViewById(R.id.buttonEntrar).performClick();
        assertOpens(LoginActivity.class, next());

        // With the lock off again and a saved login, LoginUser skips both the password and the
        // login screen and opens MainActivity.
        lock.setRa_informacao("nao");
        repo.Atualizar(lock);
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
        Robolectric.buildActivity(LoginUser.class).setup();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void serverLogin() throws Exception {
        Activity login = login(new Intent(), server.url(), "errada");
        assertEquals("Incorrect Username and Password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("authenticated", false));
        assertNull(next());

        // The URL is typed with a trailing slash but stored without it, as the check on the url
        // preference below shows.
        login = login(new Intent(), server.url() + "/", TestSupport.PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(server.url(), prefs.getString("url", null));
        assertTrue(prefs.getBoolean("authenticated", false));
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void logoutThenLoginAgain() throws Exception {
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapFragment fragment = (MapFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waits until the map shows markers, so the logout happens after the data has loaded.
        TestSupport.waitUntil(() -> TestSupport.map(fragment).getMarkers().size() > 0);
        // Logout clears the authenticated flag and opens LoginActivity; that same intent is then
        // reused to log in again.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertFalse(prefs.getBoolean("authenticated", true));
        Intent intent = next();
        assertOpens(LoginActivity.class, intent);
        Activity login = login(intent, server.url(), TestSupport.PASSWORD);
        assertTrue(login.isFinishing());
        assertOpens(MainActivity.class, next());
    }
}
