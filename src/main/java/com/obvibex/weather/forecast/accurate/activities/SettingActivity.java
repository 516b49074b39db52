/*
 * Lets the user change the display settings and add saved addresses, and redraws every widget
 * after each change. Each radio group starts checked from the stored value, and a new check writes
 * that button's text back to SharedPreferences. Adding by typed name or by the device's network
 * location builds a geocode query. saveFirstPlace resolves that query on a worker thread, then
 * edits and saves the address list on the main thread. When the screen is opened for a widget, the
 * widget id from the intent lets a newly named address become the one that widget shows.
 */
package com.obvibex.weather.forecast.accurate.activities;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.utils.WeatherFormatUtils;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.utility.DebugLog;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * The settings the widgets follow (temperature unit, time format, date pattern) and the saved
 * addresses they show: a location added by name, and the current location.
 */
public class SettingActivity extends Activity {
    /**
     * AppWidgetManager.INVALID_APPWIDGET_ID when the screen was not opened for a widget;
     * saveFirstPlace then changes no widget's address index.
     */
    private int widgetId;

    /** The place-search service's answer. */
    private static class Places {
        /**
         * Filled by Gson from the response's "results" array; null when the key is absent, which
         * saveFirstPlace treats like an empty list.
         */
        List<Address> results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The title changes only when the intent carries that extra; otherwise the activity keeps
        // its default title.
        if (getIntent().getStringExtra("KEY_LOCATION_WIDGET") != null) {
            setTitle(getIntent().getStringExtra("KEY_LOCATION_WIDGET"));
        }
        // The current value passes through the getters, so their defaults ("C", "24h", "MMMM dd")
        // decide which button is checked when nothing is stored yet.
        bindChoice(R.id.rg_temperature_unit, ApplicationModules.KEY_TEMPERATURE_UNIT, WeatherFormatUtils.getTemperatureUnit(this));
        bindChoice(R.id.rg_time_format, ApplicationModules.KEY_TIME_FORMAT, WeatherFormatUtils.getTimeFormat(this));
        bindChoice(R.id.rg_date_pattern, ApplicationModules.KEY_DATE_PATTERN, WeatherFormatUtils.getDatePattern(this));
        findViewById(R.id.btn_add_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so input of only spaces counts as empty and
                // shows the not-found message without a request.
                String name = ((EditText) findViewById(R.id.et_location)).getText().toString().trim();
                if (name.isEmpty()) {
                    showNotFound();
                } else {
                    // For example, "New York" becomes "geocode?address=New+York", which getJson
                    // appends to the service's base URL.
                    saveFirstPlace("geocode?address=" + URLEncoder.encode(name), false);
                }
            }
        });
        findViewById(R.id.btn_current_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCurrentLocation();
            }
        });
    }

    /** Checks the button whose text is the setting's value; a check saves its text and updates every widget. */
    private void bindChoice(int groupId, final String key, String value) {
        RadioGroup group = findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            // The checks are set before the listener is attached, so this first pass saves nothing
            // and triggers no widget update.
            button.setChecked(button.getText().toString().equals(value));
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button's label is stored as the setting's value, so each label must be
                // exactly a value the getters expect, such as "C" or "12h".
                String text = ((RadioButton) findViewById(checkedId)).getText().toString();
                ApplicationModules.getPreferences(SettingActivity.this).edit().putString(key, text).apply();
                WidgetUtils.updateAllWidgets(SettingActivity.this);
            }
        });
    }

    private void addCurrentLocation() {
        // Below API 23 the permission is granted at install, so only newer systems ask at runtime.
        // After a request the method returns, and onRequestPermissionsResult calls it again once
        // the permission is granted.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        // The last known network fix can be null, for example when the provider has never produced
        // a location; that case shows the not-found message.
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            showNotFound();
        } else {
            // For example, latitude 10.5 and longitude 106.7 give "geocode?latlng=10.5,106.7".
            saveFirstPlace("geocode?latlng=" + location.getLatitude() + "," + location.getLongitude(), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled, and nothing happens. The request
        // code is not checked because this screen makes only one request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            addCurrentLocation();
        }
    }

    /**
     * Asks the place-search service off the main thread and saves its first place: appended, and
     * shown by the widget the screen was opened for; or, as the current location, first, in place
     * of an earlier current one.
     */
    private void saveFirstPlace(final String query, final boolean isCurrent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure of the request or of the parse is logged and leaves results null, so
                // the user sees the same message as for no match.
                List<Address> results = null;
                try {
                    results = ApplicationModules.getJson(SettingActivity.this, query, Places.class).results;
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                final Address place = results == null || results.isEmpty() ? null : results.get(0);
                // The message and the widget updates must run on the main thread, so the worker
                // hands the chosen place back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (place == null) {
                            showNotFound();
                            return;
                        }
                        // The list is read again at save time, so changes made since the screen
                        // opened are kept.
                        List<Address> addresses = ApplicationModules.getAddresses(SettingActivity.this);
                        if (isCurrent) {
                            place.isCurrentAddress = true;
                            // Every earlier entry marked as current is removed, so at most one
                            // current address stays, always at index 0.
                            Iterator<Address> saved = addresses.iterator();
                            while (saved.hasNext()) {
                                if (saved.next().isCurrentAddress) {
                                    saved.remove();
                                }
                            }
                            addresses.add(0, place);
                        } else {
                            addresses.add(place);
                            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                // The new entry is last, so its index is size minus 1: with two
                                // addresses already saved, it gets index 2 and this widget shows
                                // it.
                                WidgetUtils.setAddressIndex(SettingActivity.this, widgetId, addresses.size() - 1);
                            }
                        }
                        // The list is saved before the update, so the widgets read the new list
                        // while they redraw.
                        ApplicationModules.saveAddresses(SettingActivity.this, addresses);
                        WidgetUtils.updateAllWidgets(SettingActivity.this);
                    }
                });
            }
        }).start();
    }

    private void showNotFound() {
        Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
    }
}
