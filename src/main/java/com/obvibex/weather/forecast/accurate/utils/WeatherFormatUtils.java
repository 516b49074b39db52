/*
 * Holds the pure conversions from forecast values to display text and drawables, the getters of
 * the three display settings with their defaults, and the scheduling of each widget's next
 * refresh. The settings are written by SettingActivity under the ApplicationModules keys and read
 * here on every call, so a change applies at the next widget update. onWidgetUpdated finds which
 * provider owns the widget id, so that the alarm's broadcast reaches that provider.
 */
package com.obvibex.weather.forecast.accurate.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;

/**
 * Turns forecast values into what the widgets show, and reads the display settings.
 */
public class WeatherFormatUtils {

    public static String getSummaryText(String summary, Context context) {
        // Both null and "" give "--", so a widget never shows a blank summary.
        return summary == null || summary.isEmpty() ? "--" : summary;
    }

    /** °F to °C. */
    public static double convertTemperature(double fahrenheit) {
        // For example, 212 °F gives (212 - 32) * 5 / 9 = 100 °C. The subtraction yields a double,
        // so the division keeps its fraction.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // The service's "none" counts as empty, just like null and "".
        return precipType == null || precipType.isEmpty() || precipType.equals("none");
    }

    public static String getPrecipTypeText(Context context, String precipType) {
        // Only rain, snow and sleet are translated; any other type is shown as the raw text. The
        // switch needs a non-null value, so callers check isPrecipTypeEmpty first.
        switch (precipType) {
            case "rain":
                return context.getString(R.string.precip_rain);
            case "snow":
                return context.getString(R.string.precip_snow);
            case "sleet":
                return context.getString(R.string.precip_sleet);
            default:
                return precipType;
        }
    }

    /** The drawable of the service's icon name; ic_cloudy_max for anything else. */
    public static int getIconResource(String icon) {
        // The switch on a String needs a non-null icon.
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "cloudy":
                return R.drawable.ic_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /** The index with its level: low 0-2, moderate 3-5, high 6-7, very high 8-10, extreme 11+. */
    public static String getUvIndexText(Context context, int uvIndex) {
        // For example, 6 is above 5 and at most 7, so it gives "6 " followed by the high label.
        // Negative values fall in the low level.
        int level;
        if (uvIndex <= 2) {
            level = R.string.uv_low;
        } else if (uvIndex <= 5) {
            level = R.string.uv_moderate;
        } else if (uvIndex <= 7) {
            level = R.string.uv_high;
        } else if (uvIndex <= 10) {
            level = R.string.uv_very_high;
        } else {
            level = R.string.uv_extreme;
        }
        return uvIndex + " " + context.getString(level);
    }

    /** One of eight phases of the moon, 0 to 1: new at 0 and 1, full at 0.5. */
    public static int getMoonPhaseIcon(double phase) {
        int[] phases = {R.drawable.moon_new, R.drawable.moon_waxing_crescent, R.drawable.moon_first_quarter,
                R.drawable.moon_waxing_gibbous, R.drawable.moon_full, R.drawable.moon_waning_gibbous,
                R.drawable.moon_last_quarter, R.drawable.moon_waning_crescent};
        // The phase times 8 is rounded to the nearest eighth, and modulo 8 folds the end of the
        // range back to new. For example, 0.5 gives 4 (full), 0.06 gives round(0.48) = 0 (new),
        // and 0.97 gives round(7.76) = 8, which wraps to 0 (new).
        return phases[(int) Math.round(phase * 8) % 8];
    }

    public static String getDatePattern(Context context) {
        return ApplicationModules.getPreferences(context).getString(ApplicationModules.KEY_DATE_PATTERN, "MMMM dd");
    }

    /** "C" or "F". */
    public static String getTemperatureUnit(Context context) {
        return ApplicationModules.getPreferences(context).getString(ApplicationModules.KEY_TEMPERATURE_UNIT, "C");
    }

    /** "12h" or "24h". */
    public static String getTimeFormat(Context context) {
        return ApplicationModules.getPreferences(context).getString(ApplicationModules.KEY_TIME_FORMAT, "24h");
    }

    /** Schedules the widget's next update at the start of the next minute, so its clock stays current. */
    public static void onWidgetUpdated(Context context, int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (BaseWidgetProvider provider : WidgetUtils.getProviders()) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider.getProviderClass()))) {
                if (id == widgetId) {
                    Intent intent = new Intent(context, provider.getProviderClass());
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                    // Whole minutes since the epoch plus one. For example, at 125000 ms, 125000 /
                    // 60000 = 2, so the alarm fires at 3 * 60000 = 180000 ms.
                    long nextMinute = (System.currentTimeMillis() / 60000 + 1) * 60000;
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC,
                            nextMinute, PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    // Only the first provider that holds the id is scheduled. An id held by no
                    // provider gets no alarm.
                    return;
                }
            }
        }
    }
}
