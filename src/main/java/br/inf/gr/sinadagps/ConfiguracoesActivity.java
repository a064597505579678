/*
 * Settings screen backed by two ConfigRepository records. The record keyed "configuracoes" stores
 * the legend choice in ra_controle, and toggling the legend switch saves it at once. The record
 * keyed "pedeSenha" stores a password flag ("sim"/"nao") in ra_informacao and the password in
 * ra_complemento, and it is saved only by the save button after validation. onCreate must first
 * find the views, then attach listeners, then load the stored values into them. The password
 * switch shows or hides the warning text and both password fields, and the clear button resets
 * them without saving.
 */
package br.inf.gr.sinadagps;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Repository.ConfigRepository;

public class ConfiguracoesActivity extends AppCompatActivity {
    private EditText id_passwordType;
    private EditText id_passwordReType;
    private Button buttonSalvar;
    private Button buttonLimpar;
    private Switch switchSenha;
    private Switch switchLegenda;
    private TextView textSenhaAviso;
    private boolean readOnly;
    private String senha1;
    private String senha2;
    /**
     * Holds the "pedeSenha" record. It is null until CarregaValoresCampos runs, and
     * Alterar_onClick writes it back.
     */
    ConfigModel configModel;

    // Identifier for the permission request
    public static final int REQUEST_PERMISSIONS_CODE = 128;
    /**
     * Holds the "configuracoes" record, which the legend switch listener updates and saves
     * directly.
     */
    private ConfigModel configuracoes;
    private String editTextCodigo;

    public ConfiguracoesActivity() {
        senha1 = "";
        senha2 = "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       readOnly = getIntent().getBooleanExtra("readOnly", false);
       setContentView(R.layout.activity_configurar);
       // Listeners are attached only after this call, because it fills the view fields they use.
       CriarComponentes();
       CriarEventos();
       // Runs last. setChecked does not fire the OnClickListeners, so loading the stored state
       // does not write it back to the repository.
       CarregaValoresCampos();

    }


    protected void CriarComponentes(){

        Toolbar toolbar = findViewById(R.id.toolbar); 
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose android.R.id.home item onOptionsItemSelected handles by
        // closing the screen.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        this.getSupportActionBar().setDisplayShowHomeEnabled(true); 

        id_passwordType = findViewById(R.id.id_passwordType);
        id_passwordReType = findViewById(R.id.id_passwordReType);
        textSenhaAviso = findViewById(R.id.textSenhaAviso);
        buttonSalvar = findViewById(R.id.imageButtonSalvar);
        buttonLimpar = findViewById(R.id.imageButtonExcluir);
        switchSenha = findViewById(R.id.switchSenha);
        switchLegenda = findViewById(R.id.switchLegenda);

    }

