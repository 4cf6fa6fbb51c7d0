/*
 * Static helpers for the player's screens: toasts and progress dialogs, formatting of durations,
 * timestamps and file sizes, path and MIME handling for opening files through intents, a
 * click-interval check, and start-up checks that exit the app or report expiry. Text comes from
 * App resource helpers, and weekDays is filled in when the class is first loaded, so App must be
 * ready by then. The only mutable state is lastClickTime, which isFastClick reads and updates.
 */
package com.ly.sbtvd.D203player.Common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.sbtvd.D203player.Act.App;
import com.ly.sbtvd.D203player.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Unit {
    private static final String TAG = "----" + Unit.class.getSimpleName();
    /**
     * Index 0 is Sunday, which matches Calendar.DAY_OF_WEEK minus one as used in dateToWeek; the
     * labels are resolved once, when the class is loaded.
     */
    private static final String[] weekDays = {App.getStrings(R.string.sunday), App.getStrings(R.string.monday),
            App.getStrings(R.string.tuesday), App.getStrings(R.string.wednesday), App.getStrings(R.string.thursday),
            App.getStrings(R.string.friday), App.getStrings(R.string.saturday)};

    public static void showToast(int resID) {
        // An empty tag means no ":tag" suffix is added.
        showToast(resID, "");
    }

    public static void showToast(String msg) {
        showToast(msg, null);
    }

    public static void showToast(int resId, String msg) {
        // A resId of zero or below shows nothing.
        if (resId > 0) {
            showToast(App.getStrings(resId), msg);
        }
    }

    /**
     * @param str Prompt content
     * @param msg tag
     */
    public static void showToast(String str, String msg) {
        String total = str;
        int duration = Toast.LENGTH_SHORT;
        boolean isShow = App.getBoolean(R.bool.isShowToast);
        // The ":tag" suffix and the long duration apply only when the isShowToast resource is
        // true. Otherwise the toast is short and shows the text alone.
        if (isShow && !TextUtils.isEmpty(msg)) {
            total = str + ":" + msg;
            duration = Toast.LENGTH_LONG;
        }
        // Empty text shows no toast.
        if (!TextUtils.isEmpty(total)) {
            Toast.makeText(App.getAppContext(), total, duration).show();
        }
    }

    public static void showProgress(ProgressDialog dialog, boolean show) {
        showProgress(dialog, show, "", false);
    }

    public static void showProgress(ProgressDialog dialog, boolean show, String msg) {
        showProgress(dialog, show, msg, false);
    }

    public static void showProgress(ProgressDialog dialog, boolean show, String msg, boolean isHorizontal) {
        if (dialog == null) {
            return;
        }

        String loadStr = msg;
        // An empty message falls back to the R.string.load text.
        if (loadStr.isEmpty()) {
            loadStr = App.getStrings(R.string.load);
        }
        if (show) {
            if (isHorizontal) {
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  // 设置水平进度条
            } else {
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            dialog.setMessage(loadStr);
            dialog.setCanceledOnTouchOutside(false);
            // Checking isShowing first avoids calling show on a dialog that is already visible.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } else {
            // cancel also runs any cancel listener that is attached to the dialog.
            dialog.dismiss();
            dialog.cancel();
        }
    }

    public static void showCustomToast(int title, int msg) {

        showCustomToast(App.getStrings(title), App.getStrings(msg));
    }

    public static void showCustomToast(String title, String msg) {
        // The custom layout must contain tvToastTitle and tvToastContext, because both are looked
        // up below.
        View view = LayoutInflater.from(App.getAppContext()).inflate(R.layout.toast, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvToastTitle);
        tvTitle.setText(title);
        TextView tvContext = (TextView) view.findViewById(R.id.tvToastContext);
        tvContext.setText(msg);
        Toast toast = new Toast(App.getAppContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /**
     * Formats a duration in milliseconds as mm:ss, or hh:mm:ss when at least an hour
     */
    public static String generateTime(long milliSecond) {
        String result;
        // Partial seconds are dropped; for example, 3725000 ms gives 1 h, 2 min, 5 s, which is
        // "01:02:05", and 65000 ms gives "01:05".
        int totalSeconds = (int) (milliSecond / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            result = String.format("%02d:%02d", minutes, seconds);
        }
        return result;
    }

    public static String formatTime(long ms) {
        long formatlong = ms;
        // A positive value of ten digits or fewer is taken as seconds and multiplied by 1000; a
        // 13-digit millisecond value, zero or a negative value is used as is.
        if (formatlong > 0 && String.valueOf(formatlong).length() <= 10) {
            formatlong = formatlong * 1000;
        }
        // The 12-hour pattern has no AM/PM marker, and underscores separate the date parts.
        String timeFormat = App.is24Hour() ? "yyyy_MM_dd HH:mm:ss" : "yyyy_MM_dd hh:mm:ss";
        return new SimpleDateFormat(timeFormat).format(formatlong);
    }

    /**
     * 根据路径获取文件的名称
     */
    public static String getNameByPath(String path) {
        // Only one trailing slash is removed, so "/a/b/" gives "b", and a path with no slash is
        // returned whole.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * 显示图片到相册
     */
    public static void galleryAddFile(Context context, File file) {
        // The broadcast asks the media scanner to index the file so that it shows up in gallery
        // apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static String getNum(long size) {
        // Values below 10 get a leading zero, and every result ends in a space: 5 gives "05 ", and
        // 12 gives "12 ".
        return (size < 10L) ? "0" + size + " " : size + " ";
    }

    public static String formatSSID(String SSID) {
        String realSSID = "";
        if (!TextUtils.isEmpty(SSID)) {
            // Every double quote is removed, so "\"net\"" becomes net.
            if (SSID.contains("\"")) {
                realSSID = SSID.replace("\"", "");
            } else {
                realSSID = SSID;
            }
        }

        return realSSID;
    }

    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /***
     * 获取File名
     */
    public static String getDate() {
        // The file name uses hyphens and an underscore between date and time, and it follows the
        // 12- or 24-hour setting.
        String timeFormat = App.is24Hour() ? "yyyy-MM-dd_HH-mm-ss" : "yyyy-MM-dd_hh-mm-ss";
        return new SimpleDateFormat(timeFormat).format(System.currentTimeMillis());
    }

    public static String getFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        StringBuffer sbf = new StringBuffer();
        // The thresholds are powers of 1024, and the result has two decimals; for example, 1536
        // gives 1.5, which is written "1.50K".
        if (size < 1024) {
            sbf.append(size);
            sbf.append("B");
        } else if (size < 1024 * 1024) {
            sbf.append(df.format((double) size / 1024));
            sbf.append("K");
        } else if (size < 1024 * 1024 * 1024) {
            sbf.append(df.format((double) size / (1024 * 1024)));
            sbf.append("M");
        } else {
            sbf.append(df.format((double) size / (1024 * 1024 * 1024)));
            sbf.append("G");
        }
        return sbf.toString();
    }

    public static String formatString(int id, String text) {
        // The string resource must hold a format specifier such as %s for the text.
        return String.format(App.getStrings(id), text);
    }

    /**
     * 获取文件扩展名
     */
    public static String getExtension(String filePath) {
        // Returns null when the path has no dot; "movie.MP4" gives "MP4" with its case kept.
        int i = filePath.lastIndexOf(".");
        String extName = null;

        if (i >= 0) {
            extName = filePath.substring(i + 1);
        }

        return extName;
    }

    /**
     * 通过视频格式设置系统打开方式
     */
    public static String getMimeType(String filePath) {
        String filePathExtName = getExtension(filePath);
        String mimeType = "file/*";

        if (filePathExtName != null) {
            // The extension is lowercased before lookup so that "MP4" and "mp4" resolve the same
            // way.
            filePathExtName = filePathExtName.toLowerCase(Locale.US);

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String temp = mime.getMimeTypeFromExtension(filePathExtName);

            if (!TextUtils.isEmpty(temp)) {
                if (temp.contains("/")) {
                    int index = temp.indexOf("/") + 1;
                    mimeType = temp.substring(0, index) + "*";
                } else {
                    mimeType = temp;
                }
            }
        }

        return mimeType;
    }

    /**
     * 获取本地路径对应的Uri
     */
    public static Uri getLocalUrl(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * 当前路径是否是内置sd卡的
     */
    private static boolean IsInnerSDCard(String path) {
        // This is a plain prefix test against the external storage root path.
        return !TextUtils.isEmpty(path) && path.startsWith(Environment
                .getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * 获取新的路径
     */
    public static String getNewPath(String path, String newName) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // The result keeps the directory with its trailing slash; for example, "/a/b.ts" and
        // "c.ts" give "/a/c.ts".
        int end = path.lastIndexOf("/") + 1;
        String name = path.substring(0, end);

        return name + newName;
    }

    /**
     * 当前系统是否安装office软件
     */
    public static boolean haveOffice(String path) {
        String mimeType = Unit.getMimeType(path);
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(mimeType);
        PackageManager packageManager = App.getAppContext().getPackageManager();
        // resolveActivity returns null when no installed activity accepts an ACTION_VIEW intent
        // for that wildcard MIME type.
        android.content.ComponentName componentName = testIntent.resolveActivity(packageManager);
        return componentName != null;
    }

    public static Intent documentIntent(SPStorage sp, String path) {
        // Returns null when sp is null or the path is empty.
        if (sp != null && !TextUtils.isEmpty(path)) {
            String mimeType = Unit.getMimeType(path);  // 获取文件类型
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the intent start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 确保用App打开新Intent
            intent.setDataAndType(Unit.getLocalUrl(path), mimeType);
            return intent;
        }

        return null;
    }

    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        // Returns true when 1000 ms or more have passed since the previous call. Every call resets
        // lastClickTime, so calls at 0, 500 and 1600 ms after a first one give false, false, true.
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }

    public static void getSignature() {

        VLog.e(TAG, "getSignature");
        try {
            PackageInfo pi = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
            // The hash of the first signing certificate is compared with Variable.SING. A
            // mismatch, or any exception while reading package info, calls AppExit.
            int sig = pi.signatures[0].hashCode();

            VLog.e(TAG, "sig:" + sig);
            switch (sig) {
                case Variable.SING:
                    break;
                default:
                    AppManager.getInstance().AppExit();
                    break;
            }

        } catch (Exception e) {
            AppManager.getInstance().AppExit();
        }
    }

    public static boolean getValidityPeriod() {
        // Debug builds always pass. A release build returns false once the current time is past
        // the date parsed below, and a parse failure returns true.
        if (!App.isApkInDebug()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date mydate = sdf.parse("2030-11-20");
                long nowtime = System.currentTimeMillis();
                if (nowtime > mydate.getTime()) {
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static int dp2px(int dp, Context ctx) {
        // applyDimension returns a float, and the cast truncates it; for example, 80 dp at density
        // 2.0 gives 160 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public static String dateToWeek(String datetime) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(f.parse(datetime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives an index of 0 to 6. If
        // parsing fails, cal keeps the current date, and today's name is returned.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

    public static int getLayoutID(int viewType) {
        int id;
        // viewType 1 maps to list_item, 2 maps to program_item, and any other value maps to
        // record_item.
        switch (viewType) {
            case 1:
                id = R.layout.list_item;
                break;
            case 2:
                id = R.layout.program_item;
                break;
            default:
                id = R.layout.record_item;
                break;
        }
        return id;
    }
}
