/*
 * One saved place, filled by Gson from the place-search service, with a flag that marks the entry
 * added from the device's location.
 */
package com.obvibex.weather.forecast.accurate.models.Location;

/**
 * A saved place, as the place-search service returns it.
 */
public class Address {
    private String formatted_address;
    private double lat;
    private double lng;
    /**
     * Public, so Gson stores it with the list. It is false when absent, and only SettingActivity
     * sets it.
     */
    public boolean isCurrentAddress;

    public String getFormatted_address() {
        return formatted_address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
