/*
 * Downloads lists of huntable animals from a remote XML service and caches them per county and
 * calendar day. loadAnimalsForCounty answers from the cache on the caller's thread when it can.
 * Otherwise it starts an AnimalLoadTask, which builds the URL, downloads and parses on a
 * background thread, stores county-and-date results through the shared instance, and reports to
 * the delegate from onPostExecute. Every read and write of loadedAnimalsCache locks on the map
 * itself, because the task writes from its worker thread while the UI reads. getLoadedAnimals
 * merges all cached lists, and Animal uses it to find icon URLs by id.
 */
package se.jalbemex.wehunt.animals;

import android.os.AsyncTask;

import com.briririx.connect.errorhandling.ErrorManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.utils.DateUtils;

public class AnimalDataManager {

    /**
     * MessageFormat fills {0} with the encoded county id, {1} with the yyyy-MM-dd day and {2} with
     * the current country.
     */
    public static final String COUNTY_DATE_URL = "https://rpc.service.example/huntable/gethuntable.php?county={0}&date={1}&country={2}";
    public static final String COUNTRY_URL = "https://rpc.service.example/huntable/gethuntable.php?country={0}";

    /**
     * Created lazily by instance(); reading the field directly can see null before the first
     * instance() call.
     */
    public static AnimalDataManager instance;

    /**
     * Maps cacheKey(county, date) to the parsed list. Lists are stored by reference, and a later
     * load for the same key replaces the entry.
     */
    public final HashMap<String, List<Animal>> loadedAnimalsCache = new HashMap<String, List<Animal>>();

    public final void cacheAnimals(final List<Animal> animals, final County county, final Date date) {
        // The key is computed outside the lock because it touches no shared state.
        final String key = cacheKey(county, date);
        synchronized (loadedAnimalsCache) {
            loadedAnimalsCache.put(key, animals);
        }
    }

    /**
     * Both arguments must be non-null. Only the calendar day of the date is used, so two Dates on
     * the same day but at different times give the same key.
     */
    public final String cacheKey(final County county, final Date date) {
        // The formatter uses the device's default time zone, so the key reflects the local
        // calendar day.
        return county.getCountyId() + new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers with separate caches.
     */
    public static synchronized AnimalDataManager instance() {
        if (instance == null) {
            instance = new AnimalDataManager();
        }
        return instance;
    }

    /**
     * Builds a new list under the cache lock. An animal found under several keys appears once, and
     * because HashMap order is unspecified, which copy is kept is unspecified too.
     */
    public List<Animal> getLoadedAnimals() {
        ArrayList<Animal> animals = new ArrayList<>();
        synchronized (loadedAnimalsCache) {
        Collection<List<Animal>> allValues = loadedAnimalsCache.values();

        for (List<Animal> cachedAnimals: allValues)
        {
            for (Animal a : cachedAnimals) {
                if (!animals.contains(a))
                {
                    animals.add(a);
                }
            }
        }
        }

        return animals;
    }

    /**
     * The cache is consulted only when both county and date are given; any other call goes to the
     * network for the country-wide list. On a hit the delegate is called before this method
     * returns, while on a miss it is called later from onPostExecute.
     */
    public void loadAnimalsForCounty(final County county, final Date date, final AnimalDataManagerDelegate delegate) {

        List<Animal> animals = null;
        if (county != null && date != null) {
            synchronized (loadedAnimalsCache) {
                animals = loadedAnimalsCache.get(cacheKey(county, date));
            }
        }

        if (animals != null) {
            delegate.huntableAnimalsLoaded(animals, county, date);
        }
        else {
            final AnimalLoadTask animalLoadTask = new AnimalLoadTask(county, date, delegate);
            // AsyncTask.execute must be called on the main thread, which therefore makes this
            // method a main-thread call on a cache miss.
            animalLoadTask.execute((Void) null);
        }
    }

    /**
     * For each load, exactly one of these two methods is called, with the county and date the load
     * was started with.
     */
    public interface AnimalDataManagerDelegate {
        public void huntableAnimalsLoaded(final List<Animal> animals, final County county, final Date date);
        public void huntableAnimalsLoadFailedWithError(final com.briririx.connect.errorhandling.Error error, final County county, final Date date);
    }

    public static interface AnimalLoadedCallback {
        void onAnimalsLoaded(List<Animal> animals);
    }

    public static class AnimalLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shared by every task and created on first use, so the format object is built only once.
         */
        public static DateFormat dateFormat;

        public final County county;
        public final Date date;
        public final AnimalDataManagerDelegate delegate;
        public List<Animal> animals;
        public com.briririx.connect.errorhandling.Error error = null;

        public AnimalLoadTask(final County county, final Date date, final AnimalDataManagerDelegate delegate) {
            this.county = county;
            this.date = date;
            this.delegate = delegate;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }

            String dateString = null;
            if (this.date != null) {
                dateString = dateFormat.format(this.date);
            }

            // Only the county id is percent-encoded; the date text needs no encoding.
            String encodedCountyId = null;
            try {
                if (this.county != null) {
                    encodedCountyId = URLEncoder.encode(this.county.getCountyId(), "UTF-8");
                }
            }
            catch (UnsupportedEncodingException e) {
                error = ErrorManager.briririxServerError(com.briririx.connect.errorhandling.Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
                return null;
            }

            final String currentCountry = DateUtils.getCurrentCountry(WeHuntApplication.getContext());

            String urlString;
            // If either the county or the date is missing, the request falls back to the
            // country-wide list, ignoring whichever value was given.
            if (encodedCountyId == null || dateString == null) {
                urlString = MessageFormat.format(COUNTRY_URL, currentCountry);
            } else {
                urlString = MessageFormat.format(COUNTY_DATE_URL, encodedCountyId, dateString, currentCountry);
            }
            
            HttpsURLConnection connection = null;
            InputStream is = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");

                is = connection.getInputStream();
                AnimalDataParser parser = new AnimalDataParser();
                // If parsing throws, animals stays null and error is set, so the delegate never
                // sees a partial list.
                this.animals = parser.parse(is);
                // Only county-and-date responses are cached; the country-wide list is not.
                if (encodedCountyId != null && dateString != null) {
                    // The task is a static class, so it reaches the cache through instance() and
                    // not an enclosing manager.
                    instance().cacheAnimals(this.animals, this.county, this.date);
                }
            }
            catch (Exception ex) {
                error = ErrorManager.briririxServerError(com.briririx.connect.errorhandling.Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread. An error selects the failure callback;
            // otherwise the list is passed on, empty if the XML held no animals.
            if (this.error == null) {
                this.delegate.huntableAnimalsLoaded(this.animals, county, date);
            }
            else {
                this.delegate.huntableAnimalsLoadFailedWithError(this.error, county, date);
            }
        }

        public County getCounty() {
            return county;
        }

        public Date getDate() {
            return date;
        }

        public AnimalDataManagerDelegate getDelegate() {
            return delegate;
        }

        /**
         * Writes two uppercase hex digits per byte, high nibble first. For example, 0x3C gives
         * "3C". Byte -1 gives "FF" because masking with 0xF0 and 0x0F discards the sign extension.
         */
        public final String toHex(byte[] bytes)
        {
            char[] HEXCHARS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            StringBuffer buf = new StringBuffer();
            for ( int i = 0; i < bytes.length; i++ )
            {
                buf.append( HEXCHARS[(bytes[i] & 0xF0) >> 4] );
                buf.append( HEXCHARS[bytes[i] & 0x0F] );
            }
            return buf.toString();
        }
    }
}
