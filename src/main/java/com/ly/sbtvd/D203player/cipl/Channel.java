package com.ly.sbtvd.D203player.cipl;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A service found by the scan. Its id is its row in the SDK's service list.
 */
public class Channel implements Serializable {
    private final int mChId;
    private String mName;
    private String mConstInfo;
    private String mLcn;

    public Channel(int id) {
        mChId = id;
    }

    public Channel setName(String name) {
        mName = name;
        return this;
    }

    public Channel setConstInfo(String constInfo) {
        mConstInfo = constInfo;
        return this;
    }

    public Channel setLcn(String lcn) {
        mLcn = lcn;
        return this;
    }

    public int getChId() {
        return mChId;
    }

    public String getName() {
        return mName;
    }

    /**
     * A Bundle holding this channel under "channel".
     */
    public Bundle getInfo() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("channel", this);
        return bundle;
    }

    @Override
    public String toString() {
        return "id=" + mChId + ", name=\"" + mName + "\", lcn=" + mLcn + ", info=" + mConstInfo;
    }
}
