/*
 * Wraps the Cipl TV SDK behind a process-wide singleton: getInstance(Context) copies font and
 * config assets, loads the SDK library, opens its manager, registers this object as the callback
 * and creates one named session. Tuners and channels are parsed from row/column blobs into static
 * lists. A tuner becomes current only when activateTuner opens its device source and a later
 * CIPL_TVC_InitialEnd event reports success; the USB tuner also needs its Bridge started first.
 * Most session methods refuse to run until mCipl and mCiplSession exist. SDK callbacks update the
 * shared tuner and time-offset state, then pass events, subtitle bitmaps and video frames on to
 * registered listeners.
 */
package com.ly.sbtvd.D203player.cipl;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.Surface;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;
import com.soldalio.cipl.CiplSession;
import com.soldalio.licenseserverlibrary.VerificationManager;
import com.soldalio.usbtuner.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds its SDK state in static fields shared by every caller, while the listener lists belong to
 * the single instance created by getInstance.
 */
public class CiplContainer implements CiplCallback {
	/**
	 * Return values of convertTunerType, which usbTunerOperation passes as the tuner type to
	 * Bridge.Init; -1 means the device type string matched none of the five names.
	 */
	public static final int TUNER_TYPE_ERROR = -1;
	public static final int TUNER_TYPE_DVBT2 = 0;
	public static final int TUNER_TYPE_DVBT = 1;
	public static final int TUNER_TYPE_ISDBT = 2;
	public static final int TUNER_TYPE_ATSC = 3;
	public static final int TUNER_TYPE_DTMB = 4;
	
	private static final String TAG = "CiplContainer";
	/**
	 * Created on the first getInstance(Context) call and kept even if SDK initialization then
	 * fails, so the no-argument getInstance can still return it.
	 */
	private static CiplContainer mInstance = null;
	/**
	 * Non-null only between a successful initCiplSdk and deinitCipl; getInstance(Context)
	 * reinitializes whenever it is null, and most methods check it together with mCiplSession.
	 */
	private static Cipl mCipl = null;
	private static CiplSession mCiplSession = null;
	/**
	 * Static and handed out by reference from getTunerList, so callers see later refreshes in the
	 * same list object.
	 */
	private static ArrayList<Tuner> mTunerList = new ArrayList<Tuner>();
    private static ArrayList<Channel> mChannelList = new ArrayList<Channel>();
	private static Context mContext = null;
	/**
	 * Used both for the CiplSession wrapper and for createSession, so the wrapper and the SDK
	 * refer to the same session.
	 */
	private static String mSessionName = "DtvSession";
	/**
	 * The same character value goes to openManager, CiplSession, CSplitBlob and CiplEvent, so
	 * every blob built or parsed here uses one value.
	 */
	private static char mEscCh = 26;
	/**
	 * Set only by eventCallback when a pending activation succeeds; it can stay set while
	 * deactivated, which lets activateCurrentTuner reopen it.
	 */
	private static Tuner mCurrentTuner = null;
	/**
	 * Set by activateTuner and moved into mCurrentTuner, or dropped, when CIPL_TVC_InitialEnd
	 * arrives; dropped at once when its source fails to open.
	 */
	private static Tuner mTunerActivating = null;
    /**
     * Set only by a successful selectChannel and cleared by a failed one; playback, recording and
     * the no-argument EPG query require it.
     */
    private static Channel mCurrentChannel = null;
    /**
     * Seconds parsed from the latest CIPL_TVC_StreamTimeGet event; each EventInfo built by
     * getEpgEventList receives the value current at that moment.
     */
    private static  int mTimeOffset = 0;
	
	/**
	 * Duplicates are refused by the add methods; every entry receives each SDK event after the
	 * container has updated its own state.
	 */
	ArrayList<ciplEventListener> mEventListeners = new ArrayList<ciplEventListener>();
	ArrayList<ciplSubtitleListener> mSubtitleListeners = new ArrayList<ciplSubtitleListener>();

	/**
	 * Creates the instance on the first call and initializes the SDK when mCipl is null. Returns
	 * null when the context is null or initialization fails, and returns the existing instance
	 * without touching the context once the SDK is up.
	 */
	public static CiplContainer getInstance(Context context)
	{
		if(null == mInstance){
			mInstance = new CiplContainer();
			if(null == mInstance) return null;
		}
		if(null == mCipl){
			if(context == null) {
				return null;
			}
			mContext = context;
			makeAssetsCopies();
			// The library path gets a trailing slash, for example "<nativeLibraryDir>/", before it
			// is passed to loadLibrary.
			boolean isOk = initCiplSdk(mInstance, context.getApplicationInfo().nativeLibraryDir + "/");
			if (!isOk) {
				return null;
			}
		}
		return mInstance;
	}

	public static CiplContainer getInstance() {
		return mInstance;
	}

