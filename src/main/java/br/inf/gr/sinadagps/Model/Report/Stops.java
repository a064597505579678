/*
 * A stop parsed by Jackson through its getters. ReportActivity prints start, end and address, and
 * uses address_not_found when address is null.
 */
package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One stop of the stops report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private Date startTime;
    private Date endTime;
    private String address;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getAddress() {
        return address;
    }
}
