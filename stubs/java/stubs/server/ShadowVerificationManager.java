// Stands in for the native library soldalio_sdk behind VerificationManager: builds the licence request and refuses every licence.
package stubs.server;

import static com.soldalio.licenseserverlibrary.VerificationManager.*;

import com.soldalio.licenseserverlibrary.DeviceInfo;
import com.soldalio.licenseserverlibrary.VerificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Implements(VerificationManager.class)
public class ShadowVerificationManager {

    @Implementation
    protected static String getOemTrackId() {
        return Server.hex(Server.sign(DeviceInfo.deviceId, DeviceInfo.androidId, DeviceInfo.serialNum, DeviceInfo.macAddr, DeviceInfo.model)).substring(0, 16);
    }

    /** Sends "ver=1.1&track_id=<b64>&...&sig=<b64>&time=<ms>" (empty fields left out) through sendHttpData. */
    @Implementation
    protected static int initJni(Object context) {
        DeviceInfo.time = "" + System.currentTimeMillis();
        String[] f = {"track_id", getOemTrackId(), "dongle", DeviceInfo.dongleId, "device_id", DeviceInfo.deviceId,
                "serial_num", DeviceInfo.serialNum, "mac_addr", DeviceInfo.macAddr, "android_id", DeviceInfo.androidId,
                "device_model", DeviceInfo.model, "cpu_serial", DeviceInfo.cpuSerial, "xtoken", DeviceInfo.token,
                "loca", DeviceInfo.location};
        StringBuilder data = new StringBuilder("ver=1.1");
        String[] values = new String[f.length / 2 + 1];
        for (int i = 0; i < f.length; i += 2) {
            values[i / 2] = f[i + 1];
            if (!f[i + 1].isEmpty()) {
                data.append('&').append(f[i]).append('=').append(b64(f[i + 1].getBytes(StandardCharsets.UTF_8)));
            }
        }
        values[values.length - 1] = DeviceInfo.time;
        data.append("&sig=").append(b64(Server.sign(values))).append("&time=").append(DeviceInfo.time);
        ReflectionHelpers.callStaticMethod(VerificationManager.class, "sendHttpData", ClassParameter.from(String.class, data.toString()));
        return 0;
    }

    /** No answer carries a licence this stand-in could accept: a refusal is reported and kept as the licence text. */
    @Implementation
    protected static String checkResult(int err_code, String[] result) {
        callback(err_code == VerifyConnect_Reject ? VerifyError_ServerReject : VerifyError_ValidityFail);
        return result[0];
    }

    @Implementation
    protected static boolean checkFile(String license) {
        callback(VerifyError_FileFail);
        return false;
    }

    static void callback(int error) {
        ReflectionHelpers.callStaticMethod(VerificationManager.class, "verifyCallback",
                ClassParameter.from(int.class, VerifyResult_Stop), ClassParameter.from(int.class, error));
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }
}
