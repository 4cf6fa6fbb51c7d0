/*
 * Asks a remote service for the latest app version. setParameters stores the OEM and app ids;
 * getVersionAynsc then starts a worker thread that builds a signed query string, sends it with
 * CiHttpLibrary, reads the AppInfo array from the JSON reply and hands the listener either an
 * error code or "version\nurl". The signature comes from CiVerificationContainer, which receives
 * the request data with its time filled in. The caller gets only a start status; every result
 * arrives on the worker thread, so a listener that touches views must move to the UI thread
 * itself.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
	Context mContext = null;
	VersionCheckDataInfo mDataInfo = new VersionCheckDataInfo();
	
	private final String TAG = "Version Manager";

	private int mMajorVersion = InternalDefines.mDeviceRegisterVersionMajor;
	/**
	 * Combined with the major version from InternalDefines, requests send ver=1.0.
	 */
	private int mMinorVersion = 0;
    
    private String mServerAddress = "https://verify.example:9090/lcservice";    
    private String mServerUriVersionCheck = "/v1/customer/appinfo";    

    CiVerificationContainer mContainer = null;
    
    public static final int SmsErrorCode_Internal                           = -1;
    public static final int SmsErrorCode_OK                                 = 0;
    public static final int ErrorCode_Function_InputParameter               = 0x80001000;
    
    public static final int SmsErrorCode_ServerReturnFailure                = -3;
    public static final int SmsErrorCode_ConnectionFailure                  = -2;
    /**
     * From this class the listener receives only OK, Internal or ConnectionFailure, and
     * getVersionAynsc itself returns only OK or ErrorCode_Function_InputParameter.
     */
    public static final int SmsErrorCode_RegisterCodeVerificationFailure    = -4;

    public interface VersionManagerListener {
	    /**
    	 * Called on finishing check version.
    	 * 
    	 * @param ErrorCode
    	 *            Error Code on check version.
    	 */
    	void onVersionCheckFinished(int ErrorCode, String result);
	}
    
    private VersionManagerListener mListener = null;
    
    public VersionManager(Object context) {
    	// The argument must be a Context; any other object fails this cast.
    	mContext = (Context)context;
    	
    	Log.i(TAG, "Version: " + mMajorVersion + "." + mMinorVersion);
    	
		mContainer = CiVerificationContainer.getVerificationContainer();
    }
    
    public void setParameters(String param){
        // Expects pairs such as oemid:A;appid:B. Keys match case-sensitively, unknown keys are
        // ignored, and a value is cut at its next colon, so oemid:a:b stores a.
        String[] pairs = param.split(";");
        for (int i = 0; i < pairs.length; i ++){
	        String[] keyValue = pairs[i].split(":");
	        if (keyValue.length > 0){
		        if (keyValue[0].equals("oemid")) {
			        mDataInfo.oemId = keyValue[1];
		        }
		        else if (keyValue[0].equals("appid")) {
		        	mDataInfo.appId = keyValue[1];
		        }
	        }
        }        
    } 
    
    private String processLocalString(String str, boolean encoder) {
        if (str == null || str.isEmpty()) {
    	    return "";
        }
        
        // With encoder false the text goes out unchanged; with true it becomes URL-safe Base64 of
        // the text's default-charset bytes, with padding kept.
        if (encoder == false) {
    	    return str;
        }
            
        return Base64.encodeToString(str.getBytes(), Base64.URL_SAFE);
    }
    
    private String prepareVersionCheckRequestData(VersionCheckDataInfo dataInfo) {
        // Adds ver, then track, appId and loc only for non-empty fields, then sig and time.
        // Example: oemId "A" and nothing else gives ver=1.0&track=QQ==&sig=...&time=... once
        // newlines are stripped.
        String data = "ver=" + mMajorVersion + "." + mMinorVersion;

        if (dataInfo.oemId.length() > 0) {
        	data += "&";
            data += "track=" + processLocalString(dataInfo.oemId, true);
        }

        if (dataInfo.appId.length() > 0) {
        	data += "&";
            data += "appId=" + processLocalString(dataInfo.appId, true);
        }
        
        if (dataInfo.location.length() > 0) {
        	data += "&";
            data += "loc=" + processLocalString(dataInfo.location, true);
        }

		long ms_since_1970 = new GregorianCalendar().getTime().getTime();
		// Milliseconds since 1970, stored in dataInfo before signing because the signer receives
		// the whole dataInfo.
		dataInfo.time = "" + ms_since_1970;    
        
		byte[] signature = mContainer.generatVersionCheckSignature(dataInfo);
		// With no signature no request is built, and the worker reports an internal error.
		if (signature == null) {
			return null;
		}
		
		dataInfo.signature = Base64.encodeToString(signature, Base64.URL_SAFE);
        if (dataInfo.signature.length() > 0) {
        	data += "&";
            data += "sig=" + dataInfo.signature;
            
            data += "&";
            data += "time=" + dataInfo.time;            
        }
        
        Log.i(TAG, "Request Data: " + data);
        
        // Base64 without the NO_WRAP flag ends its output with a newline and splits long output
        // into lines; this removes them from every encoded part, the signature included.
        data = data.replaceAll("\n", "");
        return data;
    }  
    
    /**
     * Get Version Async
     * 
     * Starts the version check on a new thread and reports the result
     * to the listener.
     * 
     * @param listener
     *            The listener which need to set.
     * 
     * @return Function error code.
     */     
    public int getVersionAynsc(VersionManagerListener listener) {
		Log.i(TAG, "checkSmsRegisterStatusAsync ... in");
		  
		// A null listener returns the input-parameter code at once and starts no thread.
		if (listener == null)	{
			Log.e(TAG, "checkSmsRegisterStatusAsync ... Error Input parameter");
			return ErrorCode_Function_InputParameter;
		}
		
		mListener = listener;
		// The worker sends this call's parameters and reports to this call's listener, even when a
		// later call comes before it has finished.
		final String oemId = mDataInfo.oemId, appId = mDataInfo.appId;
        
        // run on new thread
		new Thread(new Runnable() {
			public void run() {
				Log.i(TAG, "checkSmsRegisterStatusAsync ... Thread Run");
				
                VersionCheckDataInfo dataInfo = new VersionCheckDataInfo();
                dataInfo.oemId = oemId;
                dataInfo.appId = appId;

                String data = prepareVersionCheckRequestData(dataInfo);
                
                if (data == null) {
                	Log.i(TAG, "checVersionAsync ... request data failure");
		    		listener.onVersionCheckFinished(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal));
                	return;
                }

                CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);

                httpLibrary.setURL(mServerAddress, mServerUriVersionCheck);

                // set parameters
                httpLibrary.setRequestMethod("GET");
                httpLibrary.setRequestData(data);
                
                
                // connect to server
                int httpResult = httpLibrary.connect();
				// A failed connect reports and returns without calling disconnect, while a failed
				// send disconnects first.
				if (httpResult != 0) {
		        	Log.e(TAG, "Can't connect to server");
		    		listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
		    		return;
		        }

                // send request
				httpResult = httpLibrary.sendRequest(data);

				if (httpResult != 0) {
		        	String errorDescription = httpLibrary.getErrorDescription();
                    Log.e(TAG, "Error[" + httpLibrary.getErrorCode() + "]: " + errorDescription);
                    httpLibrary.disconnect();
		    		listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
		    		return;
		        }

				// close connection
				httpLibrary.disconnect();

				JSONObject jsonObject = httpLibrary.getJsonObject();
                
				String result = "";
				
				// A missing JSON body is also reported as a connection failure.
				if (jsonObject != null) {

                    try {
                    	JSONArray jsonArray = jsonObject.getJSONArray("AppInfo");

                    	// Reading Ver and Url from the first entry throws when either is missing
                    	// or the array is empty, which sends control to the JSONException branch;
                    	// the values themselves are not kept.
                    	JSONObject firstAppInfo = jsonArray.getJSONObject(0);
                        if(firstAppInfo != null) {
                            firstAppInfo.getString("Ver");
                            firstAppInfo.getString("Url");
                        }
                        
                        // Each pass overwrites result, so the last entry wins: entries {Ver 1.2,
                        // Url u1} then {Ver 1.3, Url u2} give "1.3\nu2".
                        for (int i = 0; i < jsonArray.length(); ++ i) {
                            String valueString = jsonArray.getString(i);

                            JSONObject appInfo = new JSONObject(valueString);
                            String version = appInfo.getString("Ver");
                            String url = appInfo.getString("Url");
                            
                            result = version + "\n";
                            result += url;
                            
                            Log.i(TAG, result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

			    		listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
			    		return;
                    }
				}
				else {
					listener.onVersionCheckFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
					return;
				}

	    		listener.onVersionCheckFinished(SmsErrorCode_OK, result );
			}
		})
		.start();

		Log.i(TAG, "check version async ... out");
		// Returned right after the thread starts, before any network work is done.
		return SmsErrorCode_OK;
	}    

    private String getErrorDescription(int errorCode) {
		String s = "";
		
		// Only OK, Internal and ConnectionFailure have text here; -3 and -4 map to an empty
		// string.
		switch(errorCode) {
			case SmsErrorCode_ConnectionFailure:
				s = "Connection Error";
                break;
				
			case SmsErrorCode_Internal:
				s = "Internal Error";
                break;
				
			case SmsErrorCode_OK:
				s = "No Error";
                break;
		}
		
		return s;
    }    
}
