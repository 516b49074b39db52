/*
 * Tests how the settings screen affects the widgets. It covers the unit, time-format and
 * date-pattern settings, adding a location by name, taking the current location, and the not-found
 * toast for names and locations that can't be resolved. The screen is opened either with the
 * intent a widget tap starts or with a plain one, and is driven through its buttons.
 */
package com.obvibex.weather.forecast.accurate;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.activities.SettingActivity;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_5x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends WidgetTestBase {

    private SettingActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private void addLocation(SettingActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.et_location)).setText(name);
        activity.findViewById(R.id.btn_add_location).performClick();
    }

    @Test
    public void unitTimeFormatAndDatePatternChangeWhatWidgetsShow() throws Exception {
        cache(saveAddress(BERLIN), forecast("berlin.json"), System.currentTimeMillis());
        int id = place(WidgetTransparentProvider_4x2.class);
        // Tapping the widget starts the settings screen for its address; the started intent is
        // then used to open it.
        click(id, R.id.rl_widget);
        SettingActivity activity = open(shadowOf((Application) context).getNextStartedActivity());
        assertEquals("Berlin, Germany", activity.getTitle().toString());

        activity.findViewById(R.id.rb_unit_f).performClick();
        // There is no idle between click and check, so the widget must change within the click
        // itself: 42 in Fahrenheit, then 6 in Celsius.
        assertEquals("42", text(id, R.id.tv_temp));
        activity.findViewById(R.id.rb_unit_c).performClick();
        assertEquals("6", text(id, R.id.tv_temp));
        activity.findViewById(R.id.rb_12h).performClick();
        // 12-hour time shows an AM or PM marker; 24-hour time leaves the marker empty.
        assertTrue(text(id, R.id.tv_time_type).matches("AM|PM"));
        activity.findViewById(R.id.rb_24h).performClick();
        assertEquals("", text(id, R.id.tv_time_type));
        activity.findViewById(R.id.rb_day_month).performClick();
        // The day-month pattern writes the full weekday, the day and the month name, in Berlin's
        // time.
        assertEquals(now("Europe/Berlin", "EEEE, dd MMMM"), text(id, R.id.tv_widget_day));
    }

    @Test
    public void addedLocationIsShownByTheWidgetTheScreenWasOpenedFor() throws Exception {
        online();
        saveAddress(BERLIN);
        int id = place(WidgetProvider_5x4.class);
        waitForFetches();
        // Passing the widget's id opens the screen for that widget, so the added location goes to
        // it.
        SettingActivity activity = open(new Intent(context, SettingActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // A partial name that the service resolves to Tokyo.
        addLocation(activity, "tok");
        waitUntil(() -> text(id, R.id.tv_widget_address_name).equals("Tokyo, Japan"));
        waitForFetches();
        assertEquals("10", text(id, R.id.tv_widget_temperature));
        // Adding keeps Berlin, so two addresses are saved.
        assertEquals(2, ApplicationModules.getAddresses(context).size());
    }

    @Test
    public void currentLocationIsSavedFirstInPlaceOfTheEarlierOne() throws Exception {
        // Adds an isCurrentAddress field to the JSON, making this the current-location entry,
        // saved first.
        saveAddress(BERLIN.replace("}", ",isCurrentAddress:true}"));
        saveAddress(BERLIN);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.7);
        location.setLongitude(139.7);
        // A last known location near Tokyo, which the screen resolves through the service.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        SettingActivity activity = open(new Intent(context, SettingActivity.class));
        activity.findViewById(R.id.btn_current_location).performClick();
        // Waits until the first saved address is a current one in Tokyo, not just for any change.
        waitUntil(() -> ApplicationModules.getAddresses(context).get(0).isCurrentAddress
                && ApplicationModules.getAddresses(context).get(0).getFormatted_address().startsWith("Tokyo"));
        List<Address> addresses = ApplicationModules.getAddresses(context);
        assertEquals(2, addresses.size());
        // The earlier current entry is gone, and the plain Berlin entry is kept as the second.
        assertEquals("Berlin, Germany", addresses.get(1).getFormatted_address());
    }

    @Test
    public void emptyOrUnknownNameAndNoKnownLocationShowNotFoundAndSaveNothing() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingActivity activity = open(new Intent(context, SettingActivity.class));
        String notFound = context.getString(R.string.lbl_location_not_found);
        // A blank name shows the toast at once, with no lookup.
        addLocation(activity, " ");
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        addLocation(activity, "Atlantis");
        // An unknown name is looked up first, so its toast comes later and must be waited for.
        waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // Permission is granted but no last known location is set, so the toast shows at once.
        activity.findViewById(R.id.btn_current_location).performClick();
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        // None of the three attempts saved anything.
        assertTrue(ApplicationModules.getAddresses(context).isEmpty());
    }
}
