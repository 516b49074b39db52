/*
 * Gets the data that widgets draw: the address at a widget's stored index, the cached forecast of
 * that address, and new forecasts from the service. fetchForecast works with the shared sets in
 * WidgetUtils. A widget marks itself in refreshingWidgets, the fetch stores its result through
 * ApplicationModules, and the post back to the main thread clears the marks and redraws every
 * widget from the cache.
 */
package com.obvibex.weather.forecast.accurate.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.Iterator;
import java.util.List;

/**
 * Reads the widgets' addresses and cached forecasts, and fetches new forecasts.
 */
public class WidgetDataLoader {

    /**
     * The saved address at that position. A position past the end (an address was removed) sets
     * the widget's index back to 0 and gives the first address; null when none is saved.
     */
    public Address getAddress(Context context, int position, int widgetId) {
        // The list is read from preferences on each call, so an address removed elsewhere is seen
        // at once.
        List<Address> addresses = ApplicationModules.getAddresses(context);
        if (addresses.isEmpty()) {
            return null;
        }
        // For example, a widget with index 3 when only two addresses remain is reset to 0 and
        // shows the first address.
        if (position >= addresses.size()) {
            WidgetUtils.setAddressIndex(context, widgetId, 0);
            position = 0;
        }
        return addresses.get(position);
    }

    /** The cached forecast of the address, or null. */
    public WeatherEntity getWeather(Context context, Address address) {
        // Looked up by coordinates, so the result is null until a fetch for those coordinates has
        // succeeded.
        return ApplicationModules.getWeather(context, ApplicationModules.getAddressId(address));
    }

    /**
     * Fetches the address's forecast off the main thread, unless it is being fetched already, and
     * stores it. Then, on the main thread, the refresh marks of the address end and every widget
     * is updated before the address leaves loadingAddressIds, so that those updates start no
     * second fetch of it. A failed fetch keeps the cached forecast.
     */
    public static void fetchForecast(Context context, final Address address) {
        final String addressId = ApplicationModules.getAddressId(address);
        // add returns false when the id is already present, so a second request for an address
        // that is being fetched returns without starting another thread.
        if (!WidgetUtils.loadingAddressIds.add(addressId)) {
            return;
        }
        // The worker and the posted task hold only the application context, which outlives the
        // receiver or activity that called this method.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WeatherEntity weather = ApplicationModules.getJson(appContext,
                            "forecast/" + address.getLat() + "," + address.getLng(), WeatherEntity.class);
                    // The time is set only on success. A failed fetch or parse jumps to the catch,
                    // and the cached entry stays as it was.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    ApplicationModules.saveWeather(appContext, addressId, weather);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // The handler on the main looper runs the clean-up even after a failure, so no
                // widget stays in its refreshing state.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Every widget that was refreshing this address is cleared, including
                        // widgets that asked while the fetch was already running.
                        Iterator<String> refreshing = WidgetUtils.refreshingWidgets.values().iterator();
                        while (refreshing.hasNext()) {
                            if (refreshing.next().equals(addressId)) {
                                refreshing.remove();
                            }
                        }
                        WidgetUtils.updateAllWidgets(appContext);
                        WidgetUtils.loadingAddressIds.remove(addressId);
                    }
                });
            }
        }).start();
    }
}
