// Stands in for the native library civerification behind CiVerificationContainer: versions, CPU info, signatures; no reg code verifies.
package stubs.server;

import com.soldalio.verificationlibrary.CiVerificationContainer;
import com.soldalio.verificationlibrary.CiVerificationLib;
import com.soldalio.verificationlibrary.DeviceInfo;
import com.soldalio.verificationlibrary.InternalDefines;
import com.soldalio.verificationlibrary.SmsRequestDataInfo;
import com.soldalio.verificationlibrary.VersionCheckDataInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(CiVerificationContainer.class)
public class ShadowCiVerificationContainer {

    /** Type 0 (device register) is 1.1, type 1 (SMS register) 1.0. */
    @Implementation
    protected int getMajorVersion(int type) {
        return type == 0 ? InternalDefines.mDeviceRegisterVersionMajor : 1;
    }

    @Implementation
    protected int getMinorVersion(int type) {
        return type == 0 ? InternalDefines.mDeviceRegisterVersionMinor : 0;
    }

    @Implementation
    protected byte[] getCpuInfo() {
        try {
            return Files.readAllBytes(Paths.get("/proc/cpuinfo"));
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected int verifyRegCode(DeviceInfo d, String regCode) {
        return CiVerificationLib.ErrorCode_Verify_RegCodeMismatch;
    }

    @Implementation
    protected byte[] genSignature(DeviceInfo d) {
        return Server.sign(d.oemId, d.dongleId, d.deviceId, d.serialNum, d.macAddr, d.androidId, d.model, d.cpuSerial, d.token, d.location, d.time);
    }

    @Implementation
    protected byte[] genSmsSignature(SmsRequestDataInfo d) {
        return Server.sign(d.oemId, d.phoneNumber, d.location, d.tunerType, d.smsCode, d.time);
    }

    @Implementation
    protected byte[] genVersionCheckSignature(VersionCheckDataInfo d) {
        return Server.sign(d.oemId, d.appId, d.location, d.time);
    }
}
