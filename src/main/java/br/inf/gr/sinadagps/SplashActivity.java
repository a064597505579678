/*
 * Shows a splash screen with the app's version name, waits 3.5 seconds on a background thread,
 * then starts LoginUser. onPause finishes this activity, so once the login screen covers it the
 * splash does not stay on the back stack.
 */
package br.inf.gr.sinadagps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    private String versionName;
    private int versionCode;
    TextView textViewSobre;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_entrada);
        getVersionInfo();

        textViewSobre = findViewById(R.id.textViewVersao);
        textViewSobre.setText("Versão :  " + versionName);
        // Waiting on a separate thread keeps the UI thread free to draw the splash; startActivity
        // is then called from that thread.
        Thread thread = new Thread() {

            public void run() {

                try {
                    //Define o tempo que a splash será exibida
                    sleep(3500);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                } finally {
                    //Define a Activity a ser chamada
                    Intent inTelaSelecao = new Intent(SplashActivity.this, LoginUser.class);
                    // Because this runs in finally, the login screen opens even if the sleep is
                    // interrupted.
                    startActivity(inTelaSelecao);

                }
            }
        };

        thread.start();


    }

    protected void onPause() {
        super.onPause();

        finish();

    }
    private void getVersionInfo() {
        // Defaults kept if the package lookup fails, in which case the label shows an empty
        // version name.
        versionName = "";
        versionCode = -1;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
