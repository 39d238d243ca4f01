/*
 * Appends a new County built from the given code and name to the list.
 */
package se.jalbemex.wehunt;

import java.util.List;

public final class CountyListHelper
{
    public static void addCounty(String code, String name, List countyList) {
        countyList.add(new County(code, name));
    }
}
