/*
 * Fills the daily list of the transparent widgets with the same rows, paging and page index as the
 * daily list, drawn with its own row layout.
 */
package com.obvibex.weather.forecast.accurate.widgets.transparent;

import android.content.Context;
import android.content.Intent;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.widgets.hourly.WidgetDailyFactory;

/**
 * The daily rows of the transparent widgets: the daily list in a transparent row with light text.
 */
public class WidgetTransparentDailyFactory extends WidgetDailyFactory {

    public WidgetTransparentDailyFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.item_widget_daily_transparent;
    }
}
