package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification setting of the server; the app reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {
}
