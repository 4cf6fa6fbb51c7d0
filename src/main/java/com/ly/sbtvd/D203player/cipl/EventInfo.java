package com.ly.sbtvd.D203player.cipl;

import android.os.Bundle;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One EPG event. The SDK gives start and end in UTC as "yyyy/MM/dd HH:mm:ss"; getInfo gives them
 * in the broadcast's local time, UTC plus the zone offset in seconds that was current when the
 * event was built (0 before any CIPL_TVC_StreamTimeGet).
 */
public class EventInfo {
    private static final String PATTERN = "yyyy/MM/dd HH:mm:ss";
    private final int mTimeOffset;
    private int mChannelId;
    private String mName;
    private String mDescription;
    private String mStartTime;
    private String mEndTime;

    public EventInfo(int timeOffset) {
        mTimeOffset = timeOffset;
    }

    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    /**
     * "title", "start" and "end"; a time that does not parse is passed on as it came.
     */
    public Bundle getInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("title", mName);
        bundle.putString("start", toLocal(mStartTime));
        bundle.putString("end", toLocal(mEndTime));
        return bundle;
    }

    private String toLocal(String utc) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = utc == null ? null : sdf.parse(utc, new ParsePosition(0));
        return date == null ? utc : sdf.format(new Date(date.getTime() + mTimeOffset * 1000L));
    }
}
