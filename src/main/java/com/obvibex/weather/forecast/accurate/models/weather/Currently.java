/*
 * Holds the service's condition fields for one time. Gson fills it by field name, and the widgets
 * only read it.
 */
package com.obvibex.weather.forecast.accurate.models.weather;

/**
 * The conditions at one time: the current ones, or one hourly point. Temperatures in °F, times in
 * epoch seconds, wind in mph.
 */
public class Currently {
    /**
     * Seconds: DateFormatter.formatTime takes milliseconds, so callers must multiply by 1000
     * first.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double humidity;
    private String precipType;
    /**
     * Kept as text as the service sends it; it must be parsed before any arithmetic.
     */
    private String precipProbability;
    private int uvIndex;
    private double windSpeed;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public double getWindSpeed() {
        return windSpeed;
    }
}
