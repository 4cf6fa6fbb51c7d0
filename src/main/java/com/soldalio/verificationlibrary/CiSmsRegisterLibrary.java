/*
 * Drives phone-number registration against an HTTP server. Setters fill one shared
 * SmsRequestDataInfo, and each of the three async calls copies the fields it needs, then connects,
 * sends and disconnects through its own CiHttpLibrary on a new thread. Request bodies are
 * key=value pairs joined by &, with most values Base64 URL-safe encoded, ending with a signature
 * and a millisecond time made through the native-backed CiVerificationContainer. Results reach
 * SmsVerificationListener callbacks on that worker thread. A successful register or status check
 * stores the server token, and LocalSmsRegisterManager saves or supplies the local record; the run
 * can then go on to device registration through CiVerificationLib.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

public class CiSmsRegisterLibrary {

    private final String TAG = getClass().getSimpleName();

    /**
     * Result codes returned by the async starters and passed to listener callbacks; 0 means
     * success and every failure is negative.
     */
    public static final int SmsErrorCode_OK                         = 0;
    public static final int SmsErrorCode_Internal                   = -1;
    public static final int SmsErrorCode_ConnectionFailure          = -2;
    public static final int SmsErrorCode_ServerReturnFailure        = -3;
    public static final int SmsErrorCode_RegisterCodeVerificationFailure = -4;

    /**
     * Hex literals above 0x7FFFFFFF wrap to negative ints in Java, so these are negative and
     * distinct from the small codes above; the InputParameter value is also compared against the
     * HTTP layer's send result.
     */
    public static final int ErrorCode_Function_InputParameter       = 0x80001000;
    public static final int ErrorCode_Function_MobilePhoneNumber     = 0x80001001;
    public static final int ErrorCode_Function_SmsVerificationCode   = 0x80001002;
    public static final int ErrorCode_Function_OemId                 = 0x80001003;
    public static final int ErrorCode_Function_SmsRequestCallback    = 0x80001004;

    /**
     * Values sent as the third argument of onStatus; UNKNOWN marks a check that reached no
     * verdict, for example after a connection failure.
     */
    public static final int SMS_REGISTER_STATUS_UNKNOWN             = -50;
    public static final int SMS_REGISTER_STATUS_NOT_REGISTERED      = -1;
    public static final int SMS_REGISTER_STATUS_WRONG_REGISTER_DATA = -2;
    public static final int SMS_REGISTER_STATUS_EXPIRED             = -3;
    public static final int SMS_REGISTER_STATUS_DEVICE_REGISTER_FAILURE = -4;
    public static final int SMS_REGISTER_STATUS_OK                  = 0;

    private Context mContext = null;
    private CiHttpLibrary   mHttpLib = null;
    /**
     * Holds the setter values. The async calls copy from it on the caller's thread, but
     * registerDevice reads oemId again later on the worker thread, so a setOemId between the two
     * changes what device registration sends.
     */
    private SmsRequestDataInfo mSmsRequestInfo = null;

    /**
     * Latest listener of each kind. Workers report to the listener captured in their own closure,
     * so replacing these fields does not redirect a running request.
     */
    private SmsVerificationListener  mCurrentListener = null;
    private SmsVerificationListener  mSmsCheckStatusListener = null;
    private SmsVerificationListener  mSmsRequestListener = null;
    private SmsVerificationListener  mSmsRegisterListener = null;

    /**
     * Base of every request URL; setURL joins it with one of the two paths below.
     */
    private String  mServerAddress = "https://register.example:9090/lcservice";
    private String  mServerUriFetchCode = "/v1/register/fetchsms";
    private String  mServerUriRegister  = "/v1/register/regphone";

    /**
     * Shared native-backed container, used here for the version numbers and request signatures.
     */
    CiVerificationContainer mContainer = CiVerificationContainer.getVerificationContainer();
    LocalSmsRegisterManager mRegManager = null;

    private CiVerificationLib mRegisterDevice = null;
    /**
     * Empty until a register or status request succeeds; it is then written from the worker thread
     * and handed to device registration.
     */
    private String  mToken = "";
    /**
     * While true, a successful register or status check goes on to registerDevice; nothing in this
     * class sets it back to true once cleared.
     */
    private boolean mRegistDevice = true;
    /**
     * Stay -1 until the constructor reads them from the native container; together they form the
     * ver= field of every request.
     */
    private int     mMajorVersion = -1;
    private int     mMinorVersion = -1;

    /**
     * Register runs call onFinished, then onStatus. Code requests call only onFinished, and status
     * checks only onStatus. Every call comes from a background thread, so the handlers run there.
     */
    public interface SmsVerificationListener
    {
        public void onFinished(int errorCode, String errorDesc);
        public void onStatus(int errorCode, String errorDesc, int status, String statusDesc);
    }

    /**
     * The argument must be an Android Context or the cast throws ClassCastException. Versions are
     * read once here, so every request from one instance carries the same ver value.
     */
    public CiSmsRegisterLibrary(Object objContext)
    {
        mContext = (Context)objContext;

        mSmsRequestInfo = new SmsRequestDataInfo();

        mHttpLib = new CiHttpLibrary(mContext);

        mRegManager = new LocalSmsRegisterManager(mContext);

        mRegisterDevice = new CiVerificationLib(mContext);

        mMajorVersion = mContainer.getSmsMajorVersion();
        mMinorVersion = mContainer.getSmsMinorVersion();

        Log.i(TAG, "Version: " + mMajorVersion + "." + mMinorVersion);
    }

    /**
     * Must be called before a register or status check to take effect, because the flag is read
     * only when device registration would start.
     */
    public boolean disableRegisterDevice() {
        mRegistDevice = false;
        return true;
    }

    /**
     * Null becomes "", and the request builders leave empty fields out of the request entirely;
     * the result is always true.
     */
    public boolean setOemId(String oemId)
    {
        Log.i(TAG, "Set OEM Id");

        if (null != oemId) {
            mSmsRequestInfo.oemId = oemId;
        } else {
            mSmsRequestInfo.oemId = "";
        }

        return true;

    }

    public boolean setPhoneNumber(String phoneNumber)
    {
        Log.i(TAG, "Set Phone Number");

        if (null != phoneNumber) {
            mSmsRequestInfo.phoneNumber = phoneNumber;
        } else {
            mSmsRequestInfo.phoneNumber = "";
        }

        return true;
    }

    public boolean setLocation(String location)
    {
        Log.i(TAG, "Set Location");
        if (null != location) {
            mSmsRequestInfo.location = location;
        } else {
            mSmsRequestInfo.location = "";
        }

        return true;
    }

    /**
     * Any negative value is stored as "-1": -5 gives "-1" and 3 gives "3". Unlike the other
     * fields, the tuner value is sent as plain text, not Base64.
     */
    public boolean setTunerType(int tunerType)
    {
        Log.i(TAG, "Set Tuner Type: " + tunerType);

        if (tunerType < 0) {
            mSmsRequestInfo.tunerType = String.valueOf(-1);
        } else {
            mSmsRequestInfo.tunerType = String.valueOf(tunerType);
        }

        return true;
    }

    public boolean setVerificationCode(String smsCode)
    {
        Log.i(TAG, "Set Sms Code");

        if (null != smsCode) {
            mSmsRequestInfo.smsCode = smsCode;
        } else {
            mSmsRequestInfo.smsCode = "";
        }

        return true;
    }

    /**
     * Empty until a request succeeds; a worker thread may replace it at any time after that.
     */
    public String getToken()
    {
        return mToken;
    }

    /**
     * Returns at once with OK, or with an error code and no thread started when the listener is
     * null or the manager is missing. The verdict arrives later, only through onStatus. The local
     * record is checked first: if it is missing or not marked registered, the result is
     * NOT_REGISTERED with no network call.
     */
    public int checkSmsRegisterStatusAsync(SmsVerificationListener checkResultListener)
    {
        Log.i(TAG, "[checkSmsRegisterStatusAsync] " + " -- In");

        if (null == checkResultListener) {
            Log.e(TAG, "[checkSmsRegisterStatusAsync] " + " Error Input parameter");
            return ErrorCode_Function_InputParameter;
        }

        if (null == mRegManager) {
            Log.i(TAG, "[checkSmsRegisterStatusAsync] " + " Register Manager Not Found");
            return SmsErrorCode_Internal;
        }

        mSmsCheckStatusListener = checkResultListener;

        mCurrentListener = mSmsCheckStatusListener;
        // The worker sends this call's values and reports to this call's listener, even when a
        // later call comes before it has finished.
        final String oemId = mSmsRequestInfo.oemId, tunerType = mSmsRequestInfo.tunerType;

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "[checkSmsRegisterStatusAsync.thread.run] ");

                // Verification
                if (false == mRegManager.isExist()) {
                    Log.e(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " Register information does not exists");

                    checkResultListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                            SMS_REGISTER_STATUS_NOT_REGISTERED, "Not registered");
                    return;
                }

                if (false == mRegManager.isRegistered()) {
                    Log.e(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " Register info exists, but not registered");

                    checkResultListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                            SMS_REGISTER_STATUS_NOT_REGISTERED, "Not registered");
                    return;
                }

                String phoneNumber =  mRegManager.getPhoneNumber();
                String smsCode     =  mRegManager.getSmsCode();

                // A saved record must hold an 11-character phone number and a 6-character code. A
                // 10-digit number, for instance, stops here with WRONG_REGISTER_DATA, still under
                // result code OK.
                if (phoneNumber.length() == 11 && smsCode.length() == 6) {
                    // Continue
                } else {
                    Log.e(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " invalid register info");

                    checkResultListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                            SMS_REGISTER_STATUS_WRONG_REGISTER_DATA, "Wrong register data");
                    return;
                }

                // Prepare Data Start
                SmsRequestDataInfo dataInfo = new SmsRequestDataInfo();
                dataInfo.oemId       = oemId;
                dataInfo.phoneNumber = phoneNumber;
                dataInfo.smsCode     = smsCode;
                dataInfo.tunerType   = tunerType;

                // Null here means the native signature was null, which is reported as Internal
                // with status UNKNOWN.
                String requestData = prepareSMSRegisterRequestData(dataInfo);
                if (null == requestData) {
                    Log.e(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " request data failure");

                    checkResultListener.onStatus(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal),
                            SMS_REGISTER_STATUS_UNKNOWN, "Can't not check status");

                    return;
                }
                // Prepare Data End

                // Send Request Start

                CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);

                // Uses the same register path and request builder as
                // registerByVerificationCodeAsync, resending the saved number and code.
                httpLibrary.setURL(mServerAddress, mServerUriRegister);

                int nRet = httpLibrary.connect();

                if (SmsErrorCode_OK != nRet) {
                    Log.e(TAG, "Can't connect to server");
                    checkResultListener.onStatus(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure),
                            SMS_REGISTER_STATUS_UNKNOWN, "Can't not check status");
                    return;
                }

                nRet = httpLibrary.sendRequest(requestData);
                // Send Request End

                if (SmsErrorCode_OK == nRet) {

                    // Update Local Status
                    mToken = httpLibrary.getToken();
                    httpLibrary.disconnect();

                    Log.i(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " update status: Register OK");

                    checkResultListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                            SMS_REGISTER_STATUS_OK, "Already Registered");

                    registerDevice(checkResultListener);

                }
                else if (ErrorCode_Function_InputParameter == nRet) {
                    String errorMessge = httpLibrary.getErrorDescription();
                    int errorCode = httpLibrary.getErrorCode();
                    Log.e(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + String.format("Error[%d]: %s", errorCode, errorMessge));
                    httpLibrary.disconnect();

                    // Network Error
                    if (mRegManager.isRegistered()) {
                        Log.i(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " Network error, return local register result");

                        checkResultListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                                SMS_REGISTER_STATUS_OK, "Registered, but can't perform online check");
                    }
                }
                else {
                    String errorMessge = httpLibrary.getErrorDescription();
                    int errorCode = httpLibrary.getErrorCode();
                    Log.e(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + String.format("Error[%d]: %s", errorCode, errorMessge));
                    httpLibrary.disconnect();

                    Log.i(TAG, "[checkSmsRegisterStatusAsync.thread.run] " + " Network error, and not registered");

                    checkResultListener.onStatus(SmsErrorCode_ServerReturnFailure, errorMessge,
                            SMS_REGISTER_STATUS_UNKNOWN, "Can't not check status");
                }
            }
        }).start();

        Log.i(TAG, "[checkSmsRegisterStatusAsync] " + " -- Out");

        // OK here only means the worker was started, not that the check passed.
        return SmsErrorCode_OK;
    }

    /**
     * Sends the phone number and code set through the setters to the register path. On the worker,
     * each outcome calls onFinished and then onStatus, in that order. A connection or send failure
     * saves the record as unregistered with an empty number and code; success saves the number and
     * code as registered, then starts device registration.
     */
    public int registerByVerificationCodeAsync(SmsVerificationListener registerListener)
    {
        Log.i(TAG, "registerByVerificationCodeAsync ... in");

        if (null == registerListener) {
            return ErrorCode_Function_InputParameter;
        }

        mSmsRegisterListener = registerListener;

        mCurrentListener = mSmsRegisterListener;
        // Captured on the caller's thread so that setter calls made after this point don't change
        // the request being sent.
        final String oemId = mSmsRequestInfo.oemId, tunerType = mSmsRequestInfo.tunerType, phoneNumber = mSmsRequestInfo.phoneNumber,
                smsCode = mSmsRequestInfo.smsCode, location = mSmsRequestInfo.location;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Start Prepare Data
                SmsRequestDataInfo dataInfo = new SmsRequestDataInfo();
                dataInfo.oemId       = oemId;
                dataInfo.tunerType   = tunerType;
                dataInfo.phoneNumber = phoneNumber;
                dataInfo.smsCode     = smsCode;
                dataInfo.location    = location;

                // Null means signing failed; nothing is saved to the local record in that case.
                String requestData = prepareSMSRegisterRequestData(dataInfo);
                if (null == requestData) {
                    registerListener.onFinished(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal));

                    registerListener.onStatus(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal),
                            SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");

                    return;
                }
                // End Prepare Data

                // Send Request Start

                CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);

                httpLibrary.setURL(mServerAddress, mServerUriRegister);

                int nRet = httpLibrary.connect();

                if (SmsErrorCode_OK != nRet) {
                    Log.e(TAG, "Can't connect to server");

                    // Save register info
                    saveRegisterInfo(false, "", "");

                    registerListener.onFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));

                    registerListener.onStatus(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure),
                            SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");

                    return;
                }

                nRet = httpLibrary.sendRequest(requestData);
                // Send Request End

                if (SmsErrorCode_OK != nRet) {
                    String errorMessge = httpLibrary.getErrorDescription();
                    int errorCode = httpLibrary.getErrorCode();
                    Log.e(TAG, "Error[" + errorCode + "]: " + errorMessge);
                    httpLibrary.disconnect();

                    // Save Register Info
                    saveRegisterInfo(false, "", "");

                    registerListener.onFinished(SmsErrorCode_ServerReturnFailure, errorMessge);

                    registerListener.onStatus(SmsErrorCode_ServerReturnFailure, errorMessge,
                            SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");
                } else {
                    // The token is read before disconnect and before the record is saved. If
                    // saving throws IOException, the listener gets Internal and NOT_REGISTERED
                    // even though the server send succeeded, and device registration does not
                    // start.
                    mToken = httpLibrary.getToken();
                    httpLibrary.disconnect();

                    // Save Register info
                    if (SmsErrorCode_OK != saveRegisterInfo(true, phoneNumber, smsCode)) {
                        registerListener.onFinished(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal));

                        registerListener.onStatus(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal),
                                SMS_REGISTER_STATUS_NOT_REGISTERED, "Register Failure");
                        return;
                    }

                    registerListener.onFinished(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK));

                    registerListener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                            SMS_REGISTER_STATUS_OK, "Registered");

                    registerDevice(registerListener);
                }

            }
        }).start();

        Log.i(TAG, "registerByVerificationCodeAsync ... in");

        return SmsErrorCode_OK;
    }

    /**
     * Posts oemId, phone number and location to the fetch path and reports only through
     * onFinished. The codes are OK, Internal when signing fails, ConnectionFailure, or
     * ServerReturnFailure with the HTTP layer's text. No local record is saved and the token is
     * not touched.
     */
    public int requestSMSVerificationCodeAsync(SmsVerificationListener requestResultListener)
    {
        Log.i(TAG, "requestSMSVerificationCodeAsync ... in");

        if (null == requestResultListener) {
            return ErrorCode_Function_InputParameter;
        }

        mSmsRequestListener = requestResultListener;

        mCurrentListener = mSmsRequestListener;
        // The tuner type is not captured here, so the builder sees only what a fresh
        // SmsRequestDataInfo holds for it.
        final String oemId = mSmsRequestInfo.oemId, phoneNumber = mSmsRequestInfo.phoneNumber, location = mSmsRequestInfo.location;

        new Thread(new Runnable() {
            @Override
            public void run() {


                // Prepare request data
                SmsRequestDataInfo dataInfo = new SmsRequestDataInfo();
                dataInfo.oemId = oemId;
                dataInfo.phoneNumber = phoneNumber;
                dataInfo.location = location;

                String requestData = prepareSMSVerificationCodeRequestData(dataInfo);
                if (null == requestData) {
                    requestResultListener.onFinished(SmsErrorCode_Internal, getErrorDescription(SmsErrorCode_Internal));
                    return;
                }

                // Send Request Start

                CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);

                httpLibrary.setURL(mServerAddress, mServerUriFetchCode);

                int nRet = httpLibrary.connect();

                if (SmsErrorCode_OK != nRet) {
                    Log.e(TAG, "Can't connect to server");
                    requestResultListener.onFinished(SmsErrorCode_ConnectionFailure, getErrorDescription(SmsErrorCode_ConnectionFailure));
                    return;
                }

                nRet = httpLibrary.sendRequest(requestData);
                // Send Request End

                if (SmsErrorCode_OK != nRet) {
                    String errorMessge = httpLibrary.getErrorDescription();
                    int errorCode = httpLibrary.getErrorCode();
                    Log.e(TAG, "Error[" + errorCode + "]: " + errorMessge);
                    httpLibrary.disconnect();
                    requestResultListener.onFinished(SmsErrorCode_ServerReturnFailure, errorMessge);

                } else {

                    httpLibrary.disconnect();
                    requestResultListener.onFinished(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK));
                }

            }
        }).start();

        Log.i(TAG, "requestSMSVerificationCodeAsync ... out");

        return SmsErrorCode_OK;
    }

    /**
     * Called on the worker thread after a successful register or status check. It returns without
     * any listener call when the flag is off, the helper is missing, or oemId is null or empty. On
     * async success, the returned code is checked locally: 0 gives another OK onStatus, and any
     * other value gives RegisterCodeVerificationFailure with DEVICE_REGISTER_FAILURE. A
     * device-register failure is only logged, and the listener hears nothing of it.
     */
    private int registerDevice(final SmsVerificationListener listener) {
        if (false == mRegistDevice) {
            Log.w(TAG, "do not need to register device");
            return SmsErrorCode_OK;
        }

        if (null == mRegisterDevice) {
            return SmsErrorCode_Internal;
        }

        if (null == mSmsRequestInfo.oemId || mSmsRequestInfo.oemId.isEmpty()) {
            return SmsErrorCode_Internal;
        }

        mRegisterDevice.setOemId(mSmsRequestInfo.oemId);

        // The token must be set first; it is the value stored by the request that just succeeded.
        mRegisterDevice.setToken(mToken);

        mRegisterDevice.registerDeviceAsync(new CiVerificationLib.RegisterListener() {
            @Override
            public void onRegisterSuccess(String code) {
                Log.i(TAG, "Register Device Succeeded");
                int status = mRegisterDevice.verifyRegCodeLocal(code);
                if (status == 0) {
                    // Register successfully
                    Log.i(TAG, "Check Register Code OK ...");
                    if (null != listener) {
                        listener.onStatus(SmsErrorCode_OK, getErrorDescription(SmsErrorCode_OK),
                                SMS_REGISTER_STATUS_OK, "Registered");
                    }

                } else {
                    Log.i(TAG, "Check Register Code Failure ...");
                    if (null != listener) {
                        listener.onStatus(SmsErrorCode_RegisterCodeVerificationFailure,
                                getErrorDescription(SmsErrorCode_RegisterCodeVerificationFailure),
                                SMS_REGISTER_STATUS_DEVICE_REGISTER_FAILURE, "Device Registerer Failure");
                    }
                }
            }
            @Override
            public void onRegisterFailure(int errorCode, String errorDescription) {
                Log.i(TAG, "Register Device Failed");
            }
        });

        return SmsErrorCode_OK;
    }

    /**
     * Turns an IOException from the manager into Internal, so the worker reports it instead of
     * throwing; any other exception still propagates.
     */
    private int saveRegisterInfo(boolean bRegistered, String phoneNumber, String smsCode)
    {
        try {
            mRegManager.saveRegisterData(bRegistered, phoneNumber, smsCode);
        } catch (IOException e) {
            e.printStackTrace();
            return SmsErrorCode_Internal;
        }
        return SmsErrorCode_OK;
    }
    
    /**
     * Null or empty input gives "". When b64Encode is false, the text comes back unchanged.
     * Otherwise the bytes, in the platform default charset, are encoded with the URL-safe Base64
     * alphabet, which uses - and _ in place of + and /.
     */
    private String processLocalString(String inputString, boolean b64Encode)
    {
        String outputString = "";

        if (null == inputString || inputString.isEmpty()) {
            return "";
        }
        
        if ( false == b64Encode) {
            outputString = inputString;
        } else {

            byte[] dataBuffer = inputString.getBytes();
            outputString = Base64.encodeToString(dataBuffer, Base64.URL_SAFE);

        }

        return outputString;

    }
    /**
     * Starts with ver=major.minor, then adds track_id, phone, tuner, sms and loc in that order,
     * each joined by & and only when non-empty. For example, with version 1.2, an oemId and tuner
     * "-1" but no other fields, the result starts ver=1.2&track_id=<Base64>&tuner=-1. Every string
     * field of dataInfo must be non-null, since length() is called on each. It writes time and
     * signature back into dataInfo and returns null only when the native signature is null.
     */
    private String prepareSMSRegisterRequestData(SmsRequestDataInfo dataInfo)
    {
        String sep = "&";
        String requestData = "ver=" + mMajorVersion + "." + mMinorVersion;
        if (dataInfo.oemId.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "track_id" + "=" + processLocalString(dataInfo.oemId, true);
        }

        if (dataInfo.phoneNumber.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "phone" + "=" + processLocalString(dataInfo.phoneNumber, true);
        }

        if (dataInfo.tunerType.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "tuner" + "=" + dataInfo.tunerType;
        }

        if (dataInfo.smsCode.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "sms" + "=" + processLocalString(dataInfo.smsCode, true);
        }

        if (dataInfo.location.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData +  "loc" + "=" + processLocalString(dataInfo.location, true);
        }


        // The time is the current epoch time in milliseconds as a decimal string. It is stored in
        // dataInfo before signing, so the signature is computed over an object that already holds
        // it.
        Date date = new Date();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        String dateString = "" + calendar.getTime().getTime();
        dataInfo.time = dateString;

        byte[] dataSignature = mContainer.generateSmsSignature(dataInfo);
        if (null == dataSignature) {
            return null;
        }

        // sig and time are added together, and only when the encoded signature is non-empty, so an
        // empty signature array yields a request with neither.
        dataInfo.signature = Base64.encodeToString(dataSignature, Base64.URL_SAFE);
        if (dataInfo.signature.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "sig" + "=" + dataInfo.signature;
            requestData = requestData + sep;
            requestData = requestData + "time" + "=" + dataInfo.time;
        }

        // The request carries the verification code, so only its length is logged
        Log.i(TAG, "Request Data length: " + requestData.length());
        return requestData;
    }

    /**
     * Same layout, order and signing as the register builder but without the sms field; unlike
     * that builder, it logs the whole request text.
     */
    private String prepareSMSVerificationCodeRequestData(SmsRequestDataInfo dataInfo)
    {

        String sep = "&";
        String requestData = "ver=" + mMajorVersion + "." + mMinorVersion;
        if (dataInfo.oemId.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "track_id" + "=" + processLocalString(dataInfo.oemId, true);
        }

        if (dataInfo.phoneNumber.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "phone" + "=" + processLocalString(dataInfo.phoneNumber, true);
        }

        if (dataInfo.tunerType.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "tuner" + "=" + dataInfo.tunerType;
        }

        if (dataInfo.location.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData +  "loc" + "=" + processLocalString(dataInfo.location, true);
        }


        Date date = new Date();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        String dateString = "" + calendar.getTime().getTime();
        dataInfo.time = dateString;

        byte[] dataSignature = mContainer.generateSmsSignature(dataInfo);
        if (null == dataSignature) {
            return null;
        }

        dataInfo.signature = Base64.encodeToString(dataSignature, Base64.URL_SAFE);
        if (dataInfo.signature.length() > 0) {
            requestData = requestData + sep;
            requestData = requestData + "sig" + "=" + dataInfo.signature;
            requestData = requestData + sep;
            requestData = requestData + "time" + "=" + dataInfo.time;
        }

        Log.i(TAG, "#Request Data: " + requestData);
        return requestData;

    }

    /**
     * Maps a code to fixed text. ServerReturnFailure and any other unlisted code give "", so
     * callers pass the HTTP layer's own message for server failures.
     */
    private String getErrorDescription(int errorCode)
    {
        String errorDescription = "";
        switch (errorCode) {
            case SmsErrorCode_OK:
                errorDescription = "No Error";
                break;
            case SmsErrorCode_Internal:
                errorDescription = "Internal Error";
                break;
            case SmsErrorCode_ConnectionFailure:
                errorDescription = "Connection Error";
                break;
            case SmsErrorCode_RegisterCodeVerificationFailure:
                errorDescription = "Register Code Verification Failed in Local";
                break;
            default:
                break;
        }

        return errorDescription;
    }
}
