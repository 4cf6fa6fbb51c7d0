/*
 * Checks a registration code with the server on whatever thread runs it and reports to the
 * library's VerifyListener. run waits a second and rejects empty device info. It then builds a
 * query URL from the library's DeviceInfo and the code, reads the JSON reply and calls
 * onVerifySuccess or onVerifyFailure. It reads lib.mDeviceInfo and lib.mVerifyListener directly,
 * so both must be ready before run is called.
 */
package com.soldalio.verificationlibrary;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyOnlineTask implements Runnable {
    final CiVerificationLib lib;
	
	/**
	 * Sent without encoding as reg_code, and passed back unchanged to onVerifySuccess.
	 */
	final String regCode;
    VerifyOnlineTask(CiVerificationLib l, String s) {
    		lib = l;
    		regCode = s;
    }
    public void run() {
    		try {
				Thread.sleep(1000, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Same six-identifier check as registration; if all are empty the failure is
			// ErrorCode_ConnectionFailure and no request is made.
			if(lib.mDeviceInfo.oemId.length() <= 0 && lib.mDeviceInfo.dongleId.length() <= 0 && lib.mDeviceInfo.deviceId.length() <= 0 
    				&& lib.mDeviceInfo.serialNum.length() <= 0 && lib.mDeviceInfo.macAddr.length() <= 0 && lib.mDeviceInfo.androidId.length() <= 0) {        		
    			lib.mVerifyListener.onVerifyFailure(CiVerificationLib.ErrorCode_ConnectionFailure, "Invalid device info");
    			return;
        	}
    		// Parameters travel in the URL query, e.g.
    		// "...verifyreg?ver=1.1&oem=<b64>&device_id=<b64>&reg_code=<code>". oemId goes out as
    		// "oem" here, but as "track_id" in registration. No signature or time is sent, and
    		// regCode is appended as given.
    		String strPostData = lib.mUriVerify;
    		// device info format version
    		strPostData += "ver=1.1";
    		
    		if(lib.mDeviceInfo.oemId.length() > 0) {
    			strPostData += "&";
    			strPostData += "oem=" + lib.processLocalString(lib.mDeviceInfo.oemId);
    		}
    		if(lib.mDeviceInfo.dongleId.length() > 0) {
    			strPostData += "&";
    			strPostData += "dongle=" + lib.processLocalString(lib.mDeviceInfo.dongleId);
    		}
    		if(lib.mDeviceInfo.deviceId.length() > 0) {
    			strPostData += "&";
    			strPostData += "device_id=" + lib.processLocalString(lib.mDeviceInfo.deviceId);
    		}
    		if(lib.mDeviceInfo.serialNum.length() > 0) {
    			strPostData += "&";
    			strPostData += "serial_num=" + lib.processLocalString(lib.mDeviceInfo.serialNum);
    		}
    		if(lib.mDeviceInfo.macAddr.length() > 0) {
    			strPostData += "&";
    			strPostData += "mac_addr=" + lib.processLocalString(lib.mDeviceInfo.macAddr);
    		}
    		if(lib.mDeviceInfo.androidId.length() > 0) {
    			strPostData += "&";
    			strPostData += "android_id=" + lib.processLocalString(lib.mDeviceInfo.androidId);
    		}
    		strPostData += "&";
    		strPostData += "reg_code=" + regCode;
    		
    		URL url = null;
			try {
				url = new URL(strPostData);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			}
			
            HttpURLConnection urlConnection = null;
            String errString = null;
            // Holds the server's text, unlike the library's int codes; it only ever appears in the
            // failure message.
            String errCode = null;
            boolean bVerified = false;
            
            try {
            	
                urlConnection =(HttpURLConnection) url.openConnection();
                 
                urlConnection.setDoOutput(true);
                
                // A chunk length of 0 asks for the default chunk size; no body is written, so all
                // data travels in the URL.
                urlConnection.setChunkedStreamingMode(0);
                
                 
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                
                 byte[] buf = new byte[256];
                 int bytesRead = -1;
                 String response = "";
                 while (true) {
                	 try {
						bytesRead = in.read(buf);
						 if(bytesRead <= 0) {
							 break;
						 }
						 response += new String(buf, 0, bytesRead);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
                 }
                 Log.d("VerificationLib", response);
                 try {
					JSONObject json = new JSONObject(response);
					String resString = json.getString("Res");
					// Only a Res of ok or 0, ignoring case, verifies. {"Res":"1"} leaves errCode
					// and errString null, so the failure text becomes Reg code mismatched.
					if(resString.compareToIgnoreCase("ok") == 0 || resString.compareToIgnoreCase("0") == 0) {
						bVerified = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errString = "Unknown JSON error";
					errCode = "-1";
				}
                
            }catch (IOException e1) {
            	// Only one read of up to 256 bytes of the error body is parsed; a longer or
            	// non-JSON body falls back to the HTTP status line.
            	InputStream errStream = new BufferedInputStream(urlConnection.getErrorStream());
            	byte[] buf = new byte[256];
            	int bytesRead = 0;
            	try {
					bytesRead = errStream.read(buf);
				} catch (IOException e) {
					e.printStackTrace();
					errString = "Unknown urlConnection error";
					errCode = "-1";
					bytesRead = 0;
				}
            	if(bytesRead > 0) {
            		Log.d("VerificationLib", new String(buf, 0, bytesRead));
            		try {
						JSONObject json = new JSONObject(new String(buf, 0, bytesRead));
						errString =  json.getString("ErrString");
						errCode = json.getString("ErrCode");
						Log.d("VerificationLib", errCode);
						Log.d("VerificationLib", errString);
					} catch (JSONException e) {
						e.printStackTrace();
						errString = "Unknown internal error";
						try {
							errString = Integer.toString(urlConnection.getResponseCode()) + " " + urlConnection.getResponseMessage();
						} catch (IOException e3) {
						}
					}
            	}
            } 
			finally {
                urlConnection.disconnect();
            }
            
            // Every failure uses ErrorCode_InvalidRegResult, and the server's code goes only into
            // the text: ErrCode 403 with ErrString denied gives " 403 denied", with a leading
            // space.
            if(!bVerified) {
            	String strInfo = "";
            	if(errCode != null && errCode.length() > 0) {
            		strInfo += " ";
            		strInfo += errCode;
            	}
            	if(errString != null && errString.length() > 0) {
            		strInfo += " ";
            		strInfo += errString;
            	}
            	if(strInfo.length() == 0) {
            		strInfo = "Reg code mismatched";
            	}
            	
            	lib.mVerifyListener.onVerifyFailure(CiVerificationLib.ErrorCode_InvalidRegResult, strInfo);
            }else {
            	lib.mVerifyListener.onVerifySuccess(regCode);
            }
    }
}
