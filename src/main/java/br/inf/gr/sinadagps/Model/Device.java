/*
 * Device data that Jackson parses from the device list request and from WebSocket updates; JSON
 * keys with no matching property are skipped. LocalNotificationService reads only id and name, to
 * title its notifications. Fields that have only a getter, such as category or phone, are still
 * filled by Jackson, which writes the private field behind a visible getter.
 */
package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A tracked device as the server sends it. address, speed, fixTime and imageId are not server
 * fields: the device list fills them from the device's last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    /**
     * Matched against deviceId in events and positions.
     */
    private long id;
    private String name;
    private String status;
    private String category;
    private String model;
    private String phone;
    private long positionId;
    private Date lastUpdate;

    /**
     * Each of these has a setter, so Jackson would also fill it if the JSON ever carried a key of
     * that name.
     */
    private String address;
    private double speed;
    private Date fixTime;
    private int imageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public String getModel() {
        return model;
    }

    public String getPhone() {
        return phone;
    }

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
