/*
 * Wraps the native civerification library. Thin public methods forward to private native ones for
 * version numbers, request signatures, CPU info and register-code checks. One instance is normally
 * shared through getVerificationContainer.
 */
package com.soldalio.verificationlibrary;

public class CiVerificationContainer {

    static {
        // Runs once when the class is first initialized; if the library can't be loaded,
        // UnsatisfiedLinkError is thrown at that point and the class is unusable.
        System.loadLibrary("civerification");
    }

    private static CiVerificationContainer mContainer = null;
    /**
     * Selectors passed to the native version getters: 0 picks the device-register numbers and 1
     * the SMS-register numbers.
     */
    public int VERSION_TYPE_DEVICE_REGISTER = 0;
    public int VERSION_TYPE_SMS_REGISTER    = 1;

    public CiVerificationContainer() {

    }

    /**
     * Creates the shared instance on the first call and returns that same one afterwards; the
     * public constructor still allows separate instances.
     */
    public static CiVerificationContainer getVerificationContainer()
    {
        if (null == mContainer) {
            mContainer = new CiVerificationContainer();
        }

        return mContainer;
    }

    public int verifyRegisterCode(DeviceInfo deviceInfo, String regCode) {

        return  verifyRegCode(deviceInfo, regCode);
    }

    public byte[] generateSignature(DeviceInfo deviceInfo) {

        return genSignature(deviceInfo);

    }

    public byte[] getCPUInfo() {
        return getCpuInfo();
    }

    public byte[] generateSmsSignature(SmsRequestDataInfo dataInfo) {
        return genSmsSignature(dataInfo);
    }

    public int getSmsMajorVersion() {
        return getMajorVersion(VERSION_TYPE_SMS_REGISTER);
    }

    public int getSmsMinorVersion() {
        return getMinorVersion(VERSION_TYPE_SMS_REGISTER);
    }

    public int getDeviceRegisterMajorVersion() {
        return getMajorVersion(VERSION_TYPE_DEVICE_REGISTER);
    }

    public int getDeviceRegisterMinorVersion() {
        return getMinorVersion(VERSION_TYPE_DEVICE_REGISTER);
    }

    public byte[] generatVersionCheckSignature(VersionCheckDataInfo dataInfo) {

        return genVersionCheckSignature(dataInfo);
    }

    /**
     * Implemented in the loaded native library; Java only declares their signatures, so each
     * signature must match the native exports.
     */
    private native int getMajorVersion(int type);
    private native int getMinorVersion(int type);
    private native byte[] getCpuInfo();
    private native int verifyRegCode(DeviceInfo deviceInfo, String regCode);
    private native byte[] genSignature(DeviceInfo deviceInfo);
    private native byte[] genSmsSignature(SmsRequestDataInfo dataInfo);
    private native byte[] genVersionCheckSignature(VersionCheckDataInfo dataInfo);
}
