/*
 * Caches user picture thumbnails in the default Realm, keyed by the user's entity id, through a
 * lazily created shared instance. getPictureThumbnailForUser returns a cached bitmap only when its
 * entry is at most 30 days old. Both methods print and swallow any exception.
 */
package se.jalbemex.wehunt.users;

import android.graphics.Bitmap;

import com.briririx.connect.datalayer.users.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

import se.jalbemex.wehunt.realm.UserPictureThumbnailCacheRO;

public class UserInformation {

    public static UserInformation sharedInstance;

    public static synchronized UserInformation instance() {
        if (sharedInstance == null) {
            sharedInstance = new UserInformation();
        }
        return sharedInstance;
    }

    public UserInformation() {
    }

    public Bitmap getPictureThumbnailForUser(User user) {

        // try-with-resources closes the Realm instance on every path, including the early return.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<UserPictureThumbnailCacheRO> cacheObject = realm.where(UserPictureThumbnailCacheRO.class).equalTo("userId", user.getEntityId()).findAll();
            if (cacheObject.size() > 0) {
                Date currentDate = new Date();
                Date entryDate = cacheObject.first().getDate();
                // Example: an entry dated day 0 is returned up to and including exactly day 30,
                // because only a current time strictly after entry plus 2,592,000,000 ms rejects
                // it. A stale entry yields null but is not deleted.
                if (!currentDate.after(new Date(entryDate.getTime() + ONE_MONTH_IN_MILLIS))) {
                    return cacheObject.first().getBitmap();
                }
            }
        } catch (Exception e) {
            // Any error falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    public void setPictureThumbnailForUser(User user, Bitmap bitmap) {
        final UserPictureThumbnailCacheRO cacheThumbnail = new UserPictureThumbnailCacheRO();
        cacheThumbnail.set(user.getEntityId(), bitmap);
        try (Realm realm = Realm.getDefaultInstance()) {
            // copyToRealmOrUpdate inserts the object, or updates the stored object with the same
            // primary key, inside one transaction.
            realm.executeTransaction(realmObject -> realmObject.copyToRealmOrUpdate(cacheThumbnail));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same 30-day value as ProfileManager.ONE_MONTH_IN_MILLIS, declared separately here.
     */
    private static final long ONE_MONTH_IN_MILLIS = 30L /* days */ * 24L /* hours */ * 60L /* minutes */ * 60L /* seconds */ * 1000L /* milliseconds */;

}
