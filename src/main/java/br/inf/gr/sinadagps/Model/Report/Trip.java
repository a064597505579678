package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One trip of the trips report: distance in metres, speeds in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    private long deviceId;
    private String deviceName;
    private Date startTime;
    private Date endTime;
    private double distance;
    private double averageSpeed;
    private double maxSpeed;
    private String startAddress;
    private String endAddress;

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public double getDistance() {
        return distance;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }
}
