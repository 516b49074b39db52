/*
 * Stand-in for the absent outside library com.utility: a small working replacement of the two
 * helpers the app calls, compiled into the app.
 */
package com.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilsLib {

    /** That instant in the device's zone, in the given pattern. */
    public static String getDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** Whether the active network is connected. */
    public static boolean isNetworkConnect(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
