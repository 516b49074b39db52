/*
 * Fills a widget's daily forecast list one page at a time for the host's list adapter.
 * onDataSetChanged loads the widget's saved address and cached forecast and reads the unit and
 * time-format settings. It then works out the forecast's offset from UTC and copies the current
 * page into rows, which getCount and getViewAt serve until the next load. Subclasses swap the list
 * id, the source rows, the row layout and setRow, and keep this loading and paging as it is.
 */
package com.obvibex.weather.forecast.accurate.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.DataDay;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;
import com.obvibex.weather.forecast.accurate.utils.DateFormatter;
import com.obvibex.weather.forecast.accurate.utils.WeatherFormatUtils;
import com.obvibex.weather.forecast.accurate.widgets.WidgetDataLoader;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the current page of a widget's daily list: weekday, icon, high and low.
 */
public class WidgetDailyFactory implements RemoteViewsService.RemoteViewsFactory {
    protected final Context context;
    private final Intent intent;
    /**
     * Holds only the current page; it is cleared and refilled on every onDataSetChanged, and stays
     * empty when no address or forecast is found.
     */
    protected final List<Object> rows = new ArrayList<>();
    protected WeatherEntity weather;
    /**
     * The forecast's offset from UTC in milliseconds, passed to the formatter with each row's
     * time.
     */
    protected int offset;
    /**
     * Set by onDataSetChanged and read by formatTemperature, so rows can only be built after a
     * load has run.
     */
    protected String temperatureUnit;
    protected String timeFormat;

    public WidgetDailyFactory(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /** The list view this factory fills. */
    protected int getListId() {
        return R.id.widget_daily_list;
    }

    /**
     * Called only after weather has been checked to be non-null.
     */
    protected List<?> getAllRows() {
        return weather.getDaily().getData();
    }

    protected int getRowLayout() {
        return R.layout.item_widget_daily;
    }

    @Override
    public void onDataSetChanged() {
        rows.clear();
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Rows per page, sent by the provider; it is 1 when the extra is missing.
        int pageSize = intent.getIntExtra(BaseWidgetProvider.EXTRA_ROW_COUNT, 1);
        temperatureUnit = WeatherFormatUtils.getTemperatureUnit(context);
        timeFormat = WeatherFormatUtils.getTimeFormat(context);
        WidgetDataLoader dataLoader = new WidgetDataLoader();
        Address address = dataLoader.getAddress(context, WidgetUtils.getAddressIndex(context, widgetId), widgetId);
        weather = address == null ? null : dataLoader.getWeather(context, address);
        // With no forecast the list stays empty, and offset keeps whatever an earlier load left in
        // it.
        if (weather == null) {
            return;
        }
        try {
            // The offset is hours given as text: "1" gives 3,600,000 ms and "5.5" gives 19,800,000
            // ms. A missing or unreadable value falls back to UTC.
            offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        } catch (Exception e) {
            DebugLog.loge(e);
            offset = 0;
        }
        List<?> all = getAllRows();
        // Pages are rounded up: 7 days at 4 per page give (7 + 3) / 4 = 2 pages.
        int pages = (all.size() + pageSize - 1) / pageSize;
        // The saved page index wraps by modulo, so paging past the last page returns to the first.
        // Page 1 gives start 1 % 2 * 4 = 4, and page 2 gives 0. An empty list has no pages and
        // starts at 0.
        int start = pages == 0 ? 0 : WidgetUtils.getListPage(widgetId, getListId()) % pages * pageSize;
        // The last page may be short: starting at 4 of 7 rows copies rows 4 to 6.
        rows.addAll(all.subList(start, Math.min(start + pageSize, all.size())));
    }

    /** The temperature in the unit setting, rounded as the widgets round it. */
    protected String formatTemperature(double fahrenheit) {
        // Any unit other than "C" shows the Fahrenheit value rounded. For "C" the Fahrenheit value
        // is rounded first, then converted, then rounded again.
        if (temperatureUnit.equals("C")) {
            return String.valueOf(Math.round(WeatherFormatUtils.convertTemperature(Math.round(fahrenheit))));
        }
        return String.valueOf(Math.round(fahrenheit));
    }

    protected void setRow(RemoteViews row, Object item) {
        DataDay day = (DataDay) item;
        // Forecast times are in seconds, hence the factor of 1000. The offset gives the weekday at
        // the forecast's place rather than on the phone.
        row.setTextViewText(R.id.tv_item_time, DateFormatter.formatTime(day.getTime() * 1000, offset, "EEE"));
        row.setImageViewResource(R.id.iv_item_icon, WeatherFormatUtils.getIconResource(day.getIcon()));
        row.setTextViewText(R.id.tv_item_temperature, formatTemperature(day.getTemperatureMax()));
        row.setTextViewText(R.id.tv_item_temperature_min, formatTemperature(day.getTemperatureMin()));
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Every row is a new RemoteViews of the single layout getRowLayout returns, which the view
        // type count of 1 depends on.
        RemoteViews row = new RemoteViews(context.getPackageName(), getRowLayout());
        setRow(row, rows.get(position));
        // The empty fill-in intent sends the template the provider set on the list.
        row.setOnClickFillInIntent(R.id.ll_item, new Intent());
        return row;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so ids are not stable: after a reload the same position holds a
        // different row.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
