/*
 * Builds the 4x4 home-screen weather widget for one widget id. It looks up the address assigned to
 * that widget and loads stored weather for it. It fills a RemoteViews with clock, date, current
 * conditions, today's high and low, rain chance and humidity, then pushes it through
 * AppWidgetManager. With no address it shows a separate empty layout that opens the settings
 * screen; with weather missing or at least 30 minutes old and the network up, it asks for a fresh
 * load. Display choices come from the base-class fields timeFormat, temperatureUnit and itemCount.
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
import com.obvibex.weather.forecast.accurate.utils.BackgroundUtils;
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

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Checks device types in a fixed order, so a device matching several checks gets the first
     * (Note 8, then S8, then high-light), and no match gives the plain 4x4 layout. Both update
     * paths use this, so each variant needs every view id they set.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_4x4;
        if (isNote8(context)) {
            layout = R.layout.view_widget_4x4_note8;
        } else if (isS8(context)) {
            layout = R.layout.view_widget_4x4_s8;
        } else if (isHighLight(context)) {
            layout = R.layout.view_widget_4x4_hl;
        }
        return layout;
    }

    /**
     * Builds a fresh RemoteViews holding only two visibility changes and applies it with
     * partiallyUpdateAppWidget, so text, images and listeners from updateWidget stay in place;
     * exactly one of the static refresh icon and its animation is visible, chosen by
     * WidgetUtils.isRefreshing.
     */
    @Override
    public void showRefreshState(Context context, int id) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetUtils.isRefreshing(id)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, remoteViews);
    }

    /**
     * Ends with a full updateAppWidget, which replaces everything set before, so every view and
     * click handler must be set again on each call.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
        // dataLoader is a base-class field created on first use and reused by later updates.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        int position = WidgetUtils.getAddressIndex(context, id);
        Address address = dataLoader.getAddress(context, position, id);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address, the layout built just above is discarded for the empty layout, and none
        // of the listeners below are set.
        if (address == null) {
            remoteViews = buildEmptyViews(context, id);
        } else {
            boolean isLoadingData = false;
            String addressId = ApplicationModules.getAddressId(address);

            WeatherEntity weatherEntity = dataLoader.getWeather(context, address);

            // Device-clock time and date go in first as fallbacks; when weather exists they are
            // overwritten with the location's offset and time zone.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

            // Only the exact string "12h" switches to 12-hour display, splitting e.g. 15:07 into
            // "03:07" plus an AM/PM marker; any other value keeps 24-hour time with an empty
            // marker.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateText(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // Fallback background, replaced below by one matched to the current condition icon
            // when weather exists.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

            if (weatherEntity != null) {
                // The offset is a string of hours turned into milliseconds: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000. If it is null or not a number, the exception is logged
                // and the offset stays 0.
                int offset = 0;
                try {
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateText(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatWithOffset(offset, "a"));
                }
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherFormatUtils.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                // The icon choice uses both the summary and the icon code, not the icon code
                // alone.
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getSummaryIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

                remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon()));

                // Only "C" takes the conversion path: the raw value is rounded, passed through
                // convertTemperature and rounded again, so a converted 21.7 shows as 22. Any other
                // unit shows the stored values rounded and labelled F. High and low come from the
                // first daily entry, so the daily list must not be empty.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max,
                            String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min,
                            String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature,
                            String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(weatherEntity.getCurrently().getTemperature())))));

                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max,
                            String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min,
                            String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature,
                            String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));

                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                // Clears any bitmap left on iv_background_widget from an earlier update.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                // Builds a bracketed precipitation type, added only when one is present, followed
                // by the probability fraction times 100 truncated to int, so "0.4" gives " 40%". A
                // null probability counts as "0", and a non-numeric one also gives 0. With no
                // type, the text starts with a space.
                StringBuilder tvContentChanceOfRain = new StringBuilder();
                if (!WeatherFormatUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                    tvContentChanceOfRain.append("(").append(WeatherFormatUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).
                            append(")");
                }

                try {
                    tvContentChanceOfRain.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    tvContentChanceOfRain.append(" ").append('0');
                }

                tvContentChanceOfRain.append("%");
                remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, tvContentChanceOfRain.toString());
                // Humidity is a fraction scaled to percent and rounded, so 0.653 shows as "65%".
                remoteViews.setTextViewText(R.id.tv_widget_humidity,
                        String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");

                // Reload when the cached data is at least 30 minutes old
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                    // The limit is 30 × 60 × 1000 = 1,800,000 ms; offline, no request is made and
                    // the older data stays on screen.
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestWeatherUpdate(context, address);
                    }
                }

                // Forecast lists are bound only when weather exists; the no-weather branch leaves
                // them unbound.
                bindForecastLists(context, remoteViews, id);

                WeatherFormatUtils.onWidgetUpdated(context, id);

            } else {
                // With no weather, a load starts only if this address id is not already in
                // WidgetUtils.loadingAddressIds and the network is up, so a listed address is not
                // requested again; isLoadingData then forces the loading animation below.
                if (!WidgetUtils.loadingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherUpdate(context, address);
                    isLoadingData = true;
                }
                // High, low, rain and humidity get no text here, so they keep whatever the fresh
                // layout defines.
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherFormatUtils.getIconResource(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundRes(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

                WeatherFormatUtils.onWidgetUpdated(context, id);
            }

            // Actions are passed as literal strings, so whatever handles them must use the same
            // text.
            PendingIntent nextPendingIntent = getPendingIntent(context, id, "com.obvibex.weatherWIDGET_NEXT");
            PendingIntent previousPendingIntent = getPendingIntent(context, id, "com.obvibex.weatherWIDGET_PREVIOUS");
            PendingIntent refreshPendingIntent = getPendingIntent(context, id, "com.obvibex.weatherWIDGET_REFRESH");
            PendingIntent hourlyPendingIntent = getPendingIntent(context, id, "com.obvibex.weather.WIDGET_HOURLY_NEXT");
            PendingIntent dailyPendingIntent = getPendingIntent(context, id, "com.obvibex.weather.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            // List rows use these templates: the framework merges each row's fill-in intent into
            // them, so a row click fires only if the row supplies a fill-in intent.
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyPendingIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyPendingIntent);

            // The animation icon gets its own intent with request code 11 and action "fake", so
            // tapping it while spinning does not send the refresh action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, getPendingIntent(context, 11, "fake"));

            // itemCount of one or less hides both paging arrows.
            if (itemCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // Repeats the showRefreshState toggle because the full update replaces the earlier
            // partial one. isLoadingData is applied afterwards, so a load started in this call
            // shows the animation even when isRefreshing is false.
            if (WidgetUtils.isRefreshing(id)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if (isLoadingData) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // The widget id as action makes the intent differ per widget. PendingIntent matching
            // ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT, widgets sharing an
            // action would share one PendingIntent and the last address extra would win.
            // CLEAR_TASK with NEW_TASK opens SettingActivity in a cleared task.
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(id));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }

        // Reached for both the empty and the filled layout.
        appWidgetManager.updateAppWidget(id, remoteViews);
    }

    /**
     * Shows only device date and time, with no refresh or paging controls; tapping anywhere opens
     * SettingActivity for this widget.
     */
    public RemoteViews buildEmptyViews(Context context, int id) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // Short weekday plus the user's date pattern; unlike the filled layout, this always uses
        // the device clock and zone.
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatUtils.getDatePattern(context)));
        if (timeFormat.equals("12h")) {
            // The AM/PM marker stays in the same string here, e.g. 15:07 becomes "03:07 PM".
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Same per-widget action as the filled layout, but this passes EXTRA_APPWIDGET_ID instead
        // of an address and omits CLEAR_TASK, so the existing task is kept.
        intent.setAction(String.valueOf(id));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }
}
