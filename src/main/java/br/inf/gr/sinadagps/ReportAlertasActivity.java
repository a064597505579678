/*
 * Shows, as a plain text list, the events of every device the user can see over the past 24 hours.
 * Once the application's web service is ready, the device list is fetched first and kept as an
 * id-to-name map. GetEventos then sends all those ids with a UTC time window in one event request
 * and turns each event into a line. The map must be filled before GetEventos runs, since the event
 * lines look names up in it.
 */
package br.inf.gr.sinadagps;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.sinadagps.Model.Device;
import br.inf.gr.sinadagps.Model.Report.DeviceEvent;
import br.inf.gr.sinadagps.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the events of all the user's devices in the last 24 hours.
 */
public class ReportAlertasActivity extends AppCompatActivity {
    private Tools tools = new Tools();
    private TextView textViewVazio;
    private ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter; rows are only ever added here and then announced with
     * notifyDataSetChanged.
     */
    private List<String> linhas = new ArrayList<>();
    /**
     * Device id to name, filled from getDevices and used both for the ids sent to getEvent and for
     * the name shown in each event line.
     */
    private Map<Long, String> devices = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        ListView listView = findViewById(R.id.listViewReport);
        textViewVazio = findViewById(R.id.textViewVazio);
        // The empty view stays visible while linhas is empty, so the no_data text set on each
        // finished path only shows when there is nothing to list.
        listView.setEmptyView(textViewVazio);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, linhas);
        listView.setAdapter(adapter);

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(ReportAlertasActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        for (Device device : response.body()) {
                            devices.put(device.getId(), device.getName());
                        }
                        // Called only after the map is filled, because GetEventos reads both its
                        // keys and its names.
                        GetEventos(service);
                    }

                    @Override
                    public void onFailure(Call<List<Device>> call, Throwable t) {
                        textViewVazio.setText(R.string.no_data);
                        super.onFailure(call, t);
                    }
                });
            }

            @Override
            public boolean onFailure() {
                textViewVazio.setText(R.string.no_data);
                return false;
            }
        });
    }

    private void GetEventos(WebService service) {
        // With no devices there is nothing to ask for, so the request is skipped and the empty
        // text is set directly.
        if (devices.isEmpty()) {
            textViewVazio.setText(R.string.no_data);
            return;
        }
        // Copies the map's keys into the array the request takes, in whatever order the HashMap
        // iterates them.
        long[] ids = new long[devices.size()];
        int i = 0;
        for (Long id : devices.keySet()) {
            ids[i++] = id;
        }
        // Timestamps go out in UTC, hence the time zone set on the next line; the literal Z in the
        // pattern marks them as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date agora = new Date();
        // The window is exactly one day: 24 * 60 * 60 * 1000 = 86,400,000 ms before agora, up to
        // agora itself.
        String from = format.format(new Date(agora.getTime() - 24 * 60 * 60 * 1000L));
        String to = format.format(agora);
        service.getEvent(ids, from, to).enqueue(new WebServiceCallback<List<DeviceEvent>>(this) {
            @Override
            public void onSuccess(Response<List<DeviceEvent>> response) {
                for (DeviceEvent event : response.body()) {
                    // One line per event: the device name from the map, the event type, and the
                    // event time formatted by Tools in the device's time zone.
                    linhas.add(getString(R.string.alerta_evento, devices.get(event.getDeviceId()), event.getType(), tools.FormataData(event.getEventTime())));
                }
                adapter.notifyDataSetChanged();
                textViewVazio.setText(R.string.no_data);
            }

            @Override
            public void onFailure(Call<List<DeviceEvent>> call, Throwable t) {
                textViewVazio.setText(R.string.no_data);
                super.onFailure(call, t);
            }
        });
    }
}
