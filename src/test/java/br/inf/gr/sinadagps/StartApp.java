/*
 * Runs the app headless: after an optional saved login it builds SplashActivity and follows each
 * activity the app starts. Each round runs the main looper, then builds an explicit Intent's
 * activity as the new current screen or prints an implicit Intent's action and data. Whenever the
 * screen's text picture changes it is printed and the six-second quiet timer restarts, so the run
 * ends six seconds after the last change.
 */
package br.inf.gr.sinadagps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here (not a test; run by name): launches SplashActivity under Robolectric, starts
 * each activity the app asks for and prints each screen's texts until the app waits for input.
 * With -Durl, -Demail and -Dpassword it first stores them as the saved login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("url") != null) {
            // Stores the login from the system properties; email and password are passed as they
            // are, even when missing.
            TestSupport.saveLogin(System.getProperty("url"), System.getProperty("email"), System.getProperty("password"));
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String shown = "";
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 6000) {
            // A condition that is always true makes waitUntil idle the main looper exactly once.
            TestSupport.waitUntil(() -> true);
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An Intent without a component is meant for another app, so it is only printed.
            if (next != null && next.getComponent() == null) {
                System.out.println("== asks the system: " + next.getAction() + " " + next.getDataString());
            } else if (next != null) {
                System.out.println("== starts " + next.getComponent().getShortClassName());
                // The started activity is built with its Intent so it sees the same extras, and it
                // replaces the current screen.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("== waiting for input");
    }

    /**
     * Lists the activity's visible texts, a showing dialog, the latest toast and every marker of a
     * MapFragment. The text is compared between rounds to detect a change.
     */
    private static String screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add("-- " + activity.getClass().getSimpleName() + ": " + TestSupport.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("   dialog: " + TestSupport.texts(dialog.getWindow().getDecorView()));
        }
        Toast toast = ShadowToast.getLatestToast();
        // The latest toast stays set once shown, so it is repeated in every later picture.
        if (toast != null) {
            lines.add("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MapFragment) {
                    for (Marker marker : TestSupport.map(fragment).getMarkers()) {
                        lines.add("   marker " + marker.getTag() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
                    }
                }
            }
        }
        return String.join("\n", lines);
    }
}
