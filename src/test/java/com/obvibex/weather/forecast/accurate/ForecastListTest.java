/*
 * Tests the forecast lists the widgets bind to their services: which service each list uses, the
 * rows on the first page, and how a row tap moves to the next page and wraps. Every test starts
 * with a fresh Berlin forecast cached, so the rows come from berlin.json.
 */
package com.obvibex.weather.forecast.accurate;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetDailyService;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetHourlyService;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_4x4;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetProvider_5x4;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentDailyService;
import com.obvibex.weather.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x3;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ForecastListTest extends WidgetTestBase {

    @Before
    public void cacheBerlin() throws Exception {
        cache(saveAddress(BERLIN), forecast("berlin.json"), System.currentTimeMillis());
    }

    private RemoteViewsService.RemoteViewsFactory rows(int widgetId, int listId, Class<?> service) throws Exception {
        Intent intent = listIntent(widgetId, listId);
        // Checks the list is bound to the expected service before building its factory.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return factory(intent);
    }

    /** A row tap sends the list's template, then the host reloads the list. */
    private void tapRow(BaseWidgetProvider provider, int widgetId, String action, RemoteViewsService.RemoteViewsFactory rows) throws Exception {
        // This is the same pending intent the provider sets as the list's template. Idling runs
        // its broadcast, so the saved page has changed before the rows reload.
        provider.getPendingIntent(context, widgetId, action).send();
        idle();
        rows.onDataSetChanged();
    }

    @Test
    public void hourlyRowsShowAPageAndARowTapShowsTheNext() throws Exception {
        int id = place(WidgetProvider_4x4.class);
        RemoteViewsService.RemoteViewsFactory rows = rows(id, R.id.widget_hourly_list, WidgetHourlyService.class);
        // The 4x4 widget shows 4 hourly rows per page.
        assertEquals(4, rows.getCount());
        assertEquals("12:00", cell(rows, 0, R.id.tv_item_time));
        assertEquals("6", cell(rows, 0, R.id.tv_item_temperature));
        View row = rows.getViewAt(2).apply(context, null);
        assertEquals(R.drawable.ic_cloudy, shadowOf(((ImageView) row.findViewById(R.id.iv_item_icon)).getDrawable()).getCreatedFromResId());

        tapRow(new WidgetProvider_4x4(), id, "com.obvibex.weather.WIDGET_HOURLY_NEXT", rows);
        // The next page begins four hours later.
        assertEquals("16:00", cell(rows, 0, R.id.tv_item_time));
        tapRow(new WidgetProvider_4x4(), id, "com.obvibex.weather.WIDGET_HOURLY_NEXT", rows);
        // A second tap wraps back to the first page, so the hourly data fills exactly two pages.
        assertEquals("12:00", cell(rows, 0, R.id.tv_item_time));
    }

    @Test
    public void dailyRowsOfBothDailyServicesPageThroughTheDays() throws Exception {
        int id = place(WidgetProvider_5x4.class);
        RemoteViewsService.RemoteViewsFactory rows = rows(id, R.id.widget_daily_list, WidgetDailyService.class);
        assertEquals(4, rows.getCount());
        assertEquals("Tue", cell(rows, 0, R.id.tv_item_time));
        assertEquals("6", cell(rows, 0, R.id.tv_item_temperature));
        assertEquals("2", cell(rows, 0, R.id.tv_item_temperature_min));
        tapRow(new WidgetProvider_5x4(), id, "com.obvibex.weather.WIDGET_DAILY_NEXT", rows);
        // The second page holds the remaining 3 of the 7 days, starting with the fifth.
        assertEquals(3, rows.getCount());
        assertEquals("Sat", cell(rows, 0, R.id.tv_item_time));

        // A new widget starts on the first page, because pages are kept per widget and list. Its
        // page of 3 rows runs from Tue to Thu.
        int transparent = place(WidgetTransparentProvider_5x3.class);
        rows = rows(transparent, R.id.widget_daily_list, WidgetTransparentDailyService.class);
        assertEquals(3, rows.getCount());
        assertEquals("Thu", cell(rows, 2, R.id.tv_item_time));
    }
}
