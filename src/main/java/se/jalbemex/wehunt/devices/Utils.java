/*
 * Maps a product name to an action id string by exact, case-sensitive match.
 */
package se.jalbemex.wehunt.devices;

public class Utils {

    public static String getActionId(String product){
        // Seven names share one id, and any unlisted name falls through to the generic default. A
        // null product throws, because switching on a String calls hashCode.
        switch (product){
            case "R10 BGS12":
            case "R10 MC55i":
            case "R10 Hybrid 256":
            case "R10i Hybrid":
            case "R10i":
            case "KoiraGPS 2011":
            case "R10 Hybrid":
                return "trackingIntervalUc";
            case "Bark":
                return "trackingIntervalBark";
            case "G10i":
                return "trackingIntervalG10i";
            case "Artemis":
                return "trackingIntervalArtemis";
            case "Active":
                return "trackingIntervalActive";
        }
        return "trackingInterval";
    }

}
