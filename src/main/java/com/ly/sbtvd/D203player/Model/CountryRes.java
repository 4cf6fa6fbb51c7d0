/*
 * Two Android resource ids, a drawable and then a string, given at construction.
 */
package com.ly.sbtvd.D203player.Model;

/**
 * 国家的国旗图片和显示名称资源
 */
public class CountryRes {
    public int drbID;
    public int strID;

    public CountryRes(int drbID, int strID) {
        this.drbID = drbID;
        this.strID = strID;
    }
}
