/*
 * Holds the widget state that lives only in memory (the fetches in progress, the widgets that are
 * refreshing, the list pages) together with each widget's address index, which is kept in
 * preferences. The static collections are shared by all providers, the worker threads and the main
 * thread, so they use synchronized or concurrent types. getProviders and updateAllWidgets let any
 * code redraw every placed widget of every layout without knowing the layouts.
 */
package com.obvibex.weather.forecast.accurate.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_5x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x1;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x2;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x1;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x2;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x3;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state the widgets share: each widget's address index and list pages, the addresses whose
 * forecast is being fetched and the widgets whose refresh is running.
 */
public class WidgetUtils {
    /** Ids of the addresses whose forecast is being fetched. */
    public static final Set<String> loadingAddressIds = Collections.synchronizedSet(new HashSet<String>());
    /** Widgets whose refresh runs, each with the id of the address it fetches. */
    public static final Map<Integer, String> refreshingWidgets = new ConcurrentHashMap<>();
    /**
     * Keyed "widgetId:listId". It is in memory only, so every list returns to page 0 when the
     * process restarts.
     */
    private static final Map<String, Integer> listPages = new ConcurrentHashMap<>();

    public static int getAddressIndex(Context context, int widgetId) {
        // One key per widget, such as "KEY_ADDRESS_INDEX_12". An unset widget shows the first
        // address.
        return ApplicationModules.getPreferences(context).getInt("KEY_ADDRESS_INDEX_" + widgetId, 0);
    }

    public static void setAddressIndex(Context context, int widgetId, int index) {
        ApplicationModules.getPreferences(context).edit().putInt("KEY_ADDRESS_INDEX_" + widgetId, index).apply();
    }

    public static boolean isRefreshing(int widgetId) {
        return refreshingWidgets.containsKey(widgetId);
    }

    /** The page a widget's list shows; the list wraps it to its page count. */
    public static int getListPage(int widgetId, int listId) {
        // A missing entry means page 0. The value only grows here, and the list itself wraps it.
        Integer page = listPages.get(widgetId + ":" + listId);
        return page == null ? 0 : page;
    }

    public static void setListPage(int widgetId, int listId, int page) {
        listPages.put(widgetId + ":" + listId, page);
    }

    public static BaseWidgetProvider[] getProviders() {
        // New instances on every call, so their fields start empty and are filled by the onUpdate
        // call that follows.
        return new BaseWidgetProvider[]{new WidgetProvider_4x4(), new WidgetProvider_5x4(),
                new WidgetTransparentProvider_4x1(), new WidgetTransparentProvider_4x2(),
                new WidgetTransparentProvider_4x4(), new WidgetTransparentProvider_5x1(),
                new WidgetTransparentProvider_5x2(), new WidgetTransparentProvider_5x3()};
    }

    /** Updates every placed widget of every provider, on the calling (main) thread. */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (BaseWidgetProvider provider : getProviders()) {
            // getAppWidgetIds returns an empty array for a layout with no placed widgets, and its
            // onUpdate then only reads the settings.
            provider.onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, provider.getProviderClass())));
        }
    }
}
