package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One stop of the stops report; duration is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private long deviceId;
    private Date startTime;
    private Date endTime;
    private String address;
    private long duration;

    public long getDeviceId() {
        return deviceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getAddress() {
        return address;
    }

    public long getDuration() {
        return duration;
    }
}
