/*
 * The root object of the forecast response, which Gson fills from the JSON. ApplicationModules
 * stores it per address and gives it back from the cache. The hourly and daily lists each sit
 * inside a DataBlock wrapper.
 */
package com.obvibex.weather.forecast.accurate.models.weather;

import java.util.List;

/**
 * A forecast as the weather service returns it: the current conditions, hourly points and daily
 * entries of one place, with the time it was fetched.
 */
public class WeatherEntity {
    private String timezone;
    private String offset;
    private Currently currently;
    private DataBlock<Currently> hourly;
    private DataBlock<DataDay> daily;
    /**
     * Not sent by the service: fetchForecast sets it in milliseconds after a successful fetch,
     * unlike the times in seconds inside the blocks.
     */
    private long updatedTime;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public DataBlock<Currently> getHourly() {
        return hourly;
    }

    public DataBlock<DataDay> getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * Matches the service's {"data": [...]} wrapper. data stays null if the key is missing.
     */
    public static class DataBlock<T> {
        private List<T> data;

        public List<T> getData() {
            return data;
        }
    }
}
