/*
 * Turns a CiplEvent into a Parcelable event with a coarse type code, two numeric values, a message
 * and the raw event name. The constructor classifies the event by its name. writeToParcel and
 * readFromParcel move the same fields in the same order, and the source CiplEvent itself is not
 * parceled.
 */
package com.ly.sbtvd.D203player.ISDBT;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldalio.cipl.CSplitBlob;
import com.ly.sbtvd.D203player.cipl.CiplEvent;

public class ISDBTEvent implements Parcelable {
	public static final int MSG_FOUND_SIGNAL = 4;
	public static final int MSG_FOUND_CHANNEL = 3;
	public static final int MSG_SCAN_PROGRESS = 2;
	public static final int MSG_SDK_DEFINED = 255;

	public String msg;
	public int value;
	public int valueext;
	public int type;
	/**
	 * service_id and event_id are set only when reading from a Parcel; the CiplEvent constructor
	 * leaves them 0.
	 */
	public int service_id;
	public int event_id;
	public String typestr;
	CiplEvent ciplEvt;
	
	public ISDBTEvent(CiplEvent evt) {
		// Stays MSG_SDK_DEFINED unless the name matches one of the scan, service-add or
		// signal-report names below.
		type = MSG_SDK_DEFINED;
		
		typestr = evt.getEventName();
		
		CSplitBlob blob = evt.getBlob(1);
		// Integer.valueOf throws NumberFormatException if these columns are not numeric. value and
		// valueext stay 0 when their column is missing.
		if (blob != null && blob.getNumberCols(0) > 1) {
			value = Integer.valueOf(blob.getItem(0,  1));
			if (blob.getNumberCols(0) > 2)
				valueext = Integer.valueOf(blob.getItem(0,  2));
		}
		
		// msg is the whole first row of blob 2, left null when that blob is absent.
		blob = evt.getBlob(2);
		if (blob != null) {
			msg = blob.getRow(0);
		}
		
		if (typestr.equals("CIPL_TVC_ScanBegin")
				|| typestr.equals("CIPL_TVC_ScanProgress")
				|| typestr.equals("CIPL_TVC_ScanEnd")
				|| typestr.equals("CIPL_TVC_ScanCanceled")) {
			type = MSG_SCAN_PROGRESS;
		}
		if (typestr.equals("CIPL_PGD_ServiceAdd")) {
			type = MSG_FOUND_CHANNEL;
		}
		if (typestr.equals("CIPL_TVC_SignalReport")){
			type = MSG_FOUND_SIGNAL;
		}

		ciplEvt = evt;
	}

	public ISDBTEvent(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Field order must mirror writeToParcel exactly; after unparceling, ciplEvt is null.
	 */
	public void readFromParcel(Parcel in) {
		type = in.readInt();
		msg = in.readString();
		value = in.readInt();
		service_id = in.readInt();
		event_id = in.readInt();
		typestr = in.readString();
		valueext = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public String getEventName() {
		return typestr;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(msg);
		dest.writeInt(value);
		dest.writeInt(service_id);
		dest.writeInt(event_id);
		dest.writeString(typestr);
		dest.writeInt(valueext);
	}
	
	public static final Parcelable.Creator<ISDBTEvent> CREATOR = new Parcelable.Creator<ISDBTEvent>() {
		
		@Override
		public ISDBTEvent[] newArray(int size) {
			return new ISDBTEvent[size];
		}
		
		@Override
		public ISDBTEvent createFromParcel(Parcel source) {
			return new ISDBTEvent(source);
		}
	};
	
	public static Parcelable.Creator<ISDBTEvent> getCreator() {
		return CREATOR;
	}
}
