/*
 * Hands the widget host a WidgetTransparentDailyFactory, built from this service and the incoming
 * intent, to fill a transparent widget's collection views.
 */
package com.obvibex.weather.forecast.accurate.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentDailyFactory(this, intent);
    }

}
