/*
 * The session user that MainApplication keeps after a login, returned by getSessionUser until
 * removeService. Jackson fills the private fields through the getters. getReadonly,
 * getAdministrator and getTwelveHourFormat name the properties readonly, administrator and
 * twelveHourFormat, just as the isX getters name theirs.
 */
package br.inf.gr.sinadagps.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user as returned by the session request. expirationTime is kept as the text the
 * server sent, so it can be sent back unchanged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private long id;
    private String name;
    private String email;
    private String login;
    private String phone;
    private String expirationTime;
    private String token;
    private String poiLayer;
    /**
     * Whatever the session response carries under "password"; the login password itself is kept in
     * the preferences.
     */
    private String password;
    private String coordinateFormat;
    private boolean readonly;
    private boolean administrator;
    private boolean twelveHourFormat;
    private boolean disabled;
    private boolean deviceReadonly;
    private boolean limitCommands;
    private double latitude;
    private double longitude;
    private int zoom;
    private int deviceLimit;
    private int userLimit;
    /**
     * Starts as an empty map, so getAttributes is not null when the JSON lacks the key; an
     * explicit JSON null still sets it to null.
     */
    private Map<String, Object> attributes = new HashMap<>();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getToken() {
        return token;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
