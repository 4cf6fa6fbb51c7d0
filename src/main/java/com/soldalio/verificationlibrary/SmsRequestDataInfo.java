package com.soldalio.verificationlibrary;

/**
 * One SMS request of CiSmsRegisterLibrary, signed by CiVerificationContainer.
 */
public class SmsRequestDataInfo {
	public String oemId = "";
	public String phoneNumber = "";
	public String location = "";
	public String tunerType = "";
	public String smsCode = "";
	public String time = "";
	public String signature = "";
}