	/**
	 * Runs the SDK setup steps in order, throwing on the first failed CiplError. The catch block
	 * tears the manager down and nulls mCipl and mCiplSession so a later getInstance(Context)
	 * starts again from step 1. Returns true on success.
	 */
	private static boolean initCiplSdk(CiplContainer callbackInstance,
			String appLibDir)
	{
		Log.i(TAG, "-> initCiplSdk(appLibDir=\"" + appLibDir + "\")");
    	
    	try {
    		// Initialization happens only while mCipl is null; a second call skips straight to the
    		// verification setup.
    		if(null == mCipl)
    		{
    			CiplError err;
    			
    			// 1) create Cipl instance
    	    	mCipl = new Cipl();
    	    	
    	    	// 2) load Cipl dynamic link library
    			err = mCipl.loadLibrary(appLibDir);
    			if(err.failed()) {
    				String message = "Cipl.loadLibrary(\"" + appLibDir + "\") failed. err=" + err.errname();
    				throw new Exception(message);
    			}
    			// 3) crete Cipl manager object
    			err = mCipl.createManager();
    			if(err.failed()) {
    				String message = "Cipl.createManager() failed. err=" + err.errname();
    				throw new Exception(message);
    			}
    			// 4) open Cipl manager
    			err = mCipl.openManager(0, mEscCh);
    			if(err.failed()) {
    				String message = "Cipl.openManager(0, " + mEscCh + ") failed. err=" + err.errname();
    				throw new Exception(message);
    			}
    			// 5) register Cipl asynchronous event callback interface
    			err = mCipl.setEventCallback(callbackInstance);
    			if(err.failed()) {
    				String message = "Cipl.setEventCallback() failed. err=" + err.errname();
    				throw new Exception(message);
    			}
    			// 6) create Cipl session object
    			mCiplSession = new CiplSession(mSessionName, mCipl, mEscCh);
    			// 7) create a session in Cipl
    			err = mCipl.createSession(mSessionName, 0);
    			if(err.failed()) {
    				String message = "Cipl.createSession(\"" + mSessionName + "\", 0) failed. err=" + err.errname();
    				throw new Exception(message);
    			}
    			// 8) set some session required parameters
				mCiplSession.setCachePath(mContext.getFilesDir().getAbsolutePath());
				// 9) log license information
				CSplitBlob showInfo = mCiplSession.show("license");
				// Logs each column of row 0 of the license blob. When there are more than four
				// columns, column 4 is split on ':' and the part after the first colon is logged
				// as the expiration time.
				if(showInfo != null) {
					Log.v(TAG, "Cipl SDK license information: ");
					int infoCnt = showInfo.getNumberCols(0);
					String[] split;
					for(int i=0; i<infoCnt; i++) {
						Log.v(TAG, showInfo.getItem(0, i));
					}
					if(infoCnt > 4) {
						split = showInfo.getItem(0, 4).split(":");
						Log.i(TAG, "Expiration time: " + split[1]);
					}
				}
				Log.i(TAG, "<- initCiplSdk() succeeded.");
    		} else
    		{
    			Log.i(TAG, "<- initCiplSdk() ignored, CiplSdk already initialized.");
    		}
			// Runs on both the fresh and the already-initialized path, and only logs the
			// verification result; it does not affect the return value.
			VerificationManager.init(mContext, new VerificationManager.VerifyListener() {
				@Override
				public void onVerifySuccess(String message) {
					Log.d(TAG, "[onVerifySuccess] " + message);
				}

				@Override
				public void onVerifyFailure(int errorCode, String message) {
					Log.e(TAG, "[onVerifyFailure] " + message);
				}
			});
        	return true;
    	}
    	catch (Exception e) {
    		// Any exception thrown by the steps above, including the messages built from
    		// err.errname(), ends up here.
    		Log.e(TAG, e.getMessage());
			if(mCipl != null) {
				mCipl.closeManager();
				mCipl.destroyManager();
				mCipl.freeLibrary();
				mCipl = null;
			}
			mCiplSession = null;
    		Log.e(TAG, "<- initCiplSdk() failed!");
    		return false;
    	}
	}
	
	/**
	 * The current tuner is deactivated first because deactivateCurrentTuner needs mCipl and
	 * mCiplSession, which become unusable once the manager is closed below. Afterwards the
	 * session, pending tuner and current channel are dropped; the tuner and channel lists are
	 * kept.
	 */
	public static void deinitCipl()
	{
		if(null != mCurrentTuner) {
			deactivateCurrentTuner();
			mCurrentTuner = null;
		}
		
		if(null != mCipl) {
	    	// 1) close Cipl manager
			mCipl.closeManager();
	    	
	    	// 2) destroy Cipl manager object
			mCipl.destroyManager();
	    	
	    	// 3) free Cipl dynamic link library
			mCipl.freeLibrary();
			
			mCipl = null;
		}
		boolean isUsbTuner = mCurrentTuner != null && mCurrentTuner.getName().equals("Soldalio USB Tuner");
		if(isUsbTuner) {
			Bridge.getBridge().DeInit();
		}
		mCiplSession = null;
		mTunerActivating = null;
		mCurrentChannel = null;
	}
	
	/**
	 * Does nothing without a context. Both folders are copied into getFilesDir(), where
	 * activateTuner later points subtitlefontpath and configpath.
	 */
	private static void makeAssetsCopies()
	{
		if (null == mContext)
			return;
		
		// Make copies of Asset Files to the app's files directory
		copyAssetsFolder(mContext.getFilesDir().getAbsolutePath(), "font", mContext.getAssets());
		copyAssetsFolder(mContext.getFilesDir().getAbsolutePath(), "cfg",  mContext.getAssets());
	}
	
