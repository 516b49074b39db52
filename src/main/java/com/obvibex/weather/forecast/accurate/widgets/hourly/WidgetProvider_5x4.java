/*
 * Builds the home screen views for a four-row weather widget and pushes them through
 * AppWidgetManager. updateWidget resolves the widget's saved address, reads cached weather for it
 * and fills the clock, date, conditions, temperatures, sunrise and sunset. It also binds the
 * forecast lists and wires the click intents, then replaces the widget in one full update. When
 * there is no address it shows an empty layout that opens settings; when weather is missing or
 * older than 30 minutes it asks for a refresh. showRefreshState only swaps the two refresh icons
 * through a partial update. Both must use the same layout chosen by getLayoutId so the partial
 * update lands on matching views.
 */
package com.obvibex.weather.forecast.accurate.widgets.hourly;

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
import com.obvibex.weather.forecast.accurate.utils.BackgroundUtils;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.DataDay;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;
import com.obvibex.weather.forecast.accurate.widgets.WidgetDataLoader;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads the inherited timeFormat, temperatureUnit and itemCount as they stand when updateWidget
 * runs; the inherited dataLoader is created lazily on the first update.
 */
public class WidgetProvider_5x4 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        // Reports a row count of 4 to the base class.
        return 4;
    }

    /**
     * Checks run in priority order, so if several device checks are true the earlier one wins:
     * note8, then s8, then hl, otherwise the default 5x4 layout.
     */
    public int getLayoutId(Context context) {
        int id = R.layout.view_widget_5x4;
        if (isNote8(context)) {
            id = R.layout.view_widget_5x4_note8;
        } else if (isS8(context)) {
            id = R.layout.view_widget_5x4_s8;
        } else if (isHighLight(context)) {
            id = R.layout.view_widget_5x4_hl;
        }
        return id;
    }

    @Override
    public void showRefreshState(Context context, int widgetId) {
        // A fresh RemoteViews on the same layout carries only the two visibility changes, and
        // partiallyUpdateAppWidget merges them, so the other views keep their current text and
        // images.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Exactly one of the static refresh icon and its animated twin is visible at any time.
        if (WidgetUtils.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rv);
    }

    /**
     * Used when no address is stored for the widget: it shows today's date and the device clock,
     * and any tap opens settings for this widget.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        rv.setTextViewText(R.id.tv_day_widget_empty,UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, "+WeatherFormatUtils.getDatePattern(context)));

        // Any timeFormat other than "12h" falls through to the 24-hour pattern.
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time_widget_empty,UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_time_widget_empty,UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intentClick = new Intent(context, SettingActivity.class);
        // Intent.filterEquals compares actions but not extras. Setting the action to the widget id
        // keeps each widget's PendingIntent distinct under request code 0 and FLAG_UPDATE_CURRENT,
        // instead of one widget's extras overwriting another's.
        intentClick.setAction(String.valueOf(widgetId));
        intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rv.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetId) {
        // Set only when this call starts a fetch for missing weather; it later forces the spinning
        // refresh icon regardless of isRefreshing.
        boolean isLoading = false;
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        int index = WidgetUtils.getAddressIndex(context, widgetId);
        Address address = dataLoader.getAddress(context, index, widgetId);
        // Built on the device-specific layout; replaced wholesale by the empty layout when no
        // address exists at this widget's index.
        RemoteViews updateviews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            updateviews = buildEmptyViews(context, widgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = dataLoader.getWeather(context,address);
            // Device-local clock first; overwritten below with the location's offset once weather
            // is available.
            updateviews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            updateviews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                updateviews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                updateviews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            // Placeholder date in the device time zone, replaced at the weather branch with the
            // location's zone.
            updateviews.setTextViewText(R.id.tv_widget_date, getDateText(context,TimeZone.getDefault().getID()));

            updateviews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

            updateviews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundRes(""));
            if (weatherEntity != null) {
                // Starts at 0 so the catch block has a defined fallback even when parsing the
                // offset itself fails.
                int offsetMs = 0;
                // The first daily entry supplies today's sunrise and sunset.
                DataDay dataDayModel = weatherEntity.getDaily().getData().get(0);
                // Offset of the location's time zone; falls back to the reported offset on error
                int timeZoneOffsetMs;

                try {
                    // The offset string is in hours and may be fractional: "5.5" gives 5.5 ×
                    // 3,600,000 = 19,800,000 ms, and "-7" gives -25,200,000 ms.
                    offsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);

                    // For the current location the device's own zone decides the offset. Otherwise
                    // the zone ID reported with the weather is used.
                    if (address.isCurrentAddress) {
                        // Raw offset plus DST savings when now falls in daylight time. For
                        // example, a +1 h zone in summer with a 1 h saving gives 7,200,000 ms.
                        timeZoneOffsetMs = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffsetMs += TimeZone.getDefault().getDSTSavings();
                        }

                        if (offsetMs == timeZoneOffsetMs) {
                            timeZoneOffsetMs = offsetMs;
                        }

                    } else {

                        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an
                        // unknown zone yields offset 0 here rather than an exception.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                        timeZoneOffsetMs = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffsetMs += timeZone.getDSTSavings();
                        }

                        if (offsetMs == timeZoneOffsetMs) {
                            timeZoneOffsetMs = offsetMs;
                        }
                    }

                } catch (Exception e) {
                    // Any exception inside the block falls back to the parsed offset, or to 0 if
                    // the parse itself threw.
                    timeZoneOffsetMs = offsetMs;
                    DebugLog.loge(e);
                }

                // Replaces the device-zone date with the date in the location's zone.
                updateviews.setTextViewText(R.id.tv_widget_date, getDateText(context,weatherEntity.getTimezone()));
                // Humidity arrives as a fraction: 0.67 becomes Math.round(67.0) and displays as
                // "67%".
                updateviews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                updateviews.setTextViewText(R.id.tv_uv_index, WeatherFormatUtils.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                updateviews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                updateviews.setTextViewText(R.id.tv_widget_summary, WeatherFormatUtils.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                updateviews.setImageViewResource(R.id.iv_widget_summary, getSummaryIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                updateviews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon()));

                if (timeFormat.equals("12h")) {
                    // Sunrise and sunset are in seconds, so they are multiplied by 1000 before
                    // being formatted with the computed offset.
                    updateviews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatTime(dataDayModel.getSunriseTime() * 1000, timeZoneOffsetMs, "hh:mm a"));
                    updateviews.setTextViewText(R.id.tv_sunset, DateFormatter.formatTime(dataDayModel.getSunsetTime() * 1000, timeZoneOffsetMs, "hh:mm a"));
                    updateviews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(timeZoneOffsetMs, "hh:mm"));
                    updateviews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatWithOffset(timeZoneOffsetMs, "a"));
                } else {
                    updateviews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatTime(dataDayModel.getSunriseTime() * 1000, timeZoneOffsetMs, "HH:mm"));
                    updateviews.setTextViewText(R.id.tv_sunset, DateFormatter.formatTime(dataDayModel.getSunsetTime() * 1000, timeZoneOffsetMs, "HH:mm"));
                    updateviews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(timeZoneOffsetMs, "HH:mm"));
                    updateviews.setTextViewText(R.id.tv_widget_hour_type, "");
                }
                // Stored temperatures are shown as-is under "F" and converted only for "C". They
                // are rounded before and after conversion, so 71.6 becomes 72, then the converted
                // value is rounded again.
                if (temperatureUnit.equals("C")) {
                    updateviews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    updateviews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    updateviews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    updateviews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    updateviews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    updateviews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    updateviews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    updateviews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }

                // Clears any bitmap earlier set on the background image view.
                updateviews.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder percentRainBuilder = new StringBuilder();
                // The result reads like "(Rain) 40%" for a probability string "0.4". Without a
                // precipitation type it reads " 40%", and a null or unparseable probability gives
                // " 0%".
                if (!WeatherFormatUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                    percentRainBuilder.append("(").append(WeatherFormatUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }
                try {
                    percentRainBuilder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    percentRainBuilder.append(" 0");
                }
                percentRainBuilder.append("%");
                updateviews.setTextViewText(R.id.tv_rain_probability, percentRainBuilder.toString());
                updateviews.setTextViewText(R.id.tv_wind, getWindText(context, weatherEntity.getCurrently().getWindSpeed()));
                // 0.5 × 60 × 60 × 1000 = 1,800,000 ms. Once the data is at least 30 minutes old
                // and the network is up, a refresh is requested, while the stale values stay on
                // screen until it lands.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 0.5 * 60 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address);
                }
                // Fills the hourly and daily collection views for this widget before the views are
                // pushed.
                this.bindForecastLists(context, updateviews, widgetId);
                WeatherFormatUtils.onWidgetUpdated(context, widgetId);
            } else {


                // loadingAddressIds keeps a second request for the same address from starting
                // while one is in flight. Only a request started here sets isLoading.
                if (!WidgetUtils.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    this.requestWeatherUpdate(context, address);
                    isLoading = true;
                }

                // With no weather cached, every data field shows "--" and the icon and background
                // use their defaults.
                updateviews.setTextViewText(R.id.tv_widget_address_name, "--");
                updateviews.setTextViewText(R.id.tv_widget_summary, "--");
                updateviews.setTextViewText(R.id.tv_humidity, "--");
                updateviews.setTextViewText(R.id.tv_uv_index, "--");
                updateviews.setTextViewText(R.id.tv_wind, "--");
                updateviews.setTextViewText(R.id.tv_rain_probability, "--");
                updateviews.setTextViewText(R.id.tv_temp_max, "--");
                updateviews.setTextViewText(R.id.tv_temp_min, "--");
                updateviews.setTextViewText(R.id.tv_sunrise, "--");
                updateviews.setTextViewText(R.id.tv_sunset, "--");
                updateviews.setImageViewResource(R.id.iv_widget_summary, WeatherFormatUtils.getIconResource(""));
                updateviews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundRes(""));

                updateviews.setTextViewText(R.id.tv_widget_temperature, "--");
                updateviews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // These action strings must match what the receiver handles; they are used exactly as
            // written, including their differing forms.
            PendingIntent nextIntent = getPendingIntent(context, widgetId, "com.obvibex.weatherWIDGET_NEXT");
            PendingIntent previousIntent = getPendingIntent(context, widgetId, "com.obvibex.weatherWIDGET_PREVIOUS");
            PendingIntent refreshIntent = getPendingIntent(context, widgetId, "com.obvibex.weatherWIDGET_REFRESH");
            PendingIntent hourlyIntent = getPendingIntent(context, widgetId, "com.obvibex.weather.WIDGET_HOURLY_NEXT");
            PendingIntent dailyIntent = getPendingIntent(context, widgetId, "com.obvibex.weather.WIDGET_DAILY_NEXT");


            updateviews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            updateviews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            updateviews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
            // The list views take PendingIntent templates; each list item supplies its own fill-in
            // intent.
            updateviews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
            updateviews.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
            // The animated refresh icon gets its own click intent under request code 11 and action
            // "fake", separate from the refresh action.
            updateviews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, getPendingIntent(context, 11, "fake"));


            // With at most one item there is nothing to page through, so both arrows are hidden.
            if (itemCount <= 1) {
                updateviews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                updateviews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                updateviews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                updateviews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            if (WidgetUtils.isRefreshing(widgetId)) {
                updateviews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                updateviews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                updateviews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                updateviews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Applied after the isRefreshing check so a fetch started in this call always shows
            // the animation.
            if (isLoading) {
                updateviews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                updateviews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Unlike the empty layout, this click also clears the task and passes the formatted
            // address under "KEY_LOCATION_WIDGET". The widget-id action again keeps the
            // PendingIntent distinct per widget.
            Intent intentClick = new Intent(context, SettingActivity.class);
            intentClick.setAction(String.valueOf(widgetId));
            intentClick.putExtra("KEY_LOCATION_WIDGET",address.getFormatted_address());
            intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            updateviews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT));

        }
        // A full update replaces the whole widget with either the empty layout or the filled one.
        // This differs from the partial update in showRefreshState.
        appWidgetManager.updateAppWidget(widgetId, updateviews);
    }
}
