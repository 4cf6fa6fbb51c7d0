/*
 * Registers this Android device with a license server and checks registration codes locally.
 * refreshDeviceInfo and the setters fill mDeviceInfo. prepareHttpData then turns it into an
 * encoded form body, signed by the shared CiVerificationContainer. A worker thread started by
 * registerDeviceAsync posts that body over HTTPS and reports to the RegisterListener. The HTTPS
 * connection trusts a key store loaded from app resources and checks the host name against
 * mServerUri. LocalRegCodeSetting keeps each outcome in a small key=value file, and a saved code
 * is accepted when no error body can be read and the code still passes verifyRegCodeLocal.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CiVerificationLib  {

	/**
	 * Zero means success and every failure code is negative: -1 to -3 for registration, -11 to -14
	 * for verification.
	 */
	static public final int ErrorCode_OK = 0;

	//common error
	static public final int ErrorCode_ConnectionFailure = -1;
	static public final int ErrorCode_JasonFailure = -2;
	static public final int ErrorCode_InvalidRegResult = -3;

	//verify error
	static public final int ErrorCode_Verify_RegCodeMismatch = -11;
	static public final int ErrorCode_Verify_BadArgument = -12;
	static public final int ErrorCode_Verify_UnknownDigestVersion = -13;
	static public final int ErrorCode_Verify_UnknownDeviceInfoVersion = -14;
	
	
	/**
	 * Static, so a token set through any instance is also sent by every instance whose own
	 * DeviceInfo token is empty; setToken keeps both copies equal.
	 */
	static private String mToken = "";

	/**
	 * Null when the no-argument constructor is used, and refreshDeviceInfo then skips the
	 * telephony and Wi-Fi lookups; the register path needs it for the local file and the resource
	 * lookups.
	 */
	Context mCtx;
	
	public interface RegisterListener {
		void onRegisterSuccess(String regCode);
		void onRegisterFailure(int errCode, String errMsg);
	}
	
	public interface VerifyListener {
		void onVerifySuccess(String regCode);
		void onVerifyFailure(int errCode, String errMsg);
	}

	public interface SMSVerificationCodeRequestListener {
		void onSMSRequestSuccess();
		void onSMSRequestFailure(int errCode, String errMsg);
	}

	private final String TAG = "VerificationLib";
	/**
	 * With encoding on, processLocalString applies CiBase64 to each field value sent; with
	 * decoding off, processHttpMessage passes the server's Res text through unchanged.
	 */
	private final boolean mEnableEncoding = true;
	private final boolean mEnableDecoding = false;
	
	private RegisterListener mRegListener;
	/**
	 * Package-private so VerifyOnlineTask can report through it; that task calls it with no null
	 * check, so it must be set before the task runs.
	 */
	VerifyListener mVerifyListener;
	private SMSVerificationCodeRequestListener mSMSRequestListener;

	/**
	 * Shared record read by prepareHttpData and VerifyOnlineTask; both call length() on its string
	 * fields, which the setters keep non-null by storing "" for null.
	 */
	DeviceInfo mDeviceInfo = new DeviceInfo();
	
	/**
	 * Used by the hostname check in registerDeviceAsync: a server name is accepted when it equals
	 * this URI's host, ignoring case.
	 */
	private final String mServerUri = "https://license.example:9090/lcservice";
	private String mUriReg = "https://license.example:9090/lcservice/v1/keymgr/regdevice";
	/**
	 * Ends with ? because VerifyOnlineTask appends its query directly after it.
	 */
	String mUriVerify = "https://license.example:9090/lcservice/v1/keymgr/verifyreg?";
	private int mMajorVersion = 0;
	private int mMinorVersion = 0;
	CiVerificationContainer mContainer = CiVerificationContainer.getVerificationContainer();
	
	public CiVerificationLib() {
	}
	
	/**
	 * Takes Object and casts, so anything that is not a Context throws ClassCastException. The
	 * version numbers come from the shared container and are only logged; the setters fill the
	 * OEM, dongle, token and location fields, which refreshDeviceInfo does not touch.
	 */
	public CiVerificationLib(Object ctx) {
		mCtx = (Context)ctx;
		mMajorVersion = mContainer.getDeviceRegisterMajorVersion();
		mMinorVersion = mContainer.getDeviceRegisterMinorVersion();
		Log.d(TAG, "productionJAR");
		Log.d(TAG,mServerUri);
		Log.i(TAG, "Version: " + mMajorVersion + "." + mMinorVersion);
		refreshDeviceInfo();
	}
	
	
	public void setOemId(String id) {
		if(id == null) {
			this.mDeviceInfo.oemId = "";
		}else {
			this.mDeviceInfo.oemId= id;
		}
	}
	
	public void setDongleId(String id) {
		if(id == null) {
			this.mDeviceInfo.dongleId = "";
		}else {
			this.mDeviceInfo.dongleId = id;
		}
	}
	
	/**
	 * Updates the instance token and the static copy together, so null resets both to empty.
	 */
	public void setToken(String token) {
		if(token == null) {
			this.mDeviceInfo.token = "";
			mToken = "";
		}else {
			this.mDeviceInfo.token = token;
			mToken = token;
		}
	}
	
	public void setLocation(String location) {
		if(location == null) {
			this.mDeviceInfo.location = "";
		}else {
			this.mDeviceInfo.location = location;
		}
	}

	/**
	 * Can be called again to re-read the device. serialNum, androidId, model and cpuSerial are
	 * overwritten on each call. deviceId and macAddr change only when a Context is present, and
	 * macAddr only when Wi-Fi reports one.
	 */
	public void refreshDeviceInfo() {
		if(mCtx != null) {
			TelephonyManager telMgr = (TelephonyManager)this.mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceInfo.deviceId = telMgr.getDeviceId();
			if(mDeviceInfo.deviceId == null) {
				mDeviceInfo.deviceId = "";
			}
			WifiManager wifimanager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
			wifimanager.isWifiEnabled();
		        
		        WifiInfo wi = wifimanager.getConnectionInfo();
		        if (wi.getMacAddress() != null)
		        {                
		        	this.mDeviceInfo.macAddr = wi.getMacAddress();
		        	if(this.mDeviceInfo.macAddr == null) {
		        		this.mDeviceInfo.macAddr = "";
		        	}
		        }
		}
		
		
		
		
		if(Build.SERIAL != null) {
			this.mDeviceInfo.serialNum = Build.SERIAL;
		}else {
			this.mDeviceInfo.serialNum = "";
		}
		this.mDeviceInfo.androidId = "a" + "n" + "droid_" + "i" + "d";
		if(Build.MODEL != null) {
			this.mDeviceInfo.model = Build.MODEL;
		}else {
			this.mDeviceInfo.model = "";
		}
		
		// Reset first, so a missing CPU info block, or one without a Serial line, leaves cpuSerial
		// empty instead of an older value.
		this.mDeviceInfo.cpuSerial = "";
		byte[] cpuInfo = mContainer.getCPUInfo();
		if(cpuInfo == null) {
			return;
		}
		String cpuInfoText = new String(cpuInfo);
		
		BufferedReader br = new BufferedReader(new StringReader(cpuInfoText));
	    String[] values = new String[2];
	    String line = null;
	    while (true) {
	        line = null;
	        try {
				line = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}      
	        if (line == null) {
	            break;
	        }
	        Log.d(TAG, line);
	        line = line.trim();
	        // Only lines that split into exactly two parts on ':' count: "Serial : 0000abcd" gives
	        // key Serial and value 0000abcd. A line with an empty value or more than two
	        // colon-separated parts is skipped, and the last Serial line wins.
	        StringTokenizer line_tokens = new StringTokenizer(line, ":");
	        if (line_tokens.countTokens() != 2){
	            continue;
	        }
	        values[0] = line_tokens.nextToken().trim();
	        values[1] = line_tokens.nextToken().trim();
	        if(values[0].compareToIgnoreCase("Serial") == 0) {
	        	this.mDeviceInfo.cpuSerial = values[1];
	        }
	    }//while (true)

	}
	
	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}
	
    /**
     * Writes each byte as two lowercase hex digits, treating negative bytes as unsigned: {0x0A,
     * (byte)0xFF} gives 0aff.
     */
    private String byteArrayToHexString(byte[] bytes){
    	StringBuffer sb = new StringBuffer();
    	 for (int i = 0; i < bytes.length; i++) {
    	    sb.append(String.format("%02x", bytes[i]));
    	 }
    	 return sb.toString();
    }
    
    /**
     * Converts with the platform default charset before encoding; the result is the value placed
     * after each key= in both request builders.
     */
    final String processLocalString(String strSrc) {
    	if(mEnableEncoding) {
    		return CiBase64.base64Encode(strSrc.getBytes());
    	}else {
    		return strSrc;
    	}
    }
    
    private byte[] processHttpMessage(String str) {
    	if(mEnableDecoding) {
    		return CiBase64.base64Decode(str);
    	}else{
    		return str.getBytes();
    	}
    }
    
	/**
	 * Returns null when none of the six identifiers (OEM, dongle, device ID, serial, MAC, Android
	 * ID) is set; model, CPU serial, token and location alone are not enough. Otherwise it builds
	 * a body such as ver=1.1&track_id=<enc>&device_model=<enc>&sig=<b64>&time=<ms>, skipping empty
	 * fields.
	 */
	private String prepareHttpData() {
		if(mDeviceInfo.oemId.length() <= 0 && mDeviceInfo.dongleId.length() <= 0 && mDeviceInfo.deviceId.length() <= 0 
				&& mDeviceInfo.serialNum.length() <= 0 && mDeviceInfo.macAddr.length() <= 0 && mDeviceInfo.androidId.length() <= 0) {        		
    		return null;
    	}
		
		// device info format version
		String data = "ver=1.1";
		
		if(mDeviceInfo.oemId.length() > 0) {
			data += "&";
			data += "track_id=" + processLocalString(mDeviceInfo.oemId);
		}
		if(mDeviceInfo.dongleId.length() > 0) {
			data += "&";
			data += "dongle=" + processLocalString(mDeviceInfo.dongleId);
		}
		if(mDeviceInfo.deviceId.length() > 0) {
			data += "&";
			data += "device_id=" + processLocalString(mDeviceInfo.deviceId);
		}
		if(mDeviceInfo.serialNum.length() > 0) {
			data += "&";
			data += "serial_num=" + processLocalString(mDeviceInfo.serialNum);
		}
		if(mDeviceInfo.macAddr.length() > 0) {
			data += "&";
			data += "mac_addr=" + processLocalString(mDeviceInfo.macAddr);
		}
		if(mDeviceInfo.androidId.length() > 0) {
			data += "&";
			data += "android_id=" + processLocalString(mDeviceInfo.androidId);
		}
		
		if(mDeviceInfo.model.length() > 0) {
			data += "&";
			data += "device_model=" + processLocalString(mDeviceInfo.model);
		}
		
		if(mDeviceInfo.cpuSerial.length() > 0) {
			data += "&";
			data += "cpu_serial=" + processLocalString(mDeviceInfo.cpuSerial);
		}
		
		if(mDeviceInfo.token.length() > 0) {
			data += "&";
			data += "xtoken=" + processLocalString(mDeviceInfo.token);
		}else if(mToken != null && mToken.length() > 0) {
			data += "&";
			data += "xtoken=" + processLocalString(mToken);
		}
		
		if(mDeviceInfo.location.length() > 0) {
			data += "&";
			data += "loca=" + processLocalString(mDeviceInfo.location);
		}
		
		// time is set before signing so generateSignature sees the same timestamp that is sent; it
		// is the current epoch time in milliseconds.
		Calendar calendar = new GregorianCalendar();
		mDeviceInfo.time = "" + calendar.getTime().getTime();
		byte[] signature = mContainer.generateSignature(mDeviceInfo);
		// No signature means no request: the caller reports Invalid device info.
		if(signature == null) {
			return null;
		}else {
			mDeviceInfo.signature = CiBase64.base64Encode(signature);
			// sig and time are appended only together and only for a non-empty signature; an empty
			// one still returns the body without them.
			if(mDeviceInfo.signature.length() > 0) {
				data += "&";
				data += "sig=" + mDeviceInfo.signature;
				
				data += "&";
				data += "time=" + mDeviceInfo.time;
			}
			
			return data;
		}
	}
	
	
	/**
	 * Returns false only for a null listener. Otherwise it returns true at once, and the result
	 * arrives later on the worker thread. The listener is kept in a field, so a second call before
	 * the first finishes also redirects the first thread's callbacks.
	 */
	public boolean registerDeviceAsync(final RegisterListener listener) {
		Log.i(TAG, "registerDeviceAsync ... in");
		if(listener == null) {
			Log.i(TAG, "registerDeviceAsync ... error input parameter");
			return false;
		}
		mRegListener = listener;

		new Thread(new Runnable() {
			public void run() {
				
				Log.i(TAG, "registerDeviceAsync Thread... start");
				
				try {
					// Waits about one second before building the request; an interrupt only cuts
					// the wait short.
					Thread.sleep(1000, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				String strPostData = prepareHttpData();
				if(strPostData == null) {
					Log.i(TAG, "registerDeviceAsync Thread... Request data failure");
		    		mRegListener.onRegisterFailure(ErrorCode_ConnectionFailure, "Invalid device info");
		    		return;
				}
				
				URL url = null;
				try {
					url = new URL(mUriReg);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
					Log.i(TAG, "registerDeviceAsync Thread... connection error ...1");
		    		mRegListener.onRegisterFailure(ErrorCode_ConnectionFailure, "Invalid server address");
		    		return;
				}
				
				HttpURLConnection urlConnection = null;
				String errString = null;
				int errCode = ErrorCode_OK;
				try {
					urlConnection =(HttpURLConnection) url.openConnection();
					
					// The custom hostname check and trust store apply only when the connection is
					// HTTPS, which mUriReg's scheme gives.
					if(!(urlConnection instanceof HttpsURLConnection)) {
					}else {
						HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
						HostnameVerifier hv = new HostnameVerifier() {
							@Override
							public boolean verify(String hostname, SSLSession session) {
								
								if(!mServerUri.startsWith("https://")) {
									return false;
								}
								URL url = null;
								try {
									url = new URL(mServerUri);
								} catch (MalformedURLException e2) {
									return false;
								}
								
								if(hostname.compareToIgnoreCase(url.getHost()) == 0) {
									return true;
								}else {
									return false;
								}
							}
						};
						
			        	// Null means the resource trust store could not be loaded; the thread
			        	// reports SSL failure and stops before connecting.
			        	SSLContext ctx=createSSLSocketContext();
			        	if(ctx==null) {
			        		mRegListener.onRegisterFailure(ErrorCode_ConnectionFailure, "SSL failure");
			        		return;
			        	}

						httpsConnection.setHostnameVerifier(hv);
	            	 	httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());

					}
					
					urlConnection.setDoOutput(true);
					
					// Uses the character count as the byte count, which holds while the body is
					// all single-byte characters.
					urlConnection.setFixedLengthStreamingMode(strPostData.length());
					
					OutputStreamWriter streamwriter = new OutputStreamWriter(urlConnection.getOutputStream());
					streamwriter.write(strPostData);
					streamwriter.flush();	

					// Reads the whole response in 256-byte chunks; a read error ends the loop and
					// keeps whatever was collected.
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
					 Log.d("Http response", response);
					 try {
						 // A body like {"Res":"<code>"} yields that code as sent. A missing Res
						 // key or a non-JSON body saves an unregistered state and ends with
						 // ErrorCode_InvalidRegResult and Unknown JSON error.
						 JSONObject json = new JSONObject(response);
						 String resString = json.getString("Res");
						 byte[] strRegCode = processHttpMessage(resString);
						 mDeviceInfo.regCode = new String(strRegCode);
					 } catch (JSONException e) {
						 e.printStackTrace();
						 errString = "Unknown JSON error";
						 errCode = ErrorCode_JasonFailure;
						 LocalRegCodeSetting localRegSetting = new LocalRegCodeSetting(mCtx);
						 try {
							localRegSetting.saveSetting(false, "");
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						 errCode = ErrorCode_InvalidRegResult;
					 }
	            }catch (IOException e1) {
	            	// Reached when getInputStream or the write throws, which includes error status
	            	// codes; only the first read of the error body, at most 256 bytes, is used.
	            	errCode = ErrorCode_OK;
	            	InputStream errStream = new BufferedInputStream(urlConnection.getErrorStream());
	            	byte[] buf = new byte[256];
	            	int bytesRead = 0;
	            	try {
						bytesRead = errStream.read(buf);
						errCode = ErrorCode_OK;
					} catch (IOException e) {
						// When no error body can be read, the saved file decides. A saved
						// registered code that passes verifyRegCodeLocal counts as success. No
						// file gives ErrorCode_ConnectionFailure with the exception message. A
						// saved rejection gives ErrorCode_InvalidRegResult.
						e.printStackTrace();
						//get reg code from local
						LocalRegCodeSetting localRegSetting = new LocalRegCodeSetting(mCtx);
						if(localRegSetting.isExist() && localRegSetting.isRegged()) {
							String validCode = localRegSetting.getRegCode();
							Log.w(TAG, validCode);
							if(verifyRegCodeLocal(validCode) == ErrorCode_OK) {
								mDeviceInfo.regCode = validCode;
								errCode = ErrorCode_OK;
							}else {
								errCode = ErrorCode_InvalidRegResult;
								errString = "Invalid register code";
							}
						}else if(!localRegSetting.isExist()){
							errCode = ErrorCode_ConnectionFailure;
							errString = e1.getMessage();
						}else {
							errString = "Register was rejected previously";
							errCode = ErrorCode_InvalidRegResult;
						}
						
		            	bytesRead = 0;
					}
	            	// A readable error body is treated as a rejection:
	            	// {"ErrCode":"7","ErrString":"denied"} gives the message "7 denied". A
	            	// non-JSON body gives the HTTP status line instead. Either way the saved state
	            	// becomes unregistered.
	            	if(bytesRead > 0) {
	            		Log.d(TAG, new String(buf, 0, bytesRead));
	            		try {
							JSONObject json = new JSONObject(new String(buf, 0, bytesRead));
							errString =  json.getString("ErrCode");
							errString += " ";
							errString += json.getString("ErrString");
						} catch (JSONException e) {
							e.printStackTrace();
							errString = "Unknown server error";
							try {
								errString = Integer.toString(urlConnection.getResponseCode()) + " " + urlConnection.getResponseMessage();
							} catch (IOException e3) {
							}
						}
						LocalRegCodeSetting localRegSetting = new LocalRegCodeSetting(mCtx);
						try {
							localRegSetting.saveSetting(false, "");
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						errCode = ErrorCode_InvalidRegResult;
	            	}
	            } 
				finally {
	                urlConnection.disconnect();
	            }
				
				// Success depends only on a non-empty regCode, not on errCode. A failure with no
				// message reports Unknown error, so an empty error body, where read returns -1,
				// ends as code 0 with that text.
				if(mDeviceInfo.regCode == null || mDeviceInfo.regCode.length() <= 0) {
					if(errString == null || errString.length() <= 0) {
						errString = "Unknown error";
					}
					mRegListener.onRegisterFailure(errCode, errString);
				}else {
					// A successful code is saved as registered, so a later attempt whose request
					// fails can fall back to it.
					LocalRegCodeSetting localRegSetting = new LocalRegCodeSetting(mCtx);
					try {
						localRegSetting.saveSetting(true, mDeviceInfo.regCode);
					} catch (IOException e) {
						e.printStackTrace();
					}
					mRegListener.onRegisterSuccess(mDeviceInfo.regCode);
				}			
			}
		}).start();

		Log.i(TAG, "registerDeviceAsync ... out");
		return true;
	}

	@Deprecated
	public boolean verifyRegCodeOnlineAsync(final String regCode, final VerifyListener listener) {
		if(regCode == null || regCode.length() <= 0) {
			return false;
		}
		if(listener == null) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Null or empty input gives ErrorCode_Verify_BadArgument; otherwise the container checks the
	 * code against the current mDeviceInfo and its result is returned as is.
	 */
	public int verifyRegCodeLocal(String strRegCode) {
		if(strRegCode == null || strRegCode.length() <= 0) {
			return ErrorCode_Verify_BadArgument;
		}
		return mContainer.verifyRegisterCode(mDeviceInfo, strRegCode);
	}
	
	/**
	 * Keeps the last registration outcome in verification_lib_reg.data under the app's data
	 * directory as two lines, result=yes|no and code=<code>. Each instance reads the file only
	 * when built, so a new instance is needed to see later writes.
	 */
	class LocalRegCodeSetting{
		private Context mCtx = null;
		private boolean mFileExist = false;
		//local reg setting data
		public boolean mIsRegged = false;
		public String mRegCode = "";
		
		private String mFilePathName;
		
		LocalRegCodeSetting(Context ctx){
			mCtx = ctx;
			String path = mCtx.getApplicationInfo().dataDir;
			mFilePathName = path + "/verification_lib_reg.data";
			// mFileExist is true once the file opens, even if no line in it parses.
			mFileExist = loadSetting();
		}
		
		public boolean isExist(){
			return mFileExist;
		}
		
		public boolean isRegged(){
			return mIsRegged;
		}
		
		public String getRegCode() {
			return mRegCode;
		}
		
		//true: file exist
		//false: file doesn't exist or there is no permission to read or some error.
		private boolean loadSetting() {
			FileReader fReader = null;

			try {
				fReader = new FileReader(mFilePathName);
			} catch (FileNotFoundException e) {
				return false;
			}

			BufferedReader br = new BufferedReader(fReader);
			String[] values = new String[2];
			String line = null;
			while (true) {
				try {
					line = br.readLine();
				} catch (IOException e) {
					// A read error keeps the values parsed so far and still reports the file as
					// present.
					return true;
				}
				if (line == null) {
					break;
				}
				Log.d(TAG, line);
				line = line.trim();
				if (line.startsWith("#")) {
					continue;
				}

				// Needs exactly two tokens, so a value with an inner =, such as code=a=b, is
				// skipped and the defaults stay. Any result value other than yes, ignoring case,
				// means not registered.
				StringTokenizer line_tokens = new StringTokenizer(line, "=");
				if (line_tokens.countTokens() != 2) {
					continue;
				}
				values[0] = line_tokens.nextToken().trim();
				values[1] = line_tokens.nextToken().trim();
				if (values[0].compareToIgnoreCase("code") == 0) {
					mRegCode = values[1];
				} else if (values[0].compareToIgnoreCase("result") == 0) {
					if (values[1].compareToIgnoreCase("yes") == 0) {
						mIsRegged = true;
					} else {
						mIsRegged = false;
					}
				}
			}// while(true)

			return true;
		}

		/**
		 * Overwrites the whole file. The code is stored only for a registered result, so
		 * saveSetting(false, x) writes an empty code. Errors while creating or opening the file
		 * are thrown; errors during the write are caught and printed.
		 */
		public void saveSetting(boolean bRegResult,String strRegCode) throws IOException {
			
			mIsRegged = bRegResult;
			if(mIsRegged) {
				mRegCode = strRegCode;
			}else {
				mRegCode = "";
			}
			
			File file = new File(mFilePathName);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(file);
			Log.d(TAG, "Path " + file.getAbsolutePath());
			try {
				StringBuilder sb= new StringBuilder();
				sb.append("result=" + (mIsRegged ? "yes" : "no") + "\n");
				sb.append("code=" + mRegCode + "\n");				
				Log.w(TAG, sb.toString());
				fos.write(sb.toString().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 0 when the app has no raw resource of that name, which createSSLSocketContext treats
	 * as failure.
	 */
	private int getRawID(Context context, String rawname ) 
	{ 
	    return context.getResources().getIdentifier(rawname, "raw", context.getPackageName()); 
	} 
	
	private int getStringID(Context context, String rawname ) 
	{ 
	    return context.getResources().getIdentifier(rawname, "string", context.getPackageName()); 
	} 
	
	/**
	 * Builds a TLS context whose trust managers come from the BKS store in raw resource
	 * verification_lib_store, opened with the password in string resource
	 * verification_lib_store_pass. No client key managers are set, and any missing resource or
	 * load error returns null.
	 */
	SSLContext createSSLSocketContext()
	{
		"productionJAR".toLowerCase().indexOf("jar");
	    SSLContext sslContext = null;
	    KeyStore keyStore = null;
	    try {
	        keyStore = KeyStore.getInstance("BKS");
	    } catch (KeyStoreException e) {
	        e.printStackTrace();
	        return null;
	    }
	    
	    int nRawID = this.getRawID(mCtx, "verification_lib_store");
	    if(nRawID == 0) {
	    	return null;
	    }
	    InputStream instream = mCtx.getResources().openRawResource(nRawID);
	    try {
	    	int stringID = this.getStringID(mCtx, "verification_lib_store_pass");
	    	if(stringID == 0) {
	    		return null;
	    	}
	        keyStore.load(instream, mCtx.getResources().getString(stringID).toCharArray());
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    } catch (CertificateException e) {
	        e.printStackTrace();
	        return null;
	    }
	     
	    try {
	        instream.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	     
	    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
	    TrustManagerFactory trustManagerFactory = null;
	    try {
	        trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    }
	    
	    try {
	        trustManagerFactory.init(keyStore);
	    } catch (KeyStoreException e) {
	        e.printStackTrace();
	        return null;
	    }
	     
	    try {
	        sslContext = SSLContext.getInstance("TLS");
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    }
	     
	    try {
	        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	    } catch (KeyManagementException e) {
	        e.printStackTrace();
	        return null;
	    }
	    
	    return sslContext;
	}	
	
    /**
     * Fixed text, separate from the major and minor versions read from the container.
     */
    public String libVersion() {
        return "1.1";
    }

}
