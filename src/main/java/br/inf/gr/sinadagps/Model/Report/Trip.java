/*
 * A trip. ReportActivity formats its start and end with Tools and passes distance / 1000, so 12500
 * m becomes 12.5.
 */
package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One trip of the trips report: distance in metres.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    private Date startTime;
    private Date endTime;
    private double distance;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public double getDistance() {
        return distance;
    }
}
