/*
 * Maps the weather service's icon name to a widget background drawable, with one fallback for any
 * name not listed.
 */
package com.obvibex.weather.forecast.accurate.utils;

import com.obvibex.weather.R;

/**
 * The widget background of each condition.
 */
public class BackgroundUtils {

    /** The background of the service's icon name; partly cloudy day for anything else. */
    public static int getBackgroundRes(String icon) {
        // Switching on a String needs a non-null icon. "partly-cloudy-day" has no case of its own
        // and gets the default background.
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }
}
