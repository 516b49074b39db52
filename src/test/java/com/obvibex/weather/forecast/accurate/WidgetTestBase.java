/*
 * Base class for the widget tests, playing the host's part in Robolectric. It starts one local
 * weather service for the whole run. Before each test it points the app at that service, clears
 * the app's static widget state and turns the network off. Tests then save addresses and cached
 * forecasts, place widgets, and read what the host shows through view, text, shown and the list
 * factories. Background work is awaited by idling the main looper in waitUntil until a condition
 * holds.
 */
package com.obvibex.weather.forecast.accurate;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvibex.weather.R;
import com.obvibex.weather.forecast.accurate.database.ApplicationModules;
import com.obvibex.weather.forecast.accurate.models.Location.Address;
import com.obvibex.weather.forecast.accurate.models.weather.WeatherEntity;
import com.obvibex.weather.forecast.accurate.widgets.WidgetUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import server.WeatherServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: the stand-in service, the network, placed widgets and their views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTestBase.PartialUpdates.class)
public abstract class WidgetTestBase {
    protected static final String BERLIN = "{formatted_address:'Berlin, Germany',lat:52.52,lng:13.405}";
    protected static final String TOKYO = "{formatted_address:'Tokyo, Japan',lat:35.6895,lng:139.6917}";
    /**
     * Static, so a single server serves every test class in the run; it is started only once.
     */
    protected static WeatherServer server;
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = WeatherServer.start(0, Paths.get("stubs/server/places.txt"));
        }
    }

    @Before
    public void resetState() {
        // Clears the app's static sets of loading addresses and refreshing widgets, so a fetch
        // left over from an earlier test can't make a widget skip its own.
        WidgetUtils.loadingAddressIds.clear();
        WidgetUtils.refreshingWidgets.clear();
        // listPages is private, so it is reached by reflection. Clearing it puts every list back
        // on its first page.
        ReflectionHelpers.<Map<?, ?>>getStaticField(WidgetUtils.class, "listPages").clear();
        // Restores the service port for any test that moved it.
        setServicePort(server.getPort());
        // Offline by default; tests call online() where a fetch should happen.
        network(null);
    }

    protected void setServicePort(int port) {
        // commit writes at once, so the next fetch already uses the new address.
        ApplicationModules.getPreferences(context).edit()
                .putString(ApplicationModules.KEY_SERVICE_URL, "http://127.0.0.1:" + port + "/").commit();
    }

    protected void setting(String key, String value) {
        ApplicationModules.getPreferences(context).edit().putString(key, value).commit();
    }

    protected void online() {
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    protected Address saveAddress(String json) {
        Address address = new Gson().fromJson(json, Address.class);
        // Copies the saved list, appends the new address and saves the list whole, so addresses
        // keep the order they were saved in.
        List<Address> addresses = new ArrayList<>(ApplicationModules.getAddresses(context));
        addresses.add(address);
        ApplicationModules.saveAddresses(context, addresses);
        return address;
    }

    protected static JsonObject forecast(String file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server", file)), "UTF-8")).getAsJsonObject();
    }

    protected void cache(Address address, JsonObject forecast, long updatedTime) {
        // Sets updatedTime on the passed JSON object before storing it under the address's id. The
        // current time makes a fresh cache and an older time a stale one.
        forecast.addProperty("updatedTime", updatedTime);
        ApplicationModules.saveWeather(context, ApplicationModules.getAddressId(address), new Gson().fromJson(forecast, WeatherEntity.class));
    }

    protected int place(Class<? extends AppWidgetProvider> provider) {
        // Robolectric creates the widget with the empty layout and runs the provider's update,
        // which replaces that layout.
        return shadowOf(manager).createWidget(provider, R.layout.view_widget_empty);
    }

    /** Updates the widget as the host does. */
    protected void update(int widgetId) {
        shadowOf(manager).getAppWidgetProviderFor(widgetId).onUpdate(context, manager, new int[]{widgetId});
    }

    /** The intent the widget's list is bound to its service with. */
    protected Intent listIntent(int widgetId, int listId) {
        // Reads private framework fields of the ListView's remote adapter, since there is no
        // public getter for the intent a list is bound with.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view(widgetId).findViewById(listId), "mRemoteAdapter"), "mIntent");
    }

    /** The factory the host gets from the service of the intent, with its rows loaded. */
    protected RemoteViewsService.RemoteViewsFactory factory(Intent intent) throws Exception {
        // The intent names the service class. Here the service is set up directly instead of being
        // bound.
        Class<? extends RemoteViewsService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(intent);
        // Loads the rows the way the host does before asking for any. Each call makes a new
        // factory on the current page.
        factory.onDataSetChanged();
        return factory;
    }

    /** The text of the view in the list's row. */
    protected String cell(RemoteViewsService.RemoteViewsFactory rows, int position, int viewId) {
        // Inflates the row's RemoteViews with no parent, as the host does.
        return ((TextView) rows.getViewAt(position).apply(context, null).findViewById(viewId)).getText().toString();
    }

    protected View view(int widgetId) {
        // The view the host shows, rebuilt or reapplied by each update.
        return shadowOf(manager).getViewFor(widgetId);
    }

    protected String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    protected boolean shown(int widgetId, int viewId) {
        return view(widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    protected void click(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds in all,
        // so results posted by background fetches get applied.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checks the condition once more, so one that never held fails the test.
        assertTrue(done.call());
    }

    protected static void waitForFetches() throws Exception {
        // An empty set of loading addresses means no fetch is running.
        waitUntil(() -> WidgetUtils.loadingAddressIds.isEmpty());
    }

    protected static String now(String zone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Etc/GMT-1 is UTC+1, because the sign in Etc zone names is reversed.
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }

    /** The host's partial update, which Robolectric leaves out: the views' actions applied to the widget's shown view. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int widgetId, RemoteViews views) {
            // Applies only the changed actions onto the view already shown, so partial updates
            // appear in view().
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(widgetId));
        }
    }
}
