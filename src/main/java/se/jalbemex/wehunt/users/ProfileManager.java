/*
 * Tracks the signed-in user's hunting card, insurance and weapon license forms and rates each one
 * as NotOK, Warning or OK. The constructor subscribes to sign-in, app start and stop, and
 * entity-save notifications, then calls loadForms. loadForms resolves the three form lists one at
 * a time and returns early whenever a list is still loading. The load-finished observers call
 * loadForms again until all three lists are resolved. updateStatuses then computes the statuses
 * and posts PROFILE_MANAGER_STATE_CHANGED_NOTIFICATION if any of them changed. The form references
 * are written to a disk cache when the app stops, restored on sign-in before loading, and removed
 * from disk on sign-out.
 */
package se.jalbemex.wehunt.users;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.DiskCache;

import java.io.Serializable;
import java.util.Date;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class ProfileManager {
	
	/**
	 * The integer values give each status a stable number, which getPaperWorkStatus turns back
	 * into the enum.
	 */
	public enum PaperworkStatus {
		NotOK(0),
		Warning(1),
		OK(2);
		
		private final int _value;
		private PaperworkStatus(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}		
		
		/**
		 * Builds a new array on every call, in ascending order of value, so a caller can change it
		 * without affecting other callers.
		 */
		public static PaperworkStatus[] allStatuses() {
			return new PaperworkStatus[] {NotOK, Warning, OK};
		}
	}
	
    public static final String PROFILE_MANAGER_STATE_CHANGED_NOTIFICATION = "ProfileManagerStateChanged";
    /**
     * The L suffixes keep the product in long arithmetic. Thirty days is 2,592,000,000 ms, which
     * is more than int's maximum of 2,147,483,647, so int arithmetic would overflow.
     */
    public static final long ONE_MONTH_IN_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * An expiry date further ahead than this rates OK; a nearer future date rates Warning.
     */
    public static final long EXPIRY_WINDOW_MILLIS = ONE_MONTH_IN_MILLIS;
    /**
     * Null until loadForms or restoreCache finds or creates the form, and set back to null on
     * every sign-in change.
     */
    public Form _huntingCardForm;
    public Form _insuranceForm;
    /**
     * The whole list is kept, unlike the two single forms, and a list with zero forms is a valid
     * result.
     */
    public Entity.FormList _weaponLicenseForms;
    /**
     * Null until the first signed-in updateStatuses, so that first call always counts as a change
     * and posts the notification.
     */
    public PaperworkStatus _huntingCardStatus;
    public PaperworkStatus _insuranceStatus;
    public PaperworkStatus _weaponLicenseStatus;
    /**
     * True while loadForms is waiting on a form list; callers read it through isLoading.
     */
    public boolean _loading;

    /**
     * Created lazily by instance(). The constructor is public as well, and each new object
     * registers its own observers.
     */
    public static ProfileManager sharedInstance;

    public static synchronized ProfileManager instance() {
        if (sharedInstance == null) {
            sharedInstance = new ProfileManager();
        }
        return sharedInstance;
    }

    public ProfileManager() {
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleSignInStatusChangedNotification", new Class[]{NSNotification.class}),
                "SecurityManagerSignedInStatusChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleAppStartedNotification", new Class[]{NSNotification.class}),
                "AppLifeCycleManager_appStarted", null);
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleAppStoppedNotification", new Class[]{NSNotification.class}),
                "AppLifeCycleManager_appStopped", null);
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleEntitySavedNotification", new Class[]{NSNotification.class}),
                "EntitySaveSuccessfully", null);

        loadForms();
    }

    /**
     * Each of the three blocks is skipped once its field is set, so repeated calls resume at the
     * first unresolved list. A list counts as resolved when it already has forms or reports that
     * it is completely loaded.
     */
    public final void loadForms() {
        if (!SecurityManager.defaultSecurityManager().userIsSignedIn()) {
            _loading = false;
            return;
        }

        User user = SecurityManager.defaultSecurityManager().getUser();

        if (_huntingCardForm == null) {
            Entity.FormList formList = user.getFormsOfType("hunting_card");
            // Example: an empty list that is not completely loaded goes to the else branch and
            // waits. An empty list that is completely loaded means the user has no hunting card,
            // so a blank one is created.
            if (formList.nrOfForms() != 0 || formList.isCompletelyLoaded()) {
                // We either have a form, or we're sure it doesn't exist
                //
                NSNotificationCenter.defaultCenter().removeObserver(this, null, formList);
                if (formList.nrOfForms() > 0) {
                    _huntingCardForm = formList.getFormAtIndex(0);
                } else {
                    Form huntingCardForm = new Form(BriririxConnect.instance().getFormDescriptorByName("hunting_card"));
                    _huntingCardForm = huntingCardForm;
                    // The blank form is attached to the user as well as being kept in the field.
                    user.addForm(huntingCardForm);
                }
            } else {
                // Both the loaded and the failed notification call loadForms again, which
                // re-checks this list. After a failure, the idle list gets another loadMore call.
                NSNotificationCenter.defaultCenter().addObserver(this,
                        new NSSelector("handleFormsLoadFinishedNotification", new Class[]{NSNotification.class}),
                        "FormListFormsLoadedNotification", formList);
                NSNotificationCenter.defaultCenter().addObserver(this,
                        new NSSelector("handleFormsLoadFinishedNotification", new Class[]{NSNotification.class}),
                        "FormListFormsLoadFailed", formList);
                if (!formList.isLoadingMoreData()) {
                    // We're not already loading it, so let's try to load it
                    //
                    formList.loadMore();
                }
                // Returning here leaves the later lists unresolved until a notification re-enters
                // loadForms.
                _loading = true;
                return;
            }
        }

        if (_insuranceForm == null) {
            Entity.FormList formList = user.getFormsOfType("insurance");
            if (formList.nrOfForms() != 0 || formList.isCompletelyLoaded()) {
                // We either have a form, or we're sure it doesn't exist
                //
                NSNotificationCenter.defaultCenter().removeObserver(this, null, formList);
                if (formList.nrOfForms() > 0) {
                    _insuranceForm = formList.getFormAtIndex(0);
                } else {
                    Form insuranceForm = new Form(BriririxConnect.instance().getFormDescriptorByName("insurance"));
                    _insuranceForm = insuranceForm;
                    user.addForm(insuranceForm);
                }
            } else {
                NSNotificationCenter.defaultCenter().addObserver(this,
                        new NSSelector("handleFormsLoadFinishedNotification", new Class[]{NSNotification.class}),
                        "FormListFormsLoadedNotification", formList);
                NSNotificationCenter.defaultCenter().addObserver(this,
                        new NSSelector("handleFormsLoadFinishedNotification", new Class[]{NSNotification.class}),
                        "FormListFormsLoadFailed", formList);
                if (!formList.isLoadingMoreData()) {
                    // We're not already loading it, so let's try to load it
                    //
                    formList.loadMore();
                }
                _loading = true;
                return;
            }
        }

        if (_weaponLicenseForms == null) {
            // The field is assigned before the list is known to be loaded. A later pass therefore
            // skips this block and goes straight to updateStatuses once the observers below call
            // loadForms.
            _weaponLicenseForms = user.getFormsOfType("weapon_license");
            if (_weaponLicenseForms.nrOfForms() != 0 || _weaponLicenseForms.isCompletelyLoaded()) {
                // We either have a form, or we're sure it doesn't exist
                //
                NSNotificationCenter.defaultCenter().removeObserver(this, null, _weaponLicenseForms);
            } else {
                NSNotificationCenter.defaultCenter().addObserver(this,
                        new NSSelector("handleFormsLoadFinishedNotification", new Class[]{NSNotification.class}),
                        "FormListFormsLoadedNotification", _weaponLicenseForms);
                NSNotificationCenter.defaultCenter().addObserver(this,
                        new NSSelector("handleFormsLoadFinishedNotification", new Class[]{NSNotification.class}),
                        "FormListFormsLoadFailed", _weaponLicenseForms);
                if (!_weaponLicenseForms.isLoadingMoreData()) {
                    // We're not already loading it, so let's try to load it
                    //
                    _weaponLicenseForms.loadMore();
                }
                _loading = true;
                return;
            }
        }

        // Reached only when all three fields are resolved.
        _loading = false;
        updateStatuses();
    }

    /**
     * Stores the current references under CACHE_KEY, including any that are null; called when the
     * app stops.
     */
    public final void saveCache() {
        ProfileManagerCache cache = new ProfileManagerCache();
        cache.huntingCardForm = _huntingCardForm;
        cache.insuranceForm = _insuranceForm;
        cache.weaponLicenseForms = _weaponLicenseForms;
        DiskCache.instance().storeInCache(cache, CACHE_KEY, WeHuntApplication.getContext(), null);
    }

    public final void updateStatuses() {

        // Returns without touching the stored statuses when no user is signed in.
        if (!SecurityManager.defaultSecurityManager().userIsSignedIn()) {
            return;
        }

        boolean statusChanged = false;

        // hunting card status
        //
        PaperworkStatus status = PaperworkStatus.NotOK;
        if (_huntingCardForm != null) {
            FormField field = _huntingCardForm.getFieldWithName("image");
            // The cast requires the stored value to be a Date or null.
            Date expirationDate = (Date)_huntingCardForm.getFieldDataForFieldWithName("expirationdate");
            // Only checks that the image field exists, not what data it holds.
            if (field != null && expirationDate != null) {
                Date now = new Date();
                // Example: an expiry 10 days ahead gives 864,000,000 ms, which is under the
                // 2,592,000,000 ms window but above zero, so Warning. An expiry 45 days ahead
                // gives OK, and an expiry now or earlier gives NotOK.
                long millisUntilExpiry = expirationDate.getTime() -now.getTime();
                if (millisUntilExpiry > EXPIRY_WINDOW_MILLIS) {
                    status = PaperworkStatus.OK;
                } else if (millisUntilExpiry > 0) {
                    status = PaperworkStatus.Warning;
                } else {
                    status = PaperworkStatus.NotOK;
                }
            }
        }

        // Comparing with != is enough because enum constants are singletons.
        if (_huntingCardStatus != status) {
            statusChanged = true;
            _huntingCardStatus = status;
        }

        // insurance status
        //
        status = PaperworkStatus.NotOK;
        // Uses the same image and expiry rules as the hunting card.
        if (_insuranceForm != null) {
            FormField field = _insuranceForm.getFieldWithName("image");
            Date expirationDate = (Date)_insuranceForm.getFieldDataForFieldWithName("expirationdate");
            if (field != null && expirationDate != null) {
                Date now = new Date();
                long millisUntilExpiry = expirationDate.getTime() -now.getTime();
                if (millisUntilExpiry > EXPIRY_WINDOW_MILLIS) {
                    status = PaperworkStatus.OK;
                } else if (millisUntilExpiry > 0) {
                    status = PaperworkStatus.Warning;
                } else {
                    status = PaperworkStatus.NotOK;
                }
            }
        }

        if (_insuranceStatus != status) {
            statusChanged = true;
            _insuranceStatus = status;
        }

        // weapon license status
        //
        status = PaperworkStatus.NotOK;
        // Any weapon license form at all counts as OK; no expiry is checked.
        if (_weaponLicenseForms != null && _weaponLicenseForms.nrOfForms() > 0) {
            status = PaperworkStatus.OK;
        }

        if (_weaponLicenseStatus != status) {
            statusChanged = true;
            _weaponLicenseStatus = status;
        }

        // A single notification covers a change in any of the three statuses.
        if (statusChanged) {
            NSNotificationCenter.defaultCenter().postNotification(PROFILE_MANAGER_STATE_CHANGED_NOTIFICATION, this);
        }
    }

    /**
     * Does nothing when there is no user, or when the cached object is missing or of another type.
     */
    public final void restoreCache() {
        User user = SecurityManager.defaultSecurityManager().getUser();
        if (user == null) {
            return;
        }
        Object object = DiskCache.instance().getFromCache(CACHE_KEY, WeHuntApplication.getContext());
        if (!(object instanceof ProfileManagerCache)) {
            return;
        }
        ProfileManagerCache cache = (ProfileManagerCache)object;

        Entity.FormList formList = user.getFormsOfType("hunting_card");
        // Forms already on the user take precedence. A cached form is used only when the user has
        // none, and it is then added to the user.
        if (formList.nrOfForms() > 0) {
            _huntingCardForm = formList.getFormAtIndex(0);
        } else {
            if (cache.huntingCardForm != null) {
                Form huntingCardForm = cache.huntingCardForm;
                _huntingCardForm = huntingCardForm;
                user.addForm(huntingCardForm);
            }
        }

        formList = user.getFormsOfType("insurance");
        if (formList.nrOfForms() > 0) {
            _insuranceForm = formList.getFormAtIndex(0);
        } else {
            if (cache.insuranceForm != null) {
                Form insuranceForm = cache.insuranceForm;
                _insuranceForm = insuranceForm;
                user.addForm(insuranceForm);
            }
        }

        // Unlike the single forms, the cached list replaces the field and is passed to
        // user.setForms whether or not the user already has weapon license forms.
        if (cache.weaponLicenseForms != null) {
            _weaponLicenseForms = cache.weaponLicenseForms;
            user.setForms(_weaponLicenseForms);
        }
    }

    public Form getHuntingCardForm() {
        return _huntingCardForm;
    }

    public PaperworkStatus getHuntingCardStatus() {
        return _huntingCardStatus;
    }

    public Form getInsuranceForm() {
        return _insuranceForm;
    }

    public PaperworkStatus getInsuranceStatus() {
        return _insuranceStatus;
    }

    public PaperworkStatus getWeaponLiceneStatus() {
        return _weaponLicenseStatus;
    }

    public Entity.FormList getWeaponLicenseForms() {
        return _weaponLicenseForms;
    }

    public void handleAppStartedNotification(NSNotification notification) {
        // App start only recomputes the statuses from the forms already held; it does not reload
        // them.
        updateStatuses();
    }

    public void handleAppStoppedNotification(NSNotification notification) {
        saveCache();
    }

    public void handleEntitySavedNotification(NSNotification notification) {
         User user = SecurityManager.defaultSecurityManager().getUser();
        if (user == null) {
            return;
        }
        // Saves of other entities are ignored; only a save of the signed-in user triggers a
        // recount.
        if (!notification.object().equals(user)) {
            return;
        }
        updateStatuses();
    }

    public void handleFormsLoadFinishedNotification(NSNotification notification) {
        // Handles both the loaded and the load-failed notification.
        loadForms();
    }

    /**
     * On sign-in, the forms held for the account signed in before (a guest's, when it signs in to
     * an account) are dropped, cached forms are restored, then loadForms fetches. On sign-out, the
     * cache and forms are dropped so they aren't shown for the next account.
     */
    public void handleSignInStatusChangedNotification(NSNotification notification) {
        if (SecurityManager.defaultSecurityManager().userIsSignedIn()) {
            _huntingCardForm = null;
            _insuranceForm = null;
            _weaponLicenseForms = null;
            restoreCache();
            loadForms();
        } else {
            DiskCache.instance().removeFromCache(CACHE_KEY, WeHuntApplication.getContext());
            _huntingCardForm = null;
            _insuranceForm = null;
            _weaponLicenseForms = null;
            // loadForms is not called on sign-out, so the loading flag is cleared here.
            _loading = false;
            updateStatuses();
        }
    }

    public boolean isLoading() {
        return _loading;
    }

    /**
     * Searches values() in order. For example, 1 gives Warning and 5 gives null.
     */
    public static PaperworkStatus getPaperWorkStatus(int status) {
        for (PaperworkStatus currentStatus : PaperworkStatus.values()) {
            if (currentStatus.getValue() == status) return currentStatus;
        }
        return null; //Default
    }

    /**
     * Any status other than OK or Warning, including null, maps to the cross icon.
     */
    public static int getImageResourceForStatus(PaperworkStatus status) {
        int imageResourceId;
        if (status == PaperworkStatus.OK) {
            imageResourceId = R.drawable.ic_check_24dp;
        } else if (status == PaperworkStatus.Warning) {
            imageResourceId = R.drawable.ic_alert_24dp;
        } else {
            imageResourceId = R.drawable.ic_cross_24dp;
        }
        return imageResourceId;
    }

    /**
     * Serialized by DiskCache under CACHE_KEY. The private constructor means only ProfileManager
     * creates it.
     */
    public static class ProfileManagerCache implements Serializable {

        private static final long serialVersionUID = 1L;
        public Form huntingCardForm;
        public Form insuranceForm;
        public Entity.FormList weaponLicenseForms;

        private ProfileManagerCache() {
        }

    }
    /**
     * The one key shared by saveCache, restoreCache and the removal on sign-out.
     */
    public static final String CACHE_KEY = "ProfileManager_cache";
}
