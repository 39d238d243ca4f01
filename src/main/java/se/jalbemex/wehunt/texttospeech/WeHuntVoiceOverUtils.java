/*
 * Rewrites a shared location in chat text into spoken directions. latLngToDirections finds the
 * first " @lat,lng" token and measures distance and bearing from the hunter's most recent
 * location. It rounds the distance and turns the bearing into a compass word with
 * bearingToLocalizedString. It also looks for the nearest hunt-area point of interest within
 * poiSearchRadius metres in the active group's PoI manager. Whichever parts are available replace
 * the token. Errors are reported to Crashlytics, and the text is then returned without the
 * rewrite.
 */
package se.jalbemex.wehunt.texttospeech;

import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.v2.HCEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.pois.HuntAreaPoI;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.location.HunterLocationManager;

public class WeHuntVoiceOverUtils
{

    /**
     * Location.bearingTo gives -180 to 180, and adding 360 moves negatives into 0 to 360. The
     * circle is split into eight 45-degree sectors centred on the compass points. Example: -100
     * becomes 260, which lies in 247.5 to 292.5 and gives WEST. A NaN bearing matches no branch
     * and returns null.
     */
    static public String bearingToLocalizedString(float bearing)
    {
        if (bearing < 0)
        {
            bearing += 360;
        }

        String bearingString = null;
        if ((bearing >= 337.5) || (bearing < 22.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_NORTH);
        }
        else if ((bearing >= 22.5) && (bearing < 67.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_NORTH_EAST);
        }
        else if ((bearing >= 67.5) && (bearing < 112.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_EAST);
        }
        else if ((bearing >= 112.5) && (bearing < 157.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_SOUTH_EAST);
        }
        else if ((bearing >= 157.5) && (bearing < 202.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_SOUTH);
        }
        else if ((bearing >= 202.5) && (bearing < 247.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_SOUTH_WEST);
        }
        else if ((bearing >= 247.5) && (bearing < 292.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_WEST);
        }
        else if ((bearing >= 292.5) && (bearing < 337.5))
        {
            bearingString = WeHuntApplication.getContext().getString(R.string.text_to_voice_NORTH_WEST);
        }

        return bearingString;
    }

    /**
     * Metres around the shared location within which a PoI can be named.
     */
    static public float poiSearchRadius = 100;
    static public String latLngToDirections(String text)
    {
        try
        {
            // Both numbers need digits, a dot and digits, and there must be whitespace before "@".
            // Negative or whole-number coordinates do not match, and the text comes back
            // unchanged. Example match: " @59.33,18.06".
            Pattern pattern = Pattern.compile("\\s@(\\d+\\.\\d+),(\\d+\\.\\d+)");
            Matcher matcher = pattern.matcher(text);
            if (matcher.find() == true)
            {
                float lat = Float.valueOf(matcher.group(1));
                float lng = Float.valueOf(matcher.group(2));

                Location destLocation = new Location("");
                destLocation.setLatitude(lat);
                destLocation.setLongitude(lng);

                String directions = "";
                String distanceWithCardinalDirection = null;
                String poiFeature = null;

                Location hunterLocation = HunterLocationManager.instance().getMostRecentHunterLocation();

                // Without a hunter fix, the distance and direction part is left out.
                if (hunterLocation != null)
                {
                    float distance = hunterLocation.distanceTo(destLocation);
                    float bearing = hunterLocation.bearingTo(destLocation);

                    // Rounding coarsens with range. Examples: 12345 m becomes 12000, 1234 becomes
                    // 1200, 234 becomes 230, 23 becomes 25 (23/5 = 4.6 rounds to 5), and 7.4
                    // becomes 7.
                    if (distance > 10000)
                    {
                        distance = Math.round(distance / 1000) * 1000;
                    }
                    else if (distance > 1000)
                    {
                        distance = Math.round(distance / 100) * 100;
                    }
                    else if (distance > 100)
                    {
                        distance = Math.round(distance / 10) * 10;
                    }
                    else if (distance > 10)
                    {
                        distance = Math.round(distance / 5) * 5;
                    }
                    else
                    {
                        distance = Math.round(distance);
                    }
                    distanceWithCardinalDirection = WeHuntApplication.getContext().getString(R.string.text_to_voice_DISTANCE_DIRECTION, (int) distance, bearingToLocalizedString(bearing));
                }

                // Get the hunting feature in hunt area group closest to the location shared in chat
                PoIManager poiManager = null;
                // A hunt-area group supplies its own id and a hunt group supplies its hunt-area
                // group's id. Any other group type leaves poiManager null, so no feature is named.
                HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();

                if (activeGroup != null)
                {
                    if (activeGroup instanceof HuntAreaGroup)
                    {
                        poiManager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(
                                activeGroup.getEntityId());
                    }
                    else if (activeGroup instanceof HuntGroup)
                    {
                        poiManager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(
                                ((HuntGroup) activeGroup).getHuntAreaGroupId());
                    }

                    HuntAreaPoI closestPoI = null;
                    // Starting at the radius means only PoIs strictly closer than 100 m can win,
                    // and the nearest of them is kept.
                    float closestPoIDistance = poiSearchRadius;
                    try
                    {
                        if (poiManager != null)
                        {
                            for (PoI poi : poiManager.getPoIs())
                            {
                                if (poi instanceof HuntAreaPoI)
                                {
                                    float distance = destLocation.distanceTo(poi.getLocation());
                                    if (distance < closestPoIDistance)
                                    {
                                        closestPoI = (HuntAreaPoI)poi;
                                        closestPoIDistance = distance;
                                    }
                                }
                            }
                        }

                        if (closestPoI != null)
                        {
                            // Spoken as the PoI type name, a space, then the PoI name.
                            poiFeature = closestPoI.getPoIType().getName(WeHuntApplication.getContext());
                            poiFeature = poiFeature.concat(" ");
                            poiFeature = poiFeature.concat(closestPoI.getName());
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure while searching PoIs is reported, but the distance part is
                        // still used.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // Each part starts with ", " so it follows on from the text before the token. If
                // neither part exists, directions is empty and the token is simply removed.
                if (distanceWithCardinalDirection != null)
                {
                    directions += ", ";
                    directions += distanceWithCardinalDirection;
                }

                if (poiFeature != null)
                {
                    directions += ", ";
                    directions += WeHuntApplication.getContext().getString(R.string.text_to_voice_CLOSE_TO, poiFeature);
                }

                // Uses the same pattern, so the token found above is the one replaced.
                // quoteReplacement keeps "$" or "\" in localized names from being read as group
                // references.
                text = text.replaceFirst("\\s@(\\d+\\.\\d+),(\\d+\\.\\d+)", Matcher.quoteReplacement(directions));
            }
        }
        catch (Exception e) {
            // text is reassigned only on success, so any exception here, such as a bad number,
            // returns the input unchanged.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return text;
    }

}
