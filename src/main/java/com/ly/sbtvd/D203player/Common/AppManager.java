/*
 * Keeps one process-wide list of live activities so the app can close them all at once. Activities
 * join with addActivity and leave with removeActivity. AppExit finishes each one and then ends the
 * process. Only getInstance is synchronized; the list itself is not.
 */
package com.ly.sbtvd.D203player.Common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有打开的 Activity，用于退出应用
 */
public class AppManager {
    private static AppManager sInstance;
    private final List<Activity> mActivities = new ArrayList<>();

    public static synchronized AppManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppManager();
        }
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * 结束所有 Activity 并退出进程
     */
    public void AppExit() {
        // Walks a copy of the list, so a removeActivity call during the loop cannot change the
        // list being walked.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
        System.exit(0);
    }
}
