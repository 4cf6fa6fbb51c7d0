/*
 * Keeps the player's settings and device identifiers in one private SharedPreferences file, behind
 * a singleton that is created lazily on first use. Each setter writes its key through one shared
 * editor and commits at once. Each getter reads its key and returns a fixed default when the key
 * is absent. The MAC address and the unique identifier are worked out on first request and stored,
 * and later calls read the stored value back.
 */
package com.ly.sbtvd.D203player.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ly.sbtvd.D203player.Act.App;
import com.ly.sbtvd.D203player.Interface.IContent;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 保存信息
 */
public class SPStorage implements IContent {
    /**
     * One editor serves every setter; each put is followed by commit(), which writes
     * synchronously, so a value is on disk when the setter returns.
     */
    private final SharedPreferences.Editor mEditor;
    private final SharedPreferences mSp;
    /**
     * volatile is what makes the double-checked locking in getInstance correct: other threads
     * cannot see a partly built instance.
     */
    private static volatile SPStorage instance;

    public static SPStorage getInstance() {
        if (instance == null) {
            synchronized (SPStorage.class) {
                // The second check inside the lock stops two threads that both passed the outer
                // check from building two instances.
                if (instance == null) {
                    instance = new SPStorage();
                }
            }
        }
        return instance;
    }

    private SPStorage() {
        // App.getAppContext() must already be available the first time getInstance is called.
        mSp = App.getAppContext().getSharedPreferences("tvSpName", Context.MODE_PRIVATE);
        mEditor = mSp.edit();
    }

    public void setNumber(int number) {
        mEditor.putInt("programNumber", number);
        mEditor.commit();
    }

    public int getNumber() {
        return mSp.getInt("programNumber", 0);
    }

    public int getScreenWidth() {
        return mSp.getInt("screen_width", 0);
    }

    public void setScreenWidth(int screenWidth) {
        mEditor.putInt("screen_width", screenWidth);
        mEditor.commit();
    }

    public int getScreenHeight() {
        return mSp.getInt("screen_height", 0);
    }

    public void setScreenHeight(int screenHeight) {
        mEditor.putInt("screen_height", screenHeight);
        mEditor.commit();
    }

    public int getDensityDpi() {
        return mSp.getInt("densityDpi", 0);
    }

    public void setDensityDpi(int densityDpi) {
        mEditor.putInt("densityDpi", densityDpi);
        mEditor.commit();
    }

    public float getDensity() {
        return mSp.getFloat("density", 0.0f);
    }

    public void setDensity(float density) {
        mEditor.putFloat("density", density);
        mEditor.commit();
    }

    /**
     * 双网卡设备获取wlan0的mac地址
     */
    public String getMac() {
        // A missing key gives null, and so does an empty stored value, which sends control into
        // the lookup below.
        String mac = mSp.getString("sp_mac", null);
        if (TextUtils.isEmpty(mac)) {
            String addressMac = null;
            try {
                // getNetworkInterfaces can throw SocketException, a subclass of IOException, which
                // the catch below handles.
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the interface named wlan0, in any letter case, is used; every other
                    // interface is skipped.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] macBytes = nif.getHardwareAddress();
                    // This path returns "" without storing anything, so the next call runs the
                    // lookup again.
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits plus a colon; for example,
                        // bytes 0x0A and 0xFF give "0A:FF:", and the trailing colon is then
                        // removed.
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    addressMac = res1.toString();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // If no wlan0 is found, "" is stored; because an empty value counts as missing, later
            // calls search again.
            if (TextUtils.isEmpty(addressMac)) {
                mac = "";
            } else {
                // Colons become hyphens, so "0A:FF" is stored as "0A-FF".
                mac = addressMac.replace(":", "-");
            }
            mEditor.putString("sp_mac", mac);
            mEditor.commit();
        }
        // Lower case is applied only on return, so "0A-FF" is stored but "0a-ff" is returned.
        return TextUtils.isEmpty(mac) ? mac : mac.toLowerCase();
    }

    public void setDeviceName(String deviceName) {
        mEditor.putString("sp_device_name", deviceName);
        mEditor.commit();
    }

    public String getDeviceName() {
        return mSp.getString("sp_device_name", "");
    }

    public void setVideoRatio(int ratio) {
        mEditor.putInt("video_ratio",ratio);
        mEditor.commit();
    }
    public int getVideoRatio(){
        // The default is 1 when no ratio has been saved.
        return mSp.getInt("video_ratio",1);
    }

    public void setUseState(boolean state){
        mEditor.putBoolean("use_state", state);
        mEditor.commit();
    }
    public boolean getUseState(){
        // The default is true until it is set.
        return mSp.getBoolean("use_state", true);
    }

    /**
     * 设备唯一标识
     */
    public String getUniqueIdentifier() {
        // This uses the same compute-once pattern as getMac, under the key sp_imei.
        String result = mSp.getString("sp_imei", null);
        if (TextUtils.isEmpty(result)) {
            result = Settings.System.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(result)) {
                // Build.SERIAL is used only when the ID lookup returns empty; the result is stored
                // even when it is still empty.
                result = Build.SERIAL;
            }
            mEditor.putString("sp_imei", result);
            mEditor.commit();
        }
        return result;
    }

    public String getPhoneSign() {
        // The result is "35" followed by the last digit of each of 13 Build field lengths, 15
        // characters in all; for example, a BOARD that is 12 characters long adds the digit 2.
        int m = 10;
        return "35" + Build.BOARD.length() % m +
                ((Build.BRAND.length()) % m) +
                Build.CPU_ABI.length() % m +
                Build.DEVICE.length() % m +
                Build.DISPLAY.length() % m +
                Build.HOST.length() % m +
                Build.ID.length() % m +
                Build.MANUFACTURER.length() % m +
                Build.MODEL.length() % m +
                Build.PRODUCT.length() % m +
                Build.TAGS.length() % m +
                Build.TYPE.length() % m +
                Build.USER.length() % m;
    }

    public String getAndroidID() {
        return Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public void setDownLoadID(long value) {
        mEditor.putLong("down_id", value);
        mEditor.commit();
    }

    public long getDownLoadID() {
        // The default is 0 when no download id has been saved.
        return mSp.getLong("down_id", 0L);
    }

    public void setUpdate(boolean update) {
        mEditor.putBoolean("app_update", update);
        mEditor.commit();
    }

    public boolean getUpdate() {
        return mSp.getBoolean("app_update", false);
    }

    public void setRecordPath(String path) {
        mEditor.putString("record_path", path);
        mEditor.commit();
    }

    public String getRecordPath() {
        // The default path is computed from App.getVideoPath() on each call until a path is saved.
        return mSp.getString("record_path", App.getVideoPath().getAbsolutePath());
    }

    public void SaveTipPower(int power) {
        mEditor.putInt("tip_power", power);
        mEditor.commit();
    }

    public int getTipPower(){
        // The default is 10 until a value is saved.
        return mSp.getInt("tip_power", 10);
    }

    public void savePowerTip(boolean value){
        mEditor.putBoolean("power_tip", value);
        mEditor.commit();
    }
    public boolean getPowerTip(){
        return mSp.getBoolean("power_tip",true);
    }

    public void setCountrySelID(int countrySelID){
        mEditor.putInt("CountrySelID", countrySelID);
        mEditor.commit();
    }
    public int getCountrySelID(){
        // The default is 0 until a selection is saved.
        return mSp.getInt("CountrySelID", 0);
    }
}
