/*
 * Builds the complete RemoteViews for a one-row 5x1 transparent weather widget and pushes it
 * through AppWidgetManager. updateWidget resolves the widget's address through the shared
 * dataLoader, then shows buildErrorViews when none is found, dashes and a fetch request when no
 * weather is cached, or the address, date, summary, current, high and low temperatures and clock
 * from the cached WeatherEntity. Unlike the 4x4 widget it shows no humidity, wind, rain, UV, moon
 * or forecast lists, so it binds only the refresh button and the settings click. showRefreshState
 * toggles just the refresh icons by a partial update between full updates.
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

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The device checks run in order isNote8, isS8, isHighLight and the first that passes picks
     * its layout, with the plain 5x1 layout as fallback; every view id set in this class must
     * exist in all four variants.
     */
    public int getLayoutId(Context context) {
        int layoutId;
        if (isNote8(context)) {
            layoutId = R.layout.view_widget_transparent_5x1_note8;
        } else if (isS8(context)) {
            layoutId = R.layout.view_widget_transparent_5x1_s8;
        } else if (isHighLight(context)) {
            layoutId = R.layout.view_widget_transparent_5x1_hl;
        } else {
            layoutId = R.layout.view_widget_transparent_5x1;
        }
        return layoutId;
    }

    @Override
    public void showRefreshState(Context context, int appWidgetId) {
        // A partial update changes only the refresh icons and keeps the rest of the widget.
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
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on the first update and kept in the field, so later updates of this provider
        // instance reuse the same loader.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }

        final int addressIndex = WidgetUtils.getAddressIndex(context, appWidgetId);
        // A null address, e.g. when the stored index matches no saved location, routes the widget
        // to the error views.
        Address address = dataLoader.getAddress(context, addressIndex, appWidgetId);
        // Set when a fetch starts because cached weather is missing.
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

            // The cached entity's currently block and first daily entry are read without null
            // checks, so both must be present on this path.
            if (weatherEntity != null) {
                // Time zone offset in milliseconds, including daylight saving time
                int gmtoffset = 0;
                int currentOffset = 0;
                try {
                    // The offset text is in hours, e.g. "-3" gives -3 * 3,600,000 = -10,800,000
                    // ms; a null or non-numeric value jumps to the catch with gmtoffset still 0.
                    gmtoffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    // The device's own location uses the device zone; a saved location uses the
                    // zone named by the weather data, and in both cases DST savings are added when
                    // now falls in daylight time.
                    if (address.isCurrentAddress) {
                        currentOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            currentOffset = currentOffset + TimeZone.getDefault().getDSTSavings();
                        }

                        if (gmtoffset == currentOffset) {
                            currentOffset = gmtoffset;
                        }
                    } else {
                        // An unrecognised zone id makes TimeZone.getTimeZone return GMT, so the
                        // offset becomes 0 instead of failing.
                        TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        currentOffset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            currentOffset = currentOffset + tz.getDSTSavings();
                        }

                        if (gmtoffset == currentOffset) {
                            currentOffset = gmtoffset;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    // On any failure the clock uses the offset from the weather data, or 0 when
                    // that offset was the part that failed.
                    currentOffset = gmtoffset;
                }
                String timezone = weatherEntity.getTimezone();
                // The date is formatted in the location's zone, replacing the device-zone date set
                // before the weather check.
                rv.setTextViewText(R.id.tv_widget_day, getDateText(context, timezone));

                rv.setTextViewText(R.id.tv_summary, WeatherFormatUtils.getSummaryText(weatherEntity.getCurrently().getSummary(), context));

                rv.setImageViewResource(R.id.iv_summary, getSummaryIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

                // With "C" each temperature is rounded, converted by convertTemperature and
                // rounded again; otherwise the stored value is shown rounded, e.g. 71.6 as "72".
                if (temperatureUnit.equals("C")) {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
                // The clock shows the location time from currentOffset; 12h mode puts AM/PM in
                // tv_time_type and 24h mode blanks it.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(currentOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(currentOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(currentOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }


                // Weather 1,800,000 ms (30 minutes) old or older is refreshed when the network is
                // up, but this pass still shows the cached values and does not set isLoading.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address);
                }
            } else {
                // A fetch is started only when none is listed as running for this address id and
                // the network is up; offline, the dashes stay and the spinner stays off.
                if (!WidgetUtils.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address);
                    isLoading = true;
                }

                // With no weather there is no location zone, so date and clock use the device
                // time.
                rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                rv.setTextViewText(R.id.tv_summary, "--");

                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }

            }

            // This widget has no lists, so the refresh button is the only widget-specific
            // broadcast it binds.
            PendingIntent pendingIntent = getPendingIntent(context, appWidgetId, "com.obvibex.weatherWIDGET_REFRESH");
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent);

            // Dummy click target while the refresh animation is shown
            PendingIntent pendingFake = getPendingIntent(context, 11, "fake");
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingFake);
            // A full update replaces the icons, so the refresh state from showRefreshState has to
            // be applied again here.
            if (WidgetUtils.isRefreshing(appWidgetId)) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

            } else {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This runs after the isRefreshing check so that a fetch started in this pass forces the
            // spinner.
            if (isLoading) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent intentSetting = new Intent(context, SettingActivity.class);
            // Using the widget id as action makes each widget's settings PendingIntent distinct;
            // with request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in the address
            // extra would collapse into one.
            intentSetting.setAction(String.valueOf(appWidgetId));
            intentSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingSetting = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setOnClickPendingIntent(R.id.rl_widget, pendingSetting);

        }


        // Replaces the whole widget with whichever views the path above built, error views
        // included.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }


    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        // The error state uses the 5x1 layout, so every id set below must exist there.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x1);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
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
        // The error intent carries the widget id instead of an address and omits CLEAR_TASK,
        // unlike the normal settings intent.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return rv;
    }
}
