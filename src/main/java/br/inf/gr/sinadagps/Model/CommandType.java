package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command type that a device supports, such as "engineStop".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandType {

    private String type;

    public String getType() {
        return type;
    }
}
