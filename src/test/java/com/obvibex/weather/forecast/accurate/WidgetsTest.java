/*
 * Robolectric tests that place the app's home-screen widget providers and check the text in their
 * views, or the activity that a tap starts. Each test first builds its data with WidgetTestBase's
 * helpers: a saved address, a forecast read from a JSON file and cached for that address, and unit
 * settings. It then places a widget and reads, clicks or refreshes it through the id that place
 * returns. The one test that changes the default time zone restores it before it ends.
 */
package com.obvibex.weather.forecast.accurate;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.activities.SettingActivity;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_5x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x1;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x2;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x1;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x2;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x3;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WidgetsTest extends WidgetTestBase {

    @Test
    public void eachWidgetShowsTheCachedForecastOfItsAddress() throws Exception {
        // A zone whose date differs from GMT's now, so a date line in another zone shows.
        String zone = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) >= 11 ? "Etc/GMT-14" : "Etc/GMT+12";
        // Etc names invert the sign: Etc/GMT-14 is fourteen hours ahead of GMT and Etc/GMT+12 is
        // twelve hours behind. At 15:00 GMT the first reads 05:00 on the next day, and at 08:00
        // GMT the second reads 20:00 on the day before, so the chosen zone's date never equals
        // GMT's.
        JsonObject berlin = forecast("berlin.json");
        // Because the forecast's timezone is overwritten, the date check below passes only if the
        // date views are formatted in that zone rather than in GMT.
        berlin.addProperty("timezone", zone);
        cache(saveAddress(BERLIN), berlin, System.currentTimeMillis());
        // The forecast's values are in Fahrenheit, so with F they are only rounded: the current
        // 41.7 shows as 42.
        setting(ApplicationModules.KEY_TEMPERATURE_UNIT, "F");
        // provider, address, summary, temperature, high, date and rain views (0: none)
        Object[][] widgets = {
                {WidgetProvider_4x4.class, R.id.tv_widget_address_name, R.id.tv_widget_summary, R.id.tv_widget_temperature, R.id.tv_widget_temperature_max, R.id.tv_widget_date, R.id.tv_widget_chance_of_rain},
                {WidgetProvider_5x4.class, R.id.tv_widget_address_name, R.id.tv_widget_summary, R.id.tv_widget_temperature, R.id.tv_temp_max, R.id.tv_widget_date, R.id.tv_rain_probability},
                {WidgetTransparentProvider_4x1.class, R.id.tv_address_name, R.id.tv_summary, R.id.tv_temp, R.id.tv_temp_max, R.id.tv_widget_day, 0},
                {WidgetTransparentProvider_4x2.class, R.id.tv_address_name, R.id.tv_summary, R.id.tv_temp, R.id.tv_temp_max, R.id.tv_widget_day, R.id.tv_rain_probability},
                {WidgetTransparentProvider_4x4.class, R.id.tv_address_name, R.id.tv_summary, R.id.tv_temp, R.id.tv_temp_max, R.id.tv_widget_day, R.id.tv_rain_probability},
                {WidgetTransparentProvider_5x1.class, R.id.tv_address_name, R.id.tv_summary, R.id.tv_temp, R.id.tv_temp_max, R.id.tv_widget_day, 0},
                {WidgetTransparentProvider_5x2.class, R.id.tv_address_name, R.id.tv_summary, R.id.tv_temp, R.id.tv_temp_max, R.id.tv_widget_day, R.id.tv_rain_probability},
                {WidgetTransparentProvider_5x3.class, R.id.tv_address_name, R.id.tv_summary, R.id.tv_temp, R.id.tv_temp_max, R.id.tv_widget_day, R.id.tv_rain_probability},
        };
        // Each row names a provider and the ids of its views; a rain id of 0 marks the one-row
        // transparent widgets, whose rain check is skipped.
        for (Object[] widget : widgets) {
            int id = place((Class) widget[0]);
            // The simple class name becomes each assertion's message, so a failure names the
            // provider.
            String name = ((Class) widget[0]).getSimpleName();
            assertEquals(name, "Berlin, Germany", text(id, (int) widget[1]));
            assertEquals(name, "Light Rain", text(id, (int) widget[2]));
            assertEquals(name, "42", text(id, (int) widget[3]));
            assertEquals(name, "43", text(id, (int) widget[4]));
            // Expects text such as "Friday, March 07", taken in the forecast's zone.
            assertEquals(name, now(zone, "EEEE, MMMM dd"), text(id, (int) widget[5]));
            if ((int) widget[6] != 0) {
                // The type is shown capitalized in parentheses before the probability, with 0.4
                // read as 40%.
                assertEquals(name, "(Rain) 40%", text(id, (int) widget[6]));
            }
        }
    }

    @Test
    public void widgetWithoutAddressShowsItsEmptyViewAndOpensSettingsWithItsId() {
        // With no address saved the widget shows its empty view, whose clock follows the device's
        // default zone.
        int id = place(WidgetProvider_5x4.class);
        assertEquals(now(TimeZone.getDefault().getID(), "HH:mm"), text(id, R.id.tv_time_widget_empty));
        click(id, R.id.ll_widget_empty);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // The -1 fallback applies only when the extra is missing, so a missing id makes the
        // assertion fail instead of throwing.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The one-row widgets keep their one-row layout, without the two-row widgets' second row.
        for (Class<? extends AppWidgetProvider> oneRow : Arrays.asList(WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_5x1.class)) {
            int transparent = place(oneRow);
            // Without an address, the one-row widgets put the location-not-found label in their
            // address view.
            assertEquals(context.getString(R.string.lbl_location_not_found), text(transparent, R.id.tv_address_name));
            // findViewById gives null when the rendered layout has no view with that id, so any
            // humidity view would mean the two-row layout had been used.
            assertNull(view(transparent).findViewById(R.id.tv_humidity));
        }
    }

    @Test
    public void tapOnWidgetWithAddressOpensSettingsWithTheAddress() throws Exception {
        cache(saveAddress(BERLIN), forecast("berlin.json"), System.currentTimeMillis());
        int id = place(WidgetTransparentProvider_5x2.class);
        // Here the tap target is the whole widget, and the extra checked is the address's
        // formatted name under KEY_LOCATION_WIDGET rather than a widget id.
        click(id, R.id.rl_widget);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Berlin, Germany", started.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void celsiusIsRoundedBeforeAndAfterTheConversion() throws Exception {
        cache(saveAddress(BERLIN), forecast("berlin.json"), System.currentTimeMillis());
        setting(ApplicationModules.KEY_TEMPERATURE_UNIT, "C");
        // Only the current value tells the two roundings apart: converting 41.7 directly would
        // show 5. The low of 35.1 °F is 1.72 °C and shows 2 either way.
        int id = place(WidgetProvider_4x4.class);
        // 41.7 °F: 42 °F is 5.56 °C, shown 6 (41.7 °F itself is 5.39 °C).
        assertEquals("6", text(id, R.id.tv_widget_temperature));
        assertEquals("C", text(id, R.id.tv_widget_temp_unit));
        // 35.1 °F: 35 °F is 1.67 °C, shown 2.
        assertEquals("2", text(id, R.id.tv_widget_temperature_min));
    }

    @Test
    public void rainTextShowsTheTypeOnlyWhenThereIsOne() throws Exception {
        Address berlin = saveAddress(BERLIN);
        // One widget is placed once and refreshed through update after each re-cache of the same
        // address.
        int id = place(WidgetTransparentProvider_4x2.class);
        // precipitation type, probability, text shown
        String[][] cases = {{"snow", "0.4", "(Snow) 40%"}, {"none", "0.375", " 37%"}, {null, "0.4", " 40%"},
                {"rain", null, "(Rain) 0%"}, {"rain", "lots", "(Rain) 0%"}};
        for (String[] rain : cases) {
            JsonObject forecast = forecast("berlin.json");
            // A type of "none" is shown like a null one, leaving only a leading space before the
            // percentage. 0.375 shows as 37, so the percentage is not rounded half up.
            forecast.getAsJsonObject("currently").addProperty("precipType", rain[0]);
            // Probabilities go in as JSON strings, and a null one goes in as JsonNull, since
            // Gson's addProperty stores null that way. Both the missing value and the unparsable
            // "lots" must show 0%.
            forecast.getAsJsonObject("currently").addProperty("precipProbability", rain[1]);
            cache(berlin, forecast, System.currentTimeMillis());
            update(id);
            assertEquals(rain[2], text(id, R.id.tv_rain_probability));
        }
    }

    @Test
    public void clockFollowsTheDeviceZoneForTheCurrentAddressAndTheForecastZoneOtherwise() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // Etc/GMT-14 is UTC+14, twelve or thirteen hours from Berlin, so the two clock checks
        // cannot both pass in a single zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        try {
            // String.replace puts isCurrentAddress:true before every closing brace of the BERLIN
            // text, which marks the saved address as the current one.
            cache(saveAddress(BERLIN.replace("}", ",isCurrentAddress:true}")), forecast("berlin.json"), System.currentTimeMillis());
            int id = place(WidgetTransparentProvider_5x1.class);
            // For the current address, the clock follows the device zone set above.
            assertEquals(now("Etc/GMT-14", "HH:mm"), text(id, R.id.tv_time));

            // Clearing the list drops the flagged copy, so the re-saved Berlin is not the current
            // address and the clock must switch to the forecast's zone.
            ApplicationModules.saveAddresses(context, new ArrayList<Address>());
            saveAddress(BERLIN);
            update(id);
            assertEquals(now("Europe/Berlin", "HH:mm"), text(id, R.id.tv_time));
        } finally {
            // Restoring the default keeps the changed zone from leaking into later tests on the
            // same JVM.
            TimeZone.setDefault(device);
        }
    }
}
