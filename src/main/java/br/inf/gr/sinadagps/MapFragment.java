/*
 * Shows tracked devices on a Google map and keeps them current from a websocket feed. When the map
 * is ready, the fragment applies the saved traffic, map-type and notification toggles from a
 * config record. It then asks the application for the web service, loads the device list and opens
 * a socket at the server's api/socket path. Each JSON message is parsed into an Update: devices
 * are merged into one map and each position creates or slides a marker. Selecting a marker or a
 * listed device sets device_id and track, which drive the bottom sheet and the camera. Socket
 * failures and connectivity broadcasts lead to a retry dialog that builds a new socket.
 */
package br.inf.gr.sinadagps;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Model.Device;
import br.inf.gr.sinadagps.Model.Position;
import br.inf.gr.sinadagps.Model.Update;
import br.inf.gr.sinadagps.Model.User;
import br.inf.gr.sinadagps.Repository.ConfigRepository;
import br.inf.gr.sinadagps.util.GerarIcone;
import br.inf.gr.sinadagps.util.Tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Lifecycle order matters here: onCreate loads the config, onCreateView binds the toggles and
 * requests the map, and onMapReady applies the settings and only then opens the socket. Handlers
 * that run earlier see a null map and return early.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap map;
    private UiSettings mUiSettings;
    /**
     * When true, each device also gets a second marker that shows its name, kept in markersTitle.
     * The value is set only by UpdateLegenda, which runs once per onMapReady.
     */
    private boolean legendaIcones = true;
    /**
     * Mirrors the notification toggle, which is saved in the config record as notificacao_on or
     * notificacao_off.
     */
    private boolean notification = false;
    /**
     * Used in pixels both as the bottom sheet's peek height and as the edge padding when the
     * camera is fitted around all markers.
     */
    private static int padding = 200;
    private WebSocket webSocket;
    private Handler handler = new Handler();
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Holds every vehicle marker in creation order, for computing the bounds that fit all devices;
     * label markers are never added.
     */
    List<Marker> markersList = new ArrayList<>();
    /**
     * Devices by id, filled from the REST device list and from the devices part of each socket
     * message.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * Latest position per device id; a position is stored only if its device is already in
     * devices.
     */
    private Map<Long, Position> positions = new HashMap<>();
    /**
     * Vehicle marker per device id, created on the device's first stored position and then moved
     * in place.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    /**
     * Name label marker per device id; filled only while legendaIcones is true.
     */
    private Map<Long, Marker> markersTitle = new HashMap<>();
    private ConfigModel configuracoes;
    private GerarIcone gerarIcone;
    private int customIcon;
    private ToggleButton mapLayer, traffic, tbComandos, routes, direction, streetView, btnpopupNotificacoes;
    private FragmentTransaction fragmentTransaction;
    private ReportConfigure reportConfigure;
    private ProgressDialog progress;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    BottomSheetBehavior behavior;
    private View bottomSheet;
    View dialogView;
    private String status;
    /**
     * Multiplies the raw position speed into the km/h figure shown to the user, for example 10 ×
     * 1.852 = 18.52.
     */
    private static double factor = 1.852;
    /**
     * Last formatted age of a fix; both updateBottomSheetContent and handleMessage overwrite it.
     */
    private String diff;
    private String address;
    private Position position;
    private Tools tools = new Tools();
    /**
     * True once a device is selected; while true, handleMessage recenters on device_id for each
     * incoming position.
     */
    private Boolean track = false;
    /**
     * Selected device id, with 0 meaning none; the street view, routes, commands and directions
     * buttons and the bottom sheet all read it.
     */
    public long device_id;
    public static final String EVENT_LOGIN = "eventLogin";
    public static final String EVENT_TOKEN = "eventToken";
    public static final String KEY_TOKEN = "keyToken";
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * REQUEST_DEVICE and RESULT_SUCCESS are both 1; onActivityResult needs both to match before it
     * acts.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;
    private LocalBroadcastManager broadcastManager;
    /**
     * On an EVENT_TOKEN broadcast, adds the KEY_TOKEN value to the user's comma-separated
     * notificationTokens attribute and PUTs the whole user record back to the server.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notificationToken = intent.getStringExtra(KEY_TOKEN);
            User currentUser = ((MainApplication) getActivity().getApplication()).getSessionUser();
            Map<String, Object> atributos = currentUser.getAttributes();
            // Splits on commas with any spaces around them, so "a, b" gives ["a", "b"]. If the
            // attribute is missing, String.valueOf yields "null", which never matches a token, and
            // the else branch below stores the token alone.
            List<String> items = Arrays.asList(String.valueOf(atributos.get("notificationTokens")).split("\\s*,\\s*"));
            if (!items.contains(notificationToken)) {
                if (atributos.containsKey("notificationTokens")) {
                    if (!atributos.get("notificationTokens").equals(notificationToken)) {
                        // Appends without a space, so "a, b" plus token "c" becomes "a, b,c",
                        // which the split above still reads as three items.
                        atributos.put("notificationTokens", atributos.get("notificationTokens") + "," + notificationToken);
                    }
                } else {
                    atributos.put("notificationTokens", notificationToken);
                }
            }
            // Copies the attributes into JSON; JSONObject.wrap turns nested maps and collections
            // into JSON objects and arrays.
            JSONObject atributosJson = new JSONObject();
            for (Map.Entry<String, Object> entry : atributos.entrySet()) {
                String key = entry.getKey();
                // JSONObject rejects null names, so a null key stops the update here before any
                // request is sent.
                if (key == null) {
                    throw new NullPointerException("key == null");
                }
                try {
                    atributosJson.put(key, JSONObject.wrap(entry.getValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The PUT replaces the server's user record, so every field is sent back, including
            // attributes and the stored password. On Android, putting a null value removes the
            // key, so "map" does not appear in the body.
            JSONObject mapAtributos = new JSONObject();
            try {
                mapAtributos.put("id", currentUser.getId());
                mapAtributos.put("name", currentUser.getName());
                mapAtributos.put("email", currentUser.getEmail());
                mapAtributos.put("attributes", atributosJson);
                mapAtributos.put("login", currentUser.getLogin());
                mapAtributos.put("phone", currentUser.getPhone());
                mapAtributos.put("readonly", currentUser.getReadonly());
                mapAtributos.put("administrator", currentUser.getAdministrator());
                mapAtributos.put("map", null);
                mapAtributos.put("latitude", currentUser.getLatitude());
                mapAtributos.put("longitude", currentUser.getLongitude());
                mapAtributos.put("zoom", currentUser.getZoom());
                mapAtributos.put("twelveHourFormat", currentUser.getTwelveHourFormat());
                mapAtributos.put("coordinateFormat", currentUser.getCoordinateFormat());
                mapAtributos.put("disabled", currentUser.isDisabled());
                mapAtributos.put("expirationTime", currentUser.getExpirationTime());
                mapAtributos.put("deviceLimit", currentUser.getDeviceLimit());
                mapAtributos.put("userLimit", currentUser.getUserLimit());
                mapAtributos.put("deviceReadonly", currentUser.isDeviceReadonly());
                mapAtributos.put("token", currentUser.getToken());
                mapAtributos.put("limitCommands", currentUser.isLimitCommands());
                mapAtributos.put("poiLayer", currentUser.getPoiLayer());
                mapAtributos.put("password", currentUser.getPassword());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Target is the saved server base URL plus /api/users/{id}, authenticated with Basic
            // credentials from the same preferences.
            String userUrl = sharedPreferences.getString("url", null) + "/api/users/" + currentUser.getId();
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapAtributos.toString());
            String basicAuth = Credentials.basic(sharedPreferences.getString("email", null), sharedPreferences.getString("password", null));
            Request request = new Request.Builder().url(userUrl).put(body).header("Authorization", basicAuth).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    try {
                        // The body is only consumed; reading it to a string also releases the
                        // response.
                        response.body().string();
                    } catch (IOException ex) {
                        System.out.println("Exception caught" + ex.getMessage());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp calls back on its own thread; a toast needs the main one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getString(R.string.txt_falha), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    };
    /**
     * Handles the "InternetStatus" broadcast. A "disconnected" status shows a non-cancellable
     * dialog offering a retry; any other status dismisses the dialog and reconnects the socket
     * right away.
     */
    BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String connectionStatus = intent.getExtras().getString("status");
            Log.e("status", connectionStatus);
            if (connectionStatus.equals("disconnected")) {
                // Dismisses any earlier dialog so that only one connection dialog is on screen.
                if (alert != null) {
                    alert.dismiss();
                }
                // builder is shared with retryDialog; each use sets the message and both buttons
                // again, replacing what was set before.
                builder.setMessage(R.string.internet_connection_lost).setCancelable(false).setNegativeButton(getString(R.string.txt_fechar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton(getString(R.string.txt_repetir), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        reconnectWebSocket();
                    }
                });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                alert.show();
            } else {
                if (alert != null) {
                    alert.dismiss();
                }
                reconnectWebSocket();
                Toast.makeText(getContext(), R.string.internet_connected, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Session user, set when the service becomes ready; until then it is null, so the menu passes
     * readOnly false.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        configuracoes = new ConfigRepository(getContext()).GetConfig("configuracoes");
        gerarIcone = new GerarIcone();
        updateNotificacoes();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Any ra_controle value other than "legenda_on" turns name labels off.
     */
    private void UpdateLegenda() {
        if (configuracoes.getRa_controle().equals("legenda_on")) {
            legendaIcones = true;
        } else {
            legendaIcones = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = rootView.findViewById(R.id.layer_traffic);
        mapLayer = rootView.findViewById(R.id.layers_popup);
        tbComandos = rootView.findViewById(R.id.comandos);
        streetView = rootView.findViewById(R.id.street_view);
        direction = rootView.findViewById(R.id.direction);
        routes = rootView.findViewById(R.id.device_routes);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then map is null, so the toggle handlers
        // check for it.
        mapFragment.getMapAsync(this);
        dialogView = inflater.inflate(R.layout.view_settings, null);

        ImageSpan trafego = new ImageSpan(getContext(), R.drawable.traffic_light_on);
        ImageSpan alerta = new ImageSpan(getContext(), R.drawable.alerta);
        btnpopupNotificacoes = rootView.findViewById(R.id.alert_popup);
        btnpopupNotificacoes.setBackgroundDrawable(alerta.getDrawable());
        // The satellite drawable set just after replaces this one; UpdateMapa sets the final layer
        // icon once the map is ready.
        mapLayer.setBackgroundDrawable(trafego.getDrawable());
        ImageSpan satelite = new ImageSpan(getContext(), R.drawable.satellite_on);
        mapLayer.setBackgroundDrawable(satelite.getDrawable());
        ImageSpan comando = new ImageSpan(getContext(), R.drawable.ic_comando);
        tbComandos.setBackgroundDrawable(comando.getDrawable());
        ImageSpan rota = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(rota.getDrawable());
        ImageSpan street = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(street.getDrawable());
        ImageSpan report = new ImageSpan(getContext(), R.drawable.ic_report_icon);
        routes.setBackgroundDrawable(report.getDrawable());
        routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the selected id as a string, which is "0" when no device is selected.
                Bundle args = new Bundle();
                String deviceID = String.valueOf(device_id);
                args.putString("deviceID", deviceID);
                // Uses the platform fragment manager because ReportConfigure is shown with an
                // android.app.FragmentTransaction.
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(args);
                reportConfigure.show(fragmentTransaction, "Report_Configure");
            }
        });
        btnpopupNotificacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateNotificacoes();
            }
        });
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No device is selected, so the user is asked to pick one instead of opening
                // street view.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();                    //Setting the title manually
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    // Coordinates come from the latest stored position of the selected device and
                    // are passed as strings.
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }

            }
        });

        tbComandos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                String deviceID = String.valueOf(device_id);
                args.putString("deviceID", deviceID);
                // Same pattern as the routes button: the commands dialog gets the selected id as
                // the string argument deviceID.
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                SendDeviceCommandGPRS sendDeviceCommandGPRS = new SendDeviceCommandGPRS();
                sendDeviceCommandGPRS.setArguments(args);
                sendDeviceCommandGPRS.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });
        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1").appendQueryParameter("destination", markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);
                startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
            }
        });
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapType();
            }
        });
        // Stays up until the first socket message arrives, a failure occurs, moveCamera runs, or
        // the user cancels it.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();
        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the sheet opens the detail screen for the selected device, passing the
                // id as a string.
                Intent intent = new Intent(getActivity(), DevicesInfoActivity.class);
                intent.putExtra("deviceId", String.valueOf(device_id));
                startActivity(intent);
            }
        });
        // The sheet peeks 200 px, the same value as the camera padding, and starts hidden so
        // nothing shows before a selection.
        behavior.setPeekHeight(padding);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTraffic();
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;
            case R.id.action_devices:
                // The chosen device comes back through onActivityResult with REQUEST_DEVICE.
                startActivityForResult(new Intent(getContext(), DevicesActivity.class), REQUEST_DEVICE);
                return true;
            case R.id.action_configurar:
                Intent intent = new Intent(getContext(), ConfiguracoesActivity.class);
                // When the session user has not loaded yet, readOnly is false.
                intent.putExtra("readOnly", user != null && user.getReadonly());
                startActivity(intent);
                return true;
            case R.id.action_notifications:
                startActivity(new Intent(getContext(), ReportAlertasActivity.class));
                return true;
            case R.id.action_sobre:
                Intent sobreactvity = new Intent(getContext(), SobreActivity.class);
                sobreactvity.putExtra("readOnly", user != null && user.getReadonly());
                startActivity(sobreactvity);
                return true;
            case R.id.action_suporte:
                // Builds a WhatsApp send link from string resources; the message text goes through
                // Tools.TrocaCaracteresEspeciais before it is appended to the query.
                String url = "https://api.whatsapp.com/send?phone=" + getString(R.string.num_telefone_whatsapp) + "&text=" + Tools.TrocaCaracteresEspeciais(getString(R.string.mensagem_whatsapp) + " " + getString(R.string.app_name));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.action_logout:
                // Clears the authenticated flag and the saved password, closes the socket and
                // drops the service. It then finishes this activity and starts the login screen.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("authenticated", false).putString("password", null).apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the traffic toggle to the map and saves traffic_on or traffic_off in
     * ra_configuracao. The button shows the opposite light: the off light while traffic is shown,
     * the on light while it is hidden.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            configuracoes.setRa_configuracao("traffic_on");
            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan image = new ImageSpan(getContext(), R.drawable.traffic_light_off);
            traffic.setBackgroundDrawable(image.getDrawable());
        } else {
            map.setTrafficEnabled(false);
            configuracoes.setRa_configuracao("traffic_off");
            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();
            ImageSpan image = new ImageSpan(getContext(), R.drawable.traffic_light_on);
            traffic.setBackgroundDrawable(image.getDrawable());
        }
    }

    /**
     * Returns false and tells the user when the map callback has not arrived yet.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Saves mapa_hybrid or mapa_normal in ra_complemento first, because UpdateMapa reads the map
     * type back from the config record rather than from the button.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            configuracoes.setRa_complemento("mapa_hybrid");
            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_mapa_hybrid), Toast.LENGTH_SHORT).show();
            UpdateMapa();
        } else {
            configuracoes.setRa_complemento("mapa_normal");
            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_mapa_normal), Toast.LENGTH_SHORT).show();
            UpdateMapa();
        }
    }

    /**
     * Centers on the device's latest stored position and keeps the current zoom; it also closes
     * the loading dialog. Callers pass a device whose position is already stored.
     */
    public void moveCamera(long deviceID) {
        if (!positions.isEmpty()) {
            // Also stores the position in the position field.
            position = positions.get(deviceID);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoom).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(16).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        CarregarConfiguracoes();
        updateTraffic();
        // Caps zoom at 20; the other map controls are adjusted below.
        map.setMaxZoomPreference(20.0f);
        mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setCompassEnabled(false);
        UpdateLegenda();
        UpdateMapa();
        updateNotificacoes();
        // The my-location layer is enabled only with fine location permission; otherwise the
        // permission is requested through PermissionUtils.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Both vehicle and label markers carry the device id as a Long tag, set in
                // handleMessage, so tapping either one selects the device.
                device_id = (long) (marker.getTag());
                track = true;
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).zoom(16).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Returning true tells the map the click is handled, so it neither opens an info
                // window nor moves the camera itself.
                return true;
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection and fits every marker back into view.
                resetMap();
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // Opened after all map setup so that incoming messages find the map, the listeners and the
        // toggles ready.
        createWebSocket();
    }

    /**
     * Clears the selection and fits the camera around every vehicle marker with a 200 px border.
     * If no markers exist yet, it only shows a notice.
     */
    public void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            // The bounds update is delayed to the map-loaded callback because a bounds update with
            // padding needs the map to have a size. The map keeps only one such callback, so a
            // later resetMap, a new marker or animateCameraTo replaces this one.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });
            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the bottom sheet for device_id with its name, speed, address and state text, plus the
     * blocked and ignition icons. Both the device and its position must be stored.
     */
    private void updateBottomSheetContent() {
        if (device_id != 0) {
            SimpleDateFormat myDateFormat = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
            double speed = (Objects.requireNonNull(positions.get(device_id)).getSpeed()) * factor;
            Date now = new Date();
            Date fixTime = Objects.requireNonNull(positions.get(device_id)).getFixTime();
            // Age of the fix in milliseconds, split into days, hours, minutes and seconds. For
            // example, 3,725,000 ms gives 0 days, 1 hr, 2 min and 5 sec, which prints as "1hr 2min
            // 5sec ".
            long duration = now.getTime() - fixTime.getTime();
            long diffInDays = (int) (duration / (1000 * 60 * 60 * 24));
            long diffInHours = (int) ((duration - (1000L * 60 * 60 * 24) * diffInDays) / (1000 * 60 * 60));
            long diffInMinutes = (int) (duration - (1000L * 60 * 60 * 24) * diffInDays - (1000L * 60 * 60) * diffInHours) / (1000 * 60);
            long diffInSeconds = (int) (duration / 1000) % 60;
            String diffDays = Long.toString(diffInDays);
            String diffHours = Long.toString(diffInHours);
            String diffMinutes = Long.toString(diffInMinutes);
            String diffSeconds = Long.toString(diffInSeconds);
            // Leading zero units are dropped: hours are shown when nonzero or when days are shown,
            // and days only when at least one day has passed.
            if (diffInDays == 0 && diffInHours != 0) {
                diff = diffHours + "hr " + diffMinutes + "min " + diffSeconds + "sec ";
            } else if (diffInDays == 0) {
                diff = diffMinutes + "min " + diffSeconds + "sec ";
            } else {
                diff = diffDays + "days " + diffHours + "hr " + diffMinutes + "min " + diffSeconds + "sec ";
            }
            String speedText = String.format("%.1f", speed);
            String atualizacao;
            // States are checked in order. An online device under 3 km/h counts as stopped, and so
            // does an online device whose fix is at least a minute old. Otherwise an online device
            // counts as moving. For example, online at 20 km/h with a 30 s old fix reads as moving
            // 20.0 km/h, but the same speed with a 5 min old fix reads as stopped.
            if (Objects.equals((Objects.requireNonNull(devices.get(device_id)).getStatus()), "online") && speed < 3) {
                atualizacao = getString(R.string.static_txt) + " " + diff;
            } else if (Objects.equals((Objects.requireNonNull(devices.get(device_id)).getStatus()), "online") && (diffInDays > 0 || diffInHours > 0 || diffInMinutes >= 1)) {
                atualizacao = getString(R.string.static_txt) + " " + diff;
            } else if (Objects.equals((Objects.requireNonNull(devices.get(device_id)).getStatus()), "online") && diffInDays == 0 && diffInHours == 0 && diffInMinutes < 1) {
                atualizacao = getString(R.string.moving) + " " + String.format("%.1f", speed) + " km/h";
            } else if (Objects.equals((Objects.requireNonNull(devices.get(device_id)).getStatus()), "unknown")) {
                atualizacao = getString(R.string.unknown) + " " + diff;
            } else {
                atualizacao = getString(R.string.offline) + " " + diff;
            }
            // Falls back to the address_not_found text when the position has no address.
            String address = Objects.requireNonNull(positions.get(device_id)).getAddress();
            if (address == null) {
                address = getString(R.string.address_not_found);
            } else {
                address = Objects.requireNonNull(positions.get(device_id)).getAddress();
            }
            ((TextView) bottomSheet.findViewById(R.id.device_name)).setText(devices.get(device_id).getName());
            ((TextView) bottomSheet.findViewById(R.id.speedTXT)).setText(speedText);
            ((TextView) bottomSheet.findViewById(R.id.address)).setText(address);
            ((TextView) bottomSheet.findViewById(R.id.last_update)).setText(getString(R.string.last_update) + ": " + atualizacao + "\n" + getString(R.string.txt_ultima_posicao) + ": " + tools.FormataData(devices.get(device_id).getLastUpdate()));
            ImageView ignition = bottomSheet.findViewById(R.id.ignition);
            if (device_id != 0) {
                // equals(true) matches only a Boolean true, so a missing attribute or any other
                // value shows the unlocked command icon.
                if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                    if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                        ImageSpan image = new ImageSpan(getContext(), R.drawable.ic_bloqueado);
                        tbComandos.setBackgroundDrawable(image.getDrawable());
                    } else {
                        ImageSpan image = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
                        tbComandos.setBackgroundDrawable(image.getDrawable());
                    }
                } else {
                    ImageSpan image = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
                    tbComandos.setBackgroundDrawable(image.getDrawable());

                }

                // The ignition icon changes only when the position carries an ignition attribute;
                // otherwise it is left as it was.
                if (positions.get(device_id).getAttributes().containsKey("ignition")) {
                    if (positions.get(device_id).getAttributes().get("ignition").equals(true)) {
                        ignition.setImageResource(R.drawable.ic_ignition_on);
                    } else {
                        ignition.setImageResource(R.drawable.ic_ignition_off);
                    }
                }
            }
        }
    }

    /**
     * Jackson maps the socket text onto Update. Devices are merged before positions, so a position
     * in the same message as its device's first appearance is accepted. Positions for unknown
     * devices are dropped.
     */
    private void handleMessage(String message) throws IOException {
        Update update = objectMapper.readValue(message, Update.class);
        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }
        if (update != null && update.positions != null) {
            for (Position position : update.positions) {
                // While tracking, the camera is recentered on the selected device's stored
                // position before each incoming position is handled.
                if (track && positions.get(device_id).getLatitude() != 0) {
                    moveCamera(device_id);
                }
                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    positions.put(deviceId, position);
                    updateBottomSheetContent();
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    Marker marker_text = null;
                    // The label marker is looked up only when labels are on; otherwise marker_text
                    // stays null and is never touched below.
                    if (legendaIcones) {
                        marker_text = markersTitle.get(deviceId);
                    }
                    double speed = (position.getSpeed()) * factor;
                    Date now = new Date();
                    Date fixTime = position.getFixTime();
                    // Same age breakdown as in updateBottomSheetContent; here it only chooses the
                    // icon, and the day unit is spelled "dias".
                    long duration = now.getTime() - fixTime.getTime();
                    long diffInDays = (int) (duration / (1000 * 60 * 60 * 24));
                    long diffInHours = (int) ((duration - (1000L * 60 * 60 * 24) * diffInDays) / (1000 * 60 * 60));
                    long diffInMinutes = (int) (duration - (1000L * 60 * 60 * 24) * diffInDays - (1000L * 60 * 60) * diffInHours) / (1000 * 60);
                    long diffInSeconds = (int) (duration / 1000) % 60;
                    String diffDays = Long.toString(diffInDays);
                    String diffHours = Long.toString(diffInHours);
                    String diffMinutes = Long.toString(diffInMinutes);
                    String diffSeconds = Long.toString(diffInSeconds);
                    if (diffInDays == 0 && diffInHours != 0) {
                        diff = diffHours + "hr " + diffMinutes + "min " + diffSeconds + "sec ";

                    } else if (diffInDays == 0 && diffInHours == 0) {
                        diff = diffMinutes + "min " + diffSeconds + "sec ";
                    } else {
                        diff = diffDays + "dias " + diffHours + "hr " + diffMinutes + "min " + diffSeconds + "sec ";
                    }
                    // Resources can be read only while the fragment is attached. The drawable name
                    // is marker_<category>_ followed by static, online or offline, by the same
                    // rules as the sheet text. For example, category "car" while online at 0 km/h
                    // gives marker_car_static. When the fragment is detached, customIcon keeps its
                    // previous value.
                    if (isAdded()) {
                        String iconName = "";
                        if (Objects.equals((devices.get(deviceId).getStatus()), "online") && speed < 3) {
                            iconName = "marker_" + devices.get(deviceId).getCategory() + "_static";
                            customIcon = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                        } else if (Objects.equals((devices.get(deviceId).getStatus()), "online") && (diffInDays > 0 || diffInHours > 0 || diffInMinutes >= 1)) {
                            iconName = "marker_" + devices.get(deviceId).getCategory() + "_static";
                            customIcon = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                        } else if (Objects.equals((devices.get(deviceId).getStatus()), "online") && diffInDays == 0 && diffInHours == 0 && diffInMinutes < 1) {
                            iconName = "marker_" + devices.get(deviceId).getCategory() + "_online";
                            customIcon = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                        } else if (Objects.equals((devices.get(deviceId).getStatus()), "unknown")) {
                            iconName = "marker_" + devices.get(deviceId).getCategory() + "_offline";
                            customIcon = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                        } else {
                            iconName = "marker_" + devices.get(deviceId).getCategory() + "_offline";
                            customIcon = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
                        }
                    }
                    // Every marker icon is drawn from a 100 × 100 px bitmap scaled without
                    // filtering.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) getContext().getDrawable(customIcon);
                    Bitmap bmap = bitmapDrawable.getBitmap();
                    bmap = Bitmap.createScaledBitmap(bmap, 100, 100, false);
                    // The course becomes the marker's rotation; the marker is flat, so it turns
                    // with the map.
                    float rotation = (float) position.getCourse();
                    IconGenerator iconGenerator = new IconGenerator(getContext());
                    // Rotating the bubble by 90 and its content by -90 keeps the label text
                    // upright; the anchor comes from the same generator so the label sits at the
                    // device's position.
                    iconGenerator.setRotation(90);
                    iconGenerator.setContentRotation(-90);
                    // First position for this device: create its label and vehicle marker, record
                    // both, then refit the camera around all vehicle markers.
                    if (marker == null) {
                        if (legendaIcones) {
                            marker_text = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(devices.get(deviceId).getName()))).position(latLng).anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV()));
                        }
                        marker = map.addMarker(new MarkerOptions().position(latLng).flat(true).icon(BitmapDescriptorFactory.fromBitmap(bmap)).rotation(rotation));
                        markers.put(deviceId, marker);
                        if (legendaIcones) {
                            markersTitle.put(deviceId, marker_text);
                        }
                        markersList.add(marker);
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker m : markersList) {
                            builder.include(m.getPosition());
                        }
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                map.animateCamera(cu);
                            }
                        });
                    } else {
                        // In BottomSheetBehavior, values below STATE_HIDDEN are dragging,
                        // settling, expanded and collapsed, so this branch runs while the sheet is
                        // visible and not half-expanded. Only then is the selected device's sheet
                        // refreshed and followed.
                        if (behavior.getState() < BottomSheetBehavior.STATE_HIDDEN) {
                            if (device_id == deviceId) {
                                // The commands button is hidden for read-only users; user is set
                                // before the socket opens.
                                if (user.getReadonly()) {
                                    tbComandos.setVisibility(View.INVISIBLE);
                                } else {
                                    tbComandos.setVisibility(View.VISIBLE);
                                }
                                updateBottomSheetContent();
                                track = true;
                                animateCameraTo(latLng);
                            }
                        }
                        // Slides the marker to the new point over about one second.
                        animateMarker(map, marker, rotation, latLng, false);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmap));
                        if (legendaIcones) {
                            marker_text.setPosition(latLng);
                        }
                        marker.setFlat(true);
                    }
                    // The tag is what onMarkerClick reads back as the device id.
                    marker.setTag(devices.get(deviceId).getId());
                    if (legendaIcones) {
                        marker_text.setTag(devices.get(deviceId).getId());
                    }
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Moves a marker by linear interpolation over 1000 ms, scheduling frames every 16 ms on the
     * calling thread's handler. The rotation jumps straight to endRotation. At the end the marker
     * is hidden only if hideMarker is true; otherwise it is shown.
     */
    public static void animateMarker(final GoogleMap map, final Marker marker, final float endRotation, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = map.getProjection();
        // The start point is converted to screen pixels and back, so it starts from the
        // pixel-snapped location of the marker.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t rises from 0 to 1 and then holds at 1; at 500 ms t is 0.5 and the marker is
                // halfway.
                float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / 1000));

                // Calculate the new LatLng using a linear interpolation
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;

                // Update the marker position
                marker.setPosition(new LatLng(lat, lng));

                marker.setRotation(endRotation);

                // Keeps posting frames until t reaches 1, which is about 63 frames for one second.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });

    }

    /**
     * Gets the service from the application asynchronously. When it is ready, the fragment stores
     * the session user, moves to the user's saved center and zoom, loads the device list, and
     * opens the websocket on the same OkHttp client.
     */
    private void createWebSocket() {
        final MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, Retrofit retrofit, final WebService service) {
                user = application.getSessionUser();
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        // Null entries in the device list are skipped.
                        for (Device device : response.body()) {
                            if (device != null) {
                                devices.put(device.getId(), device);
                            }
                        }
                        // Retrofit base URLs end with a slash, so appending api/socket yields the
                        // server's socket endpoint.
                        Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                            }

                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                                super.onFailure(webSocket, t, response);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String text) {
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // handleMessage uses Context.getDrawable(int), which
                                            // exists only from API 21, so older devices skip
                                            // messages.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                handleMessage(text);
                                            }
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });
    }

    /**
     * Posted to the main handler because callers include dialog buttons and broadcast receivers. A
     * new socket is built through the full createWebSocket path, including a fresh device list.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(EVENT_TOKEN);
        // Settings may have changed the record meanwhile; the toggles write this copy back whole.
        configuracoes = new ConfigRepository(getContext()).GetConfig("configuracoes");
        // Sends EVENT_LOGIN just before the token receiver is registered.
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, filter);
        getContext().registerReceiver(internetStatusReceiver, new IntentFilter("InternetStatus"));
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
        getContext().unregisterReceiver(internetStatusReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    /**
     * Posted to the main looper because socket callbacks arrive on OkHttp threads. When the
     * fragment has no context, the socket is cancelled and no dialog is built.
     */
    public void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                if (getContext() != null) {
                    builder.setMessage(R.string.internet_connection_lost).setCancelable(false).setNegativeButton(getContext().getString(R.string.txt_fechar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(getString(R.string.txt_repetir), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismisses this dialog, then reconnects; the progress dialog is shown
                            // here and again when the reconnect runs.
                            alert.dismiss();
                            reconnectWebSocket();
                            progress.show();
                        }
                    });
                } else {
                    if (webSocket != null) {
                        webSocket.cancel();
                    }
                    return;
                }

                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                if (alert != null)
                    alert.show();
            }
        });
    }

    /**
     * Sets the three toggles from the config record. Any value other than the exact off or normal
     * strings means on, or hybrid for the map type.
     */
    private void CarregarConfiguracoes() {
        if (configuracoes.getRa_informacao().equals("notificacao_off")) {
            notification = false;
            btnpopupNotificacoes.setChecked(false);
        } else {
            notification = true;
            btnpopupNotificacoes.setChecked(true);
        }
        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
        } else {
            mapLayer.setChecked(true);
        }
        if (configuracoes.getRa_configuracao().equals("traffic_off")) {
            traffic.setChecked(false);
        } else {
            traffic.setChecked(true);
        }
    }

    /**
     * Saves the notification toggle as notificacao_on or notificacao_off and swaps its icon. The
     * method does nothing until the map is ready, so the first effective call is the one in
     * onMapReady after CarregarConfiguracoes.
     */
    private void updateNotificacoes() {
        if (map == null) {
            return;
        }
        if (btnpopupNotificacoes.isChecked()) {
            ImageSpan image = new ImageSpan(getContext(), R.drawable.alerta);
            btnpopupNotificacoes.setBackgroundDrawable(image.getDrawable());
            configuracoes.setRa_informacao("notificacao_on");
            notification = true;
            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_notif_on), Toast.LENGTH_SHORT).show();
        } else {
            ImageSpan image = new ImageSpan(getContext(), R.drawable.alertaoff);
            btnpopupNotificacoes.setBackgroundDrawable(image.getDrawable());
            configuracoes.setRa_informacao("notificacao_off");
            notification = false;
            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_notif_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the map type stored in ra_complemento; any value other than mapa_normal selects
     * hybrid. The toggle and its icon are kept in step with the map.
     */
    private void UpdateMapa() {
        if (map == null) {
            return;
        }
        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan image = new ImageSpan(getContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(image.getDrawable());
        } else {
            mapLayer.setChecked(true);
            ImageSpan image = new ImageSpan(getContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(image.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Centers on the point without changing zoom, using the map's single loaded callback, so it
     * replaces any fit-all update that was still waiting.
     */
    private void animateCameraTo(LatLng latLng) {
        try {
            final CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ValueAnimator variant: moves over 1000 ms along the shortest longitude path and turns
     * through the smaller angle. A null marker does nothing.
     */
    public static void animateMarker(final LatLng toPosition, final Marker marker, final float endRotation) {

        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);

            final float startRotation = marker.getRotation();
            // Chosen for its wrap across the 180th meridian.
            final MapFragment.LatLngInterpolator latLngInterpolator = new MapFragment.LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // duration 1 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        // Exceptions inside a frame are swallowed, so one failed update does not
                        // stop the animation.
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, endRotation));
                    } catch (Exception e) {
                    }
                }
            });
            valueAnimator.start();

        }
    }

    /**
     * Maps an animation fraction from 0 to 1 onto a point between a and b.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements MapFragment.LatLngInterpolator {

            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated directly. For longitude, going from 179 to -179 gives a
                // delta of -358, which becomes +2, so at fraction 0.5 the longitude is 180.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Turns from start toward end through the smaller angle and returns a value in [0, 360).
     * Example: start 350, end 10 gives 20 degrees clockwise, and at fraction 0.5 the result is
     * 360, which wraps to 0. Start 10, end 350 gives -20, which also reaches 0 at fraction 0.5.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        // Adding 360 before the modulo keeps the result non-negative when end is below start; this
        // holds for any difference down to -360.
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }
}
