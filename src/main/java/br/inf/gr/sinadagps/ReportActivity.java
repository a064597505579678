/*
 * Report screen. Once the shared session is ready, four report requests run at the same time for
 * one device and period. Each request fills its own list of text lines through a Linhas callback.
 * Every answer, success or failure, calls atualizar, which counts the answer and rebuilds the
 * shown list. Retrofit callbacks are posted to the main looper, so the lists and the counter are
 * only touched there. If the session cannot be opened, no request is sent and the empty view shows
 * no_data.
 */
package br.inf.gr.sinadagps;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.sinadagps.Model.Report.Route;
import br.inf.gr.sinadagps.Model.Report.Stops;
import br.inf.gr.sinadagps.Model.Report.Summary;
import br.inf.gr.sinadagps.Model.Report.Trip;
import br.inf.gr.sinadagps.util.Tools;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the summary, trips, stops and route of one device for the period chosen in
 * ReportConfigure (extras "deviceId", "start", "end").
 */
public class ReportActivity extends AppCompatActivity {
    /**
     * Multiplies knots into km/h: 10 knots × 1.852 = 18.52.
     */
    private static double factor = 1.852;
    private Tools tools = new Tools();
    /**
     * Empty view of the list; it keeps its layout text until all four answers are in, then shows
     * no_data.
     */
    private TextView textViewVazio;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter holds this exact list, so it must be changed in place with clear and addAll,
     * never replaced.
     */
    private List<String> linhas = new ArrayList<>();
    private List<String> resumos = new ArrayList<>();
    private List<String> viagens = new ArrayList<>();
    private List<String> paradas = new ArrayList<>();
    private List<String> pontos = new ArrayList<>();
    /**
     * Answers received so far, from 0 to 4; one per request, whether it succeeded or failed.
     */
    private int respostas = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        ListView listView = findViewById(R.id.listViewReport);
        textViewVazio = findViewById(R.id.textViewVazio);
        listView.setEmptyView(textViewVazio);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, linhas);
        listView.setAdapter(adapter);

        // The extra is sent as text; Long.parseLong throws NumberFormatException if it is missing
        // or not a number.
        final long deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        final String start = getIntent().getStringExtra("start");
        final String end = getIntent().getStringExtra("end");

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Distance is divided by 1000 to go from metres to km, and both speeds are
                // multiplied by factor; an average of 20 knots becomes 37.04.
                service.getSummary(deviceId, start, end).enqueue(new Linhas<Summary>(resumos) {
                    @Override
                    String linha(Summary s) {
                        return getString(R.string.report_resumo, s.getDistance() / 1000, s.getAverageSpeed() * factor, s.getMaxSpeed() * factor);
                    }
                });
                service.getTrip(deviceId, start, end).enqueue(new Linhas<Trip>(viagens) {
                    @Override
                    String linha(Trip t) {
                        return getString(R.string.report_viagem, tools.FormataData(t.getStartTime()), tools.FormataData(t.getEndTime()), t.getDistance() / 1000);
                    }
                });
                service.getStops(deviceId, start, end).enqueue(new Linhas<Stops>(paradas) {
                    @Override
                    String linha(Stops s) {
                        // A stop without a resolved address still gets a line.
                        String address = s.getAddress() != null ? s.getAddress() : getString(R.string.address_not_found);
                        return getString(R.string.report_parada, tools.FormataData(s.getStartTime()), tools.FormataData(s.getEndTime()), address);
                    }
                });
                service.getRoute(deviceId, start, end).enqueue(new Linhas<Route>(pontos) {
                    @Override
                    String linha(Route r) {
                        // Route takes fixTime, latitude, longitude and speed from Position.
                        return getString(R.string.report_ponto, tools.FormataData(r.getFixTime()), r.getLatitude(), r.getLongitude(), r.getSpeed() * factor);
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // No request will be sent, so no_data is shown at once.
                textViewVazio.setText(R.string.no_data);
                return false;
            }
        });
    }

    /**
     * Rebuilds the list in a fixed order (summary, trips, stops, route) whatever order the
     * answers come in; once all four have answered, an empty list shows no_data.
     */
    private void atualizar() {
        // The counter is raised before the rebuild, so the fourth answer, whichever report it is,
        // turns on no_data.
        respostas++;
        linhas.clear();
        linhas.addAll(resumos);
        linhas.addAll(viagens);
        linhas.addAll(paradas);
        linhas.addAll(pontos);
        adapter.notifyDataSetChanged();
        // Example: the summary comes back empty and the other three fail, so after the fourth call
        // the list is empty and shows no_data; when any line exists, the list hides the empty view
        // anyway.
        if (respostas == 4) {
            textViewVazio.setText(R.string.no_data);
        }
    }

    /**
     * Turns each row of one report into a line of text kept in its own list.
     */
    private abstract class Linhas<T> extends WebServiceCallback<List<T>> {
        /**
         * One of the four per-report lists; each Linhas writes only to its own list.
         */
        private List<String> destino;

        Linhas(List<String> destino) {
            super(ReportActivity.this);
            this.destino = destino;
        }

        abstract String linha(T item);

        @Override
        public void onSuccess(Response<List<T>> response) {
            for (T item : response.body()) {
                destino.add(linha(item));
            }
            atualizar();
        }

        @Override
        public void onFailure(Call<List<T>> call, Throwable t) {
            // A failed report still counts as answered, so the count can reach 4 and no_data can
            // appear.
            atualizar();
            super.onFailure(call, t);
        }
    }
}
