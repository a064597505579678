/*
 * Exercises ConfiguracoesActivity's password lock and caption switch, reading the results straight
 * from ConfigRepository. Each test starts from the seeded rows: the lock off with an empty
 * password, and captions on. start keeps the activity in a field that the field, save and
 * assertToast helpers use, so it must be called first.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import br.inf.gr.sinadagps.Model.ConfigModel;
import br.inf.gr.sinadagps.Repository.ConfigRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesActivityTest {
    private final ConfigRepository repo = new ConfigRepository(RuntimeEnvironment.getApplication());
    private Activity activity;

    private Activity start() {
        return activity = Robolectric.buildActivity(ConfiguracoesActivity.class).setup().get();
    }

    private TextView field(int id) {
        return activity.findViewById(id);
    }

    private void save(String senha, String repete) {
        field(R.id.id_passwordType).setText(senha);
        field(R.id.id_passwordReType).setText(repete);
        activity.findViewById(R.id.imageButtonSalvar).performClick();
    }

    private void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordChecksInOrder() {
        // The click turns the lock switch on, since it starts off. The checks below then fail one
        // at a time, each blocking the save with its own toast.
        start().findViewById(R.id.switchSenha).performClick();
        save("", "");
        assertToast(R.string.senha_obrigatorio);
        // Three characters is too short and four is accepted on the next attempt, so the minimum
        // length is four.
        save("abc", "");
        assertToast(R.string.senha_curta);
        save("abcd", "");
        assertToast(R.string.senha_repetir);
        save("abcd", "abce");
        assertToast(R.string.txt_senhas_dif);
        // None of the failed attempts wrote anything to the database.
        assertEquals("nao", repo.GetConfig("pedeSenha").getRa_informacao());
        save("abcd", "abcd");
        assertTrue(activity.isFinishing());
        ConfigModel lock = repo.GetConfig("pedeSenha");
        assertEquals("sim", lock.getRa_informacao());
        assertEquals("abcd", lock.getRa_complemento());
    }

    @Test
    public void storedPasswordPrefillsAndSwitchOffClears() {
        ConfigModel lock = repo.GetConfig("pedeSenha");
        lock.setRa_informacao("sim");
        lock.setRa_complemento("4321");
        repo.Atualizar(lock);
        start();
        // A stored password fills both fields when the screen opens.
        assertEquals("4321", field(R.id.id_passwordType).getText().toString());
        assertEquals("4321", field(R.id.id_passwordReType).getText().toString());
        // Switching the lock off and saving stores nao and clears the password to the empty
        // string, with no length checks.
        activity.findViewById(R.id.switchSenha).performClick();
        activity.findViewById(R.id.imageButtonSalvar).performClick();
        assertTrue(activity.isFinishing());
        lock = repo.GetConfig("pedeSenha");
        assertEquals("nao", lock.getRa_informacao());
        assertEquals("", lock.getRa_complemento());
    }

    @Test
    public void captionsSwitchSavesAtOnce() {
        // This switch writes to the configuracoes row on each click, without the save button,
        // toggling ra_controle between legenda_off and legenda_on.
        start().findViewById(R.id.switchLegenda).performClick();
        assertEquals("legenda_off", repo.GetConfig("configuracoes").getRa_controle());
        activity.findViewById(R.id.switchLegenda).performClick();
        assertEquals("legenda_on", repo.GetConfig("configuracoes").getRa_controle());
    }
}
