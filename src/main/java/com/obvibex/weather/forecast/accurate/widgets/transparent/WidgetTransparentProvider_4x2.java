/*
 * Draws the two-row transparent weather widget. It picks a layout variant, resolves the widget's
 * address and stored weather through the inherited dataLoader, and fills time, date, condition,
 * temperatures, humidity, UV index, moon phase, precipitation and wind into RemoteViews pushed
 * with one full update. A missing address gives placeholder views. Missing weather, or weather at
 * least 30 minutes old, triggers a request while the device is online. showRefreshState flips only
 * the two refresh icons through a partial update, and updateWidget repeats that toggle so that a
 * full redraw keeps the icon state from WidgetUtils.isRefreshing.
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
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;
import com.obvibex.weather.forecast.accurate.utils.DateFormatter;
import com.obvibex.weather.forecast.accurate.utils.WeatherFormatUtils;
import com.obvibex.weather.forecast.accurate.widgets.WidgetDataLoader;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Supplies the 4x2 layouts and view filling to BaseWidgetProvider, using the inherited
 * temperatureUnit, timeFormat and dataLoader fields. It shares its flow with the 4x1 provider and
 * adds more weather fields.
 */
public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        // Reports two rows for this size; the 4x1 provider reports 1.
        return 2;
    }

    @Override
    public void showRefreshState(Context context, int appWidgetId) {
        // Must use the same layout id as updateWidget, so that the icon view ids match the layout
        // on screen.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The animated icon is shown while isRefreshing is true for this widget id, and the static
        // icon otherwise; the other one is always hidden.
        if (WidgetUtils.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    public int getLayoutId(Context context) {
        // The first matching device check decides the layout: note8, then S8, then HighLight. With
        // no match, the plain 4x2 layout is used.
        int layoutId = R.layout.view_widget_transparent_4x2;
        if (isNote8(context)) {
            layoutId = R.layout.view_widget_transparent_4x2_note8;
        } else if (isS8(context)) {
            layoutId = R.layout.view_widget_transparent_4x2_s8;
        } else if (isHighLight(context)) {
            layoutId = R.layout.view_widget_transparent_4x2_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId) {
        // Created lazily on the first update and reused by later calls on this instance.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        int addressPosition = WidgetUtils.getAddressIndex(context, appWidgetId);
        // A null address sends this pass to the not-found views.
        Address addressEntity = dataLoader.getAddress(context, addressPosition, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        boolean isLoading = false;
        // On this path the views are swapped for placeholders, so the refresh and launch bindings
        // in the else branch are not applied.
        if (addressEntity == null) {
            remoteViews = createNotFoundViews(context, appWidgetId);
        } else {
            // Used only to skip a second request for an address already listed in
            // loadingAddressIds.
            String addressId = ApplicationModules.getAddressId(addressEntity);
            WeatherEntity currentWeatherEntity = dataLoader.getWeather(context, addressEntity);
            remoteViews.setTextViewText(R.id.tv_address_name, addressEntity.getFormatted_address());
            // The inner getDateText result, built for the device zone id, is passed as the zone
            // argument of a second getDateText call. Both branches below overwrite tv_widget_day
            // afterwards.
            remoteViews.setTextViewText(R.id.tv_widget_day, getDateText(context, getDateText(context, TimeZone.getDefault().getID())));
            if (currentWeatherEntity != null) {
                // Remains 0 when the offset string fails to parse, and the time below is then
                // formatted at offset 0.
                int timeZoneOffsetAddress = 0;
                try {
                    // The offset is in fractional hours: "-3.5" gives -3.5 * 3,600,000 =
                    // -12,600,000 ms.
                    timeZoneOffsetAddress = (int) (Float.parseFloat(currentWeatherEntity.getOffset()) * 60 * 60 * 1000);
                    // For the device's own location the device zone decides: the raw offset, plus
                    // the DST savings while DST is active.
                    if (addressEntity.isCurrentAddress) {
                        int timeZoneOffsetDevice = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffsetDevice += TimeZone.getDefault().getDSTSavings();
                        }
                        // After this check the value always equals the device offset; the
                        // inequality only avoids a redundant assignment.
                        if (timeZoneOffsetAddress != timeZoneOffsetDevice) {
                            timeZoneOffsetAddress = timeZoneOffsetDevice;
                        }
                    } else {
                        // Other addresses use the weather data's zone id. An id that
                        // TimeZone.getTimeZone does not recognise resolves to GMT, giving offset
                        // 0.
                        TimeZone currentTimezone = TimeZone.getTimeZone(currentWeatherEntity.getTimezone());
                        int timeZoneOffsetWeather = currentTimezone.getRawOffset();
                        if (currentTimezone.inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffsetWeather += currentTimezone.getDSTSavings();
                        }
                        if (timeZoneOffsetAddress != timeZoneOffsetWeather) {
                            timeZoneOffsetAddress = timeZoneOffsetWeather;
                        }

                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // Replaces the earlier date with one built from the weather's zone id.
                remoteViews.setTextViewText(R.id.tv_widget_day, getDateText(context, currentWeatherEntity.getTimezone()));

                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatUtils.getSummaryText(currentWeatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a percent: 0.63 * 100.0 rounds to 63, shown as
                // "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf((Math.round(currentWeatherEntity.getCurrently().getHumidity() * 100.0)) + "%"));
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatUtils.getUvIndexText(context, currentWeatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getSummaryIcon(currentWeatherEntity.getCurrently().getSummary(), currentWeatherEntity.getCurrently().getIcon()));
                // Needs a numeric moon phase string in the first daily entry. parseDouble is not
                // inside any try, so a non-numeric value ends updateWidget before the update is
                // pushed.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatUtils.getMoonPhaseIcon(Double.parseDouble(currentWeatherEntity.getDaily().getData().get(0).getMoonPhase())));

                // In the C branch each value is rounded, converted with convertTemperature, and
                // rounded again; otherwise it is only rounded. Max and min are read from the first
                // daily entry.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(currentWeatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(currentWeatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
                // Formats the time at the computed offset. In 12h mode tv_time_type takes the "a"
                // pattern output; in 24h mode it is cleared.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(timeZoneOffsetAddress, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(timeZoneOffsetAddress, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(timeZoneOffsetAddress, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Builds the rain text as an optional "(type)" prefix followed by " <percent>%".
                // For example, a type text of "Rain" and probability "0.5" give "(Rain) 50%", and
                // no type gives " 50%".
                StringBuilder precipString = new StringBuilder();
                if (!WeatherFormatUtils.isPrecipTypeEmpty(context, currentWeatherEntity.getCurrently().getPrecipType())) {
                    precipString.append("(");
                    precipString.append(WeatherFormatUtils.getPrecipTypeText(context, currentWeatherEntity.getCurrently().getPrecipType()));
                    precipString.append(")");
                }

                try {
                    // A null probability is treated as "0". A string that is not a number is
                    // caught below, and both cases end as " 0%".
                    float precipProbability = Float.parseFloat(currentWeatherEntity.getCurrently().getPrecipProbability() == null ?
                            "0" : currentWeatherEntity.getCurrently().getPrecipProbability());
                    // The cast truncates: 0.257 * 100 = 25.7 becomes 25.
                    int percent = (int) (precipProbability * 100);
                    precipString.append(" ").append(percent);
                } catch (NumberFormatException ignored) {
                    precipString.append(" 0");
                }
                precipString.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipString.toString());
                // Wind text comes from getWindText with the current wind speed.
                remoteViews.setTextViewText(R.id.tv_wind, getWindText(context, currentWeatherEntity.getCurrently().getWindSpeed()));

                // The age limit is 1,800,000 ms (30 * 60 * 1000). Older data still draws this
                // pass, while a request is sent if the device is online.
                long curTime = System.currentTimeMillis();
                // refresh weather data older than 30 minutes
                if ((curTime - currentWeatherEntity.getUpdatedTime() >= 30 * 60 * 1000) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, addressEntity);
                }
            } else {
                // No second request is sent for an address already loading. isLoading records
                // that this pass sent one.
                if (!WidgetUtils.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, addressEntity);
                    isLoading = true;
                }
                // Without weather, the date and time come from the device clock, each text field
                // shows "--", and iv_moon_phases keeps whatever the layout sets.
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, getPendingIntent(context, appWidgetId, "com.obvibex.weatherWIDGET_REFRESH"));
            // The animated icon is bound to request code 11 with action "fake" rather than the
            // refresh action, so tapping it does not send the refresh action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, getPendingIntent(context, 11, "fake"));
            // Repeats the showRefreshState toggle, because the full update at the end replaces the
            // icon visibilities along with everything else.
            if (WidgetUtils.isRefreshing(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // This is placed after the isRefreshing block so that a request sent in this pass always
            // shows the animated icon.
            if (isLoading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            //Set click action
            Intent launchIntent = new Intent(context, SettingActivity.class);
            // The widget id becomes the action, so each widget gets its own PendingIntent despite
            // the shared request code 0; extras alone would not separate them.
            launchIntent.setAction(String.valueOf(appWidgetId));
            // Passes the address text to SettingActivity; the not-found path passes the widget id
            // instead.
            launchIntent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());
            // Together with NEW_TASK, CLEAR_TASK clears the existing task before SettingActivity
            // starts.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, launchPendingIntent);
        }
        // One full update at the end carries the whole views object for both paths.
        mgr.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Not-found views always use the plain 4x2 layout, whatever getLayoutId would choose, and
     * carry no refresh-icon intents.
     */
    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        // The date and time here come from the device clock and zone, since there is no weather
        // zone to use.
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        //Set click action
        Intent launchIntent = new Intent(context, SettingActivity.class);
        launchIntent.setAction(String.valueOf(appWidgetId));
        // The widget id goes into EXTRA_APPWIDGET_ID, and CLEAR_TASK is left out, so an existing
        // task is kept.
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, launchPendingIntent);
        return remoteViews;
    }
}
