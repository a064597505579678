/*
 * Turns server push messages into phone notifications in the background. onStartCommand opens the
 * socket through the session shared by MainApplication. Both the device list request and the
 * socket messages fill one map of device id to name, and that map gives each notification its
 * title. Socket callbacks arrive on OkHttp threads, so messages and disconnects are posted to the
 * main looper, where conectado, devices and notificacaoId are read and written. conectado is
 * cleared when the socket closes, when it fails, or when the login fails, so the next start
 * command connects again.
 */
package br.inf.gr.sinadagps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.inf.gr.sinadagps.Model.Device;
import br.inf.gr.sinadagps.Model.Report.DeviceEvent;
import br.inf.gr.sinadagps.Model.Update;
import br.inf.gr.sinadagps.Repository.ConfigRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Keeps one WebSocket to the server and shows an Android notification for each event it sends,
 * unless notifications are turned off in the "configuracoes" record.
 */
public class LocalNotificationService extends Service {
    /**
     * Channel id; it must match between the channel created in onCreate and every notification
     * builder.
     */
    private static final String CANAL = "alertas";
    private WebSocket webSocket;
    /**
     * Set true as soon as connecting starts, not only once the socket is open, so repeated start
     * commands during a login do not open a second socket.
     */
    private boolean conectado = false;
    /**
     * Incremented before each notify, so the first notification gets id 1 and each event gets a
     * new id instead of replacing the last one.
     */
    private int notificacaoId = 0;
    /**
     * Device id to name; entries are added or overwritten but never removed, so names survive
     * reconnects.
     */
    private Map<Long, String> devices = new HashMap<>();
    private ObjectMapper objectMapper = new ObjectMapper();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; on older systems NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CANAL, getString(R.string.canal_alertas), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // BootReceiver starts the service on every connected event: reconnect only when no
        // socket is open or opening.
        if (!conectado) {
            conectado = true;
            createWebSocket();
        }
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    private void createWebSocket() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(LocalNotificationService.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        for (Device device : response.body()) {
                            devices.put(device.getId(), device.getName());
                        }
                    }
                });
                // The base URL always ends with "/", as MainApplication appends it, so this gives
                // ".../api/socket"; OkHttp accepts an http(s) URL for a WebSocket request.
                Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                webSocket = client.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, final String text) {
                        // Posting to the main thread keeps the device map and the notification
                        // counter on one thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handleMessage(text);
                                } catch (IOException e) {
                                    Log.e("error", String.valueOf(e));
                                }
                            }
                        });
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Answers the server's close with the normal code 1000, completing the
                        // close handshake so that onClosed follows.
                        webSocket.close(1000, null);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        desconectado();
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                        desconectado();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Clearing the flag lets the next start command retry the login and the socket.
                conectado = false;
                return false;
            }
        });
    }

    private void desconectado() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                conectado = false;
            }
        });
    }

    /**
     * Example: with device 5 known as "Car", the message
     * {"events":[{"deviceId":5,"type":"alarm"}]} posts one notification titled "Car" with the text
     * "alarm"; an unknown device id falls back to the app name as title. Devices in the same
     * message are stored first, so they can name its events.
     */
    private void handleMessage(String message) throws IOException {
        Update update = objectMapper.readValue(message, Update.class);
        if (update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device.getName());
            }
        }
        // Read at each message, so the map's notification toggle takes effect at once.
        if (update.events != null && !new ConfigRepository(this).GetConfig("configuracoes").getRa_informacao().equals("notificacao_off")) {
            for (DeviceEvent event : update.events) {
                String nome = devices.get(event.getDeviceId());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL)
                        .setSmallIcon(R.drawable.alerta)
                        .setContentTitle(nome != null ? nome : getString(R.string.app_name))
                        .setContentText(event.getType())
                        .setAutoCancel(true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++notificacaoId, builder.build());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null) {
            // cancel drops the socket at once, without a close handshake.
            webSocket.cancel();
        }
    }
}
