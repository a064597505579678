/*
 * Adapter for the device ListView that shows each Device's name, address, status icon and a status
 * line. The status line is built from how long ago the fix was taken and from the device's online
 * status and speed. getView renders rows from modelList, a list shared with the caller. filter
 * rewrites modelList in place from a snapshot taken at construction, then asks the list to redraw.
 */
package br.inf.gr.sinadagps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.inf.gr.sinadagps.Model.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DeviceListViewAdapter extends BaseAdapter {

    Context context;
    /**
     * This is the caller's own list, not a copy, so filter changes the caller's collection too.
     */
    List<Device> modelList;
    /**
     * Snapshot of every device at construction time. filter always searches this, so narrowing the
     * search and then widening it again still finds devices that were dropped earlier.
     */
    ArrayList<Device> myDeviceList;
    LayoutInflater inflater;

    public DeviceListViewAdapter(Context context, List<Device> modelList){
        this.context = context;
        this.modelList = modelList;
        myDeviceList = new ArrayList<Device>();
        myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return modelList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Builds a row and its ViewHolder only when no recycled view is given. Recycled rows reuse
        // the holder stored in their tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Device device = (Device)getItem(position);

        String statusDevice;
        String timerStatic;
        double common_speed_factor = 1.852;

        // The reported speed is scaled by 1.852 before it is compared or shown as km/h. For
        // example, 2 becomes 3.704, which is not below the 3 km/h threshold.
        double speed = device.getSpeed() * common_speed_factor;
        Date now = new Date();
        Date fixTime = device.getFixTime();
        // diff is the fix's age in milliseconds, split below into days, hours, minutes and
        // seconds.
        long diff = now.getTime() - fixTime.getTime();

        // Worked example: 90,061,000 ms gives 1 day, leaving 3,661,000 ms. That gives 1 hour,
        // leaving 61,000 ms, which gives 1 minute and 1 second, so the line reads " 1days 1hr 1min
        // 1sec ".
        int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
        diff = diff - diffDays * 24L * 60 * 60 * 1000;
        int diffHours = (int) (diff / (60 * 60 * 1000));
        // diffHours is below 24 here, so this int product stays under 86,400,000 and does not
        // overflow.
        diff = diff - diffHours * 60 * 60 * 1000;
        int diffMinutes = (int) (diff / (60 * 1000));
        int diffSeconds = (int) (diff / 1000 % 60);


        String dDays = Long.toString(diffDays);
        String dHours = Long.toString(diffHours);
        String dMinutes = Long.toString(diffMinutes);
        String dSeconds = Long.toString(diffSeconds);

        // Leading zero units are dropped. Days are omitted when zero, and hours are omitted too
        // when both days and hours are zero.
        if(diffDays==0 & diffHours!=0){
             timerStatic = " "+dHours+"hr "+dMinutes+"min "+dSeconds+"sec ";
        }else if (diffDays==0 & diffHours==0){
             timerStatic = " "+dMinutes+"min "+dSeconds+"sec ";
        }else{
             timerStatic = " "+dDays+"days "+dHours+"hr "+dMinutes+"min "+dSeconds+"sec ";
        }


        // Branch order matters. An online device under 3 km/h always counts as stopped, and only a
        // fix newer than 1 minute shows as moving.
        if (Objects.equals(device.getStatus(), "online") & speed < 3) {

            statusDevice = context.getResources().getString(R.string.static_txt)+timerStatic;

        }else if (Objects.equals(device.getStatus(), "online") & (diffDays > 0 | diffHours > 0 | diffMinutes >= 1)) {

            statusDevice = context.getResources().getString(R.string.static_txt)+timerStatic;

        }else if(Objects.equals(device.getStatus(), "online") & diffDays == 0 & diffHours == 0 & diffMinutes < 1){

            statusDevice = context.getResources().getString(R.string.moving)+" "+String.format("%.1f", speed)+" km/h";

        }else if(Objects.equals(device.getStatus(), "unknown")){

            statusDevice = context.getResources().getString(R.string.unknown)+timerStatic;
        }else{
            statusDevice = context.getResources().getString(R.string.static_txt)+timerStatic;
        }

        viewHolder.name.setText(device.getName());
        viewHolder.address.setText(device.getAddress());
        viewHolder.status.setImageResource(device.getImageId());
        viewHolder.viewStatus.setText(statusDevice);

        return convertView;
    }

    /**
     * Case-insensitive substring match on the device name, using the default locale for both
     * sides. An empty query restores the full snapshot.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // modelList is emptied before refilling, so the visible rows always equal the snapshot
        // entries that match.
        modelList.clear();
        if (charText.length() == 0) {
            modelList.addAll(myDeviceList);
        } else {
            for(Device device : myDeviceList){
                if(device.getName().toLowerCase(Locale.getDefault()).contains(charText)){
                    modelList.add(device);
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Caches one row's child views. It is stored in the row's tag by getView.
     */
    private class ViewHolder{
        private TextView name;
        private ImageView status;
        private TextView address;
        private TextView viewStatus;

        public ViewHolder(View view) {
            name = view.findViewById(R.id.textDeviceName);
            status = view.findViewById(R.id.statusImage);
            address = view.findViewById(R.id.viewAddress);
            viewStatus = view.findViewById(R.id.viewStatus);
        }
    }

}
