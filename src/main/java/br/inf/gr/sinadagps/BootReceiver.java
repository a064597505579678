/*
 * Turns connectivity-change broadcasts into an app-level "InternetStatus" broadcast whose "status"
 * extra is "connected" or "disconnected". A network reported as CONNECTED also starts
 * LocalNotificationService. The two outcomes are tested one after the other rather than as
 * if/else.
 */
package br.inf.gr.sinadagps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("app", "Network connectivity change");
        if(intent.getExtras()!=null) {
            // The extra is cast straight to NetworkInfo, so a missing entry yields null and the
            // connected branch is skipped.
            NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(ni!=null && ni.getState()== NetworkInfo.State.CONNECTED) {
                Log.e("app", "Network "+ni.getTypeName()+" connected");
                Intent i = new Intent("InternetStatus");
                i.putExtra("status", "connected");
                context.sendBroadcast(i);
                Intent intentLocal = new Intent(context,LocalNotificationService.class);
                context.startService(intentLocal);
            }
        }
        // A missing EXTRA_NO_CONNECTIVITY flag reads as false, so only an explicit true sends
        // "disconnected".
        if(intent.getExtras()!=null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
            Log.e("app", "There's no network connectivity");
            Intent i = new Intent("InternetStatus");
            i.putExtra("status", "disconnected");
            context.sendBroadcast(i);
        }
    }
}
