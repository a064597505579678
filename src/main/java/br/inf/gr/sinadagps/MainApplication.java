/*
 * Owns the one server session that all screens share. getServiceAsync either hands over the ready
 * client, Retrofit and WebService at once or queues the callback; the first queued callback starts
 * initService. initService builds a client with an in-memory cookie jar and posts the session
 * request. finishLogin empties the queue whether the login worked or not, so a later call can
 * retry. removeService drops the session, and the next request logs in again. The application also
 * answers the map's login broadcast with the push token.
 */
package br.inf.gr.sinadagps;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.sinadagps.Model.User;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Holds the session with the tracking server. The first caller of getServiceAsync logs in with the
 * "url", "email" and "password" preferences; callers that ask meanwhile wait for the same login.
 */
public class MainApplication extends Application {

    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        /**
         * finishLogin ignores the value this returns.
         */
        boolean onFailure();
    }

    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Callbacks waiting for the login in progress, guarded by this object's lock; a non-empty list
     * means a login is running.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers declared in the manifest no longer get this broadcast.
        registerReceiver(new BootReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Answers the local EVENT_LOGIN broadcast with an EVENT_TOKEN broadcast that carries the
        // Firebase token.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // The token is handed on once a session exists, as the receiver reads the user.
                getServiceAsync(new GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        Intent token = new Intent(MapFragment.EVENT_TOKEN);
                        token.putExtra(MapFragment.KEY_TOKEN, FirebaseInstanceId.getInstance().getToken());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(token);
                    }

                    @Override
                    public boolean onFailure() {
                        return false;
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    /**
     * The check and the add happen under one lock. Example: two callers before any session exists:
     * the first makes the size 1 and starts initService, and the second makes it 2 and only waits.
     */
    public synchronized void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            // Runs on the caller's thread while the lock is held.
            callback.onServiceReady(client, retrofit, service);
        } else {
            callbacks.add(callback);
            if (callbacks.size() == 1) {
                initService();
            }
        }
    }

    private void initService() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        HttpUrl baseUrl = HttpUrl.parse(preferences.getString("url", "") + "/");
        if (baseUrl == null) {
            Toast.makeText(this, R.string.error_connection, Toast.LENGTH_LONG).show();
            // With service still null, finishLogin calls onFailure on every waiting callback.
            finishLogin();
            return;
        }
        // Cookies are keyed by name only, so a new cookie with the same name replaces the old one
        // whatever its domain or path. Keeping the session cookie here keeps later requests logged
        // in.
        final Map<String, Cookie> cookies = new HashMap<>();
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
                for (Cookie cookie : list) {
                    cookies.put(cookie.name(), cookie);
                }
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> list = new ArrayList<>();
                for (Cookie cookie : cookies.values()) {
                    // Cookie.matches checks domain, path and the secure flag against the request
                    // URL.
                    if (cookie.matches(url)) {
                        list.add(cookie);
                    }
                }
                return list;
            }
        }).build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Retrofit newRetrofit = new Retrofit.Builder()
                .client(newClient)
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        final WebService newService = newRetrofit.create(WebService.class);
        // The e-mail and password are null if they were never saved.
        newService.addSession(preferences.getString("email", null), preferences.getString("password", null)).enqueue(new WebServiceCallback<User>(this) {
            @Override
            public void onSuccess(Response<User> response) {
                // All four fields are written under the lock, so getServiceAsync sees either no
                // session or a complete one.
                synchronized (MainApplication.this) {
                    client = newClient;
                    retrofit = newRetrofit;
                    service = newService;
                    user = response.body();
                }
                finishLogin();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                super.onFailure(call, t);
                finishLogin();
            }
        });
    }

    /**
     * Hands the new session to every waiting caller, or tells them that the login failed.
     */
    private void finishLogin() {
        List<GetServiceCallback> waiting;
        synchronized (this) {
            // The list is copied and cleared under the lock before the callbacks run. A callback
            // that calls getServiceAsync again therefore finds an empty list and starts a fresh
            // login, instead of adding to the list being iterated.
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (GetServiceCallback callback : waiting) {
            // service is set before finishLogin runs on success, so after a good login every
            // waiting callback gets the session.
            if (service != null) {
                callback.onServiceReady(client, retrofit, service);
            } else {
                callback.onFailure();
            }
        }
    }

    public WebService getService() {
        return service;
    }

    public User getSessionUser() {
        return user;
    }

    /**
     * Only clears the fields; the next getServiceAsync starts a new login with the current
     * preferences.
     */
    public synchronized void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }
}
