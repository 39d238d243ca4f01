/*
 * Holds a fixed list of 21 counties, built once on first use and shared as an unmodifiable list.
 * getCountyById and fuzzySearch both scan that list in its build order, so the first match wins.
 * Two counties are equal when their ids are equal.
 */
package se.jalbemex.wehunt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A Swedish county (län), keyed by its official two-digit county code.
 */
public class County {
    /**
     * Built under the class lock on the first allCounties call; unmodifiable, so callers cannot
     * change the shared list.
     */
    private static List<County> counties;

    private final String countyId;
    private final String displayName;

    public County(String countyId, String displayName) {
        this.countyId = countyId;
        this.displayName = displayName;
    }

    public static synchronized List<County> allCounties() {
        if (counties == null) {
            List<County> list = new ArrayList<>();
            // The ids skip 02, 11, 15 and 16, so getCountyById returns null for those.
            CountyListHelper.addCounty("01", "Stockholms län", list);
            CountyListHelper.addCounty("03", "Uppsala län", list);
            CountyListHelper.addCounty("04", "Södermanlands län", list);
            CountyListHelper.addCounty("05", "Östergötlands län", list);
            CountyListHelper.addCounty("06", "Jönköpings län", list);
            CountyListHelper.addCounty("07", "Kronobergs län", list);
            CountyListHelper.addCounty("08", "Kalmar län", list);
            CountyListHelper.addCounty("09", "Gotlands län", list);
            CountyListHelper.addCounty("10", "Blekinge län", list);
            CountyListHelper.addCounty("12", "Skåne län", list);
            CountyListHelper.addCounty("13", "Hallands län", list);
            CountyListHelper.addCounty("14", "Västra Götalands län", list);
            CountyListHelper.addCounty("17", "Värmlands län", list);
            CountyListHelper.addCounty("18", "Örebro län", list);
            CountyListHelper.addCounty("19", "Västmanlands län", list);
            CountyListHelper.addCounty("20", "Dalarnas län", list);
            CountyListHelper.addCounty("21", "Gävleborgs län", list);
            CountyListHelper.addCounty("22", "Västernorrlands län", list);
            CountyListHelper.addCounty("23", "Jämtlands län", list);
            CountyListHelper.addCounty("24", "Västerbottens län", list);
            CountyListHelper.addCounty("25", "Norrbottens län", list);
            counties = Collections.unmodifiableList(list);
        }
        return counties;
    }

    /**
     * Null when no county has the id.
     */
    public static County getCountyById(String countyId) {
        for (County county : allCounties()) {
            // countyId.equals(null) is false, so a null id ends with null.
            if (county.countyId.equals(countyId)) {
                return county;
            }
        }
        return null;
    }

    /**
     * Matches a free-text county name ("Stockholm", "Skåne County", "Västra Götalands län") to a
     * county, ignoring case and the words "län"/"county"; null when nothing matches.
     */
    public static County fuzzySearch(String name) {
        if (name == null) return null;
        String wanted = normalize(name);
        // Short inputs can normalize to nothing: "s" loses its trailing s and becomes empty, which
        // returns null.
        if (wanted.isEmpty()) return null;
        for (County county : allCounties()) {
            String candidate = normalize(county.displayName);
            // Prefix matching in either direction lets partial names match. "Västra" matches
            // "västra götaland". A single "v" also matches, and takes Västra Götalands län because
            // it comes before Värmland and Västmanland in the list.
            if (candidate.equals(wanted) || candidate.startsWith(wanted) || wanted.startsWith(candidate)) {
                return county;
            }
        }
        return null;
    }

    private static String normalize(String name) {
        // " län" and " county" are removed wherever they appear, then one trailing s is dropped:
        // "Dalarnas län" becomes "dalarna", and "Stockholm" and "Stockholms län" both become
        // "stockholm".
        String s = name.toLowerCase(new Locale("sv", "SE")).replace(" län", "").replace(" county", "").trim();
        return s.endsWith("s") ? s.substring(0, s.length() - 1) : s;
    }

    public String getCountyId() {
        return countyId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        // The display name is ignored, which keeps equals in line with hashCode.
        return o instanceof County && countyId.equals(((County) o).countyId);
    }

    @Override
    public int hashCode() {
        return countyId.hashCode();
    }

    @Override
    public String toString() {
        // Views that show an object through toString, such as an ArrayAdapter, show the county's
        // name.
        return displayName;
    }
}
