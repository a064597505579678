package br.inf.gr.sinadagps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import trackingserver.TrackingServer;

/** Shared steps of the tests and StartApp: the server stand-in, the saved login, waiting, reading screens. */
final class TestSupport {
    static final String EMAIL = "usuario@exemplo.com";
    static final String PASSWORD = "senha123";

    private TestSupport() {
    }

    static TrackingServer startServer() throws Exception {
        TrackingServer server = new TrackingServer("stubs/server/sample-data.json");
        server.start(0);
        return server;
    }

    /** Stores a login as LoginActivity leaves it, so the app goes on to the map. */
    static void saveLogin(String url, String email, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", url).putString("email", email).putString("password", password)
                .putBoolean("authenticated", true).commit();
    }

    /** Runs the main looper until the condition holds, as the app's threads post their answers there. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for answers that are to change nothing. */
    static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static GoogleMap map(Fragment mapFragment) {
        return ((SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }
}
