/*
 * Converts between server date strings and Date, returning null for null input in both directions.
 */
package com.briririx.connect.utils;

import com.briririx.connect.BriririxConnect;

import java.util.Date;

import org.joda.time.DateTime;

public class DateUtils {
    public static Date convertStringToDate(String input) {
        Date retDate = null;

        if(input == null) {
            return retDate;
        }

        // Joda's DateTime(Object) parses ISO 8601 text. On IllegalArgumentException the deprecated
        // Date(String) parser is tried, and if that also throws, null is returned.
        try {
            DateTime dateTime = new DateTime(input);
            retDate = dateTime.toDate();
        } catch (IllegalArgumentException ie) {
            try {
                retDate = new Date(input);
            } catch (Exception e) {

            }
        }

        return retDate;
    }

    public static String convertDateToString(Date input) {
        if(input == null) {
            return null;
        }

        // The format comes from the shared BriririxConnect instance.
        return BriririxConnect.instance().getNormalServerDateFormat().format(input);
    }

}
