/*
 * Holds three strings, for hunter locations, GPS locations and hunt reports, filled from a JSON
 * array of "key value" text entries when the object is constructed. The plain getters and setters
 * read and write those public fields directly.
 */
package se.jalbemex.wehunt.datahandling;

import org.json.JSONArray;

public class FirebaseDatabaseConfiguration 
{
    public String hunterLocations;
    public String gpsLocations;
    public String huntReports;

    public String getHunterLocations() {
        return hunterLocations;
    }

    public void setHunterLocations(String hunterLocations) {
        this.hunterLocations = hunterLocations;
    }

    public String getGpsLocations() {
        return gpsLocations;
    }

    public void setGpsLocations(String gpsLocations) {
        this.gpsLocations = gpsLocations;
    }

    public FirebaseDatabaseConfiguration(JSONArray rawConfiguration) 
    {
        parseConfigurations(rawConfiguration);
    }
    
    public String getHuntReports() {
        return huntReports;
    }

    public void setHuntReports(String huntReports) {
        this.huntReports = huntReports;
    }

    /**
     * Each entry is split on single spaces: the first token chooses the field and the second token
     * becomes its value. For example, "gpsLocations abc" sets gpsLocations to "abc". Unknown keys
     * are skipped, and a repeated key overwrites the earlier value.
     */
    public final void parseConfigurations(JSONArray configurationsArray)
    {
        try
        {
            for (int i=0; i < configurationsArray.length(); i++) 
            {
                String[] splitString = configurationsArray.getString(i).split(" ");
                
                switch (splitString[0]) 
                {
                    case "hunterLocations":
                        this.hunterLocations = splitString[1];
                        break;
                    case "gpsLocations":
                        this.gpsLocations = splitString[1];
                        break;
                    case "huntReports":
                        // This case falls through to default, whose continue simply moves on to
                        // the next entry.
                        this.huntReports = splitString[1];
                    default:
                        continue;
                }
            }
        } 
        catch (Exception e) 
        {
            // Any exception, such as a null array or an entry with a key but no value, ends the
            // loop. Fields set by earlier entries keep their values, and later entries are not
            // read.
            e.printStackTrace();
        }
    }
    
}
