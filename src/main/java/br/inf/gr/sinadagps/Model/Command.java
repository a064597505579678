package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command sent to a device; written as the request body {"deviceId":..,"type":..}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command {

    private long deviceId;
    private String type;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
