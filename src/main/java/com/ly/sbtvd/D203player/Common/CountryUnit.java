/*
 * Maps English country names to a CountryRes that pairs a flag drawable with a name string
 * resource. The static block fills the table once, and getCountryRes reads it.
 */
package com.ly.sbtvd.D203player.Common;

import android.support.v4.util.ArrayMap;

import com.ly.sbtvd.D203player.Model.CountryRes;
import com.ly.sbtvd.D203player.R;

public class CountryUnit {
    /**
     * Keys are the exact English names put below, matched case-sensitively, so "brazil" finds
     * nothing.
     */
    private static final ArrayMap<String, CountryRes> sCountryMap = new ArrayMap<>();

    static {
        // 阿根廷
        sCountryMap.put("Argentina", new CountryRes(R.drawable.country_ar, R.string.argentina));
        // 巴西
        sCountryMap.put("Brazil", new CountryRes(R.drawable.country_br, R.string.brazil));
        // 智利
        sCountryMap.put("Chile", new CountryRes(R.drawable.country_cl, R.string.chile));
        // 日本
        sCountryMap.put("Japan", new CountryRes(R.drawable.country_jp, R.string.japan));
        // 秘鲁
        sCountryMap.put("Peru", new CountryRes(R.drawable.country_pe, R.string.peru));
        // 菲律宾
        sCountryMap.put("Philippines", new CountryRes(R.drawable.country_ph, R.string.philippines));
        // 巴拉圭
        sCountryMap.put("Paraguay", new CountryRes(R.drawable.country_py, R.string.paraguay));
        // 委内瑞拉
        sCountryMap.put("Venezuela", new CountryRes(R.drawable.country_ve, R.string.venezuela));

        // 中美洲
        // 危地马拉
        sCountryMap.put("Guatemala", new CountryRes(R.drawable.country_gt, R.string.guatemala));
        // 洪都拉斯
        sCountryMap.put("Honduras", new CountryRes(R.drawable.country_hd, R.string.honduras));
        // 尼加拉瓜
        sCountryMap.put("Nicaragua", new CountryRes(R.drawable.country_nc, R.string.nicaragua));
    }

    /**
     * Returns null for any name not among the eleven keys, so callers must handle a missing entry,
     * e.g. a lower-case or translated name.
     */
    public static CountryRes getCountryRes(String country) {
        return sCountryMap.get(country);
    }

}
