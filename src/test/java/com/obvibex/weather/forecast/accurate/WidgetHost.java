/*
 * Places one widget per provider in the order WidgetUtils.getProviders gives, then prints what
 * each shows. The i-th location name is added through the settings screen opened by tapping the
 * i-th widget, so there can be at most as many names as providers. After every fetch has ended,
 * each widget's view tree is walked, printing its texts and its list rows.
 */
package com.obvibex.weather.forecast.accurate;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.activities.SettingActivity;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;
import com.obvibex.weather.forecast.accurate.widgets.base.BaseWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the Android host. It places one widget of each provider, adds each
 * location named in -Dlocations from the settings screen that the tap on the next widget opens,
 * prints a name the screen doesn't find with the toast it shows, waits for the forecasts from the
 * stand-in service and prints what every widget shows.
 * Run: mvn -q test -Dtest=WidgetHost -Dlocations="Berlin,Tokyo"
 */
public class WidgetHost extends WidgetTestBase {

    @Test
    public void run() throws Exception {
        online();
        // Each update builds the widget's view anew inside its host view, as a home screen does.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        BaseWidgetProvider[] providers = WidgetUtils.getProviders();
        int[] ids = new int[providers.length];
        for (int i = 0; i < providers.length; i++) {
            ids[i] = place(providers[i].getClass());
        }
        // Names come from -Dlocations, separated by commas and trimmed before use.
        String[] locations = System.getProperty("locations", "Berlin,Tokyo").split(",");
        for (int i = 0; i < locations.length; i++) {
            View root = view(ids[i]);
            // findViewById finds the root itself, so this clicks the widget's root view.
            root.findViewById(root.getId()).performClick();
            idle();
            Intent tap = shadowOf((Application) context).getNextStartedActivity();
            // The started intent carries the widget the screen was opened for.
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, tap).setup().get();
            ((TextView) settings.findViewById(R.id.et_location)).setText(locations[i].trim());
            // The count of saved addresses before the add, kept final so the lambda below can read
            // it.
            final int saved = ApplicationModules.getAddresses(context).size();
            // Clears earlier toasts, so only a toast from this add ends the wait.
            ShadowToast.reset();
            settings.findViewById(R.id.btn_add_location).performClick();
            // The wait ends when the add saves an address or shows a toast, whichever comes first.
            waitUntil(() -> ApplicationModules.getAddresses(context).size() > saved || ShadowToast.getTextOfLatestToast() != null);
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println(locations[i].trim() + ": " + ShadowToast.getTextOfLatestToast());
            }
        }
        waitForFetches();
        for (int i = 0; i < ids.length; i++) {
            System.out.println(providers[i].getClass().getSimpleName() + " (widget " + ids[i] + ")");
            print(ids[i], view(ids[i]));
        }
    }

    private void print(int widgetId, View view) throws Exception {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no id are printed without a name.
        String name = view.getId() > 0 ? context.getResources().getResourceEntryName(view.getId()) : "";
        // ListView is checked before ViewGroup, which it extends, so its rows come from the list's
        // factory rather than from its child views.
        if (view instanceof ListView) {
            RemoteViewsService.RemoteViewsFactory rows = factory(listIntent(widgetId, view.getId()));
            for (int row = 0; row < rows.getCount(); row++) {
                StringBuilder line = new StringBuilder("  " + name + ":");
                ViewGroup cells = (ViewGroup) rows.getViewAt(row).apply(context, null);
                // Only direct children of the row's root that are TextViews are printed, one space
                // apart.
                for (int cell = 0; cell < cells.getChildCount(); cell++) {
                    if (cells.getChildAt(cell) instanceof TextView) {
                        line.append(' ').append(((TextView) cells.getChildAt(cell)).getText());
                    }
                }
                System.out.println(line);
            }
        } else if (view instanceof TextView) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(widgetId, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
