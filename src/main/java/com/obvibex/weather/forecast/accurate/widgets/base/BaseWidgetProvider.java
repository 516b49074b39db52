/*
 * Holds what every widget layout shares. Subclasses give their class, rows per page, refresh
 * display and drawing in updateWidget. onUpdate reads the settings once and then draws each
 * widget. onReceive handles the custom taps: cycling the shown address, starting a refresh, and
 * paging the hourly and daily lists. Everything else goes to AppWidgetProvider, which dispatches
 * the standard updates. The fields hold the settings from the latest readSettings call, so drawing
 * code depends on a read happening first in the same call path.
 */
package com.obvibex.weather.forecast.accurate.widgets.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.utils.WeatherFormatUtils;
import com.obvibex.weather.forecast.accurate.widgets.WidgetDataLoader;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetDailyService;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetHourlyService;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentDailyService;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * What every widget provider shares: the settings it reads, the taps it answers, the fetch and the
 * list binding.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /** The number of rows a list page shows, in the list adapters' intents. */
    public static final String EXTRA_ROW_COUNT = "EXTRA_ROW_COUNT";

    /**
     * Created in onReceive only when it is still null.
     */
    protected WidgetDataLoader dataLoader;
    protected String timeFormat;
    protected String temperatureUnit;
    /** How many addresses are saved. */
    protected int itemCount;

    public abstract Class getProviderClass();

    /**
     * Sent to the list services as EXTRA_ROW_COUNT.
     */
    public abstract int getRowCount();

    /** Shows only the refresh icons of the widget's refresh state. */
    public abstract void showRefreshState(Context context, int widgetId);

    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId);

    private void readSettings(Context context) {
        timeFormat = WeatherFormatUtils.getTimeFormat(context);
        temperatureUnit = WeatherFormatUtils.getTemperatureUnit(context);
        // The count comes from the list in preferences, so it matches the addresses that
        // getAddress can return.
        itemCount = ApplicationModules.getAddresses(context).size();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        readSettings(context);
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Taps come through getPendingIntent, which puts this extra. Other broadcasts may not
        // carry it, and then get the invalid id.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        if ("com.obvibex.weatherWIDGET_NEXT".equals(action) || "com.obvibex.weatherWIDGET_PREVIOUS".equals(action)) {
            readSettings(context);
            if (itemCount > 0) {
                // Adding itemCount - 1 and taking the remainder by itemCount steps back by one
                // with wrap-around. For example, with 3 addresses, previous from index 0 gives (0
                // + 2) % 3 = 2.
                int step = "com.obvibex.weatherWIDGET_NEXT".equals(action) ? 1 : itemCount - 1;
                WidgetUtils.setAddressIndex(context, widgetId, (WidgetUtils.getAddressIndex(context, widgetId) + step) % itemCount);
            }
            // The widget is redrawn even with no addresses, so the tap always gives a fresh view.
            updateWidget(context, manager, widgetId);
        } else if ("com.obvibex.weatherWIDGET_REFRESH".equals(action)) {
            Address address = dataLoader.getAddress(context, WidgetUtils.getAddressIndex(context, widgetId), widgetId);
            // A refresh starts only with an address and a network connection; otherwise the tap
            // does nothing.
            if (address != null && UtilsLib.isNetworkConnect(context)) {
                // The widget is marked before showRefreshState so the refresh icons draw as
                // running; fetchForecast removes the mark when the fetch ends.
                WidgetUtils.refreshingWidgets.put(widgetId, ApplicationModules.getAddressId(address));
                showRefreshState(context, widgetId);
                requestWeatherUpdate(context, address);
            }
        } else if ("com.obvibex.weather.WIDGET_HOURLY_NEXT".equals(action) || "com.obvibex.weather.WIDGET_DAILY_NEXT".equals(action)) {
            int listId = "com.obvibex.weather.WIDGET_HOURLY_NEXT".equals(action) ? R.id.widget_hourly_list : R.id.widget_daily_list;
            // Only the page number changes. notifyAppWidgetViewDataChanged makes the list's
            // factory reload and show the next page.
            WidgetUtils.setListPage(widgetId, listId, WidgetUtils.getListPage(widgetId, listId) + 1);
            manager.notifyAppWidgetViewDataChanged(widgetId, listId);
        } else if (!"fake".equals(action)) {
            super.onReceive(context, intent);
        }
    }

    /** A broadcast of the action to this provider for the widget, distinct per widget and action. */
    public PendingIntent getPendingIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, getProviderClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id is the request code. With FLAG_UPDATE_CURRENT, the intents of one widget
        // differ only by action, and the action is part of intent matching, so each button keeps
        // its own PendingIntent.
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestWeatherUpdate(Context context, Address address) {
        WidgetDataLoader.fetchForecast(context, address);
    }

    /** Binds the hourly and daily lists to their services, one factory a widget. */
    public void bindForecastLists(Context context, RemoteViews remoteViews, int widgetId) {
        // Providers in the same package as WidgetDailyService use it, and every other provider
        // uses the transparent daily service.
        Class dailyService = getProviderClass().getPackage().equals(WidgetDailyService.class.getPackage())
                ? WidgetDailyService.class : WidgetTransparentDailyService.class;
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, getListIntent(context, WidgetHourlyService.class, widgetId));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, getListIntent(context, dailyService, widgetId));
    }

    private Intent getListIntent(Context context, Class service, int widgetId) {
        Intent intent = new Intent(context, service);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(EXTRA_ROW_COUNT, getRowCount());
        // The data makes the intent unique per widget, so the host keeps one factory a widget.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    /** Today's date in that zone. */
    public String getDateText(Context context, String zoneId) {
        // A full weekday name, then the user's date pattern setting.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, " + WeatherFormatUtils.getDatePattern(context));
        // TimeZone.getTimeZone gives GMT for an id it does not know, so an unknown zone shows the
        // UTC date.
        format.setTimeZone(TimeZone.getTimeZone(zoneId));
        return format.format(new Date());
    }

    public int getSummaryIcon(String summary, String icon) {
        return WeatherFormatUtils.getIconResource(icon);
    }

    public String getWindText(Context context, double windSpeed) {
        // Rounded to whole units: 12.6 gives 13, followed by the mph label.
        return Math.round(windSpeed) + " " + context.getString(R.string.unit_mph);
    }

    public boolean isNote8(Context context) {
        // Matched by the prefix of Build.MODEL; the context is not used.
        return Build.MODEL.startsWith("SM-N95");
    }

    public boolean isS8(Context context) {
        return Build.MODEL.startsWith("SM-G95");
    }

    public boolean isHighLight(Context context) {
        // The secure setting is read with default 0, so the method returns false where the setting
        // is absent.
        return Settings.Secure.getInt(context.getContentResolver(), "high_text_contrast_enabled", 0) == 1;
    }
}
