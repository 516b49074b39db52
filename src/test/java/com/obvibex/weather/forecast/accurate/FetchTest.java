/*
 * Tests how the widgets fetch forecasts from the local weather service. It covers the refresh
 * button's animation, refetching a stale cache only when online, the address arrows, one request
 * per address however many widgets show it, a failed fetch keeping the cache, and the alarm for
 * the next update. The cached Tokyo file gives 10 degrees and a fetched Berlin forecast gives 6,
 * so each check can tell which forecast a widget shows.
 */
package com.obvibex.weather.forecast.accurate;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_5x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x1;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x3;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class FetchTest extends WidgetTestBase {

    @Test
    public void refreshShowsTheAnimatedIconThenTheFetchedForecast() throws Exception {
        // Tokyo's forecast cached for Berlin, so that Berlin's fetched one shows.
        cache(saveAddress(BERLIN), forecast("tokyo.json"), System.currentTimeMillis());
        // The cache is fresh, so placing the widget shows the cached 10 straight away.
        online();
        int id = place(WidgetProvider_5x4.class);
        assertEquals("10", text(id, R.id.tv_widget_temperature));
        // The host builds the widget again from what it was sent, as a launcher does after a restart.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);

        // Clicks the button in the view the host shows, as a user's tap would.
        view(id).findViewById(R.id.iv_refresh_widget).performClick();
        // Runs only the one queued main-looper task, so the checks below see the widget while its
        // fetch is still running.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shown(id, R.id.iv_refresh_widget_animation));
        assertFalse(shown(id, R.id.iv_refresh_widget));
        // The cached forecast stays on screen until the fetch ends.
        assertEquals("10", text(id, R.id.tv_widget_temperature));

        waitForFetches();
        assertEquals("6", text(id, R.id.tv_widget_temperature));
        // The stand-in moves the forecast to now: the current hour and today at Berlin's offset of one hour.
        assertEquals(now("Etc/GMT-1", "HH:00"), cell(factory(listIntent(id, R.id.widget_hourly_list)), 0, R.id.tv_item_time));
        assertEquals(now("Etc/GMT-1", "EEE"), cell(factory(listIntent(id, R.id.widget_daily_list)), 0, R.id.tv_item_time));
        // Once the fetch is done the animation is gone and the button is back, even though the
        // views are rebuilt from what the host was last sent.
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));
        assertTrue(shown(id, R.id.iv_refresh_widget));
    }

    @Test
    public void staleForecastIsFetchedAgainOnlyWhenOnline() throws Exception {
        // Thirty minutes old, so stale. The network is off by default, so placing fetches nothing
        // and the cached 10 stays.
        cache(saveAddress(BERLIN), forecast("tokyo.json"), System.currentTimeMillis() - 30 * 60 * 1000);
        int id = place(WidgetTransparentProvider_4x1.class);
        waitForFetches();
        assertEquals("10", text(id, R.id.tv_temp));

        online();
        // Once online, the next host update fetches again and shows Berlin's 6.
        update(id);
        waitForFetches();
        assertEquals("6", text(id, R.id.tv_temp));
    }

    @Test
    public void arrowsStepThroughTheSavedAddressesAndHideWithOne() throws Exception {
        cache(saveAddress(BERLIN), forecast("berlin.json"), System.currentTimeMillis());
        // With one saved address both arrows are hidden.
        int single = place(WidgetProvider_4x4.class);
        assertFalse(shown(single, R.id.iv_next_widget));
        assertFalse(shown(single, R.id.iv_previous_widget));

        cache(saveAddress(TOKYO), forecast("tokyo.json"), System.currentTimeMillis());
        // The second widget starts at the first saved address, Berlin.
        int id = place(WidgetProvider_5x4.class);
        assertTrue(shown(id, R.id.iv_next_widget));
        click(id, R.id.iv_next_widget);
        assertEquals("Tokyo, Japan", text(id, R.id.tv_widget_address_name));
        click(id, R.id.iv_previous_widget);
        assertEquals("Berlin, Germany", text(id, R.id.tv_widget_address_name));
        // Previous from the first address wraps round to the last one.
        click(id, R.id.iv_previous_widget);
        assertEquals("Tokyo, Japan", text(id, R.id.tv_widget_address_name));
    }

    @Test
    public void secondWidgetOnALoadingAddressSendsNoSecondRequest() throws Exception {
        saveAddress(BERLIN);
        online();
        int first;
        // A service that takes requests and never answers, so that the first fetch runs on.
        try (ServerSocket silent = new ServerSocket(0)) {
            // ServerSocket(0) takes a free port. The system accepts the connection, so the request
            // is sent but no answer ever comes.
            setServicePort(silent.getLocalPort());
            first = place(WidgetTransparentProvider_4x4.class);
            // Both widgets show Berlin. The second finds Berlin already loading, so it starts
            // neither a fetch nor an animation.
            int second = place(WidgetTransparentProvider_5x3.class);
            assertTrue(shown(first, R.id.iv_refresh_widget_animation));
            assertFalse(shown(second, R.id.iv_refresh_widget_animation));
            // Allows up to 2 s for the first widget's request to arrive.
            silent.setSoTimeout(2000);
            Socket request = silent.accept();
            // A second connection within 300 ms would mean a duplicate request.
            silent.setSoTimeout(300);
            try {
                silent.accept();
                fail("a second request was sent");
            } catch (SocketTimeoutException expected) {
                // Closing the accepted connection ends the first fetch without an answer.
                request.close();
            }
        }
        waitForFetches();
        // A fetch that got no answer still ends its animation.
        assertFalse(shown(first, R.id.iv_refresh_widget_animation));
    }

    @Test
    public void failedFetchKeepsTheCachedForecastAndEndsTheAnimation() throws Exception {
        Address berlin = saveAddress(BERLIN);
        // Cached at time 0, so older than any freshness limit.
        cache(berlin, forecast("berlin.json"), 0);
        // Opening and then closing a socket gives a port that nothing listens on, so the fetch
        // cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            setServicePort(closed.getLocalPort());
        }
        // The widget is placed while offline, so the only fetch is the one the refresh click
        // starts.
        int id = place(WidgetProvider_4x4.class);
        online();
        click(id, R.id.iv_refresh_widget);
        waitForFetches();
        // The cached 6 stays on screen, and an updatedTime still at 0 shows the cache was not
        // written over.
        assertEquals("6", text(id, R.id.tv_widget_temperature));
        assertEquals(0, ApplicationModules.getWeather(context, ApplicationModules.getAddressId(berlin)).getUpdatedTime());
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));
        assertTrue(shown(id, R.id.iv_refresh_widget));
    }

    @Test
    public void nextUpdateIsScheduledAtTheNextMinute() throws Exception {
        cache(saveAddress(BERLIN), forecast("berlin.json"), System.currentTimeMillis());
        // The start of the next whole minute: at 125,000 ms this is (2 + 1) * 60,000 = 180,000.
        long nextMinute = (System.currentTimeMillis() / 60000 + 1) * 60000;
        int id = place(WidgetProvider_4x4.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // One minute later is also accepted, since a minute can end between the line above and the
        // placement.
        assertTrue(alarm.triggerAtTime == nextMinute || alarm.triggerAtTime == nextMinute + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WidgetProvider_4x4.class.getName(), intent.getComponent().getClassName());
        // The alarm's broadcast updates only this widget of this provider.
        assertArrayEquals(new int[]{id}, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }
}
