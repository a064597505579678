package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One position of the route report. Speed is in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route {

    private long id;
    private long deviceId;
    private Date fixTime;
    private double latitude;
    private double longitude;
    private double speed;
    private String address;

    public long getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public String getAddress() {
        return address;
    }
}
