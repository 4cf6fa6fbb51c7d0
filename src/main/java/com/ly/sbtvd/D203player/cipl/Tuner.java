/*
 * Describes one SDK tuner and is built with chained setters, each of which returns this. The
 * activation flag is left out of equals and hashCode. Two Tuners for the same name, index and type
 * therefore compare equal even when only one is activated, and toggling the flag does not change a
 * Tuner's hash while it sits in a hash set. A new Tuner has index -1 and is not activated.
 */
package com.ly.sbtvd.D203player.cipl;

import java.util.Objects;

/**
 * A tuner the SDK lists under "show device": its name, row index and type, and whether it is
 * activated. Tuners are equal when name, index and type are equal.
 */
public class Tuner {
    private String mName;
    /**
     * Stays -1 until setDeviceIndex is called.
     */
    private int mDeviceIndex = -1;
    private String mDeviceType;
    private boolean mActivated = false;

    public Tuner setName(String name) {
        mName = name;
        return this;
    }

    public Tuner setDeviceIndex(int deviceIndex) {
        mDeviceIndex = deviceIndex;
        return this;
    }

    public Tuner setDeviceType(String deviceType) {
        mDeviceType = deviceType;
        return this;
    }

    public String getName() {
        return mName;
    }

    public int getDeviceIndex() {
        return mDeviceIndex;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void activate() {
        mActivated = true;
    }

    public void deactivate() {
        mActivated = false;
    }

    public boolean isActivated() {
        return mActivated;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuner)) return false;
        Tuner t = (Tuner) o;
        return mDeviceIndex == t.mDeviceIndex && Objects.equals(mName, t.mName)
                && Objects.equals(mDeviceType, t.mDeviceType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mDeviceIndex, mDeviceType);
    }

    @Override
    public String toString() {
        // Quotes the name so empty or padded names stay visible in logs.
        return "\"" + mName + "\" (index " + mDeviceIndex + ", " + mDeviceType + ")";
    }
}
