/*
 * Robolectric tests of small formatting helpers: UV index labels, moon phase icons, icons and
 * backgrounds for condition names, and time text at a given offset from UTC, each checked at
 * boundary or fallback values.
 */
package com.obvibex.weather.forecast.accurate.utils;

import android.content.Context;

import com.obvibex.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherFormatUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void uvIndexLevels() {
        // Each level is checked at both ends of its range: 0–2 Low, 3–5 Moderate, 6–7 High, 8–10
        // Very high and 11 Extreme.
        String[] expected = {"0 Low", "2 Low", "3 Moderate", "5 Moderate", "6 High", "7 High", "8 Very high", "10 Very high", "11 Extreme"};
        int[] indexes = {0, 2, 3, 5, 6, 7, 8, 10, 11};
        for (int i = 0; i < indexes.length; i++) {
            assertEquals(expected[i], WeatherFormatUtils.getUvIndexText(context, indexes[i]));
        }
    }

    @Test
    public void moonPhasesFromNewToFullAndBack() {
        assertEquals(R.drawable.moon_new, WeatherFormatUtils.getMoonPhaseIcon(0));
        assertEquals(R.drawable.moon_waxing_crescent, WeatherFormatUtils.getMoonPhaseIcon(0.1));
        assertEquals(R.drawable.moon_first_quarter, WeatherFormatUtils.getMoonPhaseIcon(0.25));
        assertEquals(R.drawable.moon_full, WeatherFormatUtils.getMoonPhaseIcon(0.5));
        assertEquals(R.drawable.moon_last_quarter, WeatherFormatUtils.getMoonPhaseIcon(0.75));
        // Phases near 1 wrap back to the new moon, as 1 itself does, so the scale runs a full
        // cycle from new to new.
        assertEquals(R.drawable.moon_new, WeatherFormatUtils.getMoonPhaseIcon(0.97));
        assertEquals(R.drawable.moon_new, WeatherFormatUtils.getMoonPhaseIcon(1));
    }

    @Test
    public void unknownConditionsFallBackToTheDefaultIconAndBackground() {
        assertEquals(R.drawable.ic_partly_cloudy_night, WeatherFormatUtils.getIconResource("partly-cloudy-night"));
        // Unknown and empty condition names fall back to ic_cloudy_max for the icon, and an empty
        // name falls back to the partly cloudy day background.
        assertEquals(R.drawable.ic_cloudy_max, WeatherFormatUtils.getIconResource("tornado"));
        assertEquals(R.drawable.ic_cloudy_max, WeatherFormatUtils.getIconResource(""));
        assertEquals(R.drawable.snow_widget_bg, BackgroundUtils.getBackgroundRes("snow"));
        assertEquals(R.drawable.partly_cloudy_day_widget_bg, BackgroundUtils.getBackgroundRes(""));
    }

    @Test
    public void clockAtAnOffsetFromUtc() {
        // The second argument is an offset in milliseconds: 19800000 is five and a half hours, so
        // the epoch reads 05:30.
        assertEquals("05:30", DateFormatter.formatTime(0, 19800000, "HH:mm"));
        assertEquals("11:00 PM", DateFormatter.formatTime(0, -3600000, "hh:mm a"));
        // One hour before the epoch is 11 PM of the previous day, a Wednesday, since the epoch
        // fell on a Thursday.
        assertEquals("Wed", DateFormatter.formatTime(0, -3600000, "EEE"));
    }
}
