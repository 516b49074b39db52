/*
 * Holds the service's fields for one forecast day. Gson fills it by field name, and the widgets
 * only read it.
 */
package com.obvibex.weather.forecast.accurate.models.weather;

/**
 * One day of the forecast. Temperatures in °F, times in epoch seconds, the moon phase from 0 to 1.
 */
public class DataDay {
    private long time;
    private String icon;
    private double temperatureMax;
    private double temperatureMin;
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Stored as text, while WeatherFormatUtils.getMoonPhaseIcon takes a double, so the value must
     * be parsed first.
     */
    private String moonPhase;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }
}
