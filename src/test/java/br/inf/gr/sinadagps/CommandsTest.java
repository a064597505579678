/*
 * Checks the send-command dialog of DevicesInfoActivity against the local tracking server. It
 * covers stop and resume commands reaching the server in order, and both buttons hiding for a
 * device with no command types. Each test opens the device screen through
 * DevicesInfoActivityTest.open and finds the dialog by its fragment tag.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private TrackingServer server;
    private DevicesInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            // Presses the home item so that the screen is closed before the server is shut down.
            shadowOf(activity).clickMenuItem(android.R.id.home);
        }
        server.shutdown();
    }

    /** Taps send_command and returns the dialog's view. */
    private View openCommands() throws Exception {
        Fragment[] dialog = {null};
        activity.findViewById(R.id.send_command).performClick();
        // The buttons are read from getView, which is null until the dialog has created its view,
        // so the wait covers both conditions.
        TestSupport.waitUntil(() -> (dialog[0] = activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag")) != null
                && dialog[0].getView() != null);
        return dialog[0].getView();
    }

    @Test
    public void stopAndResumeReachServer() throws Exception {
        activity = DevicesInfoActivityTest.open(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD, "1");
        openCommands().findViewById(R.id.imageButtonStop).performClick();
        // The dialog closes itself once the command is sent, and the toast names the command and
        // the channel.
        TestSupport.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag") == null);
        assertEquals("Comando BLOQUEIO Enviado por GPRS", ShadowToast.getTextOfLatestToast());
        openCommands().findViewById(R.id.imageButtonStop).performClick();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag")).dismiss(); // closed before the reply
        TestSupport.waitUntil(() -> server.commands().size() == 2 && ShadowToast.shownToastCount() == 2);
        openCommands().findViewById(R.id.imageButtonResume).performClick();
        TestSupport.waitUntil(() -> server.commands().size() == 3);
        String sent = "";
        // Appends type, device id and a comma for each command in the order the server received
        // them; for example, the first one gives engineStop 1,.
        for (JsonNode command : server.commands()) {
            sent += command.get("type").asText() + " " + command.get("deviceId").asText() + ",";
        }
        assertEquals("engineStop 1,engineStop 1,engineResume 1,", sent);
        TestSupport.waitUntil(() -> "Comando DESBLOQUEIO Enviado por GPRS".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void hidesButtonsWithoutCommandTypes() throws Exception {
        activity = DevicesInfoActivityTest.open(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD, "3");
        View dialog = openCommands();
        // Device 3 is expected to offer no command types, so both buttons turn INVISIBLE once that
        // is known; the wait covers the lookup arriving after the dialog opens.
        TestSupport.waitUntil(() -> dialog.findViewById(R.id.imageButtonStop).getVisibility() == View.INVISIBLE
                && dialog.findViewById(R.id.imageButtonResume).getVisibility() == View.INVISIBLE);
    }
}
