/*
 * Checks how MainApplication's login reacts to HTTP status lines and how WebServiceCallback
 * handles a timeout. A MockWebServer answers each login with one queued reply, and the saved login
 * points at it. reply() hands getServiceAsync a callback that records success or failure, then
 * runs the looper until one arrives. Toast texts and counts show which replies raise a message.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class WebServiceCallbackTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final MockWebServer web = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    /** Logs in through MainApplication against a reply with the given status line; true when the session came. */
    private boolean reply(String status) throws Exception {
        web.enqueue(new MockResponse().setStatus("HTTP/1.1 " + status).setBody("{}"));
        // A one-slot array lets the anonymous callback write the result; null means no answer yet.
        Boolean[] ready = new Boolean[1];
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                ready[0] = true;
            }

            @Override
            public boolean onFailure() {
                ready[0] = false;
                return false;
            }
        });
        TestSupport.waitUntil(() -> ready[0] != null);
        return ready[0];
    }

    @Test
    public void reasonPhraseChoosesToast() throws Exception {
        web.start();
        TestSupport.saveLogin("http://" + web.getHostName() + ":" + web.getPort(), "a", "b");
        // A 400 reply gives the app's user-error text.
        assertFalse(reply("400 Bad Request"));
        assertEquals(app.getString(R.string.txt_user_error), ShadowToast.getTextOfLatestToast());
        // A 401 reply gives a fixed English message.
        assertFalse(reply("401 Unauthorized"));
        assertEquals("Incorrect Username and Password", ShadowToast.getTextOfLatestToast());
        // A 500 reply fails the login with no new toast, so the count stays at the two shown
        // above.
        assertFalse(reply("500 Internal Server Error"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(reply("200 OK"));
        // A timeout passed to the callback's failure handler, with no call object, must add no
        // toast.
        new WebServiceCallback<Object>(app) {
            public void onSuccess(retrofit2.Response<Object> response) {
            }
        }.onFailure(null, new java.net.SocketTimeoutException());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
