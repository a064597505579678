/*
 * Gate run before the app proper. When the "pedeSenha" record's ra_informacao is exactly "sim",
 * the typed text must match its ra_complemento; any other value skips the lock. Entrar then opens
 * the map or the server login, depending on the "authenticated" preference that LoginActivity
 * sets.
 */
package br.inf.gr.sinadagps;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Repository.ConfigRepository;

/**
 * App lock: asks for the password of the "pedeSenha" record when it is on, then opens the map or,
 * without a saved login, the server login.
 */
public class LoginUser extends AppCompatActivity {
    private ConfigModel pedeSenha;
    private EditText senha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pedeSenha = new ConfigRepository(this).GetConfig("pedeSenha");
        if (!pedeSenha.getRa_informacao().equals("sim")) {
            Entrar();
            // Returning here skips inflating the layout, since Entrar has already started the next
            // screen and finished this one.
            return;
        }
        setContentView(R.layout.activity_login_user);
        senha = findViewById(R.id.id_senha);
        findViewById(R.id.buttonEntrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive comparison with no trimming, so a trailing space makes the
                // password wrong.
                if (senha.getText().toString().equals(pedeSenha.getRa_complemento())) {
                    Entrar();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.txt_senha_incorreta), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void Entrar() {
        boolean authenticated = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("authenticated", false);
        startActivity(new Intent(this, authenticated ? MainActivity.class : LoginActivity.class));
        // finish removes the gate from the back stack, so Back does not return to it.
        finish();
    }
}
