package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * An event of a device, such as a geofence entry or an alarm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent {

    private long deviceId;
    private String type;
    private Date eventTime;

    public long getDeviceId() {
        return deviceId;
    }

    public String getType() {
        return type;
    }

    public Date getEventTime() {
        return eventTime;
    }
}
