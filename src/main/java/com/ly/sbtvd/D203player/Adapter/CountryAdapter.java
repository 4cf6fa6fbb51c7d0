/*
 * Shows each Country as a flag image and a localized name, both looked up through CountryUnit by
 * the country's name. When no resource matches, nothing is set, so a recycled row keeps the
 * previous country's image and text.
 */
package com.ly.sbtvd.D203player.Adapter;

import com.ly.sbtvd.D203player.Act.App;
import com.ly.sbtvd.D203player.Common.CountryUnit;
import com.ly.sbtvd.D203player.Model.Country;
import com.ly.sbtvd.D203player.Model.CountryRes;
import com.ly.sbtvd.D203player.R;

public class CountryAdapter extends CommonAdapter<Country> {

    public CountryAdapter() {
        super(R.layout.country_item);
    }

    @Override
    public void convert(ViewHolder holder, Country info) {
        CountryRes countryRes = CountryUnit.getCountryRes(info.name);
        if (countryRes != null) {
            holder.setImageResource(R.id.ivCountry, countryRes.drbID);
            holder.setText(R.id.tvCountry, App.getStrings(countryRes.strID));
        }
    }

}
