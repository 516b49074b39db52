/*
 * Draws the one-row transparent weather widget. It picks a layout variant, resolves the widget's
 * address and stored weather through the inherited dataLoader, and writes time, date, condition
 * and temperatures into RemoteViews that are pushed with one full update. When no address resolves
 * it shows placeholder views. When weather is missing, or is at least 30 minutes old, and the
 * device is online, it requests fresh data. showRefreshState toggles only the static and animated
 * refresh icons through a partial update, and updateWidget repeats the same toggle so that a full
 * redraw keeps the icon state that WidgetUtils.isRefreshing reports.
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
 * Supplies the 4x1 layouts and view filling to BaseWidgetProvider. It reads the inherited
 * temperatureUnit and timeFormat fields, and the only inherited field it assigns is dataLoader,
 * which it creates lazily.
 */
public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        // Reports a single row for this size; the 4x2 provider reports 2.
        return 1;
    }

    @Override
    public void showRefreshState(Context context, int appWidgetId) {
        // Uses the same layout id as updateWidget, so the icon view ids exist in the layout
        // currently on screen.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Exactly one of the two icons ends up visible: the animated one while isRefreshing is
        // true for this widget id, and the static one otherwise.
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
        // The device checks run in a fixed order and the first match wins, so a device passing
        // both isNote8 and isS8 gets the note8 layout. When nothing matches, the plain 4x1 layout
        // is kept.
        int layoutId = R.layout.view_widget_transparent_4x1;
        if (isNote8(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        } else if (isS8(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        } else if (isHighLight(context)) {
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        }
        return layoutId;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId) {
        // dataLoader is created on the first update and then reused by later calls on the same
        // provider instance.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        // The stored address position for this widget is resolved to an Address. A null result
        // leads to the not-found views.
        int addressPosition = WidgetUtils.getAddressIndex(context, appWidgetId);
        Address addressEntity = dataLoader.getAddress(context, addressPosition, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // This device-zone date is written to tv_widget_date before the null check. On the
        // not-found path the views object is replaced, so this text is dropped there.
        String titleDate = getDateText(context, TimeZone.getDefault().getID());
        boolean isLoading = false;
        remoteViews.setTextViewText(R.id.tv_widget_date, titleDate);
        if (addressEntity == null) {
            // Replaces the whole views object, so nothing set above survives, and the refresh and
            // launch bindings further down are skipped on this path.
            remoteViews = createNotFoundViews(context, appWidgetId);
        } else {
            // addressId is used only to check whether a request for this address is already in
            // flight.
            String addressId = ApplicationModules.getAddressId(addressEntity);
            WeatherEntity currentWeatherEntity = dataLoader.getWeather(context, addressEntity);
            remoteViews.setTextViewText(R.id.tv_address_name, addressEntity.getFormatted_address());
            if (currentWeatherEntity != null) {
                // Stays 0 if getOffset cannot be parsed, because the exception skips the rest of
                // the block; the time below is then formatted at offset 0.
                int timeZoneOffsetAddress = 0;
                try {
                    // The offset is in hours and may be fractional: "5.5" gives 5.5 * 3,600,000 =
                    // 19,800,000 ms.
                    timeZoneOffsetAddress = (int) (Float.parseFloat(currentWeatherEntity.getOffset()) * 60 * 60 * 1000);
                    // For the device's own location the device zone is used: the raw offset, plus
                    // the DST savings while DST is in effect. For example, 3,600,000 + 3,600,000 =
                    // 7,200,000 ms.
                    if (addressEntity.isCurrentAddress) {
                        int timeZoneOffsetDevice = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffsetDevice += TimeZone.getDefault().getDSTSavings();
                        }
                        // The comparison only decides whether to overwrite. Either way the result
                        // equals the device offset, so the parsed value survives only if an
                        // exception cuts the block short.
                        if (timeZoneOffsetAddress != timeZoneOffsetDevice) {
                            timeZoneOffsetAddress = timeZoneOffsetDevice;
                        }
                    } else {
                        // Other addresses use the zone id carried in the weather data.
                        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise,
                        // which gives offset 0.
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
                // Replaces the device-zone date with one built from the weather's zone id, and
                // writes it to tv_widget_day.
                titleDate = getDateText(context, currentWeatherEntity.getTimezone());
                remoteViews.setTextViewText(R.id.tv_widget_day, titleDate);
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatUtils.getSummaryText(currentWeatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getSummaryIcon(currentWeatherEntity.getCurrently().getSummary(), currentWeatherEntity.getCurrently().getIcon()));

                // In the C branch the stored value is rounded, passed through convertTemperature,
                // and rounded again; otherwise it is only rounded. Max and min come from the first
                // daily entry, so the daily list must hold at least one item.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(currentWeatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(currentWeatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(currentWeatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }

                // Time of day is formatted at the computed offset, not in the device zone. In 12h
                // mode the "a" pattern fills tv_time_type; in 24h mode that view is blanked.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(timeZoneOffsetAddress, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(timeZoneOffsetAddress, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(timeZoneOffsetAddress, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // The age limit is 30 * 60 * 1000 = 1,800,000 ms. Data updated that long ago or
                // longer triggers a request, but only while a network is connected, and the data
                // already loaded is still drawn in this pass.
                long curTime = System.currentTimeMillis();
                // refresh weather data older than 30 minutes
                if ((curTime - currentWeatherEntity.getUpdatedTime() >= 30 * 60 * 1000) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, addressEntity);
                }
            } else {
                // An address already in loadingAddressIds gets no second request. isLoading is
                // set only when a request was actually sent.
                if (!WidgetUtils.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, addressEntity);
                    isLoading = true;
                }
                // Without weather, the date and time come from the device clock and zone, each
                // value shows "--", and a default cloudy icon is used.
                titleDate = UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd");
                remoteViews.setTextViewText(R.id.tv_widget_day, titleDate);
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            //Set refresh action
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, getPendingIntent(context, appWidgetId, "com.obvibex.weatherWIDGET_REFRESH"));
            // The animated icon gets an intent built with request code 11 and action "fake"
            // instead of the refresh action, so tapping it while it is shown does not send the
            // refresh action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, getPendingIntent(context, 11, "fake"));
            // Repeats the showRefreshState toggle, because updateAppWidget below replaces the
            // whole view state, including the icon visibilities.
            if (WidgetUtils.isRefreshing(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // This must come after the isRefreshing block. A request sent in this pass shows the
            // animated icon whatever isRefreshing returned.
            if (isLoading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            //Set click action
            Intent launchIntent = new Intent(context, SettingActivity.class);
            // Each widget id becomes the intent action. PendingIntent matching ignores extras, so
            // with request code 0 and FLAG_UPDATE_CURRENT, a shared action would let one widget's
            // extras overwrite another's.
            launchIntent.setAction(String.valueOf(appWidgetId));
            // SettingActivity receives the address text here, not the widget id.
            launchIntent.putExtra("KEY_LOCATION_WIDGET", addressEntity.getFormatted_address());
            // Together with NEW_TASK, CLEAR_TASK clears the existing task before SettingActivity
            // starts.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, launchPendingIntent);
        }
        // A single full update at the end; both the found and the not-found paths reach it.
        mgr.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Not-found views always use the plain 4x1 layout, whatever getLayoutId would pick, and get no
     * refresh-icon bindings.
     */
    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x1);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        // The date and time here come from the device clock and zone, since there is no weather
        // data to supply a zone.
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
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
        // Here the widget id is passed as EXTRA_APPWIDGET_ID instead of an address, and CLEAR_TASK
        // is not set, so an existing task is kept.
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, launchPendingIntent);
        return remoteViews;
    }
}
