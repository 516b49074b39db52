/*
 * Stand-in for the absent outside library com.utility: logs an exception to android.util.Log.
 */
package com.utility;

import android.util.Log;

public class DebugLog {

    public static void loge(Exception e) {
        Log.e("DebugLog", String.valueOf(e.getMessage()), e);
    }
}
