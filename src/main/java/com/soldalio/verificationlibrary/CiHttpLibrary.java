package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTPS request to a license-service server. Only the certificates of the bundled BKS store
 * (raw "verification_lib_store", password in string "verification_lib_store_pass") are trusted,
 * and the host verifier accepts only the host given to setURL.
 *
 * Encoding: a POST without an upload file sends the request data as its
 * application/x-www-form-urlencoded body. A GET, or a POST with an upload file, puts the data
 * given to setRequestData into the URL query as it is; the upload file is then the whole POST
 * body, raw, as application/octet-stream.
 *
 * The server answers JSON with "ErrCode" and "ErrString", also on HTTP error statuses, and
 * "Token" when it issues one.
 */
public class CiHttpLibrary {
	private final String TAG = "CiHttpLibrary";

	private Context m_context;
	private String m_server = "";
	private String m_path = "";
	private String m_method = "POST";
	private String m_requestData = "";
	private String m_uploadFile = "";
	private HttpsURLConnection m_connection = null;
	private JSONObject m_jsonObject = null;
	private int m_errorCode = InternalDefines.ErrorCode_OK;
	private String m_errorDescription = "";
	private String m_token = "";

	public CiHttpLibrary(Context _context) {
		m_context = _context;
	}

	public void setURL(String _server, String _path) {
		m_server = _server;
		m_path = _path;
	}

	public void setRequestMethod(String _method) {
		m_method = _method;
	}

	public void setRequestData(String _data) {
		m_requestData = _data;
	}

	/**
	 * An empty path means no file.
	 */
	public void setUploadFile(String _filePath) {
		m_uploadFile = _filePath;
	}

	private boolean isPost() {
		return m_method.equals("POST");
	}

	private boolean hasUploadFile() {
		return m_uploadFile != null && m_uploadFile.length() > 0;
	}

	/**
	 * Opens the connection and makes the TLS handshake. Returns 0 when connected, otherwise
	 * ErrorCode_ConnectionFailure with the reason in getErrorDescription.
	 */
	public int connect() {
		boolean bDataInBody = isPost() && !hasUploadFile();
		String url = m_server + m_path;
		if (!bDataInBody && m_requestData.length() > 0) {
			url += "?" + m_requestData;
		}
		try {
			final String host = new URL(m_server).getHost();
			m_connection = (HttpsURLConnection) new URL(url).openConnection();
			// the library's own trust setup: only the bundled store
			CiVerificationLib trust = new CiVerificationLib();
			trust.mCtx = m_context;
			SSLContext ctx = trust.createSSLSocketContext();
			if (ctx == null) {
				throw new IOException("SSL failure");
			}
			m_connection.setSSLSocketFactory(ctx.getSocketFactory());
			m_connection.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String _hostname, SSLSession _session) {
					return _hostname.equalsIgnoreCase(host);
				}
			});
			m_connection.setRequestMethod(m_method);
			m_connection.setConnectTimeout(10000);
			if (isPost()) {
				m_connection.setDoOutput(true);
				m_connection.setRequestProperty("Content-Type",
						bDataInBody ? "application/x-www-form-urlencoded" : "application/octet-stream");
			}
			m_connection.connect();
		} catch (Exception e) {
			Log.e(TAG, "connect " + m_server + m_path, e);
			m_errorCode = InternalDefines.ErrorCode_ConnectionFailure;
			m_errorDescription = e.toString();
			return m_errorCode;
		}
		return InternalDefines.ErrorCode_OK;
	}

	/**
	 * Sends the request (the body only for POST) and reads the JSON answer. Returns 0 when its
	 * ErrCode is "0"; ErrorCode_ServerReturnFailure when the server answered otherwise or not in
	 * JSON; ErrorCode_Function_InputParameter when no answer arrived, which CiSmsRegisterLibrary
	 * reads as a network error.
	 */
	public int sendRequest(String _data) {
		String response;
		try {
			if (isPost()) {
				OutputStream out = m_connection.getOutputStream();
				if (hasUploadFile()) {
					copy(new FileInputStream(m_uploadFile), out);
				} else {
					out.write(_data.getBytes());
				}
				out.close();
			}
			// An error status without a body leaves a null stream, which counts as no answer.
			InputStream in = m_connection.getResponseCode() < 400 ? m_connection.getInputStream() : m_connection.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(in, buf);
			response = buf.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "sendRequest " + m_server + m_path, e);
			m_errorCode = InternalDefines.ErrorCode_ConnectionFailure;
			m_errorDescription = e.toString();
			return InternalDefines.ErrorCode_Function_InputParameter;
		}
		try {
			m_jsonObject = new JSONObject(response);
			m_errorDescription = m_jsonObject.optString("ErrString");
			m_token = m_jsonObject.optString("Token");
			m_errorCode = Integer.parseInt(m_jsonObject.getString("ErrCode"));
		} catch (JSONException | NumberFormatException e) {
			m_errorCode = InternalDefines.ErrorCode_ServerReturnFailure;
			m_errorDescription = "Unknown server answer";
		}
		return m_errorCode == 0 ? InternalDefines.ErrorCode_OK : InternalDefines.ErrorCode_ServerReturnFailure;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public String getErrorDescription() {
		return m_errorDescription;
	}

	public String getToken() {
		return m_token;
	}

	/**
	 * The last answer, or null when none could be parsed.
	 */
	public JSONObject getJsonObject() {
		return m_jsonObject;
	}

	public void disconnect() {
		m_connection.disconnect();
	}

	private static void copy(InputStream _in, OutputStream _out) throws IOException {
		byte[] buf = new byte[4096];
		for (int n; (n = _in.read(buf)) > 0; ) {
			_out.write(buf, 0, n);
		}
		_in.close();
	}
}
