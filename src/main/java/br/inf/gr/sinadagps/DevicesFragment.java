/*
 * Fragment that lists the user's devices with their last known position and returns the tapped
 * device's id to its activity. onCreate shows a progress dialog and calls GetDevices, which stores
 * the devices in a map keyed by id and then calls GetPositions. GetPositions merges each position
 * with its device into a new Device row, chooses a marker drawable from status, speed and fix age,
 * and only then builds the adapter and dismisses the dialog. A search field in the options menu
 * filters the adapter by name once it exists.
 */
package br.inf.gr.sinadagps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import br.inf.gr.sinadagps.Model.Device;
import br.inf.gr.sinadagps.Model.Position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {

    ListView listView;
    DeviceListViewAdapter adapter;
    /**
     * Rows built by GetPositions. The adapter receives this same list, so its filter edits it in
     * place.
     */
    ArrayList<Device> arrayList = new ArrayList<Device>();
    public AlertDialog.Builder builder;
    private ProgressDialog progress;
    public static final String EXTRA_DEVICE_ID = "deviceId";
    /**
     * Devices from the first request keyed by id. GetPositions looks each position's device up
     * here.
     */
    private Map<Long, Device> devices = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, and that is where the search field is
        // added.
        setHasOptionsMenu(true);
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        // The dialog stays up until GetPositions finishes. It is dismissed only on a successful
        // position response.
        progress.show();
        GetDevices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add("Search");
        item.setIcon(R.drawable.ic_action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The SearchView is built in code, so its inner close button, search button and text field
        // are looked up by the appcompat ids to tint them white.
        SearchView sv = new SearchView(getActivity());

        ImageView closeButton = sv.findViewById(R.id.search_close_btn);
        ImageView searchButton = sv.findViewById(R.id.search_button);

        closeButton.setColorFilter(getResources().getColor(R.color.white));
        searchButton.setColorFilter(getResources().getColor(R.color.white));

        EditText et = sv.findViewById(R.id.search_src_text);
// Set the text and hint color to white
        et.setTextColor(getResources().getColor(R.color.white));
        et.setHintTextColor(getResources().getColor(R.color.white));

         sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submits with fewer than 4 characters show a toast and return true, which marks
                // the submit as handled. Longer queries return false. Filtering happens as text
                // changes, not on submit.
                if(query.length() < 4){

                    Toast.makeText(getActivity(), "Your search query must not be less than 3 characters", Toast.LENGTH_LONG).show();
                    return true;
                }else{
                    return false;
                }

            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Text typed before the list has loaded has no adapter to filter yet.
                if (adapter == null) {
                    return true;
                }
                // Clearing the field restores the full list through filter(""). clearTextFilter
                // also resets the ListView's own text filter.
                if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");
                    listView.clearTextFilter();
                } else {
                    adapter.filter(newText);
                }
                return true;

            }
         });
         item.setActionView(sv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        listView = view.findViewById(R.id.listView);
        return view;
    }


    /**
     * First of two chained requests. The devices map must be filled before GetPositions runs,
     * because every position is matched to its device through that map.
     */
    public void GetDevices(){
        MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {

                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // The screen may have been left before the answer came.
                        if (!isAdded()) {
                            return;
                        }
                        // Null entries in the response are skipped. A later device with the same
                        // id replaces the earlier one in the map.
                        for (Device device: response.body()) {
                            if (device != null) {
                                devices.put(device.getId(), device);
                            }
                        }
                        GetPositions();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }


    /**
     * Runs only from GetDevices' success callback. It relies on onCreateView having set listView
     * by the time the answer arrives.
     */
    public void GetPositions(){
        MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (!isAdded()) {
                            return;
                        }

                        Resources resource = getResources();
                        for (Position model: response.body()) {
                            long deviceId = model.getDeviceId();

                            long diff;
                            int diffDays;
                            int diffHours;
                            int diffMinutes;
                            double common_speed_factor = 1.852;
                            double speed;
                            Date now;
                            Date fixTime;
                            // A fresh Device per position, copying identity fields from the stored
                            // device and speed, fix time and address from the position.
                            Device dispositivo = new Device();

                            speed = model.getSpeed() * common_speed_factor;
                            now = new Date();
                            fixTime = model.getFixTime();
                            diff = now.getTime() - fixTime.getTime();

                            // Same day, hour and minute split as the adapter, so the marker choice
                            // here and the adapter's status text agree for the same fix.
                            diffDays = (int) (diff / (24 * 60 * 60 * 1000));
                            diff = diff - diffDays * 24L * 60 * 60 * 1000;
                            diffHours = (int) (diff / (60 * 60 * 1000));
                            diff = diff - diffHours * 60 * 60 * 1000;
                            diffMinutes = (int) (diff / (60 * 1000));

                            // The marker suffix follows the adapter's branches: online below 3
                            // km/h or a fix at least one minute old gives "_static", online and
                            // fresh gives "_online", and anything else gives "_offline".
                            if ( Objects.equals(devices.get(deviceId).getStatus(), "online") & speed < 3) {

                                // The drawable is looked up by name, for example
                                // "marker_car_static" for category "car". getIdentifier returns 0
                                // when no drawable has that name.
                                dispositivo.setImageId(resource.getIdentifier("marker_"+devices.get(deviceId).getCategory()+"_static", "drawable", getContext().getPackageName()));

                            }else if (Objects.equals(devices.get(deviceId).getStatus(), "online") & (diffDays > 0 | diffHours > 0 | diffMinutes >= 1)) {

                                dispositivo.setImageId(resource.getIdentifier("marker_"+devices.get(deviceId).getCategory()+"_static", "drawable", getContext().getPackageName()));

                            }else if(Objects.equals(devices.get(deviceId).getStatus(), "online") & diffDays == 0 & diffHours == 0 & diffMinutes < 1){

                                dispositivo.setImageId(resource.getIdentifier("marker_"+devices.get(deviceId).getCategory()+"_online", "drawable", getContext().getPackageName()));

                            }else if(Objects.equals(devices.get(deviceId).getStatus(), "unknown")){

                                dispositivo.setImageId(resource.getIdentifier("marker_"+devices.get(deviceId).getCategory()+"_offline", "drawable", getContext().getPackageName()));
                            }else{
                                dispositivo.setImageId(resource.getIdentifier("marker_"+devices.get(deviceId).getCategory()+"_offline", "drawable", getContext().getPackageName()));
                            }
                            dispositivo.setAddress(model.getAddress());
                            dispositivo.setName(devices.get(deviceId).getName());
                            dispositivo.setId(devices.get(deviceId).getId());
                            dispositivo.setStatus(devices.get(deviceId).getStatus());
                            dispositivo.setPositionId(devices.get(deviceId).getPositionId());
                            // The raw speed is stored, not the scaled one, because the adapter
                            // applies the 1.852 factor itself.
                            dispositivo.setSpeed(model.getSpeed());
                            dispositivo.setFixTime(model.getFixTime());
                            dispositivo.setLastUpdate(devices.get(deviceId).getLastUpdate());

                            // Rows are added in the order the positions arrive, not the order of
                            // the devices.
                            arrayList.add(dispositivo);
                        }

                        // The adapter is built only after all positions are merged; the search
                        // listener filters nothing before this point.
                        adapter = new DeviceListViewAdapter(getContext(),arrayList);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // The item is read through the adapter, so after filtering,
                                    // position refers to the filtered list.
                                    Device device = (Device) listView.getAdapter().getItem(position);
                                    // Returns the chosen id under EXTRA_DEVICE_ID with
                                    // RESULT_FIRST_USER, then closes the host activity.
                                    activity.setResult(Activity.RESULT_FIRST_USER, new Intent().putExtra(EXTRA_DEVICE_ID, device.getId()));
                                    activity.finish();
                                }
                            }
                        });
                        progress.dismiss();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

}
