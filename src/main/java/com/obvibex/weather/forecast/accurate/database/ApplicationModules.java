/*
 * Stores everything the app keeps as JSON strings in one SharedPreferences file, and fetches JSON
 * from the weather service. The address list sits under one key. Each forecast sits under its own
 * key, built from the address's coordinates via getAddressId, so a forecast follows its address
 * when the list is reordered. Writes use apply(), so the in-memory values change at once and the
 * disk write happens later. getJson blocks on the network, so callers run it on a worker thread.
 */
package com.obvibex.weather.forecast.accurate.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The app's storage, kept across restarts as Gson JSON in SharedPreferences: the settings, the
 * saved addresses in order and the latest forecast of each address; and the weather service.
 */
public class ApplicationModules {
    public static final String KEY_TEMPERATURE_UNIT = "KEY_TEMPERATURE_UNIT";
    public static final String KEY_TIME_FORMAT = "KEY_TIME_FORMAT";
    public static final String KEY_DATE_PATTERN = "KEY_DATE_PATTERN";
    public static final String KEY_SERVICE_URL = "KEY_SERVICE_URL";
    private static final String KEY_ADDRESSES = "KEY_ADDRESSES";
    /**
     * A prefix: the address id is appended, as in "KEY_WEATHER_10.5,106.7".
     */
    private static final String KEY_WEATHER = "KEY_WEATHER_";
    private static final Gson GSON = new Gson();

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("weather", Context.MODE_PRIVATE);
    }

    /** A stable id of the address: its coordinates. */
    public static String getAddressId(Address address) {
        // Two addresses with the same coordinates get the same id and so share one cached
        // forecast.
        return address.getLat() + "," + address.getLng();
    }

    public static List<Address> getAddresses(Context context) {
        // With nothing stored, the default "[]" gives an empty list. Gson builds an ArrayList,
        // which SettingActivity then changes in place.
        return GSON.fromJson(getPreferences(context).getString(KEY_ADDRESSES, "[]"),
                new TypeToken<List<Address>>() {
                }.getType());
    }

    public static void saveAddresses(Context context, List<Address> addresses) {
        getPreferences(context).edit().putString(KEY_ADDRESSES, GSON.toJson(addresses)).apply();
    }

    public static WeatherEntity getWeather(Context context, String addressId) {
        // A missing key gives a null string, which Gson turns into a null result, so callers must
        // handle null.
        return GSON.fromJson(getPreferences(context).getString(KEY_WEATHER + addressId, null), WeatherEntity.class);
    }

    public static void saveWeather(Context context, String addressId, WeatherEntity weather) {
        getPreferences(context).edit().putString(KEY_WEATHER + addressId, GSON.toJson(weather)).apply();
    }

    /** GETs a path of the weather service, whose base URL is a setting, and reads its JSON. */
    public static <T> T getJson(Context context, String path, Class<T> type) throws Exception {
        String base = getPreferences(context).getString(KEY_SERVICE_URL, context.getString(R.string.weather_service_url));
        // The path is appended with no separator, so the base URL must end with one; an error
        // status makes getInputStream throw, and the exception reaches the caller.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            return GSON.fromJson(reader, type);
        } finally {
            connection.disconnect();
        }
    }
}
