/*
 * A position that Jackson parses from the positions list of a WebSocket update and, through Route,
 * from the route report. It has only getters, and Jackson writes the private fields behind them.
 * ReportActivity multiplies speed by 1.852 to show it in km/h.
 */
package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A position report of a device. Speed is in knots, course in degrees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long deviceId;
    private Date fixTime;
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private String address;
    /**
     * Holds any further values keyed by name; it is null when the JSON has no attributes.
     */
    private Map<String, Object> attributes;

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

    public double getCourse() {
        return course;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
