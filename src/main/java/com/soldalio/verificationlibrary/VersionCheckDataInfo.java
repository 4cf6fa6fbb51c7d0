package com.soldalio.verificationlibrary;

/**
 * One version request of VersionManager, signed by CiVerificationContainer.
 */
public class VersionCheckDataInfo {
	public String oemId = "";
	public String appId = "";
	public String location = "";
	public String time = "";
	public String signature = "";
}
