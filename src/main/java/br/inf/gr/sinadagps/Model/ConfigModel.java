/*
 * A settings record, looked up by name through ConfigRepository. What the fields mean depends on
 * the record. For "pedeSenha", ra_informacao "sim" turns the app lock on and ra_complemento holds
 * its password. For "configuracoes", ra_informacao "notificacao_off" silences the event
 * notifications.
 */
package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One record of the local settings table (see ConfigRepository).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigModel {

    private int id_config;
    private String ra_informacao;
    private String ra_complemento;
    private String ra_controle;
    private String ra_configuracao;

    public int getId_config() {
        return id_config;
    }

    public void setId_config(int id_config) {
        this.id_config = id_config;
    }

    public String getRa_informacao() {
        return ra_informacao;
    }

    public void setRa_informacao(String ra_informacao) {
        this.ra_informacao = ra_informacao;
    }

    public String getRa_complemento() {
        return ra_complemento;
    }

    public void setRa_complemento(String ra_complemento) {
        this.ra_complemento = ra_complemento;
    }

    public String getRa_controle() {
        return ra_controle;
    }

    public void setRa_controle(String ra_controle) {
        this.ra_controle = ra_controle;
    }

    public String getRa_configuracao() {
        return ra_configuracao;
    }

    public void setRa_configuracao(String ra_configuracao) {
        this.ra_configuracao = ra_configuracao;
    }
}
