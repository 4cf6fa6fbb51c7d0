/*
 * Collects device identifiers into public static string fields. `init` fills the IMEI-style device
 * ID, the wlan0 and eth0 MAC addresses, the serial, the model and the Android ID. The dongle ID,
 * token and location are written by `VerificationManager`'s setters instead. Each value `init`
 * reads from the platform is null-checked, so it ends up an empty string rather than null.
 */
package com.soldalio.licenseserverlibrary;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {
    public static String deviceId = "";
    public static String androidId = "";
    public static String serialNum = "";
    public static String model = "";
    public static String macAddr = "";
    public static String dongleId = "123-ABC-456-DEF";
    public static String token = "";
    public static String time = "";
    public static String cpuSerial = "";
    public static String location = "";

    static void init(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();

        // `getDeviceId` can return null, so it is replaced with an empty string.
        if (deviceId == null)
            deviceId = "";

        try {
            // "N/A" stays when that interface is absent or has no hardware address, so `macAddr`
            // always has both halves.
            String eth0MACAddress = "N/A";
            String wlan0MACAddress = "N/A";

            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while(nis.hasMoreElements()){
                NetworkInterface ni = nis.nextElement();
                byte[]mac = ni.getHardwareAddress();
                if(mac != null && mac.length != 0){
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits and a colon, then the
                        // trailing colon is dropped; bytes 0x0A, 0xFF give "0A:FF:" and then
                        // "0A:FF".
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }

                    if (ni.getName().equalsIgnoreCase("wlan0")) {
                        wlan0MACAddress = res1.toString();
                    }

                    if (ni.getName().equalsIgnoreCase("eth0")) {
                        eth0MACAddress = res1.toString();
                    }
                    Log.i("DeviceInfo", String.format("[%s] mac: %s", ni.getName(), res1.toString()));
                }
            }
            // The result has the form "wlan0 - eth0", e.g. "0A:FF:12:34:56:78 - N/A" on a device
            // without Ethernet.
            macAddr = wlan0MACAddress + " - " + eth0MACAddress;
            Log.i("DeviceInfo", String.format("macAddr: %s", macAddr));
        } catch (SocketException e) {
            e.printStackTrace();
        }

        serialNum = (Build.SERIAL != null)? Build.SERIAL : "";
        model = (Build.MODEL != null)? Build.MODEL : "";
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null)
            androidId = "";
    }
}
