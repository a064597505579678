package br.inf.gr.sinadagps.util;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small text helpers.
 */
public class Tools {

    /**
     * Formats a date as "dd/MM/yyyy HH:mm:ss" in the device's time zone.
     */
    public String FormataData(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data);
    }

    /**
     * Percent-encodes a text so it can go into a URL query, e.g. "Olá mundo" becomes
     * "Ol%C3%A1%20mundo".
     */
    public static String TrocaCaracteresEspeciais(String texto) {
        return Uri.encode(texto);
    }
}
