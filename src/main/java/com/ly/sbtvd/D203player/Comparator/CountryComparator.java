package com.ly.sbtvd.D203player.Comparator;

import com.ly.sbtvd.D203player.Model.Country;

import java.util.Comparator;

public class CountryComparator implements Comparator<Country> {
    @Override
    public int compare(Country lhs, Country rhs) {
        // Names compare ignoring case, putting "alpha" before "Zeta"; names differing only in case
        // then compare case-sensitively, so the order is total and sorted sets keep both.
        if (!lhs.name.equalsIgnoreCase(rhs.name)) {
            return lhs.name.compareToIgnoreCase(rhs.name);
        } else {
            return lhs.name.compareTo(rhs.name);
        }
    }
}
