/*
 * Renders a three-row transparent weather widget that pairs current conditions with forecast
 * lists. updateWidget resolves the widget's address, reads the cached forecast through the
 * inherited loader, and fills location, date, offset-adjusted clock, temperatures, humidity, UV,
 * precipitation, wind and moon phase. Only when a forecast exists does it bind the lists with
 * bindForecastLists and report to WeatherFormatUtils.onWidgetUpdated. Without an address it shows
 * createErrorViews; without a forecast it shows placeholders and may request a fetch. Refresh-icon
 * visibility follows WidgetUtils.isRefreshing, both here and in showRefreshState, which touches
 * only those icons.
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

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        // Three rows, one more than the 5x2 provider, leaving room for the forecast lists.
        return 3;
    }

    /**
     * Device checks run in a fixed order, isNote8 then isS8 then isHighLight, and the first match
     * picks the layout; with no match the default 5x3 layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_5x3;
        if (isNote8(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_note8;
        } else if (isS8(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_s8;
        } else if (isHighLight(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_hl;
        }
        return layoutId;
    }

    @Override
    public void showRefreshState(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetUtils.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetId) {
        // The loader is inherited and built lazily, then shared by later updates.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }

        Address address = dataLoader.getAddress(context, WidgetUtils.getAddressIndex(context, widgetId), widgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // An unresolved address is shown with the error views and the method ends, so every later
        // use of address sees a non-null value.
        if (address == null) {
            rv = createErrorViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, rv);
            return;
        }

        String addressId = ApplicationModules.getAddressId(address);
        WeatherEntity forecast = dataLoader.getWeather(context, address);
        boolean isFetch = false;
        rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Device-zone date used as a first value; both branches below overwrite it.
        rv.setTextViewText(R.id.tv_widget_day, getDateText(context, TimeZone.getDefault().getID()));
        if (forecast != null) {
            // Parses the forecast offset in hours into milliseconds, e.g. "-4" gives -4 * 3600000
            // = -14400000; the zero start value is what the catch uses when this parse throws.
            int newOffset = 0;
            int offset;
            try {
                newOffset = (int) (Float.parseFloat(forecast.getOffset()) * 60 * 60 * 1000);

                // The device's own location takes the default zone's raw offset plus DST savings
                // when DST applies now; other locations use the forecast's zone ID, which falls
                // back to GMT if TimeZone.getTimeZone does not know it.
                if (address.isCurrentAddress) {
                    offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }

                    if (newOffset == offset) {
                        offset = newOffset;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(forecast.getTimezone());

                    offset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += timeZone.getDSTSavings();
                    }

                    if (newOffset == offset) {
                        offset = newOffset;
                    }
                }
            } catch (Exception e) {
                // On any exception, such as a null offset string or bad data, the forecast offset
                // in newOffset is used directly, and it is still 0 when parsing failed.
                DebugLog.loge(e);
                offset = newOffset;
            }
            rv.setTextViewText(R.id.tv_widget_day, getDateText(context, forecast.getTimezone()));
            rv.setTextViewText(R.id.tv_summary, WeatherFormatUtils.getSummaryText(forecast.getCurrently().getSummary(), context));
            // A humidity fraction of 0.8 becomes "80%" after Math.round.
            rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(forecast.getCurrently().getHumidity() * 100)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherFormatUtils.getUvIndexText(context, forecast.getCurrently().getUvIndex()));
            rv.setImageViewResource(R.id.iv_summary, getSummaryIcon(forecast.getCurrently().getSummary(), forecast.getCurrently().getIcon()));
            // The moon phase is read as a string from the first daily entry and parsed as a double
            // before choosing the icon.
            rv.setImageViewResource(R.id.iv_moon_phases, WeatherFormatUtils.getMoonPhaseIcon(Double.parseDouble(forecast.getDaily().getData().get(0).getMoonPhase())));

            // Unit "C" sends each rounded value through WeatherFormatUtils.convertTemperature and
            // rounds again; other units display the stored figure rounded. Max and min always come
            // from the first daily entry.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(forecast.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(forecast.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(forecast.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(forecast.getCurrently().getTemperature())));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(forecast.getDaily().getData().get(0).getTemperatureMax())));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(forecast.getDaily().getData().get(0).getTemperatureMin())));
            }

            // Time is formatted with the offset chosen above; 12-hour mode fills the AM/PM marker,
            // 24-hour mode clears it.
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(offset, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(offset, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatWithOffset(offset, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }

            // The label reads "(type) N%" when a precipitation type is present, otherwise " N%".
            StringBuilder probText = new StringBuilder();
            if (!WeatherFormatUtils.isPrecipTypeEmpty(context, forecast.getCurrently().getPrecipType())) {
                probText.append("(").append(WeatherFormatUtils.getPrecipTypeText(context, forecast.getCurrently().getPrecipType())).append(")");
            }

            try {
                // A null probability counts as "0", and a NumberFormatException shows 0; the
                // fraction is multiplied by 100 and cast to int, so "0.35" shows 35 and any
                // decimal part is cut off.
                probText.append(" ").append((int) (Float.parseFloat(forecast.getCurrently().getPrecipProbability() == null ? "0" : forecast.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                probText.append(" ").append(0);
            }

            probText.append("%");
            rv.setTextViewText(R.id.tv_rain_probability, probText.toString());
            rv.setTextViewText(R.id.tv_wind, getWindText(context, forecast.getCurrently().getWindSpeed()));

            // Refetch when the cached data is at least 30 minutes old
            if (System.currentTimeMillis() - forecast.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // The old forecast keeps being displayed while a newer one is requested, and only
                // when a network connection is present.
                requestWeatherUpdate(context, address);
            }

            // The lists are bound through the inherited bindForecastLists only in this branch, so
            // the no-forecast path leaves them as they are.
            bindForecastLists(context, rv, widgetId);
            // WeatherFormatUtils.onWidgetUpdated is only reached after a forecast was rendered,
            // never for the placeholder or error views.
            WeatherFormatUtils.onWidgetUpdated(context, widgetId);

        } else {
            // With nothing cached, a request goes out only if this address id is not already
            // loading and the device is online; isFetch then forces the spinner on below.
            if (WidgetUtils.loadingAddressIds.contains(addressId) == false && UtilsLib.isNetworkConnect(context)) {
                requestWeatherUpdate(context, address);
                isFetch = true;
            }
            // Every field shows "--" and the date and clock use plain device time.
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

        final PendingIntent widgetRefreshIntent = getPendingIntent(context, widgetId, "com.obvibex.weatherWIDGET_REFRESH");
        // List items cannot hold their own PendingIntents in a RemoteViews collection, so the
        // daily list gets one template with action WIDGET_DAILY_NEXT and the widget id as request
        // code, to be merged with each item's fill-in intent.
        final PendingIntent dailyIntent = getPendingIntent(context, widgetId, "com.obvibex.weather.WIDGET_DAILY_NEXT");
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, widgetRefreshIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

        // The animated icon gets a separate intent with the fixed request code 11 and the action
        // "fake", so tapping it does not send the refresh action.
        PendingIntent pendingIntentFake = getPendingIntent(context, 11, "fake");
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingIntentFake);

        // Icon visibility starts from WidgetUtils.isRefreshing; isFetch then overrides it so a
        // request issued in this call shows the animation even if isRefreshing is false.
        if (WidgetUtils.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (isFetch) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent i = new Intent(context, SettingActivity.class);
        // The action is the widget id so intents for different widgets stay distinct despite the
        // shared request code 0; FLAG_UPDATE_CURRENT puts the current address text into any
        // existing match.
        i.setAction(String.valueOf(widgetId));
        i.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIntentOpenApp);


        // Single full update that replaces the widget's previous views with everything set above.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * Uses the base 5x3 layout whatever getLayoutId would pick, shows location-not-found with "--"
     * everywhere and device time, and binds no lists. Its tap intent passes the widget id under
     * EXTRA_APPWIDGET_ID and leaves out FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews createErrorViews(Context context, int widgetID) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x3);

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

        Intent intentNotFound = new Intent(context, SettingActivity.class);
        // The widget-id action keeps this PendingIntent from matching those of other widgets,
        // which also use request code 0.
        intentNotFound.setAction(String.valueOf(widgetID));
        intentNotFound.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        intentNotFound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentNotFound = PendingIntent.getActivity(context, 0, intentNotFound, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIntentNotFound);

        return rv;
    }
}
