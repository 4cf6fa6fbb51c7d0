/*
 * Static wrappers that pass error and info messages straight to Android's Log.
 */
package com.ly.sbtvd.D203player.Common;

import android.util.Log;

/**
 * 日志
 */
public class VLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
