/*
 * Stores named settings rows in a local SQLite database that SQLiteOpenHelper creates on first
 * use, seeding the rows pedeSenha and configuracoes at that moment. Callers read a row by name
 * with GetConfig, change the model and pass it to Atualizar, which writes it back by its
 * id_config. Rows are only inserted when the database is created. Each call opens its own helper
 * and closes the database before returning.
 */
package br.inf.gr.sinadagps.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.inf.gr.sinadagps.Model.ConfigModel;

/**
 * Settings records kept in a local SQLite table, one record per name. The records "pedeSenha"
 * and "configuracoes" are created with the database.
 */
public class ConfigRepository {

    private static final String TABELA = "configuracao";
    /**
     * This column order fixes the cursor indexes 0 to 4 read in GetConfig; ra_nome is left out
     * because it serves only as the lookup key.
     */
    private static final String[] COLUNAS = {"id_config", "ra_informacao", "ra_complemento", "ra_controle", "ra_configuracao"};

    private final Context context;

    public ConfigRepository(Context context) {
        this.context = context;
    }

    /**
     * Returns the record with the given name, or null when there is none.
     */
    public ConfigModel GetConfig(String name) {
        SQLiteDatabase db = new Banco(context).getReadableDatabase();
        // The name is passed as a bound argument, and ra_nome is UNIQUE, so at most one row can
        // match and only the first is read.
        Cursor cursor = db.query(TABELA, COLUNAS, "ra_nome = ?", new String[]{name}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ConfigModel config = new ConfigModel();
            config.setId_config(cursor.getInt(0));
            config.setRa_informacao(cursor.getString(1));
            config.setRa_complemento(cursor.getString(2));
            config.setRa_controle(cursor.getString(3));
            config.setRa_configuracao(cursor.getString(4));
            return config;
        } finally {
            // Cursor and database are closed on every path, including the early null return.
            cursor.close();
            db.close();
        }
    }

    /**
     * Writes the record's values back to the row with its id_config.
     */
    public void Atualizar(ConfigModel config) {
        SQLiteDatabase db = new Banco(context).getWritableDatabase();
        try {
            // Only the four value columns are written, so ra_nome and id_config stay as they are;
            // an id with no row updates nothing.
            db.update(TABELA, valores(config), "id_config = ?", new String[]{String.valueOf(config.getId_config())});
        } finally {
            db.close();
        }
    }

    private static ContentValues valores(ConfigModel config) {
        // All four columns are NOT NULL in the table, so the model's values must be non-null for
        // the write to go through.
        ContentValues values = new ContentValues();
        values.put("ra_informacao", config.getRa_informacao());
        values.put("ra_complemento", config.getRa_complemento());
        values.put("ra_controle", config.getRa_controle());
        values.put("ra_configuracao", config.getRa_configuracao());
        return values;
    }

    private static class Banco extends SQLiteOpenHelper {

        Banco(Context context) {
            // Database file sinadagps.db at version 1; onCreate runs only when the file does not
            // yet exist.
            super(context, "sinadagps.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABELA + " (id_config INTEGER PRIMARY KEY, ra_nome TEXT NOT NULL UNIQUE, "
                    + "ra_informacao TEXT NOT NULL, ra_complemento TEXT NOT NULL, ra_controle TEXT NOT NULL, ra_configuracao TEXT NOT NULL)");
            // Seeds the password lock as off with an empty password, and the display settings with
            // their defaults; the tests read these rows by name and expect them to exist.
            inserir(db, "pedeSenha", "nao", "", "", "");
            inserir(db, "configuracoes", "notificacao_on", "mapa_normal", "legenda_on", "traffic_off");
        }

        private void inserir(SQLiteDatabase db, String nome, String informacao, String complemento, String controle, String configuracao) {
            ContentValues values = new ContentValues();
            values.put("ra_nome", nome);
            values.put("ra_informacao", informacao);
            values.put("ra_complemento", complemento);
            values.put("ra_controle", controle);
            values.put("ra_configuracao", configuracao);
            db.insert(TABELA, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
