package com.soldalio.verificationlibrary;

/**
 * Device identifiers sent by CiVerificationLib and signed by CiVerificationContainer; every field
 * starts "" because the callers call length() on them.
 */
public class DeviceInfo {
	public String oemId = "";
	public String dongleId = "";
	public String deviceId = "";
	public String serialNum = "";
	public String macAddr = "";
	public String androidId = "";
	public String model = "";
	public String cpuSerial = "";
	public String token = "";
	public String location = "";
	public String time = "";
	public String signature = "";
	public String regCode = "";
}
