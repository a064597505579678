/*
 * Server login screen. The fields start from the saved preferences. On login the cleaned values
 * are saved first, because MainApplication reads the server, e-mail and password from those same
 * preferences. On success the "authenticated" flag is set, which LoginUser reads to skip this
 * screen next time, and then the map opens.
 */
package br.inf.gr.sinadagps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Server login: keeps the server URL, e-mail and password in the default preferences and logs in
 * through MainApplication.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText url;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        url = findViewById(R.id.input_url);
        email = findViewById(R.id.input_email);
        password = findViewById(R.id.input_password);
        url.setText(preferences.getString("url", ""));
        email.setText(preferences.getString("email", ""));
        password.setText(preferences.getString("password", ""));

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String servidor = url.getText().toString().trim();
                while (servidor.endsWith("/")) {
                    servidor = servidor.substring(0, servidor.length() - 1);
                }
                preferences.edit()
                        .putString("url", servidor)
                        .putString("email", email.getText().toString().trim())
                        .putString("password", password.getText().toString())
                        .apply();
                ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        preferences.edit().putBoolean("authenticated", true).apply();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public boolean onFailure() {
                        // On failure the screen stays open so the user can try again.
                        return false;
                    }
                });
            }
        });
    }
}