    protected void CriarEventos(){
          buttonSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alterar_onClick();
            }
        });
          switchSenha.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // isChecked already holds the new state when the click is delivered, so checked
                // means the user just turned the password on.
                if(switchSenha.isChecked()){
                    textSenhaAviso.setVisibility(View.VISIBLE);
                    id_passwordType.setVisibility(View.VISIBLE);
                    id_passwordReType.setVisibility(View.VISIBLE);
                }else{
                    // Turning the password off empties both fields. If they were only hidden, the
                    // old text would still be read when Alterar_onClick runs.
                    id_passwordType.setText(null);
                    id_passwordReType.setText(null);
                    textSenhaAviso.setVisibility(View.INVISIBLE);
                    id_passwordType.setVisibility(View.INVISIBLE);
                    id_passwordReType.setVisibility(View.INVISIBLE);
                }

              }
          });
          
        // Unlike the password, the legend choice is persisted on every toggle as "legenda_on" or
        // "legenda_off", with no save button needed.
        switchLegenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(switchLegenda.isChecked()){
                    configuracoes.setRa_controle("legenda_on");
                    new ConfigRepository(getApplicationContext()).Atualizar(configuracoes);
                }else{
                    configuracoes.setRa_controle("legenda_off");
                    new ConfigRepository(getApplicationContext()).Atualizar(configuracoes);

                }

            }
        });
          
        buttonLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LimparCampos();
            }
        });

    }

    /**
     * Resets the form to the password-off state. It saves nothing, so the stored password stays
     * until the save button is pressed.
     */
    protected void LimparCampos(){
        id_passwordType.setText(null);
        id_passwordReType.setText(null);
        textSenhaAviso.setVisibility(View.INVISIBLE);
        id_passwordType.setVisibility(View.INVISIBLE);
        id_passwordReType.setVisibility(View.INVISIBLE);
        // setChecked does not run the switch's click listener, so the fields are hidden above
        // instead of relying on it.
        switchSenha.setChecked(false);

    }

    /**
     * Validates the password fields and saves the "pedeSenha" record. Each failed check shows a
     * toast and returns without saving.
     */
    protected void Alterar_onClick() {


        senha1 = id_passwordType.getText().toString();
        senha2 = id_passwordReType.getText().toString();

        if(switchSenha.isChecked()){
            // The checks run in order: empty first field, fewer than 4 characters, empty second
            // field, then equality. For example, "abc" gets senha_curta, and "abcd" with "abce"
            // gets txt_senhas_dif.
            if (senha1.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.senha_obrigatorio), Toast.LENGTH_SHORT).show();
                id_passwordType.requestFocus();
                return;
            }else if(senha1.length() < 4) {
                Toast.makeText(getApplicationContext(), getString(R.string.senha_curta), Toast.LENGTH_SHORT).show();
                id_passwordType.requestFocus();
                return;
            }else if (senha2.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.senha_repetir), Toast.LENGTH_SHORT).show();
                id_passwordReType.requestFocus();
                return;
            }else if (senha1.equals(senha2)) {
                  // Stores the flag "sim" with the typed password as ra_complemento.
                  configModel.setRa_informacao("sim");
                  configModel.setRa_complemento(senha1);
                  new ConfigRepository(this).Atualizar(configModel);
                  Toast.makeText(getApplicationContext(),getString(R.string.txt_config_save), Toast.LENGTH_SHORT).show();
                  finish();
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.txt_senhas_dif), Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            // With the switch off, the flag becomes "nao" and the stored password is blanked,
            // whatever the fields contained.
            configModel.setRa_informacao("nao");
            configModel.setRa_complemento("");
            new ConfigRepository(this).Atualizar(configModel);
            Toast.makeText(getApplicationContext(),getString(R.string.txt_config_save), Toast.LENGTH_SHORT).show();
        }

        finish();
        onBackPressed();
    }





    /**
     * Reads both records and sets the switches and field visibility to match them. It must run
     * after CriarComponentes.
     */
    protected void CarregaValoresCampos(){
        ConfigRepository repM = new ConfigRepository(this);

      
         configuracoes = repM.GetConfig("configuracoes");
      

         configModel = repM.GetConfig("pedeSenha");

        // Both fields are filled with the saved password, so pressing save again unchanged passes
        // the equality check.
        if(configModel.getRa_informacao().equals("sim")){
          switchSenha.setChecked(true);
          id_passwordType.setText(configModel.getRa_complemento());
          id_passwordReType.setText(configModel.getRa_complemento());
          textSenhaAviso.setVisibility(View.VISIBLE);
          id_passwordType.setVisibility(View.VISIBLE);
          id_passwordReType.setVisibility(View.VISIBLE);
        }else{
          switchSenha.setChecked(false);
          textSenhaAviso.setVisibility(View.INVISIBLE);
          id_passwordType.setVisibility(View.INVISIBLE);
          id_passwordReType.setVisibility(View.INVISIBLE);
        }

        try{
            // Any value other than "legenda_off" turns the legend on.
            if(configuracoes.getRa_controle().equals("legenda_off")){
                switchLegenda.setChecked(false);
            }else{
                switchLegenda.setChecked(true);

            }
        }catch(Exception ex){
            // If the record or its ra_controle is missing and equals throws, the legend defaults
            // to on.
            switchLegenda.setChecked(true);
        }

        editTextCodigo = String.valueOf(configModel.getId_config());
     
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
