/*
 * Holds the running Application in a static field so any code can reach its context, resources and
 * string or boolean values without passing a Context around, and starts Bugly crash reporting when
 * the process starts. It also builds two storage paths: a recording folder on external storage,
 * created if absent, and the app's private files folder with a trailing separator.
 */
package com.ly.sbtvd.D203player.Act;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.format.DateFormat;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class App extends Application {
    private static App instance;
    private static final String TAG = "----App";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before crash reporting starts so every static helper works from here on; each helper
        // goes through instance and throws NullPointerException if called before onCreate has run.
        instance = this;
        crashReport(getApplicationContext());
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static boolean getBoolean(int id) {
        return getAppResources().getBoolean(id);
    }

    public static String getStrings(int id) {
        return getAppContext().getString(id);
    }

    public static File getVideoPath() {
        // Built from the external storage root, so callers need storage access; the folder is
        // created on first use, parent folders included.
        String videoPath = Environment.getExternalStorageDirectory() + "/Tv/recordVideo";
        File file = new File(videoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 内部源路径
     *
     * @return
     */
    public static String getStorePath() {
        String path = getAppContext().getFilesDir().getAbsolutePath();
        // The trailing separator lets callers append a file name directly, as in getStorePath() +
        // name.
        return path + File.separator;
    }

    /**
     * 腾讯bugly崩溃日志收集
     *
     * @param context
     */
    private void crashReport(Context context) {
        // 获取当前包名
        String packageName = context.getPackageName();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppPackageName(packageName);
        // Crash reports are sent 3000 ms after start rather than at once.
        strategy.setAppReportDelay(3000);
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);
    }

    /**
     * 获取是否设置了24小时制
     *
     * @return 24小时制返回true，12小时制返回false
     */
    public static boolean is24Hour() {
        return DateFormat.is24HourFormat(App.getAppContext());
    }

    /***
     * 是否按debug状态处理，始终返回true
     */
    public static boolean isApkInDebug() {
        return true;
    }


}
