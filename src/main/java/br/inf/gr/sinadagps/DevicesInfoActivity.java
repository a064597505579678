/*
 * Shows live details for one tracked device whose id comes from the launching intent's "deviceId"
 * extra. onCreate wires the views, shows a loading dialog and starts a timer that calls fetchInfo
 * every ten seconds. fetchInfo loads the device list, displayInfo fills the text fields for the
 * matching device and calls fetchPos with its latest position id, and displayPos renders that
 * position's coordinates, heading and attributes. Users who are not read-only also get a button
 * that opens a command dialog fragment, and the timer is cancelled on up navigation and in
 * onDestroy.
 */
package br.inf.gr.sinadagps;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.sinadagps.Model.Device;
import br.inf.gr.sinadagps.Model.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {
    private ProgressDialog progress;

    /**
     * cDirection holds the compass label computed in displayPos, and device_id is kept as a string
     * so it can be compared with each Device id.
     */
    private String cDirection, device_id;
    private double course;
    /**
     * Latest position id of the matched device, set in displayInfo and passed on to fetchPos.
     */
    private long posId;
    private TextView odometerText, deviceCharge, satStatus;
    /**
     * These rows are hidden in displayPos when the matching attribute is absent from the position.
     */
    private TableRow satLevel, batteryLvl;
    private FragmentTransaction fragmentTransaction;
    private SendDeviceCommandGPRS sendDeviceCommand;
    /**
     * Shared by onCreate, which schedules it, and by both cancel sites.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_content);

        deviceCharge = findViewById(R.id.chargeStatus);
        batteryLvl = findViewById(R.id.batteryLevel);
        satLevel = findViewById(R.id.satLevel);
        satStatus = findViewById(R.id.satStatus);
        odometerText = findViewById(R.id.txtOdometer);
        Button btnSendCmd = findViewById(R.id.send_command);

        Toolbar toolbar = findViewById(R.id.device_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        device_id = getIntent().getStringExtra("deviceId");

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so the user can dismiss the spinner with back if no response arrives.
        progress.setCancelable(true);
        progress.show();

        // The button keeps whatever visibility the layout gives it unless the session user is not
        // read-only.
        if (!((MainApplication) getApplicationContext()).getSessionUser().getReadonly()){
            btnSendCmd.setVisibility(View.VISIBLE);
        }

        btnSendCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The fragment receives the id under the key "deviceID", which differs in case
                // from the intent extra "deviceId".
                bundle.putString("deviceID", String.valueOf(device_id));

                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommandGPRS();
                sendDeviceCommand.setArguments(bundle);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        timer = new Timer();
        // This direct call plus the timer's zero first delay means two requests go out at start,
        // then one every 10000 ms.
        fetchInfo();

        // TimerTask.run executes on the Timer's own background thread, and fetchInfo only starts
        // asynchronous work from there.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                fetchInfo();
            }
        }, 0, 10000);

    }

    /**
     * Requests every device rather than one and relies on displayInfo to ignore all but the one
     * matching device_id.
     */
    public void fetchInfo(){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @SuppressLint("ResourceType")
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        for (Device device : response.body()){
                            if (!device.equals(null)){
                                displayInfo(device);
                                progress.dismiss();
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Dismissed on failure too, so the spinner does not stay up when the service
                // cannot be reached.
                progress.dismiss();
                return false;
            }
        });
    }

    /**
     * Each non-null position in the response is rendered in turn, so when several come back the
     * last one stays on screen.
     */
    public void fetchPos(long posId, long deviceId) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        for (Position position : response.body())
                            if (position != null) {
                                displayPos(position);
                                progress.dismiss();
                            }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    public void displayInfo(Device model) {
        long id = model.getId();
        // Ids are compared as strings, so a device_id of "42" matches getId() 42.
        if (device_id.equals(String.valueOf(id))){
            String deviceName = model.getName();
            String deviceModel = model.getModel();
            String deviceStatus = model.getStatus();
            String deviceSim = model.getPhone();
            Date lastUpdate = model.getLastUpdate();
            long deviceId = model.getId();
            posId = model.getPositionId();

            // Started before the text fields are filled. Both requests are asynchronous, so device
            // info and position can appear in either order.
            fetchPos(posId, deviceId);
            // Twelve-hour pattern with an AM/PM marker, so a time of 14:05:09 appears as 02:05:09
            // PM.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            ((TextView) findViewById(R.id.deviceName)).setText(deviceName);
            ((TextView) findViewById(R.id.txtDeviceModel)).setText(deviceModel);
            ((TextView) findViewById(R.id.txtDeviceStatus)).setText(deviceStatus);
            ((TextView) findViewById(R.id.txtSimNumber)).setText(deviceSim);
            ((TextView) findViewById(R.id.txtLastUpdate)).setText(dateFormat.format(lastUpdate));
        }
    }

    public void displayPos(Position model) {
        // Dismissed here as well as in fetchPos, so the first position shown always clears the
        // spinner.
        progress.dismiss();

        Map data = model.getAttributes();
        String ignition;
        double odometer;
        this.course = model.getCourse();

        // Maps the course in degrees to eight labels. The four cardinal sectors are 30 degrees
        // wide and the diagonals 60. For example, 100 gives E, 120 gives SE and 350 gives N.
        // Anything below 15, at or above 345, or outside 0 to 360 falls to N.
        if (this.course >= 15 && this.course < 75)
            cDirection = "NE";
        else if (this.course >= 75 && this.course < 105)
            cDirection = "E";
        else if (this.course >= 105 && this.course < 165)
            cDirection = "SE";
        else if (this.course >= 165 && this.course < 195)
            cDirection = "S";
        else if (this.course >= 195 && this.course < 255)
            cDirection = "SW";
        else if (this.course >= 255 && this.course < 285)
            cDirection = "W";
        else if (this.course >= 285 && this.course < 345)
            cDirection = "NW";
        else cDirection = "N";

        // Shows on only when the attribute equals Boolean true. Any other value shows off, and a
        // missing key shows not connected.
        if (data.containsKey("ignition"))
            ignition = data.get("ignition").equals(true) ? getBaseContext().getResources().getString(R.string.on) : getBaseContext().getResources().getString(R.string.off);
        else ignition = getBaseContext().getResources().getString(R.string.not_connected);

        // When charge is present the row reads, for example, "Charging,  " followed by the level,
        // with a double space because the prefix ends in a space. Without it the whole battery row
        // is hidden.
        if (data.containsKey("charge")){
            String charging = "Charging, ";
            String batteryLevel = "50%";

            if (data.get("charge").equals(true)){
                charging = "Charging, ";

                if (data.containsKey("battery")){
                    // Battery code 6 reads as full, 4 as "50%", and any other value as low.
                    if (data.get("battery").equals(6))
                        batteryLevel = getString(R.string.full);
                    else if (data.get("battery").equals(4))
                        batteryLevel = "50%";
                    else
                        batteryLevel = getString(R.string.low);
                }else batteryLevel = getString(R.string.not_connected);

            }else {
                charging = "Not Charging, ";

                if (data.containsKey("battery")){
                    if (data.get("battery").equals(6))
                        batteryLevel = getString(R.string.full);
                    else if (data.get("battery").equals(4))
                        batteryLevel = "50%";
                    else
                        batteryLevel = getString(R.string.low);
                }else batteryLevel = getString(R.string.not_connected);
            }

            deviceCharge.setText(charging + " " + batteryLevel);
        } else batteryLvl.setVisibility(View.GONE);

        if (data.containsKey("sat")){
            // The satellite count is shown exactly as stored, via String.valueOf.
            satStatus.setText(String.valueOf(data.get("sat")));
        }else satLevel.setVisibility(View.GONE);

        if (data.containsKey("totalDistance")){
            // The cast needs the stored value to be a Double. Dividing by 1000 turns 15250.0 into
            // "15.25 km".
            odometer = (double) data.get("totalDistance");
            odometer = odometer / 1000;
            @SuppressLint("DefaultLocale") String odometerF = String.format("%.2f", odometer) + " km";
            odometerText.setText(odometerF);
        } else odometerText.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.txtIgnition)).setText(ignition);
        ((TextView) findViewById(R.id.txtLat)).setText(String.format("%.5f", model.getLatitude()));
        ((TextView) findViewById(R.id.txtLng)).setText(String.format("%.5f", model.getLongitude()));
        ((TextView) findViewById(R.id.txtDirection)).setText(cDirection);
        ((TextView) findViewById(R.id.txtAddress)).setText(model.getAddress());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Cancelling before finish stops further fetches that would otherwise keep
                // touching this activity's views.
                timer.cancel();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also cancelled here for exits other than up navigation. A second cancel on a Timer has
        // no effect.
        timer.cancel();
    }
}
