/*
 * Version numbers and error codes for the verification library, with a lookup that turns a code
 * into a short English message.
 */
package com.soldalio.verificationlibrary;

public class InternalDefines {
	
	public static final int mDeviceRegisterVersionMajor = 1;
	public static final int mDeviceRegisterVersionMinor = 1;	
	
	public static String ChannelCollectorMajorVersion = "1";
	public static String ChannelCollectorMinorVersion = "0";	
	
	public static final int ErrorCode_Internal                           = -1;
	public static final int ErrorCode_OK                                 = 0;
	/**
	 * The high bit is set, so as an int this value is negative, -2147479552, and cannot collide
	 * with the small negative codes below.
	 */
	public static final int ErrorCode_Function_InputParameter            = 0x80001000;	
	public static final int ErrorCode_RegisterCodeVerificationFailure    = -4;
	public static final int ErrorCode_ServerReturnFailure                = -3;
	public static final int ErrorCode_ConnectionFailure                  = -2;
	
	public static String getErrorDescription(int errorCode) {
		String s = "";
		
		// Only four codes have a message; -4, 0x80001000 and any other value return an empty
		// string.
		switch(errorCode) {
			case ErrorCode_ConnectionFailure:
				s = "Connection Error";
                break;
				
			case ErrorCode_Internal:
				s = "Internal Error";
                break;
				
			case ErrorCode_OK:
				s = "No Error";
                break;
				
			case ErrorCode_ServerReturnFailure:
				s = "Server Return Failure";
				break;
		}		
		
		return s;
	}
}
