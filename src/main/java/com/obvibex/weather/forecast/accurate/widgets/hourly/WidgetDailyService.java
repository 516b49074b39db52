/*
 * Hands the system a WidgetDailyFactory, built from this service and the requesting intent, to
 * fill a widget's remote collection view.
 */
package com.obvibex.weather.forecast.accurate.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetDailyFactory(this, intent);
    }
}
