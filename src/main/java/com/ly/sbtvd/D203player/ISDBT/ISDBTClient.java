/*
 * Wraps the CiplContainer singleton as an ISDB-T client. It registers itself for the container's
 * events and subtitles, forwards them to one OnEventListener, and offers tuner, scan, channel,
 * playback, EPG and caption operations that return 0/-1 codes or Bundles. Calls must come in
 * order: set a listener, then call connect(), whose background task fills the tuner list and
 * reports onConnected. Until that list is non-empty, isReady() is false and every operation that
 * checks it returns its error value. onEvent also caches the latest signal quality and stream
 * time, which getQuality and epg_get_utc_time read back.
 */
package com.ly.sbtvd.D203player.ISDBT;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.soldalio.cipl.CSplitBlob;
import com.ly.sbtvd.D203player.cipl.Channel;
import com.ly.sbtvd.D203player.cipl.CiplContainer;
import com.ly.sbtvd.D203player.cipl.CiplEvent;
import com.ly.sbtvd.D203player.cipl.EventInfo;
import com.ly.sbtvd.D203player.cipl.Tuner;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ISDBTClient implements
		CiplContainer.ciplEventListener,
		CiplContainer.ciplSubtitleListener {
	public static final String TAG = "ISDBTClient";
	
	public  static final int TUNER_PAUSE = -1;
	public  static final int TUNER_CLOSE = -2;
	public  static final int SCREEN_MODE_4_3 = 1;
    public  static final int SCREEN_MODE_16_9 = 2;
    public  static final int SCREEN_MODE_16_10 = 3;
    public  static final int SCREEN_MODE_FULL_SCREEN = 4;
    public  static final int DTV_SUCCESS = 0;
    public  static final int DTV_ERROR = -1;
	
    private static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy/MM/dd HH:mm:ss";
    
    private Context mCtx = null;
    private CiplContainer mCiplContainer = null;
    private static ISDBTClient mInstance;
    private ArrayList<Tuner> mArylTunerList;
    private OnEventListener mEventListener;
    /**
     * Device index of the tuner activated by open_device, or -1 when none is active; close_device
     * only deactivates when this is non-negative.
     */
    private int mActived = -1;
    /**
     * Last signal quality from transQuality (0 to 100); -1 before any CIPL_TVC_SignalChanged event
     * or when the reported level is not recognised.
     */
    private int mQuality = -1;
    /**
     * Holds the getChId() of the channel last selected by setProbe, not the list index passed to
     * it; -1 until a selection succeeds.
     */
    private int mChannelID = -1;
    /**
     * Milliseconds since the epoch from the latest CIPL_TVC_StreamTimeGet event; -1 before one
     * arrives or when parsing fails.
     */
    private long mEPGTimeMs = -1;
    
    final private boolean FILE_EMU = false;
    
    public interface OnEventListener {
    	public void onEvent(ISDBTClient client, ISDBTEvent evt);
    	public void onSubtitle(int[] pix, int w, int h, int i, boolean enable);
    	public void onConnected(ISDBTClient client);
    }
 
    public ISDBTClient (Context ctx) {
    	mCtx = ctx;
    	
    	mCiplContainer = CiplContainer.getInstance(mCtx);
    	if (mCiplContainer != null) {
    		if (mInstance != null) {
    			mCiplContainer.removeEventListener(mInstance);
    			mCiplContainer.removeSubtitleListener(mInstance);
    		}
	    	mCiplContainer.addEventListener(this);
	    	mCiplContainer.addSubtitleListener(this);
    	}
    	// Every construction replaces the shared instance, so the most recently created client is
    	// returned by getInstance(), and the one it replaces no longer gets the container's events.
    	mInstance = this;
   	}
    
    /**
     * Creates a client only when none exists; otherwise returns the existing one and ignores ctx.
     */
    public static ISDBTClient getInstance(Context ctx) {
    	if (null == mInstance) {
    		mInstance = new ISDBTClient(ctx);
    		if (null == mInstance) {
    			return null;
    		}
    	}
    	return mInstance;
    }

    /**
     * Returns null if no client has been constructed yet.
     */
    public static ISDBTClient getInstance() {
    	return mInstance;
    }
    
    //将cipl返回的时间字符串转化为毫秒
    private long transEPGDate(String dateStr, int timeOffset){  
    	// timeOffset is taken as seconds and cut to whole hours for a GMT±h zone: -10800 gives
    	// GMT-3, and 5400 gives GMT+1 because 5400/3600 drops the remainder.
    	SimpleDateFormat sdf_detail = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN); 
    	if(timeOffset > 0)
    		sdf_detail.setTimeZone(TimeZone.getTimeZone("GMT+" + timeOffset/3600));
    	else if(timeOffset == 0)
    		sdf_detail.setTimeZone(TimeZone.getTimeZone("GMT"));
    	else 
    		sdf_detail.setTimeZone(TimeZone.getTimeZone("GMT-" + (-timeOffset)/3600));
    	
    	// Parsing with a ParsePosition returns null instead of throwing; an index still at 0 means
    	// nothing was consumed, so for example an empty string yields -1.
    	ParsePosition pos = new ParsePosition(0);  
    	Date d = sdf_detail.parse(dateStr, pos);
        if(d == null || pos.getIndex() == 0) {
        	Log.e(TAG, "time string parse failed: " + dateStr);
        	return -1;
        }
        return d.getTime();
        
    }  
    
    /**
     * Runs for each container event. Two event names update cached state first: blob 2's first
     * item carries the stream time, and column 2 of blob 1's first row carries the signal level.
     * The event is then wrapped in an ISDBTEvent and forwarded.
     */
    public void onEvent(CiplEvent evt) {
		String eventName = evt.getEventName();
		
		Log.i(TAG, "CIPL onEvent: " + eventName);

		CSplitBlob blob1 = evt.getBlob(1);
		
		if (eventName.equals("CIPL_TVC_StreamTimeGet")) {
			CSplitBlob blob2 = evt.getBlob(2);
			mEPGTimeMs = transEPGDate(blob2.getItem(0, 0), 
					mCiplContainer.getTimeOffset());
		} else if (eventName.equals("CIPL_TVC_SignalChanged")) {
			mQuality = transQuality(blob1.getItem(0, 2));
		}
		
		if (mEventListener != null) {
			ISDBTEvent ievt = new ISDBTEvent(evt);
			mEventListener.onEvent(this, ievt);
		}
	}

	@Override
	public void onSubtitle(int[] data, int w, int h, int i, boolean enable) {
		Log.i(TAG, "CIPL onSubtitle " + (enable ? "(on:" + w + "*" + h + ")" : "off"));

		if (mEventListener != null) {
			mEventListener.onSubtitle(data, w, h, i, enable);
		}
	}

	/**
	 * A non-null listener re-registers this client for container events, and null unregisters it;
	 * subtitle registration is not changed here.
	 */
	public void setEventListener(OnEventListener l) {
		mEventListener = l;
		if (mCiplContainer != null) {
			if (l != null) {
				mCiplContainer.addEventListener(this);
			} else {
				mCiplContainer.removeEventListener(this);
			}
		}
	}
	
	/**
	 * Requires a listener. Returns 0 as soon as the background tuner update starts, not when it
	 * finishes; completion is reported through onConnected.
	 */
	public int connect() {
		if (mEventListener == null || mCiplContainer == null)
			return -1;
		
		TaskUpdateTunerList task = new TaskUpdateTunerList();
		task.execute(mCiplContainer);
		return 0;
	}
	
	/**
	 * Clearing the tuner list makes isReady() false, so later operations fail until connect() runs
	 * again; the active tuner and channel are not released here.
	 */
	public int disconnect() {
        if (mArylTunerList != null) {
        	mArylTunerList.clear();
        }
        return 0;
	}
	
	public int open_device() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		// Only the first tuner whose name contains "USB" and whose type is "ISDB-T" is tried; if
		// its activation fails, later matching tuners are not considered.
		for (Tuner tuner : mArylTunerList) {
			Log.e(TAG, "tunerName:" + tuner.getName() + 
					" tunerType:" + tuner.getDeviceType());
			if (tuner.getName().contains("USB") 
					&& tuner.getDeviceType().equals("ISDB-T")) {
				mActived = tuner.getDeviceIndex();
				int res = mCiplContainer.activateTuner(mActived);
				// Resetting on failure keeps close_device from deactivating a tuner that never
				// became active.
				if (res < 0) {
					Log.e(TAG, "can not active tuner: " + mActived);
					mActived = -1;
				}
				return res;
			}
		}
		Log.e(TAG, "can not find tuner!\n");
		return -1;
	}
	
	public int close_device() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		// mActived is cleared before deactivating, so it stays -1 even if deactivateCurrentTuner
		// reports an error.
		if (mActived >= 0) {
			mActived = -1;
			return CiplContainer.deactivateCurrentTuner();
		}
		
		return 0;
	}
	
	/**
	 * channelId is a list index. It is re-selected through setProbe only when it differs from
	 * mChannelID. The current channel is then played and video switched on, and the first step
	 * that fails returns -1.
	 */
	public int startPlay(int channelId) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		if (channelId != mChannelID) {
			Log.i(TAG, "play in a different channel:" + channelId + "\n");
			if (setProbe(channelId) < 0)
				return -1;
		}
		
		if (!mCiplContainer.playCurrentChannel()) {
			Log.e(TAG, "playCurrentChannel failed!\n");
			return -1;
		}
		
		if (!mCiplContainer.setVideoOn(true)) {
			Log.e(TAG, "setVideoOn failed!\n");
			return -1;
		}
		
		return 0;
	}
	
	public int stopPlay() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		if (!mCiplContainer.stopCurrentChannel()) {
			Log.e(TAG, "stopCurrentChannel failed!\n");
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Serializable holder so the container's country list can travel inside a Bundle under the key
	 * "countries".
	 */
	public static class CountryInfoBundle implements Serializable {
		ArrayList<CiplContainer.CountryInfo> mCountryList = 
				new ArrayList<CiplContainer.CountryInfo>();
		
		public void setCountryList(ArrayList<CiplContainer.CountryInfo> list) {
			mCountryList = list;
		}
		
		public ArrayList<CiplContainer.CountryInfo> getmCountryList() {
			return mCountryList;
		}
	}
	
	public Bundle getCountryInfo() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return null;
		}
		
		ArrayList<CiplContainer.CountryInfo> countries = 
				mCiplContainer.getCountryInfo();
		
		CountryInfoBundle info = new CountryInfoBundle();
		info.setCountryList(countries);
		
		Bundle resbl = new Bundle();
		resbl.putSerializable("countries", info);
		
		return resbl;
	}
	
	public int getQuality() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		return mQuality;
	}
	
	public int getCurrentChannelIndex() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		return mChannelID;
	}
	
	public String getChannelName(int chIndex) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return null;
		}
		
		Channel ch = mCiplContainer.getChannel(chIndex);
		
		if (ch == null) {
			Log.e(TAG, "can not find channel: " + chIndex);
			return null;
		}
		
		return ch.getName();
	}

	/**
	 * Returns 0 rather than -1 when not ready, matching an empty list.
	 */
	public int getChannelSize() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return 0;
		}
		
		return mCiplContainer.getChannelList().size(); 
	}
	
	/**
	 * When not ready, an empty list is returned instead of null.
	 */
	public List<Channel> getChannelList( ) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return new ArrayList<Channel>();
		}
		
		return mCiplContainer.getChannelList(); 
	}
	
	public int stopSeachChannel() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		mCiplContainer.stopScan();
		
		return 0;
	}
	
	public int scan_transponder(int bandwidth, int startFreq, int endFreq, int modulation) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		// ISDB-T channels lie 6000 kHz apart; the scan command takes no modulation.
		mCiplContainer.startScan(startFreq, endFreq, 6000, false);
		
		return 0;
	}
	
	public int scan_transponder(String countryName, String county) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		String scancmd = "startscan region " + countryName + " " + county;
		mCiplContainer.startScan(scancmd);
		
		return 0;
	}
	
	/**
	 * Maps a channel list index to that channel's getChId().
	 */
	public int get_channel_serviceId(int chIndex) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		Channel ch = mCiplContainer.getChannel(chIndex);
		if (ch == null) {
			Log.e(TAG, "can not find channel: " + chIndex + "\n");
			return -1;
		}
		
		return ch.getChId();
	}
	
	/**
	 * Integer division of the cached milliseconds; before any stream time, or after a failed
	 * parse, -1/1000 gives 0.
	 */
	public int epg_get_utc_time() {
		return (int) (mEPGTimeMs/1000);
	}
	
	/**
	 * The result holds "size" plus one nested Bundle per event under the keys "0", "1", and so on.
	 * An event whose getInfo() is null is still stored under its key, as null.
	 */
	public Bundle get_EPG_info(int service_id) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return null;
		}
		
		ArrayList<EventInfo> eiList = mCiplContainer.getEpgEventList(service_id);
		
		if (eiList == null) {
			Log.e(TAG, "EPG of (" + service_id + ") is not found!\n");
			return null;
		}
		
		Bundle resbl = new Bundle();
		resbl.putInt("size", eiList.size());
		
		int i = 0;
		for (EventInfo ei: eiList) {
			Bundle bl = ei.getInfo();
			if (bl == null) {
				Log.e(TAG, "EPG item(" + i + ") is not found");
			}
			resbl.putBundle(Integer.toString(i++), bl);
		}
		
		return resbl;
	}

	public Bundle get_channel_info(int channelIndex) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return null;
		}
		
		Channel ch = mCiplContainer.getChannel(channelIndex);
		if (ch == null) {
			Log.e(TAG, "channel(" + channelIndex + ") is not found!\n");
			return null;
		}
		
		return ch.getInfo();
	}
	
	/**
	 * A null surface removes the video window and ignores dstRect.
	 */
	public int setVideoWindow(Surface surface, Rect dstRect) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		if (surface == null)
			mCiplContainer.removeVideoWindow();
		else
			mCiplContainer.setVideoWindow(surface, dstRect);
		
		return 0;
	}

	/**
	 * TUNER_PAUSE and TUNER_CLOSE go to selectChannel as they are, with its result ignored and
	 * mChannelID unchanged. Any other value is a list index resolved to a channel, whose getChId()
	 * is selected and then cached.
	 */
	public int setProbe(int channelIndex) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		if (channelIndex == TUNER_PAUSE || channelIndex == TUNER_CLOSE) {
			mCiplContainer.selectChannel(channelIndex);
			return 0;
		}
		
		Channel ch = mCiplContainer.getChannel(channelIndex);
		if (ch == null) {
			Log.e(TAG, "channel(" + channelIndex + ") is not found!\n");
			return -1;
		}
		
		if (!mCiplContainer.selectChannel(ch.getChId())) {
			Log.e(TAG, "select channel(" + channelIndex + ") failed!\n");
			return -1;
		}
	
		mChannelID = ch.getChId();
		
		return 0;
	}
	
	public int saveScan(String path) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		if (!mCiplContainer.saveScan(path)) {
			Log.e(TAG, "scan scan to (" + path + ") failed!\n");
			return -1;
		}

		return 0;
	}
	
	public int loadScan(String path) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}
		
		if (!mCiplContainer.loadScan(path)) {
			Log.e(TAG, "load scan to (" + path + ") failed!\n");
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Same layout as get_EPG_info: "size" and per-track Bundles under "0", "1" and so on, each
	 * holding the name under "track"; a null track array gives size 0.
	 */
	public Bundle getClosedCaptioningList() {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return null;
		}
		
		String[] info = mCiplContainer.showSubtitleTrack();
		
		Bundle resbl = new Bundle();
		if (info == null) {
			resbl.putInt("size", 0);
			return resbl;
		}
		
		resbl.putInt("size", info.length);

		int i = 0;
		for (String name: info) {
			Bundle bl = new Bundle();
			bl.putString("track", name);
			resbl.putBundle(String.valueOf(i), bl);
			i++;
		}
		
		return resbl;
	}
	
	public int showClosedCaptioning(boolean enable, int trackID) {
		if (!isReady()) {
			Log.e(TAG, "CIPL SDK is not ready!\n");
			return -1;
		}

		// Disabling sends track -1 regardless of trackID.
		mCiplContainer.setSubtitleTrack(enable ? trackID : -1);
		
		return 0;
	}
	
	public int createPipe(int service_id) {
		return -1;
	}
	
	public int getCountryIndex() {
		return -1;
	}
	
	public int setCountryIndex(int index) {
		return -1;
	}
	
	public int SetChannelScreenMode(int mode1, int mode2, int mode3) {
		return 0;
	}
	
	/**
	 * True only once connect()'s task has stored at least one tuner, and until disconnect() clears
	 * them.
	 */
	private boolean isReady() {
		return mCiplContainer != null 
				&& mArylTunerList != null && mArylTunerList.size() > 0;
	}
	
	/**
	 * Maps the container's signal level "0" to "4" onto a percentage: 0, 30, 67, 90, 100; any
	 * other string, such as "5", gives -1.
	 */
	private int transQuality(String sQuality) {
		if (sQuality.equalsIgnoreCase("4")) {
			return 100;
		} else if (sQuality.equalsIgnoreCase("3")) {
			return 90;
		} else if (sQuality.equalsIgnoreCase("2")) {
			return 67;			
		} else if (sQuality.equalsIgnoreCase("1")) {
			return 30;
		} else if (sQuality.equalsIgnoreCase("0")) {
			return 0;
		}
		return -1;
	}
	
	/**
	 * doInBackground refreshes the container's tuner list off the main thread. onPostExecute runs
	 * on the main thread and, on success, copies the list into mArylTunerList before calling
	 * onConnected, so the listener already sees isReady() as true.
	 */
	private class TaskUpdateTunerList extends AsyncTask<CiplContainer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(CiplContainer... params) {
			if (params.length == 0) {
				Log.e(TAG, "TaskUpdateTunerList: param length is 0, abort task.");
				return false;
			}
			
			int res = params[0].updateTunerList();
			if (res < 0) {
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "Update tuner list task begins...");
		}

		@Override
        protected void onPostExecute(Boolean result) {
			Log.i(TAG, "Update tuner list task " + (result ? "succeeded." : "failed."));
			
			if (result.booleanValue()) {
				
				mArylTunerList = new ArrayList<Tuner>(mCiplContainer.getTunerList());

				if (mEventListener != null)
					mEventListener.onConnected(ISDBTClient.this);
				
			}
		}
	}
	
	/**
	 * Unlike most operations here, recording skips the isReady() check and calls the container
	 * directly.
	 */
	public  boolean startRecord(String filename)
	{
		return mCiplContainer.startRecord(filename);
	}
	public  void stopRecord( )
	{
		mCiplContainer.stopRecord();
	}
	
}
