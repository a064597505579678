package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to a notification change; the app reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetNotification {
}
