/*
 * Builds the complete RemoteViews for a 4x4 transparent weather widget and hands it to
 * AppWidgetManager. updateWidget looks up the widget's address through the shared dataLoader and
 * then takes one of three paths: buildErrorViews when no address is found, dashes plus a fetch
 * request when no weather is cached, or the full current, daily and list display from the cached
 * WeatherEntity. Each path ends in a single updateAppWidget call, which replaces the whole widget,
 * so any view a path leaves unset shows its layout default. showRefreshState changes only the
 * refresh icons by a partial update and can run between full updates.
 */
package com.obvibex.weather.forecast.accurate.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.activities.SettingActivity;
import com.obvibex.weather.forecast.accurate.utils.DateFormatter;
import com.obvibex.weather.forecast.accurate.utils.WeatherFormatUtils;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;
import com.obvibex.weather.forecast.accurate.widgets.WidgetDataLoader;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Picks the layout variant for the device: isNote8, isS8 and isHighLight are tested in that
     * order, the first that passes chooses its layout, and the plain 4x4 layout is the fallback.
     * Both showRefreshState and updateWidget build from this id, so every view id this class sets
     * has to exist in all four layouts.
     */
    public int getLayoutId(Context context) {
        int layoutId;
        if (isNote8(context)) {
            layoutId = R.layout.view_widget_transparent_4x4_note8;
        } else if (isS8(context)) {
            layoutId = R.layout.view_widget_transparent_4x4_s8;
        } else if (isHighLight(context)) {
            layoutId = R.layout.view_widget_transparent_4x4_hl;
        } else {
            layoutId = R.layout.view_widget_transparent_4x4;
        }
        return layoutId;
    }

    @Override
    public void showRefreshState(Context context, int appWidgetId) {
        // A partial update changes only the refresh icons and keeps the rest of the widget.
        // The text fields keep the layout defaults until updateWidget runs again.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetUtils.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
    }

    @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // dataLoader is a field, so it is created on the first update and reused by later updates
        // of this provider instance.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }

        // The stored address index for this widget id decides which saved address the loader
        // returns; a null result sends the widget to the error views below.
        final int addressIndex = WidgetUtils.getAddressIndex(context, appWidgetId);
        Address address = dataLoader.getAddress(context, addressIndex, appWidgetId);
        boolean isLoading = false;

        RemoteViews rv;
        if (address == null) {
            rv = buildErrorViews(context, appWidgetId);
        } else {
            rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = dataLoader.getWeather(context, address);

            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            rv.setTextViewText(R.id.tv_widget_day, getDateText(context, TimeZone.getDefault().getID()));

            // From here the cached entity fills every text and icon, so its currently block and at
            // least one daily entry must be present, since both are read without null checks.
            if (weatherEntity != null) {
                // Time zone offset in milliseconds, including daylight saving time
                int gmtoffset = 0;
                int currentOffset = 0;
                try {
                    // getOffset holds hours as text and is scaled to milliseconds, e.g. "5.5"
                    // gives 5.5 * 3,600,000 = 19,800,000. A null or non-numeric string throws into
                    // the catch below with gmtoffset still 0.
                    gmtoffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // For the device's own location the clock follows the device zone; for a saved
                    // location it follows the zone named in the weather data. In both cases the
                    // DST savings are added to the raw offset when now falls in daylight time,
                    // e.g. a raw +1 h zone in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms.
                    if (address.isCurrentAddress) {
                        currentOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            currentOffset += TimeZone.getDefault().getDSTSavings();
                        if (gmtoffset == currentOffset) currentOffset = gmtoffset;
                    } else {
                        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an
                        // unknown timezone name yields an offset of 0 rather than an exception.
                        TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        currentOffset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime()))
                            currentOffset += tz.getDSTSavings();
                        if (gmtoffset == currentOffset) currentOffset = gmtoffset;
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    // Any failure above falls back to the offset parsed from the weather data, or
                    // to 0 when that offset itself could not be parsed.
                    currentOffset = gmtoffset;
                }
                String timezone = weatherEntity.getTimezone();
                rv.setTextViewText(R.id.tv_widget_day, getDateText(context, timezone));
                rv.setTextViewText(R.id.tv_summary, WeatherFormatUtils.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is stored as a fraction: 0.63 * 100.0 rounds to 63 and shows as "63%".
                rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");

                rv.setTextViewText(R.id.tv_uv_index, WeatherFormatUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));

                rv.setImageViewResource(R.id.iv_summary, getSummaryIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // The first daily entry's moon phase string is parsed as a double to choose the
                // icon; this parse is outside any try, so a non-numeric value ends the update with
                // an exception before updateAppWidget runs.
                rv.setImageViewResource(R.id.iv_moon_phases, WeatherFormatUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

                // With the "C" unit each stored value is rounded, passed through
                // convertTemperature and rounded again; any other unit shows the stored value
                // rounded, e.g. 71.6 shows as "72".
                if (temperatureUnit.equals("C")) {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
                // The clock uses the offset worked out above, not the device zone; in 12h mode the
                // AM/PM marker goes to its own view, and 24h mode blanks that view.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(currentOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(currentOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(currentOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }

                // Builds the precipitation text: with a precipitation type it reads like "(<type>)
                // 40%", without one it reads " 40%" with a leading space.
                StringBuilder str = new StringBuilder();
                if (!WeatherFormatUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType()))
                    str.append("(").append(WeatherFormatUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    String strPrecipProbability = weatherEntity.getCurrently().getPrecipProbability();
                    // A null probability counts as "0"; the int cast truncates, so 0.4 shows as 40
                    // and 0.999 as 99.
                    float precip = Float.parseFloat(strPrecipProbability == null ? "0" : strPrecipProbability);
                    str.append(" ").append((int) (precip * 100));
                } catch (NumberFormatException e) {
                    // A non-numeric probability also shows as 0, keeping the same " 0%" shape.
                    str.append(" ").append(0);
                }
                rv.setTextViewText(R.id.tv_rain_probability, str.append("%").toString());

                String wind = getWindText(context, weatherEntity.getCurrently().getWindSpeed());
                rv.setTextViewText(R.id.tv_wind, wind);

                // Cached weather at least 30 * 60 * 1000 = 1,800,000 ms (30 minutes) old triggers
                // a fetch when the network is up, while this pass still shows the old data;
                // isLoading stays false here, so the spinner depends only on isRefreshing.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address);
                }
                // Fills the hourly and daily list views for this widget id; their item clicks go
                // through the templates set further down.
                bindForecastLists(context, rv, appWidgetId);
                WeatherFormatUtils.onWidgetUpdated(context, appWidgetId);
            } else {
                // With no cached weather, a fetch starts unless one is already running for this
                // address. isLoading records that a fetch was started.
                if (!WidgetUtils.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address);
                    isLoading = true;
                }

                // Without weather there is no location zone, so the date and clock come from the
                // device time with a fixed date pattern.
                rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                rv.setTextViewText(R.id.tv_summary, "--");

                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setTextViewText(R.id.tv_wind, "--");
                rv.setTextViewText(R.id.tv_rain_probability, "--");
                rv.setTextViewText(R.id.tv_humidity, "--");
                rv.setTextViewText(R.id.tv_uv_index, "--");
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // Each PendingIntent is built for this widget id with its own action string, so the
            // refresh button, the hourly list and the daily list each send a separate action.
            PendingIntent pendingIntent = getPendingIntent(context, appWidgetId, "com.obvibex.weatherWIDGET_REFRESH");
            PendingIntent pendingHourly = getPendingIntent(context, appWidgetId, "com.obvibex.weather.WIDGET_HOURLY_NEXT");
            PendingIntent pendingDaily = getPendingIntent(context, appWidgetId, "com.obvibex.weather.WIDGET_DAILY_NEXT");
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent);
            // A RemoteViews template gives all items of a list one shared intent that each item's
            // fill-in intent completes, which is how hourly and daily rows report clicks.
            rv.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourly);
            rv.setPendingIntentTemplate(R.id.widget_daily_list, pendingDaily);

            // Dummy click target while the refresh animation is shown
            PendingIntent pendingFake = getPendingIntent(context, 11, "fake");
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingFake);

            // Repeats the showRefreshState logic because this full update replaces the icon state
            // a partial update may have set.
            if (WidgetUtils.isRefreshing(appWidgetId)) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

            } else {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This comes after the isRefreshing check so that a fetch started in this pass shows the
            // spinner even if isRefreshing has not caught up yet.
            if (isLoading) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent intentSetting = new Intent(context, SettingActivity.class);
            // The widget id as action keeps the Intent distinct per widget; with request code 0
            // and FLAG_UPDATE_CURRENT, intents that differ only in extras would share one
            // PendingIntent and the last widget's address would replace the others.
            intentSetting.setAction(String.valueOf(appWidgetId));
            intentSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK, which the error view's intent leaves out, clears the task the settings
            // screen starts in before it opens.
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingSetting = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setOnClickPendingIntent(R.id.rl_widget, pendingSetting);

        }

        // Every path, the error one included, ends here with a full replacement of this widget's
        // views.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        // The error state uses the 4x4 layout, so every id set below must exist in that layout.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x4);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(String.valueOf(appWidgetId));
        // The error intent passes the widget id under EXTRA_APPWIDGET_ID instead of an address
        // text, as there is no address to pass.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return rv;
    }
}
