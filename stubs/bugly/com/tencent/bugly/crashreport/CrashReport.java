// Stands in for Tencent Bugly crash reporting (a remote service): keeps the settings it is given and reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    static String appId;
    static boolean debug;
    static UserStrategy strategy;

    public static class UserStrategy {
        String packageName;
        long reportDelay;

        public UserStrategy(Context context) {
        }

        public void setAppPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setAppReportDelay(long delay) {
            this.reportDelay = delay;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.debug = debug;
        CrashReport.strategy = strategy;
    }
}
