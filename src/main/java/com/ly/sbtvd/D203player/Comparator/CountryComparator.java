package com.ly.sbtvd.D203player.Comparator;

import com.ly.sbtvd.D203player.Model.Country;

import java.util.Comparator;

public class CountryComparator implements Comparator<Country> {
    @Override
    public int compare(Country lhs, Country rhs) {
        // Names differing only in case compare as 0, so sorted sets keep only one of them. Other
        // names compare case-sensitively, putting "Zeta" before "alpha".
        if (!lhs.name.equalsIgnoreCase(rhs.name)) {
            return lhs.name.compareTo(rhs.name);
        } else {
            return 0;
        }
    }
}
