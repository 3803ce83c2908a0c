// Stand-in of the Tianyu smart-POS SDK's log helper for the build and tests: writes to android.util.Log.
package com.cylalix.smartpos.tysmartposapi.utils;

import android.util.Log;

public class TYLog {
    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void i(String tag, String msg) { Log.i(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
