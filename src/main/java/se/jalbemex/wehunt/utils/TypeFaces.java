/*
 * Caches Typeface objects by asset path and style, so repeated calls for the same pair return the
 * same instance instead of creating a new one.
 */
package se.jalbemex.wehunt.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.briririx.connect.utils.HLog;

import java.util.Hashtable;

public class TypeFaces
{
    public static final String LOG_TAG = "Typefaces";

    /**
     * Keys join the path and style with "_", e.g. "fonts/a.ttf" with style 1 gives
     * "fonts/a.ttf_1".
     */
    public static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String assetPath, int style)
    {
        // The check and the put run under one lock so two threads cannot both create the same
        // entry; Hashtable locks each method alone, which would not cover the pair.
        synchronized (cache)
        {
            if (!cache.containsKey(assetPath + "_" + style))
            {
                try
                {
                    Typeface t = Typeface.create(assetPath, style);
                    cache.put(assetPath + "_" + style, t);
                }
                catch (Exception e)
                {
                    HLog.e(LOG_TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // On failure nothing is cached, so a later call with the same key tries again.
                    return null;
                }
            }
            return cache.get(assetPath + "_" + style);
        }
    }
}
