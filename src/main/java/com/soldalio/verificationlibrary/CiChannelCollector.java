/*
 * Parses a semicolon-separated parameter string into shared fields, then contacts a fixed HTTPS
 * service on a background thread, either to ask whether the server already holds a channel
 * frequency list or to upload that list with an optional zip file. Each public async method runs
 * parseParameters first, then copies the parsed fields into final locals before starting its
 * thread. Each worker builds a query string, drives CiHttpLibrary through setURL, request setup,
 * connect, sendRequest, disconnect and getJsonObject, and then reports to the caller's listener.
 * Transport, JSON and server-side failures all reach the listener as ErrorCode_ConnectionFailure.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CiChannelCollector {
    private String TAG = "ChannelCollector";

    private Context  mContext = null;
    /**
     * Base address joined with one of the two paths below by setURL in each worker; the three
     * values are set only here in the constructor.
     */
    private String   mServerAddress;
    private String   mServerUriCheckExists;
    private String   mServerUriUpload;
    /**
     * Filled by parseParameters on every call and read only to take the per-call snapshots in the
     * async methods.
     */
    private String   mCity;
    private String   mMD5;
    private String   mMD5Zip;

    private String   mFrequency;
    private String   mFile;

    /**
     * Holds the numeric code "1" to "5" mapped from the standard name, or "" when the name is
     * unknown or absent.
     */
    private String   mStandard;

    /**
     * Keeps the listener of the most recent successful call; the workers report through their own
     * captured listener parameter, not through this field.
     */
    CiVerificationLibraryDefines.CommandListener mListener;

    /**
     * The argument is cast to Context, so passing any other type throws ClassCastException here.
     */
    public CiChannelCollector(Object context){
        mServerAddress = "https://collector.example:9090/lcservice";
        mServerUriCheckExists = "/v1/chinfo/chkfreq";
        mServerUriUpload = "/v1/chinfo/uplfreq";
        mCity = "";
        mMD5 = "";
        mMD5Zip = "";
        mFrequency = "";
        mFile = "";
        mStandard = "";

        mContext = (Context)context;

        Log.i(TAG, "Version: " + InternalDefines.ChannelCollectorMajorVersion + "." + InternalDefines.ChannelCollectorMinorVersion);
    }

    /**
     * A return of 0 only means the worker thread was started. The outcome arrives later through
     * exactly one onCommandFinished call under task id "upload_channel_info". Bad parameters or a
     * null listener return ErrorCode_Function_InputParameter without calling the listener.
     */
    public int uploadAsync(String parameters, CiVerificationLibraryDefines.CommandListener listener){
        // Parsing runs before the listener check, so a call with a null listener still overwrites
        // the shared fields. A null parameters string throws NullPointerException from split
        // instead of returning an error code.
        if (!parseParameters(parameters)) {
            return InternalDefines.ErrorCode_Function_InputParameter;
        }

        Log.i(TAG, "upload ... in");
        if (listener == null)
            return InternalDefines.ErrorCode_Function_InputParameter;
        mListener = listener;
        // The worker sends this call's values and reports to this call's listener, even when a
        // later call parses new parameters before it runs.
        final String standard = mStandard, cityName = mCity, frequencies = mFrequency, md5Sum = mMD5, md5Zip = mMD5Zip, file = mFile;

        // Each call starts its own thread, and nothing limits or orders concurrent uploads and
        // checks.
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                String task_id = "upload_channel_info";
                String errCode = "";
                String errString = "";

                String version = "ver=" + InternalDefines.ChannelCollectorMajorVersion + "." + InternalDefines.ChannelCollectorMinorVersion;
                String std = "&std=" + standard;
                String city = "&city=" + cityName;
                String freq = "&freq=" + frequencies;
                String md5 = "&md5=" + md5Sum;
                String md5_zip = "&md5_zip=" + md5Zip;    // MD5 for zip file(including the metafile)

                // Example: city=c1;md5=m;frequency=f;standard=dvb-t with no file gives
                // "ver=<major>.<minor>&std=2&city=c1&freq=f&md5=m&md5_zip=".
                String requestData = version + std + city + freq + md5 + md5_zip;

                // A new CiHttpLibrary is created for every request, so no connection state carries
                // over between calls.
                CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);
                httpLibrary.setURL(mServerAddress, mServerUriUpload);
                // An empty file name is passed through when no file was given; no request method
                // is set here, unlike checkExistsAsync, which sets GET.
                httpLibrary.setUploadFile(file);
                httpLibrary.setRequestData(requestData);
                if(httpLibrary.connect() != 0) {
                    Log.e(TAG, "Can't connect to server");
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }

                // The library's own error code and description are only logged; the listener
                // always receives ErrorCode_ConnectionFailure instead.
                if (httpLibrary.sendRequest(requestData) != 0){
                    String error = httpLibrary.getErrorDescription();
                    int code = httpLibrary.getErrorCode();
                    Log.e(TAG, "Error["+code+"]: " + error);
                    httpLibrary.disconnect();

                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }
                // The connection is closed before the response JSON is read, on both the failure
                // path above and this success path.
                httpLibrary.disconnect();

                JSONObject responseJsonObj = httpLibrary.getJsonObject();
                if (responseJsonObj == null) {
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }

                // getString throws JSONException when a key is missing, so a reply without ErrCode
                // or ErrString is reported as a connection failure.
                try {
                    errCode = responseJsonObj.getString("ErrCode");
                    errString = responseJsonObj.getString("ErrString");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }

                // Success needs both ErrCode "0" and ErrString exactly "OK". Anything else is
                // reported as ErrorCode_ConnectionFailure.
                if (errCode.equals("0") && errString.equals("OK")){
                    errCode = String.format("%d", InternalDefines.ErrorCode_OK);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_OK);
                    // The fourth listener argument is empty for every upload outcome; only
                    // checkExistsAsync fills it.
                    listener.onCommandFinished(task_id, errCode, errString, "");
                } else{
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                }
            }
        });
        t.start();

        Log.i(TAG, "upload async ... out");
        return 0;
    }

    /**
     * Works like uploadAsync, reporting under task id "is_channel_info_exists". The fourth
     * listener argument is "true" when the server already has the list, "false" when it still
     * needs an upload, and "" on any failure. Bad parameters or a null listener return
     * ErrorCode_Function_InputParameter without calling the listener.
     */
    public int checkExistsAsync(String parameters, CiVerificationLibraryDefines.CommandListener listener){
        if (!parseParameters(parameters)) {
            return InternalDefines.ErrorCode_Function_InputParameter;
        }

        Log.i(TAG, "checkExists ... in");
        if (listener == null)
            return InternalDefines.ErrorCode_Function_InputParameter;
        mListener = listener;
        // File and md5_zip are validated by parseParameters but never sent by this check, so they
        // are left out of the snapshot.
        final String standard = mStandard, cityName = mCity, frequencies = mFrequency, md5Sum = mMD5;

        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                String task_id = "is_channel_info_exists";
                String errCode = "";
                String errString = "";

                String version = "ver=" + InternalDefines.ChannelCollectorMajorVersion + "." + InternalDefines.ChannelCollectorMinorVersion;
                String std = "&std=" + standard;
                String city = "&city=" + cityName;
                String freq = "&freq=" + frequencies;
                String md5 = "&md5=" + md5Sum;

                // Example: city=c1;md5=m;frequency=f;standard=atsc gives
                // "ver=<major>.<minor>&std=5&city=c1&freq=f&md5=m", with no md5_zip part.
                String requestData = version + std + city + freq + md5;

                CiHttpLibrary httpLibrary = new CiHttpLibrary(mContext);
                httpLibrary.setURL(mServerAddress, mServerUriCheckExists);
                httpLibrary.setRequestMethod("GET");
                httpLibrary.setRequestData(requestData);
                if(httpLibrary.connect() != 0) {
                    Log.e(TAG, "Can't connect to server");
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }

                if (httpLibrary.sendRequest(requestData) != 0){
                    String error = httpLibrary.getErrorDescription();
                    int code = httpLibrary.getErrorCode();
                    Log.e(TAG, "Error["+code+"]: " + error);
                    httpLibrary.disconnect();

                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }
                httpLibrary.disconnect();

                JSONObject responseJsonObj = httpLibrary.getJsonObject();
                if (responseJsonObj == null) {
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }

                String upload = "";
                try {
                    errCode = responseJsonObj.getString("ErrCode");
                    errString = responseJsonObj.getString("ErrString");
                    // Upload is required here, so a reply with ErrCode "0" but no Upload key still
                    // ends as a connection failure.
                    upload = responseJsonObj.getString("Upload");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                    return;
                }

                if (errCode.equals("0") && upload.equals("true")){      // true表示服务器也没有，此时需要上传该列表
                    errCode = String.format("%d", InternalDefines.ErrorCode_OK);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_OK);
                    // The server's Upload flag is inverted into an "exists" answer: Upload "true"
                    // (server lacks the list) is reported as "false".
                    listener.onCommandFinished(task_id, errCode, errString, "false");
                }
                else if (errCode.equals("0") && upload.equals("false"))          // false表示服务器已经存在此列表
                {
                    errCode = String.format("%d", InternalDefines.ErrorCode_OK);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_OK);
                    listener.onCommandFinished(task_id, errCode, errString, "true");
                }
                else {      // Error
                    // Reached for any non-"0" ErrCode, or for ErrCode "0" with an Upload value
                    // other than exactly "true" or "false", such as "TRUE". Unlike the upload
                    // path, ErrString is not checked.
                    errCode = String.format("%d", InternalDefines.ErrorCode_ConnectionFailure);
                    errString = InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ConnectionFailure);
                    listener.onCommandFinished(task_id, errCode, errString, "");
                }
            }
        });
        t.start();

        Log.i(TAG, "check exists async ... out");
        return 0;
    }

    /**
     * Returns true only when standard, md5 and frequency are present and the standard name is
     * known. If file is given, it must exist on disk and md5_zip must be non-empty. City is
     * optional and unknown keys are ignored. A key repeated later overrides the earlier value.
     */
    private boolean parseParameters(String parameters){
        // city=city1;md5=md5sum;frequency=fre_list;standard=dvb-t;file=xxx.zip;md5_zip=xxx
        String [] params = parameters.split(";");
        String std_name="";
        // Each call stands on its own parameters: one it omits is empty, not an earlier call's value.
        mCity = mMD5 = mMD5Zip = mFrequency = mFile = "";
        for (int i=0; i<params.length; ++i){
            // String.split drops trailing empty strings, so "city=" yields one element and is
            // skipped like a missing key. Only the text between the first and second "=" is kept,
            // so "md5=ab=c" stores "ab".
            String [] keyValue = params[i].split("=");
            if (keyValue.length > 1){
                // Keys are matched case-sensitively, so "City=x" is ignored.
                if (keyValue[0].equals("city")){
                    mCity = keyValue[1];
                } else if (keyValue[0].equals("md5")){
                    mMD5 = keyValue[1];
                } else if (keyValue[0].equals("frequency")){
                    mFrequency = keyValue[1];
                } else if (keyValue[0].equals("standard")){
                    std_name = keyValue[1];
                } else if (keyValue[0].equals("file")){
                    mFile = keyValue[1];
                } else if (keyValue[0].equals("md5_zip")){   // MD5 for zip file(including the metafile)
                    mMD5Zip = keyValue[1];
                }
            }
        }

        // 把std_name转成不同的值
        if (std_name.equals("dtmb")){
            mStandard = "1";
        } else if (std_name.equals("dvb-t")){
            mStandard = "2";
        } else if (std_name.equals("dvb-t2")){
            mStandard = "3";
        } else if (std_name.equals("isdb-t")){
            mStandard = "4";
        } else if (std_name.equals("atsc")){
            mStandard = "5";
        }
        else {
            mStandard = "";
        }

        // Call checkExists函数时，file参数可能不存在
        if (mStandard.isEmpty() || mMD5.isEmpty() || mFrequency.isEmpty()){
            return false;
        }

        // call check or upload时，file参数不为空，则一定存在
        if (!mFile.isEmpty()){
            // The existence check applies only to a non-empty file value, so a check request
            // without a file skips both this and the md5_zip requirement.
            File f = new File(mFile);
            if (!f.exists()){
                Log.e(TAG, "File does not exists: " + f.getAbsolutePath());
                return false;
            }

            /**
             * 检查MD5_zip键值对应的值是否存在
             */
            if (mMD5Zip == null || mMD5Zip.isEmpty()){
                Log.e(TAG, "MD5 of zip file is not exists");
                return false;
            }
        }

        return true;
    }
}
