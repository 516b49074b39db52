/*
 * Fills a widget's hourly forecast list from the forecast's hourly data, using the loading and
 * paging it inherits. Its page index is kept under the hourly list's id, so a widget's hourly and
 * daily lists page separately.
 */
package com.obvibex.weather.forecast.accurate.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.models.weather.Currently;
import com.obvibex.weather.forecast.accurate.utils.DateFormatter;
import com.obvibex.weather.forecast.accurate.utils.WeatherFormatUtils;

import java.util.List;

/**
 * The rows of the current page of a widget's hourly list: hour, icon and temperature. The paging
 * is the daily list's.
 */
public class WidgetHourlyFactory extends WidgetDailyFactory {

    public WidgetHourlyFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getListId() {
        return R.id.widget_hourly_list;
    }

    @Override
    protected List<?> getAllRows() {
        return weather.getHourly().getData();
    }

    @Override
    protected int getRowLayout() {
        return R.layout.item_widget_hourly;
    }

    @Override
    protected void setRow(RemoteViews row, Object item) {
        Currently hour = (Currently) item;
        // The "12h" setting gives 12-hour time with an AM/PM marker; any other value gives 24-hour
        // time.
        row.setTextViewText(R.id.tv_item_time, DateFormatter.formatTime(hour.getTime() * 1000, offset,
                timeFormat.equals("12h") ? "hh:mm a" : "HH:mm"));
        row.setImageViewResource(R.id.iv_item_icon, WeatherFormatUtils.getIconResource(hour.getIcon()));
        row.setTextViewText(R.id.tv_item_temperature, formatTemperature(hour.getTemperature()));
    }
}
