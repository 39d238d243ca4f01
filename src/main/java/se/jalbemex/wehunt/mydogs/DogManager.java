/*
 * Holds one shared manager that fetches the logged-in user's dog profiles through the HC query
 * layer and keeps a Firestore breed catalogue in memory. Creating the instance registers a
 * snapshot listener on the "breeds" document. Each snapshot replaces breedMap with the document's
 * "dog" entry and then rebuilds localisedBreedMap, which maps breed keys to display names sorted
 * by name. Both maps stay null until the first snapshot arrives. stopBreedListener ends these
 * updates, and only another call to loadBreedList starts them again.
 */
package se.jalbemex.wehunt.mydogs;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.firebase.OagFunctions;

import timber.log.Timber;

public class DogManager {

    /**
     * The success callback gets one list only after the last page has arrived, while the error
     * callback fires for the failing request.
     */
    public interface AllProfilesLoadedDelegate {
        void profilesLoadedSuccessfully(List<DogProfile> dogProfileList);

        void profilesLoadedError(com.briririx.connect.errorhandling.Error error);
    }

    /**
     * Volatile lets other threads see a fully built instance when they skip the lock in
     * getInstance.
     */
    public static volatile DogManager instance = null;
    public static final String DOG_OBJECT_TYPE = "DogProfile";
    public Map<String, String> localisedBreedMap;
    public Map<String, Object> breedMap;
    public String countryCode;
    public ListenerRegistration listenerRegistration;

    public DogManager() {
        loadBreedList();
        countryCode = Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from building two managers and registering two breed listeners.
     */
    public static DogManager getInstance() {
        if (instance == null) {
            synchronized (DogManager.class) {
                if (instance == null) {
                    instance = new DogManager();
                }
            }
        }
        return instance;
    }

    // Used to get all dogs connected to logged in user
    public final void loadDogProfiles(AllProfilesLoadedDelegate delegate) {


        final Entity usr = SecurityManager.defaultSecurityManager().getUser();

        HCQuery<DogProfile> query = new HCQuery<>("objects", DOG_OBJECT_TYPE);

        // With no logged-in user the query is never run, and the delegate gets an empty list as a
        // success.
        if (usr == null) {
            delegate.profilesLoadedSuccessfully(new ArrayList<>());
            return;
        }
        // Retrieve the dogs uploaded by the current user
        query.wherePropertyEqualToValue("createdBy", usr.getEntityId());

        // The page callbacks below share this list. Each page appends to it, and the delegate
        // receives it once moreResultsAvailable turns false. For example, pages of 20 and 5
        // profiles produce a single call with 25.
        final ArrayList<DogProfile> fetchResults = new ArrayList<>();

        query.executeWithOptions(DogProfile.class,
                EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                        HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (query1, results, userInfo) -> {
                    if (results != null && results.size() > 0) {
                        fetchResults.addAll(results);
                    }
                    if (!query1.moreResultsAvailable()) {
                        delegate.profilesLoadedSuccessfully(fetchResults);
                    }
                },
                (query12, error) -> {
                    if (delegate != null) {
                        delegate.profilesLoadedError(error);
                    }
                });
    }

    // Used to fetch all the DogProfiles and log result at DEBUG level log
    public final void loadAndLogProfiles() {
        this.loadDogProfiles(new AllProfilesLoadedDelegate() {
            @Override
            public void profilesLoadedSuccessfully(List<DogProfile> dogProfileList) {
                Timber.d(String.valueOf(dogProfileList.size()));
            }

            @Override
            public void profilesLoadedError(com.briririx.connect.errorhandling.Error error) {
                Timber.e(error.toString());
            }
        });
    }

    /**
     * Needs every breed value to be a map with a "name" map inside it. A failed cast or a missing
     * name map throws into the catch below, which skips setLocalisedBreedMap, so the previous
     * localised map stays in place.
     */
    public final void localiseBreedMap(Map dataMap) {
        try {
            Map<String, Object> breedMapCopy = this.getBreedMap();

            HashMap<String, String> localisedBreedMapTemp = new HashMap<>();
            for (Map.Entry<String, Object> entry : breedMapCopy.entrySet()) {
                Map breed = (Map) entry.getValue();
                Map<String, Object> nameMap = (Map<String, Object>) breed.get("name");
                // countryCode picks the language entry. A device whose default locale has country
                // "SE" looks up the key "se".
                String breedString = (String) nameMap.get(countryCode);
                // Falls back to the "base" name when there is no entry for the device country. If
                // neither exists, the breed is left out, as a null name cannot be sorted or shown.
                if (breedString == null)
                    breedString = (String) nameMap.get("base");

                if (breedString != null)
                    localisedBreedMapTemp.put(entry.getKey(), breedString);
            }

            // Sort the localised map
            LinkedHashMap<String, String> collect = localisedBreedMapTemp.entrySet().stream().sorted(Map.Entry.<String, String>comparingByValue()).collect(LinkedHashMap::new,
                    (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                    Map::putAll);

            this.setLocalisedBreedMap(collect);

        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    public Map<String, Object> getBreedMap() {
        return breedMap;
    }

    /**
     * Reads the precomputed sorted map, which holds only breeds that had a country or "base" name.
     */
    public String getBreedString(String key) {
        return getLocalisedBreedMap().get(key);
    }

    public Map<String, String> getLocalisedBreedMap() {
        return localisedBreedMap;
    }

    /**
     * Works out the name from the raw breedMap each time with the same fallback. It returns null
     * for an unknown key, a breed with neither name, or any exception caught below, including the
     * one thrown when breedMap has not loaded yet.
     */
    public String getLocalisedBreedString(String key) {
        try {
            Map<String, Object> breed = (Map<String, Object>) this.getBreedMap().get(key);
            if (breed != null) {
                Map<String, Object> nameMap = (Map<String, Object>) breed.get("name");
                String breedString = (String) nameMap.get(countryCode);
                if (breedString == null)
                    breedString = (String) nameMap.get("base");
                return breedString;
            }
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Setting the field to null makes repeated calls do nothing. The maps keep the values from the
     * last snapshot.
     */
    public final void stopBreedListener() {
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
    }

    public void loadBreedList() {
        listenerRegistration = FirebaseFirestore.getInstance(OagFunctions.getInstance())
                .collection("dataDocuments").document("breeds")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        // On a listener error the snapshot is ignored, and the maps keep their
                        // current contents.
                        if (e != null) {
                            return;
                        }

                        if (snapshot != null) {
                            snapshot.getMetadata().hasPendingWrites();
                        }

                        if (snapshot != null && snapshot.exists()) {
                            try {
                                Map<String, Object> dataMap = snapshot.getData();
                                Log.v("DogManager", "Current data: " + snapshot.getData());
                                // breedMap has to be stored first, because localiseBreedMap reads
                                // it through getBreedMap and not from its argument.
                                DogManager.this.setBreedMap((Map<String, Object>) dataMap.get("dog"));
                                DogManager.this.localiseBreedMap(DogManager.this.getBreedMap());
                            } catch (Exception ex) {
                                Timber.e(Log.getStackTraceString(ex));
                            }
                        }
                    }
                });
    }

    public void setBreedMap(Map<String, Object> breedMap) {
        this.breedMap = breedMap;
    }

    public void setLocalisedBreedMap(Map<String, String> localisedBreedMap) {
        this.localisedBreedMap = localisedBreedMap;
    }
}
