/*
 * Hands the system a WidgetHourlyFactory, built from this service and the requesting intent, to
 * fill a widget's remote collection view.
 */
package com.obvibex.weather.forecast.accurate.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetHourlyFactory(this, intent);
    }
}
