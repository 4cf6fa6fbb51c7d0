/*
 * Wraps a native playback library reached through JNI, keeping its library and manager handles and
 * turning native integer or string results into CiplError values. Calls must follow the order
 * loadLibrary, createManager, openManager and setEventCallback, then sessions and execute, with
 * most methods returning CI_EUNEXPECTED while no manager exists. Native events enter through
 * eventCallback and are either queued for NotifyThread or handed straight to uiCallback. The SMS
 * registration, version and channel info helpers report their results the same way: each builds a
 * two-element array whose second element is a tab-separated text and passes it to eventCallback.
 */
package com.soldalio.cipl;

import com.soldalio.verificationlibrary.CiChannelCollector;
import com.soldalio.verificationlibrary.CiSmsRegisterLibrary;
import com.soldalio.verificationlibrary.CiVerificationLibraryDefines;
import com.soldalio.verificationlibrary.VersionManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Cipl implements CiplCallback, CiSmsRegisterLibrary.SmsVerificationListener,
		VersionManager.VersionManagerListener, CiVerificationLibraryDefines.CommandListener {

	/**
	 * Runs when the class is first initialised, so every N* method is linked to "CiplJni" before
	 * any instance exists.
	 */
	static 
	{ 
		System.loadLibrary("CiplJni"); 
	}
	private native long NLoadLibrary(String libfile);
	private native int NFreeLibrary(long plib);
	private native long NCreateManager(long plib);
	private native int NDestroyManager(long _plman);
	private native int NOpenManager(long _plman, int _hwnd, int _cellchar);
	private native int NCloseManager(long _plman);
	private native int NSetEventCallback(long _plman, CiplCallback pCiplCallback);
	private native int NSetWindow(long _plman, String _wndId, Object _hWnd);
	private native int NSetDisplayWindow(String _wndId, long _plman, String _name, Object _hWnd);
	private native String NGetMgrEnv(long _plman, String _name);
	private native int NSetMgrEnv(long _plman, String _name, String _value);
	private native int NCreateSession(long _plman, String _name, int _item);
	private native int NDestroySession(long _plman, String _name);
	private native String[] NExecute(long _plman, String _session, String _command);
	private native void NPrint(String _msg);

	/**
	 * Native handles kept as long, where 0 means none; every guard below tests these against 0.
	 */
	private long m_manager = 0;
	private long m_library = 0;
	/**
	 * Cell escape character given to openManager; getTunerType reuses it when splitting execute
	 * results with CSplitBlob.
	 */
	private char m_escape = 0;
	/**
	 * Replaced by openManager once it has run, because a Thread cannot be started twice.
	 */
	private NotifyThread m_notifier = new NotifyThread();
	private CiplCallback uiCallback = null;
	/**
	 * True by default, so events are queued and delivered on the notifier thread unless
	 * setEventCallback passes false.
	 */
	private boolean m_asyncNotify = true;
	
	/**
	 * Delivers queued event arrays to uiCallback on its own thread, in arrival order, and sleeps 1
	 * ms between checks while the queue is empty; exit is volatile so a call to exit() from
	 * another thread ends the loop.
	 */
	class NotifyThread extends Thread {
		private List<String[]> msgQueue = Collections.synchronizedList(new LinkedList<String[]>());
		private volatile boolean exit = false;
		public void postMessage(String[] _msg)
		{
			msgQueue.add(_msg);
		}
		public void clearMessage()
		{
			msgQueue.clear();
		}
		public void exit()
		{
			exit = true;
		}
		/**
		 * A Thread can be started only once, so openManager replaces a notifier that has already
		 * run.
		 */
		public void start() 
		{
			// Clears a flag set before the thread ever ran, e.g. createManager then closeManager
			// then openManager, which would otherwise end the new loop at once.
			exit = false;
			super.start();
		}
		public void run()
		{
			String[] msg;
			while (!exit) {
				if (msgQueue.size() > 0) {
					msg = msgQueue.remove(0);
					// uiCallback is read per message, so a delegate set later takes effect; a
					// message removed while no delegate is set, or a null one, is dropped.
					if (null != uiCallback && null != msg) {
						uiCallback.eventCallback(msg);
					}
				} else {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	public Cipl()
	{
	}
	
	///////   CiplCallback   Implementation   Begin   ///////
	@Override
	public void eventCallback(String[] _msg) {
		// Async mode only queues, so nothing reaches uiCallback until openManager has started the
		// notifier; sync mode calls the delegate on the native caller's thread.
		if (m_asyncNotify && null != m_notifier) {
			m_notifier.postMessage(_msg);
		} else if (null != uiCallback) {
			uiCallback.eventCallback(_msg);
		}
	}
	@Override
	public void subtitleCallback(int[] _ARGBdata, int x, int y, int width, boolean clear) {
		if (null != uiCallback) {
			uiCallback.subtitleCallback(_ARGBdata, x, y, width, clear);
		}
	}
	@Override
	public void videoFrameCallback(String _frameinfo, long[] _videoInfo, int width, int height, int[] _pixelData) {
		if (null != uiCallback) {
			uiCallback.videoFrameCallback(_frameinfo, _videoInfo, width, height, _pixelData);
		}
	}
	///////   CiplCallback   Implementation   End   ///////

	///////   Exported API   Begin   ///////
	public CiplError loadLibrary(String strlibfile)
	{
		// Loading a new library frees the old one first, so a manager created from the old one must
		// be destroyed before.
		if (0 != m_manager) {
			// Precondition: destroyManager must come first, since the old library is freed below.
			return CiplError.CI_EUNEXPECTED;
		}
		if (0 != m_library) {
			freeLibrary();
		}
		// A zero handle from the native load is reported as CI_EFAIL.
		m_library = NLoadLibrary(strlibfile);
		return (0 == m_library) ? CiplError.CI_EFAIL : CiplError.CI_SOK;
	}

	public CiplError freeLibrary()
	{
		if (0 == m_library) {
			return CiplError.CI_EUNEXPECTED;
		}
		int nErr = NFreeLibrary(m_library);
		// The handle is cleared whatever the native result, so a failed free cannot be retried on
		// it.
		m_library = 0;

		return CiplError.getError(nErr);
	}
	public CiplError createManager()
	{
		// Needs a loaded library and no existing manager; a second createManager returns
		// CI_EUNEXPECTED.
		if (0 == m_library || 0 != m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		m_manager = NCreateManager(m_library);

		return (0 == m_manager) ? CiplError.CI_EFAIL : CiplError.CI_SOK;
	}
	public CiplError destroyManager()
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		int nErr = NDestroyManager(m_manager);
		// Cleared even when the native destroy fails; the notifier is left as it is.
		m_manager = 0;

		return CiplError.getError(nErr);
	}
	public CiplError openManager(Object hwnd, char _cellchar)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		// Kept as m_context, which the SMS, version and channel helpers receive only when each is
		// first created.
		m_context = hwnd;
		m_escape = _cellchar;
		if (null != m_notifier) {
			// Started before the native open, so events raised while opening are drained. A
			// notifier that has run (after closeManager or a failed open) is stopped and replaced.
			if (Thread.State.NEW != m_notifier.getState()) {
				m_notifier.exit();
				m_notifier = new NotifyThread();
			}
			m_notifier.start();
		}
		// The native open gets 0 for its window argument; hwnd is used only as m_context.
		int nErr = NOpenManager(m_manager, 0, _cellchar);
		if (CiplError.getError(nErr).failed() && null != m_notifier) {
			// No manager is open to raise events, so the notifier stops.
			m_notifier.exit();
		}

		return CiplError.getError(nErr);
	}
	public CiplError closeManager()
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		if (null != m_notifier) {
			// Stopped before the native close; events raised afterwards go into this notifier's
			// queue, which the replacement made by openManager does not take over.
			m_notifier.exit();
		}
		int nErr = NCloseManager(m_manager);

		return CiplError.getError(nErr);
	}
	public CiplError setEventCallback(CiplCallback _delegate)
	{
		return setEventCallback(_delegate, true);
	}
	public CiplError setEventCallback(CiplCallback _delegate, boolean async)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		m_asyncNotify = async;
		uiCallback = _delegate;
		// m_notifier is never set to null in this class, so the native side gets this object and
		// eventCallback then routes by m_asyncNotify.
		int nErr = NSetEventCallback(m_manager, (null == _delegate || null != m_notifier) ? this : _delegate);

		return CiplError.getError(nErr);
	}
	public CiplError setWindow(String strName, Object hWnd)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		int nErr = NSetWindow(m_manager, strName, hWnd);

		return CiplError.getError(nErr);
	}
	public CiplError setDisplayWindow(String _name, String strName, Object hWnd)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}
		int nErr = NSetDisplayWindow(_name, m_manager, strName, hWnd);

		return CiplError.getError(nErr);
	}
	public CiplError setWindow(String _name, String strName)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}

		// Sends a text command to session _name, e.g. strName "main" gives "sethwnd internal
		// main".
		String strArg = "sethwnd internal " + strName;

		String[] ar = execute(_name, strArg);

		return convertReturnToError(ar);
	}
	public String getMgrEnv(String _name)
	{
		if (0 == m_manager) {
			return null;
		}

		return NGetMgrEnv(m_manager, _name);
	}
	public CiplError setMgrEnv(String _name, String _value)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}

		int nErr = NSetMgrEnv(m_manager, _name, _value);

		return CiplError.getError(nErr);
	}
	public CiplError createSession(String _name, int _role)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}

		int nErr = NCreateSession(m_manager, _name, _role);

		return CiplError.getError(nErr);
	}
	public CiplError destroySession(String _name)
	{
		if (0 == m_manager) {
			return CiplError.CI_EUNEXPECTED;
		}

		int nErr = NDestroySession(m_manager, _name);

		return CiplError.getError(nErr);
	}
	public String[] execute(String _name, String _command)
	{
		if (0 == m_manager) {
			// Same shape as a native result: element 0 holds an error name, which
			// convertReturnToError reads.
			return new String[] {CiplError.CI_EUNEXPECTED.errname(), "", ""};
		}
		return NExecute(m_manager, _name, _command);
	}
	public CiplError convertReturnToError(String[] strRet)
	{
		// Null means no result at all; a null or empty name in element 0 means success, and any
		// other name maps through CiplError.getError, with unknown names giving CI_EUNKNOWN.
		if (null == strRet) {
			return CiplError.CI_EFAIL;
		}
		if (null == strRet[0] || 0 == strRet[0].length()) {
			return CiplError.CI_SOK;
		}
		return CiplError.getError(strRet[0]);
	}
	///////   Exported API   End   ///////
	
	///////   Smsservice Begin   ///////
	private CiSmsRegisterResult m_smsreglib = null;
	/**
	 * Holds the last registration error and status written by onFinished and onStatus.
	 */
	private class CiSmsRegisterResult extends CiSmsRegisterLibrary {
		boolean verified = false;
		boolean resultPass = false;
		public boolean registerPass()
		{
			// Counts as passed until onStatus has run once; after that it follows the reported
			// status.
			if (verified) {
				return resultPass;
			}
			return true;
		}

		int errorCode = 0;
		String errorDescription = "";

		public CiSmsRegisterResult(Object _reg) {
			super(_reg);
		}

		/**
		 * Codes shared with CiplTunerType and passed to setTunerType.
		 */
		public static final int CIPL_TUNER_TYPE_NONE = -101;
		public static final int CIPL_TUNER_TYPE_UNKNOWN = -1;
		public static final int CIPL_TUNER_TYPE_INTEGRATED = 0;
		public static final int CIPL_TUNER_TYPE_USB = 1;
		public static final int CIPL_TUNER_TYPE_WIRELESS = 2;
		public static final int CIPL_TUNER_TYPE_STREAMING = 104;
		public static final int CIPL_TUNER_TYPE_FILE = 105;
	}
	private Object m_context = null;
	/**
	 * A null number only asks for the current registration status; otherwise a verification code
	 * is requested for the number. Either way a non-zero start result is returned as an error, and
	 * the outcome arrives later through onFinished or onStatus.
	 */
	public CiplError registerPhoneNum(String tuner, String _phoneNumber) 
	{
		if (!prepareSmsRegister(m_context, tuner)) {
			return CiplError.CI_ELICENSE;
		}
		if (null == _phoneNumber) {
			int nresult = m_smsreglib.checkSmsRegisterStatusAsync(this);
			if (0 != nresult) {
				return CiplError.getError(nresult);
			}
		} else {
			m_smsreglib.setPhoneNumber(_phoneNumber);
			int nresult = m_smsreglib.requestSMSVerificationCodeAsync(this);
			if (0 != nresult) {
				return CiplError.getError(nresult);
			}
		}

		return CiplError.CI_SOK;
	}

	/**
	 * Maps tuner type names, matched without regard to case, to their codes and back, falling back
	 * to CIPL_TUNER_UNKNOWN (code -1) when nothing matches.
	 */
	public enum CiplTunerType {
		CIPL_TUNER_NONE("None",		CiSmsRegisterResult.CIPL_TUNER_TYPE_NONE),
		CIPL_TUNER_UNKNOWN("Unknown",	CiSmsRegisterResult.CIPL_TUNER_TYPE_UNKNOWN),
		CIPL_TUNER_INTEGRATED("Integrated",	CiSmsRegisterResult.CIPL_TUNER_TYPE_INTEGRATED),
		CIPL_TUNER_USB("USB",		CiSmsRegisterResult.CIPL_TUNER_TYPE_USB),
		CIPL_TUNER_WIRELESS("Wireless",	CiSmsRegisterResult.CIPL_TUNER_TYPE_WIRELESS),
		CIPL_TUNER_STREAMING("Streaming",	CiSmsRegisterResult.CIPL_TUNER_TYPE_STREAMING),
		CIPL_TUNER_FILE("File",	CiSmsRegisterResult.CIPL_TUNER_TYPE_FILE);
		;

		private final String typeName;
		private final int typeCode;
		CiplTunerType(String name, int code)
		{
			typeName = name;
			typeCode = code;
		}
		public int typeCode()
		{
			return typeCode;
		}
		public String typeName()
		{
			return typeName;
		}

		public static int getCode(String _name)
		{
			for (CiplTunerType tt : values()) {
				if (tt.typeName.equalsIgnoreCase(_name)) {
					return tt.typeCode;
				}
			}
			return CIPL_TUNER_UNKNOWN.typeCode();
		}
		public static String getName(int _code)
		{
			for (CiplTunerType tt : values()) {
				if (tt.typeCode == _code) {
					return tt.typeName;
				}
			}
			return CIPL_TUNER_UNKNOWN.typeName();
		}
		public static CiplTunerType getTunerType(String _name)
		{
			for (CiplTunerType tt : values()) {
				if (tt.typeName.equalsIgnoreCase(_name)) {
					return tt;
				}
			}
			return CIPL_TUNER_UNKNOWN;
		}
		/**
		 * Looks up a tuner type by code, despite the name; e.g. 104 gives CIPL_TUNER_STREAMING and
		 * 3 gives CIPL_TUNER_UNKNOWN.
		 */
		public static CiplTunerType getError(int _code)
		{
			for (CiplTunerType tt : values()) {
				if (tt.typeCode == _code) {
					return tt;
				}
			}
			return CIPL_TUNER_UNKNOWN;
		}
	}
	private CiplTunerType getTunerType(String _tuner)
	{
		if (0 == m_manager || null == _tuner) {
			return CiplTunerType.CIPL_TUNER_UNKNOWN;
		}

		String arg = "get tunertype";
		// ret[0] carries the error name and ret[1] a blob whose first cell is the type name, e.g.
		// "usb" gives CIPL_TUNER_USB; an empty blob yields a null cell, which matches no name and
		// gives CIPL_TUNER_UNKNOWN.
		String[] ret = NExecute(m_manager, _tuner, arg);
		CiplError tuner_error = CiplError.getError(ret[0]);
		if (tuner_error.succeeded()) {
			CSplitBlob tuner = new CSplitBlob(ret[1], m_escape);
			String name = tuner.getItem(0, 0);
			return CiplTunerType.getTunerType(name);
		}
		return CiplTunerType.CIPL_TUNER_UNKNOWN;
	}

	private boolean prepareSmsRegister(Object _context, String _tuner)
	{
		// Created once with whatever m_context holds at that moment; a later openManager does not
		// update it.
		if (null == m_smsreglib) {
			m_smsreglib = new CiSmsRegisterResult(_context);
		}
		if (0 == m_manager) {
			return false;
		}

		CiplTunerType tuner_type = getTunerType(_tuner);
		m_smsreglib.setTunerType(tuner_type.typeCode());

		String oemid = getOEMId(_tuner);
		if (null == oemid) {
			return false;
		}

		return m_smsreglib.setOemId(oemid);
	}

	@Override
	public void onFinished(int _errorCode, String _errorDes) {
		m_smsreglib.errorCode = _errorCode;
		m_smsreglib.errorDescription = _errorDes;
		String[] sms_msg = {"", ""};
		if (0 == _errorCode) {
			sms_msg[1] = "CIPL_SDK_RegisterSuccess\t" + _errorCode + "\t" + _errorDes;
		} else {
			sms_msg[1] = "CIPL_SDK_RegisterFailed\t" + _errorCode + "\t" + _errorDes;
		}
		eventCallback(sms_msg);
	}

	@Override
	public void onStatus(int _errorCode, String _errorDes, int _status, String _description) {
		m_smsreglib.errorCode = _errorCode;
		m_smsreglib.errorDescription = _errorDes;
		if (0 != _errorCode) {
			String[] sms_msg = {"", ""};
			sms_msg[1] = "CIPL_SDK_RegisterFailed\t" + _errorCode + "\t" + _errorDes;
			eventCallback(sms_msg);
		}
		m_smsreglib.verified = true;
		if (0 == _status) {
			m_smsreglib.resultPass = true;
		} else {
			m_smsreglib.resultPass = false;
		}

		String[] sms_msg = {"", ""};
		sms_msg[1] = "CIPL_SDK_RegisterStatus\t" + _status + "\t" + _description;
		eventCallback(sms_msg);
	}

	///////   Version Begin   ///////
	private CiVersionResult m_versionlib = null;
	private class CiVersionResult extends VersionManager
	{
		boolean isRetrieving = false;
		boolean isRetrieved = false;
		int errorCode = 0;
		String description = "";

		public CiVersionResult(Object _reg) {
			super(_reg);
		}
	}

	public boolean retrieveVersionInfo(String _tuner, String _appId)
	{
		if (null == m_versionlib) {
			m_versionlib = new CiVersionResult(m_context);
		}
		// Only one version request is in flight at a time. isRetrieving is cleared in
		// onVersionCheckFinished, or at once when the request fails to start.
		if (null != m_versionlib && 0 != m_manager && !m_versionlib.isRetrieving) {
			String parameters = null;
			String oemid = getOEMId(_tuner);
			// With the fixed OEM id and appId "abc", the parameters become
			// "oemid:OemId;appid:abc".
			if (null != _appId) {
				String strAppId = "appid:" + _appId;
				parameters = oemid + ";" + strAppId;
			} else {
				parameters = oemid;
			}
			m_versionlib.setParameters("oemid:" + parameters);
			m_versionlib.isRetrieving = true;
			int nresult = m_versionlib.getVersionAynsc(this);
			if (0 != nresult) {
				// No callback follows an immediate error.
				m_versionlib.isRetrieving = false;
			}
			return (0 == nresult);
		}
		return false;
	}

	@Override
	public void onVersionCheckFinished(int _errorCode, String _errorDes) {
		m_versionlib.errorCode = _errorCode;
		m_versionlib.description = _errorDes;
		String[] sms_msg = {"", ""};
		if (0 == _errorCode) {
			sms_msg[1] = "CIPL_SDK_VersionStr\t" + _errorDes;
			m_versionlib.isRetrieved = true;
		} else {
			sms_msg[1] = "CIPL_SDK_VersionErr\t" + _errorCode;
		}
		eventCallback(sms_msg);
		// Cleared only after the event is posted, so a new request cannot start while this result
		// is being delivered.
		m_versionlib.isRetrieving = false;
	}

	///////   Channel Info Begin   ///////
	private CiChannelInfoResult m_channelCollector = null;
	private class CiChannelInfoResult extends CiChannelCollector
	{
		boolean isRetrieving = false;
		boolean isRetrieved = false;
		int errorCode = 0;
		String description = "";

		public CiChannelInfoResult(Object _reg) {
			super(_reg);
		}
	}

	public boolean isChannelInfoUploaded(String _tuner, String _channel)
	{
		if (null == m_channelCollector) {
			m_channelCollector = new CiChannelInfoResult(m_context);
		}
		// True only means the request started; the answer comes through onCommandFinished.
		int nResult = m_channelCollector.checkExistsAsync(_channel, this);
		return (0 == nResult);
	}
	public boolean uploadChannelInfo(String _tuner, String _channel)
	{
		if (null == m_channelCollector) {
			m_channelCollector = new CiChannelInfoResult(m_context);
		}
		int nResult = m_channelCollector.uploadAsync(_channel, this);
		return (0 == nResult);
	}

	@Override
	public void onCommandFinished(String _command, String _errorCode, String _path, String _value) {
		// Results with any null field, an error code that is not an integer, or an unknown command
		// are dropped without an event.
		if (null == _command || null == _errorCode || null == _path || null == _value) {
			return;
		}
		int nErrCode = 0;
		try {
			nErrCode = Integer.valueOf(_errorCode);
		} catch (NumberFormatException e) {
			return;
		}
		String[] sms_msg = {"", ""};

		if (_command.equals("is_channel_info_exists")) {
			if (0 == nErrCode) {
				// On success the event carries _value; on failure it carries the error code text
				// instead.
				sms_msg[1] = "CIPL_SDK_CheckChannelInfoExists\t" + _value;
			} else {
				sms_msg[1] = "CIPL_SDK_CheckChannelInfoExists\t" + _errorCode;
			}
		} else if (_command.equals("upload_channel_info")) {
			sms_msg[1] = "CIPL_SDK_ChannelInfoUpload\t" + _errorCode;
		} else {
			return;
		}
		eventCallback(sms_msg);
	}
	///////   General Function   ///////
	public static void printBlob(String blob)
	{
		CSplitBlob splBlob = new CSplitBlob(blob);
		splBlob.print();
	}
	public static void printBlob(String blob, char cell)
	{
		CSplitBlob splBlob = new CSplitBlob(blob, cell);
		splBlob.print();
	}
	private String getOEMId(String _tuner)
	{
		// Returns the same string for every tuner, and getTunerType is not consulted.
		return "OemId";
	}
}
