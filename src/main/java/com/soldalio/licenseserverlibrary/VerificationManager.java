/*
 * Registers this device with a license server over HTTPS and reports outcomes to a listener.
 * `init` must run first: it stores the `Context` that the preference and resource helpers read,
 * fills `DeviceInfo`, and starts the native layer loaded by the static block. `sendHttpData` posts
 * on a background thread and parses the JSON reply into a three-slot result array. It passes that
 * array to native `checkResult` and stores the returned license string in `SharedPreferences`.
 * When the connection fails, the stored license is handed to native `checkFile` instead.
 * `verifyCallback` routes a result code to the listener's success or failure method.
 */
package com.soldalio.licenseserverlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationManager {
    /**
     * Values of `verifyCallback`'s `result`: `Play` goes to `onVerifySuccess`, and any other value
     * goes to `onVerifyFailure`.
     */
    public static final int VerifyResult_Stop = -1;
    public static final int VerifyResult_Play = 0;

    /**
     * Return codes of `connectServer` and `processJSON`; `sendHttpData` branches on them.
     */
    public static final int VerifyConnect_Ok = 0;
    public static final int VerifyConnect_Fail = -1;
    public static final int VerifyConnect_Reject = -2;

    public static final int VerifyError_Ok = 0;

    public static final int VerifyError_ServerReject = -1;
    public static final int VerifyError_ServerFormat = -2;
    public static final int VerifyError_UnknownVersion = -3;
    public static final int VerifyError_RegcodeFail = -4;
    public static final int VerifyError_ValidityExpired = -5;
    public static final int VerifyError_ValidityDenied = -6;
    public static final int VerifyError_ValidityFail = -7;
    public static final int VerifyError_FileFail = -8;
    public static final int VerifyError_FileExpired = -9;
    public static final int VerifyError_RetryConnection = -10;
    public static final int VerifyError_Timebomb = -11;
    public static final int VerifyError_Timeout = -12;
    public static final int VerifyError_UnknownReason = -13;

    private static final String TAG = "VerificationManager";
    /**
     * Set only by `init`. `saveLicense`, `loadLicense` and `createSSLSocketContext` dereference
     * it, so calling them before `init` throws `NullPointerException`.
     */
    private static Context mContext;
    private static VerifyListener mListener;
    /**
     * The hostname verifier re-parses this base URI to learn the only host it accepts.
     */
    private static final String mServerUri = "https://license.example:9090/lcservice";
    private static final String mUriReg = mServerUri + "/v1/keymgr/regdevice";

    static {
        // Runs when the class is initialised, before any native method can be called; a missing
        // library fails class initialisation with `UnsatisfiedLinkError`.
        System.loadLibrary("soldalio_sdk");
    }

    public interface VerifyListener {
        void onVerifySuccess(String message);
        void onVerifyFailure(int errorCode, String message);
    }

    /**
     * Writes under key "license" in the "ci_license" preferences file; mode 0 is `MODE_PRIVATE`,
     * and `apply` commits asynchronously.
     */
    public static void saveLicense(String license) {
        SharedPreferences license_prference = mContext.getSharedPreferences("ci_license", 0);
        SharedPreferences.Editor license_editor = license_prference.edit();

        license_editor.putString("license", license);
        license_editor.apply();
    }

    /**
     * Returns null when no license has been saved yet.
     */
    public static String loadLicense() {
        SharedPreferences license_prference = mContext.getSharedPreferences("ci_license", 0);
        return license_prference.getString("license", null);
    }

    /**
     * A null context returns false and leaves all state untouched. The context is stored before
     * `DeviceInfo.init` and `initJni`, because the helpers they lead to read `mContext`. The
     * listener is assigned last, so on a first `init` a `verifyCallback` arriving during `initJni`
     * finds no listener and is dropped.
     */
    public static boolean init(Context context, VerifyListener listener) {
        if (context == null) {
            return false;
        }

        mContext = context;
        DeviceInfo.init(mContext);
        initJni(mContext);

        Log.d(TAG, "Oem track id:" + GetOemTrackId());

        mListener = listener;

        return true;
    }

    public static void setDongleId(String dongleId) {
        DeviceInfo.dongleId = dongleId;
    }

    public static void setToken(String token) {
        DeviceInfo.token = token;
    }

    public static void setLocation(String location) {
        DeviceInfo.location = location;
    }

    public static String GetOemTrackId() {
        return getOemTrackId();
    }

    native static String getOemTrackId();

    native static int initJni(Object object);

    /**
     * Takes the connect code and result array and returns the license string that `sendHttpData`
     * saves.
     */
    native static String checkResult(int err_code, String[] result);

    native static boolean checkFile(String license);

    /**
     * Success requires `ErrCode` to equal the string "0"; slots 0 to 2 then receive `Res`,
     * `Validity` and `Salt`, and 0 (`VerifyConnect_Ok`) is returned. Otherwise slot 0 gets code
     * and text, e.g. {"ErrCode":"7","ErrString":"bad"} gives "7 bad" and `VerifyConnect_Reject`.
     * Malformed JSON or a missing key yields `VerifyConnect_Fail`. `result` must hold at least
     * three slots.
     */
    private static int processJSON(String respString, String[] result) {
        try {
            JSONObject json = new JSONObject(respString);
            if ("0".equals(json.getString("ErrCode"))) {
                result[0] = json.getString("Res");
                result[1] = json.getString("Validity");
                result[2] = json.getString("Salt");
                return 0;
            } else {
                result[0] = json.getString("ErrCode") + " " + json.getString("ErrString");
                return VerificationManager.VerifyConnect_Reject;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result[0] = "Unknown JSON error";
        }
        return VerificationManager.VerifyConnect_Fail;
    }

    /**
     * POSTs `httpReqData` to the registration URL and returns a `VerifyConnect` code, with slot 0
     * of `result` carrying either the server data or a human-readable error.
     */
    private static int connectServer(String httpReqData, String[] result) {
        HttpURLConnection conn = null;
        URL url = null;

        try {
            url = new URL(mUriReg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result[0] = "Malformed URL error";
            Log.e(TAG, "[connectServer] " + result[0]);
            // -1 equals `VerifyConnect_Fail`.
            return -1;
        }

        try {
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                Log.d(TAG, "[connectServer] https connection: " + url.toString());
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                // Only accept the license server's own host
                httpsConn.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        if (!mServerUri.startsWith("https://")) {
                            Log.e(TAG, "[connectServer] url not started with 'https://'");
                            return false;
                        }

                        URL url = null;
                        try {
                            url = new URL(mServerUri);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            return false;
                        }

                        // `getHost` omits scheme and port, so the peer is matched against
                        // "license.example" alone, ignoring case.
                        return (hostname.compareToIgnoreCase(url.getHost()) == 0);
                    }
                });

                // A null context means the bundled trust store could not be loaded, so the method
                // gives up before opening any stream.
                SSLContext sslContext = createSSLSocketContext();
                if (sslContext != null) {
                    httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
                } else {
                    result[0] = "SSL failure";
                    Log.e(TAG, "[connectServer] Fail to connect SSL");
                    return VerifyConnect_Fail;
                }
            } else {
                Log.d(TAG, "[connectServer] ordinary http connection");
            }

            conn.setDoOutput(true);
            // Declaring the body length up front sends the request without chunked encoding.
            conn.setFixedLengthStreamingMode(httpReqData.length());
            conn.setConnectTimeout(10000);

            // Send HTTP Message
            OutputStreamWriter outWriter = new OutputStreamWriter(conn.getOutputStream());
            outWriter.write(httpReqData);
            outWriter.flush();

            // Reads 256-byte chunks until `read` returns -1; an `IOException` mid-stream ends the
            // loop, and whatever was read so far is still parsed.
            InputStream inputStream = new BufferedInputStream(conn.getInputStream());
            int readBytes = 0;
            byte[] buffer = new byte[256];
            String respString = "";
            while (true) {
                try {
                    readBytes = inputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                if (readBytes <= 0) {
                    break;
                }
                respString += new String(buffer, 0, readBytes);
            }

            Log.d(TAG, "[connectServer] respString:" + respString);

            return processJSON(respString, result);
        } catch (IOException e) {
            e.printStackTrace();

            // The server may have answered with an error body
            InputStream inputStream = new BufferedInputStream(conn.getErrorStream());
            int readBytes = 0;
            byte[] buffer = new byte[256];
            try {
                readBytes = inputStream.read(buffer);
            } catch (IOException e1) {
                e1.printStackTrace();
                result[0] = "Read stream error";
                return VerificationManager.VerifyConnect_Fail;
            }

            if (readBytes > 0) {
                Log.d(TAG, "[connectServer] " + new String(buffer, 0, readBytes));
                try {
                    return processJSON(new String(buffer, 0, readBytes), result);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        // Produces text such as "500 Internal Server Error".
                        result[0] = Integer.toString(conn.getResponseCode());
                        result[0] += " " + conn.getResponseMessage();
                    } catch (IOException e2) {
                        result[0] = "Unknown server error";
                    }
                }
            }

            // Covers an empty error body and a body that `processJSON` could not use.
            return VerificationManager.VerifyConnect_Fail;
        } finally {
            // Runs on every return from the second try, including the SSL failure return.
            conn.disconnect();
        }
    }

    /**
     * Network I/O runs on a new thread because Android forbids it on the main thread. The
     * three-slot array matches `processJSON`'s fields. Both an accepted and a rejected reply go
     * through `checkResult` and overwrite the stored license. A failed connection instead checks
     * the last stored one, which is null if none was ever saved.
     */
    private static void sendHttpData(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] result = new String[3];
                int err_code = connectServer(data, result);
                if (err_code == VerifyConnect_Ok) {
                    String license = checkResult(err_code, result);
                    saveLicense(license);
                } else if (err_code == VerifyConnect_Reject) {
                    String license = checkResult(err_code, result);
                    saveLicense(license);
                } else if (err_code == VerifyConnect_Fail) {
                    checkFile(loadLicense());
                }
            }
        }).start();
    }

    /**
     * Builds a TLS context whose trust managers come only from a BKS keystore bundled as a raw
     * resource, with its password read from a string resource. Every failure step returns null,
     * which `connectServer` reports as "SSL failure".
     */
    private static SSLContext createSSLSocketContext() {
        KeyStore trustStore = null;
        try {
            trustStore = KeyStore.getInstance("BKS");
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        }

        // Resources are resolved by name in the host app's package at runtime rather than through
        // this library's `R` constants; `getIdentifier` returns 0 when the name is absent.
        int myStoreId = mContext.getResources().getIdentifier("verification_lib_store", "raw", mContext.getPackageName());
        if (myStoreId == 0) {
            Log.e(TAG, "[createSSLSocketContext] myStoreId = " + myStoreId);
            return null;
        }

        InputStream is = mContext.getResources().openRawResource(myStoreId);

        int trustStoreId = -1;
        try {
            trustStoreId = mContext.getResources().getIdentifier("verification_lib_store_pass", "string", mContext.getPackageName());
            if (trustStoreId == 0) {
                return null;
            }

            trustStore.load(is, mContext.getResources().getString(trustStoreId).toCharArray());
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
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(tmfAlg);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        try {
            tmf.init(trustStore);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        }

        // Get an SSLContext for the TLS protocol
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Null key managers mean no client certificate is offered; a null `SecureRandom`
            // selects the default source.
            sc.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }

        return sc;
    }

    /**
     * Does nothing without a listener. Result 0 with errCode 0 calls `onVerifySuccess("result: 0,
     * error: 0")`, while result -1 with errCode -5 calls `onVerifyFailure(-5, "result: -1, error:
     * -5")`.
     */
    private static void verifyCallback(int result, int errCode) {
        if (mListener == null)
            return;

        if (result == VerificationManager.VerifyResult_Play) {
            mListener.onVerifySuccess("result: " + result + ", error: " + errCode);
        } else {
            mListener.onVerifyFailure(errCode, "result: " + result + ", error: " + errCode);
        }
    }
}