	/**
	 * Copies each asset listed directly under srcDirName into targetPath/srcDirName/ and returns
	 * that folder path with a trailing separator, for example "<filesDir>/font/". When the folder
	 * already exists as a directory, nothing is copied and the path is returned at once. A failed
	 * copy of one file is logged and the loop goes on to the next file.
	 */
	public static String copyAssetsFolder(String targetPath, String srcDirName, 
			AssetManager assets)
	{
		final String targetPathWithName = new String(targetPath + File.separator + srcDirName + File.separator); 
		final File targetFolder = new File(targetPathWithName);
		
		// Existing copies are never refreshed, even if the assets have changed since the folder
		// was first created.
		if (targetFolder.exists() && targetFolder.isDirectory()) {
			return targetPathWithName;
		}
		
		targetFolder.mkdir();
		
        String assetsList[] = null;
		try {
			assetsList = assets.list(srcDirName);
		} catch (IOException e) {
			Log.e(TAG, "Failed to get asset file list.", e);
		}
		
        // assets.list names only the entries directly inside srcDirName, so each one is opened as
        // srcDirName/filename.
        for (int i = 0, j = assetsList.length; i < j; i++) {
        	String filename = assetsList[i];
        	try {
        		InputStream in = assets.open(srcDirName + File.separator + filename);
        		File outFile = new File(targetPathWithName + filename);
	        	OutputStream out = new FileOutputStream(outFile);
	            copyFile(in, out);
	            in.close();
	            out.flush();
	            out.close();
        	} catch (IOException e) {
        		Log.e(TAG, "Failed to copy asset file: " + targetPathWithName + filename, e);
        	}
        }
		
        return targetPathWithName;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. The caller owns the streams, so they are
	 * neither flushed nor closed here.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Queries the SDK only while the list is empty, so a tuner added later shows up only through
	 * an explicit updateTunerList call.
	 */
	public ArrayList<Tuner> getTunerList() {
		if(0 == mTunerList.size()) updateTunerList();
		return mTunerList;
	}
	
	/**
	 * Rebuilds mTunerList from the "show device" result and returns its size, or -1 when the SDK
	 * is not initialized.
	 */
	public int updateTunerList()
	{
		if(null == mCipl){
			Log.e(TAG, "updateTunerList() cannot proceed: Cipl SDK is not initialized.");
			return -1;
		}
		// Update tuner list
		Log.v(TAG, "Updating tuner list:");
		String[] result = mCipl.execute(null, "show device");
		// result[1] carries the device blob. When it is missing or empty, the old list is kept as
		// it is and its size is returned.
		if(result.length>1 && result[1]!=null && !result[1].equals("")) {
			mTunerList.clear();
			CSplitBlob deviceBlob = new CSplitBlob(result[1], mEscCh);
			int tunerCnt = deviceBlob.getNumberRows();
			String name, type;
			// A tuner's device index is its row number in the blob. Column 1 gives its name and
			// column 4 its type; for example row 2 becomes index 2 and is opened later as source
			// "2".
			for(int i=0; i<tunerCnt; i++) {
				name = deviceBlob.getItem(i, 1);
				type = deviceBlob.getItem(i, 4);
				Log.v(TAG, "  Tuner: name-\"" + name + "\", " +
						"index-" + i + ", type-" + type);
				mTunerList.add(new Tuner().setName(name).setDeviceIndex(i).setDeviceType(type));
			}
		}
		Log.v(TAG, "Totally " + mTunerList.size() + " tuners are found.");
		return mTunerList.size();
	}
	
	/**
	 * Linear search of the cached list without a refresh; returns null when no tuner has that
	 * index.
	 */
	public Tuner getTuner(int deviceIndex) {
		for(Tuner tuner : mTunerList) {
			if(tuner.getDeviceIndex() == deviceIndex) {
				return tuner;
			}
		}
		Log.e(TAG, "getTuner() failed, requested device index(" + deviceIndex + ") doesn't exist.");
		return null;
	}
	
	public static Tuner getCurrentTuner() {
		return mCurrentTuner;
	}
	
	/**
	 * Returns -1 on error and 1 otherwise, including when the tuner is already current and active
	 * and nothing is done. This method never sets mCurrentTuner itself. The tuner stays pending in
	 * mTunerActivating until eventCallback receives CIPL_TVC_InitialEnd, or until openSource fails.
	 */
	public int activateTuner(int deviceIndex)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "activateTuner() cannot proceed: Cipl SDK is not initialized.");
			return -1;
		}

		// The index must exist in the cached list, so getTunerList or updateTunerList has to have
		// run before this call.
		Tuner tiTuner = getTuner(deviceIndex);
		if(tiTuner == null) {
			Log.e(TAG, "activateTuner() failed: deviceIndex=" + deviceIndex + " is invalid.");
			return -1;
		}
		// 2) deactivate previous one
		if((null != mCurrentTuner) && (mCurrentTuner.equals(tiTuner) == false)) {
			// A different tuner that is already inactive needs no closeSource; if deactivation
			// fails, the new tuner is not started at all.
			if(mCurrentTuner.isActivated()) {
				if(deactivateCurrentTuner() < 0) {
					Log.e(TAG, "activateTuner() failed: failed to deactivate current tuner.");
					return -1;
				}
			}
		}
		// 3) activate current
		if(null == mCurrentTuner || 
				mCurrentTuner.equals(tiTuner) == false || 
				!mCurrentTuner.isActivated()) {
			// 3.1) activate and wait for the tuner
			Log.i(TAG, "Activate tuner: " + tiTuner.toString() + ".");
			// Set before usbTunerOperation because that method compares the new tuner against
			// mCurrentTuner, which still holds the previous tuner at this point.
			mTunerActivating = tiTuner;

			boolean result = usbTunerOperation(tiTuner);
			if(!result) {
				Log.e(TAG, "activateTuner() failed: usbTunerOperation() failed.");
				return -1;
			}
			
			CiplError err;
			// The device index is passed as text, for example index 1 becomes source "1".
			err = mCiplSession.openSource("device", String.valueOf(tiTuner.getDeviceIndex()));
			if(err.failed()) {
				Log.e(TAG, "Cannot open source: " + err.errname() + ", source : device.");
				// Undo usbTunerOperation and the pending tuner, as no InitialEnd will come.
				if(tiTuner.getName().equals("Soldalio USB Tuner")) Bridge.getBridge().DeInit();
				mTunerActivating = null;
				return -1;
			}
			mCiplSession.waitFor("device");
			// 3.2) set some session required parameters
			mCiplSession.setCachePath(mContext.getFilesDir().getAbsolutePath());
			// getISO3Language gives a three-letter code, for example "eng" for an English locale.
			mCiplSession.setString("languagecode", 
					mContext.getResources().getConfiguration().locale.getISO3Language());
			mCiplSession.setString("subtitleoutput", "argb8888");
			// Both paths match the folders that copyAssetsFolder creates in getFilesDir(),
			// including the trailing slash.
			mCiplSession.setString("subtitlefontpath", mContext.getFilesDir().getAbsolutePath() + "/font/");
			mCiplSession.setString("configpath", mContext.getFilesDir().getAbsolutePath() + "/cfg/");
		}
		return 1;
	}

	/**
	 * Reopens the source of the tuner that is already current. Unlike activateTuner, it marks the
	 * tuner activated at once and does not start the USB bridge. Returns 0 on success or when the
	 * tuner is already active, and -1 when there is no SDK or no current tuner.
	 */
	public static int activateCurrentTuner()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "activateCurrentTuner() cannot proceed: Cipl SDK is not initialized.");
			return -1;
		}

		// 1) check if there is a tuner selected
		if(null == mCurrentTuner) {
			Log.e(TAG, "activateCurrentTuner() failed, no tuner is selected.");
			return -1;
		}
		if(mCurrentTuner.isActivated()) {
			Log.i(TAG, "activateCurrentTuner() ignored, current tuner is already activated.");
			return 0;
		}

		// 2) activate current tuner
		CiplError err;
        // mTunerActivating is null on this path, so the CIPL_TVC_InitialEnd that follows leaves
        // the tuner fields unchanged.
        err = mCiplSession.openSource("device", String.valueOf(mCurrentTuner.getDeviceIndex()));
        if(err.failed()) {
            Log.e(TAG, "Cannot open source: " + err.errname() + ", source : device.");
            return -1;
        }
        mCiplSession.waitFor("device");
        // 3.2) set some session required parameters
        mCiplSession.setCachePath(mContext.getFilesDir().getAbsolutePath());
        // Only the cache path, language and subtitle output are set here; the font and config
        // paths set by activateTuner are not repeated.
        mCiplSession.setString("languagecode",
                mContext.getResources().getConfiguration().locale.getISO3Language());
        mCiplSession.setString("subtitleoutput", "argb8888");
		mCurrentTuner.activate();
		return 0;
	}

	/**
	 * Returns 0 when there is nothing to do (no current tuner, or it is already inactive) and -1
	 * when the SDK is missing or closeSource fails. It keeps mCurrentTuner selected, so the tuner
	 * can be reopened later.
	 */
	public static int deactivateCurrentTuner()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "deactivateCurrentTuner() cannot proceed: Cipl SDK is not initialized.");
			return -1;
		}

		// 1) check if there is a tuner selected
		if(null == mCurrentTuner) {
			Log.i(TAG, "deactivateCurrentTuner() ignored, no tuner is selected.");
			return 0;
		}
			
		// 2) the tuner is activated?
		if(!mCurrentTuner.isActivated()) {
			Log.i(TAG, "deactivateCurrentTuner() ignored, current tuner is already deactivated.");
			return 0;
		}
		// 3) deactivate the current tuner
		Log.i(TAG, "Deactivate tuner: " + mCurrentTuner.toString() + ".");
		// When closeSource fails, the tuner stays flagged as activated and the bridge is left
		// running.
		CiplError cErr = mCiplSession.closeSource();
		if(cErr.failed()) {
			Log.e(TAG, "closeSource() failed: " + cErr.errname() + ".");
			return -1;
		}
		// 4) close the current tuner
		boolean isUsbTuner = mCurrentTuner != null && mCurrentTuner.getName().equals("Soldalio USB Tuner");
		// The bridge is stopped only after the source is closed, and only for the tuner whose name
		// equals the USB tuner string.
		if(isUsbTuner) {
			Bridge.getBridge().DeInit();
		}
		// 5) update activation flags
		mCurrentTuner.deactivate();
		return 0;
	}
	
	/**
	 * Starts the USB bridge when moving from a non-USB tuner to the USB tuner, or to the USB tuner
	 * when the previous tuner is the USB one but is no longer activated (deactivateCurrentTuner has
	 * already stopped the bridge in that case). Stops the bridge when moving from the USB tuner to
	 * another tuner. USB to an active USB tuner does nothing. A null tuner returns true.
	 */
	protected boolean usbTunerOperation(Tuner tuner) {
		// A null tuner skips all bridge work. The name comparison is exact and case-sensitive.
		if(tuner == null) {
			return true;
		}
		boolean preIsUsbTuner = mCurrentTuner != null && mCurrentTuner.getName().equals("Soldalio USB Tuner");
		boolean curIsUsbTuner = tuner.getName().equals("Soldalio USB Tuner");
		if((!preIsUsbTuner && curIsUsbTuner) ||
				(preIsUsbTuner && curIsUsbTuner && !mCurrentTuner.isActivated())) {
			 UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
			 // The device type string selects the Bridge tuner type, for example "DVB-T2" becomes
			 // TUNER_TYPE_DVBT2 (0).
			 int tunerType = convertTunerType(tuner.getDeviceType());
			 boolean ret = Bridge.getBridge().Init(manager, mContext, 0, tunerType);
			 if(!ret) {
				 Log.e(TAG, "USB tuner init failed: Bridge.Init() failed.");
				 return false;
			 }
			 // Any negative CheckDevice result undoes the Init just performed, so a failed start
			 // leaves the bridge stopped.
			 int retcode = Bridge.getBridge().CheckDevice(manager);
			 if(retcode < 0) {
				 Log.e(TAG, "USB tuner init failed: Bridge.CheckDevice() failed, ret=" + retcode + ".");
				 Bridge.getBridge().DeInit();
				return false;
			}
		} else if(preIsUsbTuner && !curIsUsbTuner) {
			Bridge.getBridge().DeInit();
		}
		return true;
	}

	/**
	 * Activates the current tuner first if it is inactive, then sends one command built from the
	 * three numbers. For example (474000, 858000, 8000, false) sends "startscan 474000 858000
	 * 8000", and bRescan swaps in "startrescan". Results arrive through eventCallback and are not
	 * returned here.
	 */
	public void startScan(int startFreq, int endFreq, int freqInterval, boolean bRescan)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "startScan() cannot proceed: Cipl SDK is not initialized.");
			return;
		}
		// 1) check if there is a tuner selected
		if(null == mCurrentTuner) {
			Log.e(TAG, "startScan() cannot proceed: No tuner is selected.");
			return;
		}
		// 2) check if tuner is activated
		if(!mCurrentTuner.isActivated()) {
			// A static method called through the instance; its return value is not checked before
			// the scan command is sent.
			this.activateCurrentTuner();
		}
		// 3) start the scan
		if(bRescan) {
			mCiplSession.execute("startrescan " + startFreq + " " + endFreq + " " + freqInterval);
		} else {
			mCiplSession.execute("startscan " + startFreq + " " + endFreq + " " + freqInterval);
		}
	}
	
	/**
	 * For most tuners the argument is sent unchanged as the whole session command.
	 */
	public void startScan(String szDeviceType)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "startScan() cannot proceed: Cipl SDK is not initialized.");
			return;
		}
		// 1) check if there is a tuner selected
		if(null == mCurrentTuner) {
			Log.e(TAG, "startScan() cannot proceed: No tuner is selected.");
			return;
		}
		// 2) check if tuner is activated
		if(!mCurrentTuner.isActivated()) {
			this.activateCurrentTuner();
		}
		// 3) start the scan
		String strCommand = szDeviceType;
		// For the tuner whose name equals the file tuner string, the argument is wrapped, for
		// example "x.ts" becomes "startscan file x.ts".
		if(mCurrentTuner.getName().equals("Soldalio File Tuner")) {
			strCommand = "startscan file " + szDeviceType;
		}
		mCiplSession.execute(strCommand);
	}
	
	public void stopScan()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "stopScan() cannot proceed: Cipl SDK is not initialized.");
			return;
		}
		// Has no tuner or channel check; only the SDK must be initialized.
		mCiplSession.stopScan();
	}
	
	/**
	 * Points the session cache path at szFilePath and stores the scan results there. The cache
	 * path stays at szFilePath afterwards until activateTuner or activateCurrentTuner sets it
	 * again.
	 */
	public boolean saveScan(String szFilePath)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "saveScan() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		Log.i(TAG, "storeScan(), setCachePath = \"" + szFilePath + "\".");
		mCiplSession.setCachePath(szFilePath);
		CiplError cErr = mCiplSession.storeScan();
		if(cErr.failed()) {
			Log.e(TAG, "storeScan() failed: " + cErr.errname() + ".");
			return false;
		} else {
			Log.i(TAG, "storeScan() succeeded, save path is \"" + szFilePath + "\".");
		}
		return true;
	}
	
	public boolean loadScan(String szFilePath)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "loadScan() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		Log.i(TAG, "restoreScan(), setCachePath = \"" + szFilePath + "\".");
		// restoreScan reads from the cache path, so it has to be set before the call.
		mCiplSession.setCachePath(szFilePath);
		CiplError cErr = mCiplSession.restoreScan();
		if(cErr.failed()) {
			Log.e(TAG, "restoreScan() failed: " + cErr.errname() + ".");
			return false;
		} else {
			Log.i(TAG, "restoreScan() succeeded, load path is \"" + szFilePath + "\".");
		}
		return true;
	}
	
	/**
	 * Clears the cached list first, so a null blob leaves it empty and returns 0; returns -1 only
	 * when the SDK is missing.
	 */
	public int updateChannelList()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "updateChannelList() cannot proceed: Cipl SDK is not initialized.");
			return -1;
		}

		// Update channel list
		Log.v(TAG, "Updating channel list:");
		mChannelList.clear();
		CSplitBlob channelBlob = mCiplSession.show("service");
		Log.d(TAG,"channelData:"+channelBlob);
		if(channelBlob == null) {
			return 0;
		}
		int channelCnt = channelBlob.getNumberRows();
		Log.d(TAG,"channelCnt:"+channelCnt);
		Channel channel;
		for(int i=0; i < channelCnt; i++) {
			// A channel's ID is its row number in the "service" blob, and selectChannel passes
			// that ID back to the session. Row 3, for example, becomes channel 3. Columns 1, 4 and
			// 7 supply the name, constellation info and LCN.
			channel = new Channel(i);
			channel.setName(channelBlob.getItem(i, 1))
					.setConstInfo(channelBlob.getItem(i, 4))
					.setLcn(channelBlob.getItem(i, 7));
			Log.v(TAG, "  Channel: " + channel);
			mChannelList.add(channel);
		}
		Log.v(TAG, "Totally " + channelCnt + " channels are found.");
		return mChannelList.size();
	}
	
	/**
	 * Queries the SDK on every call, unlike getTunerList.
	 */
	public ArrayList<Channel> getChannelList()
	{
		updateChannelList();
		return mChannelList;
	}

	/**
	 * Searches only the cached list, so updateChannelList or getChannelList must have run since
	 * the last scan; returns null when no channel has that ID.
	 */
	public Channel getChannel(int channelId)
	{
		for(Channel channel : mChannelList) {
			if(channel.getChId() == channelId) {
				return channel;
			}
		}
		return null;
	}
	
	public boolean selectChannel(int channelId)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "selectChannel() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}

		// IDs -1 and -2 are sent as they are to pause or close the tuner, bypassing the channel
		// lookup. On success the enterbackground broadcast is sent and mCurrentChannel is left
		// unchanged.
		if(channelId==-1 || channelId==-2) {
			Log.i(TAG, String.format("Select service %d to %s tuner", channelId, (channelId==-1)?"pause":"close"));
			CiplError err = mCiplSession.select("service", channelId);
			if(err.failed()) {
				Log.e(TAG, "Tuner pause failed. error=" + err + ".");
				return false;
			}
			mContext.sendBroadcast(new Intent("com.soldalio.enterbackground"));
			return true;
		}

		// Ordinary IDs must be present in the cached channel list before the session is asked to
		// switch.
		final Channel channel = getChannel(channelId);
		if(channel == null) {
			Log.e(TAG, "selectChannel() cannot proceed: No channel has ID=" + channelId + ".");
			return false;
		}
		Log.i(TAG, "Select service: channel id=" + channelId + ".");
		CiplError err = mCiplSession.select("service", channelId);
		if(err.failed()) {
            Log.e(TAG, "selectChannel() failed. error=" + err + ".");
            // Clearing the channel on failure makes playCurrentChannel, startRecord and the EPG
            // helpers refuse until a selection succeeds.
            mCurrentChannel = null;
            return false;
		} else {
            mCurrentChannel = channel;
        }
		return true;
	}

	public static Channel getCurrentChannel()
	{
		return mCurrentChannel;
	}
	
	/**
	 * Turns video off before swapping the surface and on again afterwards. A Rect(0, 0, 1920,
	 * 1080) is sent as "0 0 1920 1080". Only a failure to set the rectangle is tolerated; any
	 * other failed step returns false.
	 */
	public boolean setVideoWindow(Surface surface, Rect winRect)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "setVideoWindow() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		CiplError err;
		// 1) set video off
		err = mCiplSession.setValue("video", 0);
		if(err.failed()) {
			Log.e(TAG, "Set video off failed, error=" + err + ".");
			return false;
		}
		// 2) set surface
		err = mCiplSession.setSurface(surface);
		if(err.failed()) {
			Log.e(TAG, "Set video window failed, error=" + err + ".");
			return false;
		}
		// 3) set its rectangle
		err = mCiplSession.setString("destrect", 
				winRect.left + " " + 
				winRect.top + " " + 
				winRect.right + " " + 
				winRect.bottom);
		// The surface is already attached, so the code goes on and turns video back on even when
		// the rectangle cannot be set.
		if(err.failed()) {
			// not fatal, continue
			Log.e(TAG, "Set video window rect(" + 
					winRect.toString() + ") failed, error=" + err + ".");
		}
		// 4) set video on
		err = mCiplSession.setValue("video", 1);
		if(err.failed()) {
			Log.e(TAG, "Set video on failed, error=" + err + ".");
			return false;
		}
		return true;
	}
	
	public boolean setVideoOn(Boolean IsVideoOn) {
		// true maps to 1 and false to 0 for the "video" value.
		int videoon = IsVideoOn?1:0;
		CiplError err = mCiplSession.setValue("video", videoon);
		if(err.failed()) {
			Log.e(TAG, "Set video on failed, error=" + err + ".");
			return false;
		}
		return true;
	}

	/**
	 * Only switches video off; the surface given to setVideoWindow is not detached.
	 */
	public boolean removeVideoWindow() {
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "removeVideoWindow() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		CiplError err;
		// 1) set video off
		err = mCiplSession.setValue("video", 0);
		if(err.failed()) {
			Log.e(TAG, "Set video off failed, error=" + err + ".");
			return false;
		}
		return true;
	}
	
	public boolean playCurrentChannel()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "playCurrentChannel() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		// Plays whatever selectChannel last chose successfully; there is no channel argument.
		if(null == mCurrentChannel) {
			Log.e(TAG, "playCurrentChannel() cannot proceed: No channel has been selected.");
			return false;
		}
		Log.i(TAG, "Execute CiplSession.play().");
		CiplError err = mCiplSession.play();
		if(err.failed()) {
			Log.e(TAG, "Play current selected channel failed, error=" + err + ".");
			return false;
		}
		return true;
	}
	
	public boolean stopCurrentChannel()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "stopCurrentChannel() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		// With no channel selected there is nothing to stop, so this counts as success.
		if(null == mCurrentChannel) {
			Log.i(TAG, "Stop current channel ignored, no current channel is selected.");
			return true;
		}
		Log.i(TAG, "Execute CiplSession.stop().");
		CiplError err = mCiplSession.stop();
		if(err.failed()) {
			Log.e(TAG, "Stop current selected channel failed, error=" + err + ".");
			return false;
		}
		return true;
	}
	
	public boolean setVideoDecoderMode(int decoderMode)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "setVideoDecoderMode() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		Log.i(TAG, "Set video decoder mode=" + decoderMode + ".");
		// The integer is passed through to "videocodecmode" without range checking.
		CiplError err = mCiplSession.setValue("videocodecmode", decoderMode);
		if(err.failed()) {
			Log.e(TAG, "Set video decoder mode=" + decoderMode + " failed, error=" + err + ".");
			return false;
		}
		return true;
	}

	public boolean setSubtitleTrack(int iSubtitleTrackIndex) {
        if(null == mCipl || null == mCiplSession){
            Log.e(TAG, "setSubtitleTrack() cannot proceed: Cipl SDK is not initialized.");
            return false;
        }

        // Every negative index is turned into -1, which both deselects the track and hides
        // subtitles. For example -5 becomes -1 with display 0, and 2 selects track 2 with display
        // 1.
        if(iSubtitleTrackIndex<0) iSubtitleTrackIndex = -1;
        Log.i(TAG, "Set subtitle track index=" + iSubtitleTrackIndex + ".");
        // The track is selected first and display is switched second; if selection fails, the
        // display flag is left unchanged.
        CiplError err = mCiplSession.select("subtitle", iSubtitleTrackIndex);
        if(err.failed()) {
            Log.e(TAG, "Set subtitle track index=" + iSubtitleTrackIndex + " failed, error=" + err + ".");
            return false;
        }

        err = mCiplSession.setValue("subtitle", (iSubtitleTrackIndex < 0)?0:1);
        if(err.failed()) {
            Log.e(TAG, "Set subtitle display=" + (iSubtitleTrackIndex >= 0) + " failed, error=" + err + ".");
            return false;
        }
        return true;
    }

	/**
	 * Returns column 0 of each row of the "subtitle" blob, or null when there are no tracks, so
	 * callers must handle null rather than an empty array.
	 */
	public String[]  showSubtitleTrack()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "showSubtitleTrack() cannot proceed: Cipl SDK is not initialized.");
			return null;
		}
		CSplitBlob subtitle = mCiplSession.show("subtitle");
		if(subtitle == null) {
			return null;
		}
		int subtitleCnt = subtitle.getNumberRows();
		Log.i(TAG,"subtitle track count: "+subtitleCnt);
		if(subtitleCnt>0) {
			String []str = new String[subtitleCnt];
			for(int i =0; i< subtitleCnt;i++) {
				str[i] =subtitle.getItem(i,0);
				Log.i(TAG,"found subtitle:"+i+"   "+str[i]);
			}
			return str;
		} else {
			return null;
		}
	}

	public int getCurrentSubtitle()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "getCurrentSubtitle() cannot proceed: Cipl SDK is not initialized.");
			return -1;
		}
		// A -1 returned here can also mean the SDK was not initialized.
		int csubtitle = mCiplSession.getValue("csubtitle");
		Log.i(TAG,"current subtitle index:"+csubtitle);
		return csubtitle;
	}
	
	/**
	 * Adding the same listener twice has no effect, and removing one that is absent does nothing.
	 */
	public void addEventListener(ciplEventListener listener)
	{
		if(!mEventListeners.contains(listener)) {
			mEventListeners.add(listener);
		}
	}
	
	public void removeEventListener(ciplEventListener listener)
	{
		if(mEventListeners.contains(listener)) {
			mEventListeners.remove(listener);
		}
	}
	
	/**
	 * Sends "program <channelId>", for example "program 5". Columns 0 to 3 give name, description,
	 * start and end time, and a null column leaves that field unset. Returns null when the SDK is
	 * missing or the blob is null.
	 */
	public ArrayList<EventInfo> getEpgEventList(int channelId)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "getEpgEventList() cannot proceed: Cipl SDK is not initialized.");
			return null;
		}
		CSplitBlob program = mCiplSession.show("program " + channelId);
		if(null == program) {
			Log.e(TAG, "getEpgEventList() failed: CiplSession returns zero epg data.");
			return null;
		}
		
		int eventCnt = program.getNumberRows();
		Log.i(TAG, "getEpgEventList(): " + eventCnt + " events returned.");
        ArrayList<EventInfo> eventList = new ArrayList<EventInfo>();
		for(int i=0; i<eventCnt; i++) {
			// Each event receives the offset held at the moment it is built, so events built
			// before a later CIPL_TVC_StreamTimeGet keep the older value.
			EventInfo event = new EventInfo(mTimeOffset);
			event.setChannelId(channelId);
			String name = program.getItem(i, 0);
			if(name != null) event.setName(name);
			String desc = program.getItem(i, 1);
			if(desc != null) event.setDescription(desc);
			String stime = program.getItem(i, 2);
			if(stime != null) event.setStartTime(stime);
			String etime = program.getItem(i, 3);
			if(etime != null) event.setEndTime(etime);
            eventList.add(event);
		}
		return eventList;
	}
	
	public ArrayList<EventInfo> getEpgEventList() {
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "getEpgEventList() cannot proceed: Cipl SDK is not initialized.");
			return null;
		}
		if(null == mCurrentChannel) {
			Log.e(TAG, "getEpgEventList() cannot proceed: no current channel is selected.");
			return null;
		}
		// Uses the ID of the last successfully selected channel.
		return getEpgEventList(mCurrentChannel.getChId());
	}
	
	/**
	 * Recording needs a selected channel; the directory string is passed as given to
	 * start("record", ...).
	 */
	public boolean startRecord(String szFileDir)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "startRecord() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		// 1) check if there is a channel selected
		if(null == mCurrentChannel) {
			Log.e(TAG, "startRecord() cannot proceed: no current channel is selected.");
			return false;
		}
		// 2) start recording
		CiplError err = mCiplSession.start("record", szFileDir);
		if(err.failed()) {
			Log.e(TAG, "Failed to start recording, error=" + err + ".");
			return false;
		}
		return true;
	}
	
	/**
	 * Failures are only logged; callers get no result.
	 */
	public void stopRecord()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "stopRecord() cannot proceed: Cipl SDK is not initialized.");
			return;
		}
		// 1) check if there is a channel selected
		if(null == mCurrentChannel) {
			Log.e(TAG, "stopRecord() cannot proceed: no current channel is selected.");
			return;
		}
		// 2) stop recording
		CiplError err = mCiplSession.stop("record");
		if(err.failed()) {
			Log.e(TAG, "Failed to stop recording, error=" + err + ".");
		}
	}
	
	/**
	 * Needs only an initialized SDK, not a current tuner or channel; both indexes go straight to
	 * the session.
	 */
	public boolean startSignalTest(int channelId, int tunerIndex)
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "startSignalTest() cannot proceed: Cipl SDK is not initialized.");
			return false;
		}
		// 1) start sginal test
		CiplError err = mCiplSession.startSignalTest(channelId, tunerIndex);
		if(err.failed()) {
			Log.e(TAG, "Failed start signal test, error=" + err + ".");
			return false;
		}
		return true;
	}
	
	public void stopSignalTest()
	{
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "stopSignalTest() cannot proceed: Cipl SDK is not initialized.");
			return;
		}
		// 1) stop sginal test
		CiplError err = mCiplSession.stopSignalTest();
		if(err.failed()) {
			Log.e(TAG, "Failed stop signal test, error=" + err + ".");
		}
	}
	
	/**
	 * True only when CheckDevice returns exactly 0, which is stricter than usbTunerOperation,
	 * where only a negative result counts as failure.
	 */
	public boolean isCurrentTunerExist(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		return Bridge.getBridge().CheckDevice(manager) == 0;
	}

	/**
	 * Has no initialization check and returns the session's "videoinfo" string unchanged.
	 */
	public String getVideoInfo(){
		return mCiplSession.getString("videoinfo");
	}

	// Maps a device type name to the tuner type passed to Bridge.Init()
	public int convertTunerType(String tunerType) {
		// The comparison ignores case, so "dvb-t2" and "DVB-T2" both give TUNER_TYPE_DVBT2.
		if(tunerType.equalsIgnoreCase("DVB-T"))
		    return TUNER_TYPE_DVBT;
		else if(tunerType.equalsIgnoreCase("ISDB-T"))
		    return TUNER_TYPE_ISDBT;
		else if(tunerType.equalsIgnoreCase("ATSC"))
		    return TUNER_TYPE_ATSC;
		else if(tunerType.equalsIgnoreCase("DVB-T2"))
		    return TUNER_TYPE_DVBT2;
		else if(tunerType.equalsIgnoreCase("DTMB"))
		    return TUNER_TYPE_DTMB;
		else
			return TUNER_TYPE_ERROR;
	}
    /**
     * Seconds from the latest CIPL_TVC_StreamTimeGet event, 0 until one arrives.
     */
    public int getTimeOffset() {
    	return mTimeOffset;
    }


	/**
	 * Wraps the raw strings in a CiplEvent, updates tuner or time state for two event names, then
	 * passes every event, including those two, to each listener. Listeners therefore see the
	 * updated mCurrentTuner and mTimeOffset.
	 */
	@Override
	public void eventCallback(String[] event) {
		CiplEvent cipEvent = new CiplEvent(event, mEscCh);
		// Completion of activateTuner(). Item (0,1) of blob 1 equal to "0" makes the pending tuner
		// current and activated. Any other value clears both the current and the pending tuner. A
		// null item leaves the pending tuner in place, and with no tuner pending (the source
		// reopened by activateCurrentTuner) the tuners are left as they are.
		if(cipEvent.getEventName().equals("CIPL_TVC_InitialEnd")) {
			CSplitBlob result = cipEvent.getBlob(1);
			String res = result.getItem(0, 1);
			if(res != null && mTunerActivating != null) {
				if(res.equals("0")) {
					Log.i(TAG, "\tExtra info of \"CIPL_TVC_InitialEnd\", res=" + res);
					mTunerActivating.activate();
					mCurrentTuner = mTunerActivating;
					mTunerActivating = null;
				} else {
					Log.i(TAG, "\tExtra info of \"CIPL_TVC_InitialEnd\", res=" + res);
					mTunerActivating.deactivate();
					mCurrentTuner = null;
					mTunerActivating = null;
				}
			}
		} else if (cipEvent.getEventName().equals("CIPL_TVC_StreamTimeGet")){
			// Item (0,1) of blob 2 carries the stream time as "h:m:s", split on colons.
			CSplitBlob result = cipEvent.getBlob(2);
			String time = result.getItem(0, 1);
			String [] split = time.split(":");
			if(split.length>0) {
				int h, m, s;
				h = Integer.valueOf(split[0]);
				m = Integer.valueOf(split[1]);
				s = Integer.valueOf(split[2]);
				// A negative hour makes minutes and seconds negative too. For example "-01:30:00"
				// gives -3600 - 1800 - 0 = -5400, while "02:30:15" gives 7200 + 1800 + 15 = 9015.
				if(h<0) {
					mTimeOffset = h * 3600 - m * 60 - s;
				} else {
					mTimeOffset = h * 3600 + m * 60 + s;
				}
			}
		}
		// Runs for every event name, not only the two handled above.
		for(ciplEventListener listener : mEventListeners) {
			listener.onEvent(cipEvent);
		}
	}

	/**
	 * Duplicates are ignored, as with the event listeners.
	 */
	public void addSubtitleListener(ciplSubtitleListener listener)
	{
		if(!mSubtitleListeners.contains(listener)) {
			mSubtitleListeners.add(listener);
		}
	}
	
	public void removeSubtitleListener(ciplSubtitleListener listener)
	{
		if(mSubtitleListeners.contains(listener)) {
			mSubtitleListeners.remove(listener);
		}
	}

    /**
     * Serializable pair of region ID and name, built by getCountryInfo from one row of a "region
     * <id>" blob.
     */
    public static class RegionInfo implements Serializable {
        private String mRegion_id = null;
        private String mRegion_name = null;
        public RegionInfo(String region_id, String region_name) {
            mRegion_id = region_id;
            mRegion_name = region_name;
        }
        public String getRegionId() {
            return mRegion_id;
        }
        public String getRegionName() {
            return mRegion_name;
        }
    }

    /**
     * Serializable country entry; it keeps the region list passed to the constructor as the same
     * reference and does not copy it.
     */
    public static class CountryInfo implements Serializable {
        private String mCountry_id = null;
        private String mCountry_name = null;
        ArrayList<RegionInfo> mRegionList = null;
        public CountryInfo(String country_id,String country_name, ArrayList<RegionInfo> regionList) {
            mCountry_id = country_id;
            mCountry_name = country_name;
            mRegionList = regionList;
        }
        public String getCountryId() {
            return mCountry_id;
        }
        public String getCountryName() {
            return mCountry_name;
        }
        public ArrayList<RegionInfo> getRegionList() {
            return mRegionList;
        }
    }

    /**
     * Returns null only when the SDK is missing; with no country rows it returns an empty list.
     * Each country row (column 0 name, column 1 ID) triggers a "region <id>" query, so N countries
     * cost N+1 session queries.
     */
    public ArrayList<CountryInfo> getCountryInfo(){
		if(null == mCipl || null == mCiplSession){
			Log.e(TAG, "getCountryInfo() cannot proceed: Cipl SDK is not initialized.");
			return null;
		}
        ArrayList<CountryInfo> countryList = new ArrayList<>();
        CSplitBlob result = mCiplSession.show("country");
        if(result == null || result.getNumberRows() == 0){
            return countryList;
        }
        for (int i=0; i< result.getNumberRows(); i++){
            String country_name = result.getItem(i, 0);
            String country_id = result.getItem(i,1);
            CSplitBlob region = mCiplSession.show("region " + country_id);
            ArrayList<RegionInfo> regionList = new ArrayList<>();
            // A null region blob leaves that country with an empty region list instead of skipping
            // the country.
            for( int index =0; region != null && index < region.getNumberRows(); index ++ ){
                String region_name = region.getItem(index,0);
                String region_id = region.getItem(index,1);
				Log.i(TAG,String.format("  [%s] %s",region_id,region_name));
                regionList.add(new RegionInfo(region_id,region_name));
            }
            countryList.add(new CountryInfo(country_id,country_name,regionList));
        }
        return countryList;
    }

	/*
	 * Forwards subtitle bitmaps to the registered listeners.
	 * @param bufferARGB32  The values of subtitle pixels in ARGB(32bits) format
	 * @param x The x position of the subtitle in pixels.
	 * @param y The y position of the subtitle in pixels.
	 * @param width The width of the subtitle in pixels
	 * @param disappear Whether the subtitle is hidden.
	 */
	@Override
	public void subtitleCallback(int[] bufferARGB32, int x, int y, int width, boolean disappear) {
		// Each registered listener receives the same pixel array and position without change.
		if(mSubtitleListeners.size()>0) {
			for(ciplSubtitleListener listener : mSubtitleListeners) {
				listener.onSubtitle(bufferARGB32, x, y, width, disappear);
			}
		}
	}

    /**
     * Filled through addVideoFrameListener; videoFrameCallback passes each frame to every entry.
     */
    ArrayList<ciplVideoFrameListener> mVideoFrameListeners = new ArrayList<ciplVideoFrameListener>();

    public void addVideoFrameListener(ciplVideoFrameListener listener)
    {
        if(!mVideoFrameListeners.contains(listener)) {
            mVideoFrameListeners.add(listener);
        }
    }

    public void removeVideoFrameListener(ciplVideoFrameListener listener)
    {
        if(mVideoFrameListeners.contains(listener)) {
            mVideoFrameListeners.remove(listener);
        }
    }

    /**
     * Forwards decoded video frames to the registered listeners.
     */
    @Override
    public void videoFrameCallback(String source, long[] time, int width, int height,int[] bufferARGBA32) {
        // source, time, size and pixel buffer are forwarded as received, in registration order.
        if(mVideoFrameListeners.size()>0) {
            for(ciplVideoFrameListener listener : mVideoFrameListeners) {
                listener.onVideoFrame(source, time, width, height,
                        bufferARGBA32);
            }
        }
    }

    /**
     * Implemented by callers of addSubtitleListener to receive subtitleCallback data.
     */
    public interface ciplSubtitleListener {
		/*
		 * @param bufferARGB32  The values of subtitle pixels in ARGB(32bits) format
		 * @param x The x position of the subtitle in pixels.
		 * @param y The y position of the subtitle in pixels.
		 * @param width The width of the subtitle in pixels
		 * @param disappear Whether the subtitle is hidden.
		 */
        public void onSubtitle(int[] bufferARGB32, int x, int y, int width, boolean disappear);
    }

    /**
     * Receives the arguments of videoFrameCallback unchanged.
     */
    public interface ciplVideoFrameListener {
        void onVideoFrame(String source, long[] time, int width, int height,int[] bufferARGBA32);
    }

	/**
	 * Receives every SDK event after eventCallback has updated the container's tuner and
	 * time-offset state.
	 */
	public interface ciplEventListener {
		public void onEvent(CiplEvent event);
	}
}
