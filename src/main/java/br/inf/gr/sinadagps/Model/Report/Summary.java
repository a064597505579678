package br.inf.gr.sinadagps.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One row of the summary report: distance in metres, speeds in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

    private double distance;
    private double averageSpeed;
    private double maxSpeed;

    public double getDistance() {
        return distance;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }
}
