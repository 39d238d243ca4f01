/*
 * Keeps the single current map-tile purchase state, stores it on disk under one key and restores
 * it when the singleton is created. The state object drives the work: the manager becomes its
 * delegate, replaces it through setPurchaseState and goes back to an idle state when a purchase
 * ends. Notifications and the new state's update() are posted to a main-looper handler rather than
 * run in place. Each app-start notification updates whatever state is current.
 */
package com.briririx.lmmap.purchase;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briririx.connect.utils.DiskCache;
import com.briririx.connect.utils.DiskStore;
import com.briririx.connect.utils.HLog;

import java.io.IOException;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class MapTilePurchaseManager {

    /**
     * Numeric codes 20 to 27 tied to purchase failures; getCode returns the number each constant
     * was declared with.
     */
    public enum PurchaseErrorCode {
        PurchaseErrorCodeBadReceiptFormat(20),
        PurchaseErrorCodeInvalidResourceProvider(21),
        PurchaseErrorCodeResourceIdsMissing(22),
        PurchaseErrorCodeInvalidReceipt(23),
        PurchaseErrorCodeReceiptQuotaExceeded(24),
        PurchaseErrorCodeResourceAlreadyPurchased(25),
        PurchaseErrorCodeResourceDoesNotExist(26),
        PurchaseErrorCodeResourceProviderNotResponding(27);

        private final int mErrorCode;

        PurchaseErrorCode(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getCode() {
            return mErrorCode;
        }

        public static PurchaseErrorCode[] allCodes() {
            return new PurchaseErrorCode[] {
                    PurchaseErrorCodeBadReceiptFormat,
                    PurchaseErrorCodeInvalidResourceProvider,
                    PurchaseErrorCodeResourceIdsMissing,
                    PurchaseErrorCodeInvalidReceipt,
                    PurchaseErrorCodeReceiptQuotaExceeded,
                    PurchaseErrorCodeResourceAlreadyPurchased,
                    PurchaseErrorCodeResourceDoesNotExist,
                    PurchaseErrorCodeResourceProviderNotResponding
            };
        }
    }

    public static final String MAP_TILE_PURCHASE_MANAGER_STATE_CHANGED_NOTIFICATION = "MapTilePurchaseManagerStateChanged";
    public static final String MAP_TILE_PURCHASE_EXCEPTION_NOTIFICATION = "MapTilePurchaseExceptionNotification";

    public static final String STATE_STORE_KEY = "MapTilePurchaseManagerState";

    protected static final int POST_NOTIFICATION = 1001;
    protected static final int UPDATE_STATE = 1002;

    public static final String MAP_SUBSCRIPTION_TILES_RESOURCE_PROVIDER_NAME = "subscription_maptiles";
    public static final String MAP_TILES_RESOURCE_PROVIDER_NAME = "maptiles";

    public static MapTilePurchaseManager sharedInstance;
    public IPurchaseState state;

    /**
     * Bound to the main looper, so notification observers and deferred state updates run on the
     * main thread.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POST_NOTIFICATION:
                    handlePostNotificationForMessage(msg);
                    break;
                case UPDATE_STATE:
                    handleUpdateStateForMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void handleUpdateStateForMessage(Message msg) {
            // Updates the state object captured when the message was queued, without checking it
            // against the manager's current state.
            IPurchaseState state = (IPurchaseState) msg.obj;
            state.update();
        }

        private void handlePostNotificationForMessage(Message msg) {
            NSNotification notification = (NSNotification) msg.obj;
            NSNotificationCenter.defaultCenter().postNotification(notification);
        }
    };

    public MapTilePurchaseManager() {
        super();
        // initState runs before the observer is registered, and its state-changed notification is
        // queued, not posted at once.
        initState();
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnAppActivated", new Class[] { NSNotification.class }), "AppLifeCycleManager_appStarted", null);
    }

    public synchronized static  MapTilePurchaseManager instance() {
        if (sharedInstance == null) {
            sharedInstance = new MapTilePurchaseManager();
        }
        return sharedInstance;
    }

    public IPurchaseState getPurchaseState() {
        return state;
    }

    public void reset() {
        // Drops the cached copy. setPurchaseState then stores a new idle state under the same key. If that
        // save fails, the previous state stays.
        DiskCache.instance().removeFromCache(STATE_STORE_KEY, WeHuntApplication.getContext());
        try {
            setPurchaseState(new IdlePurchaseState());
        } catch (MapTilePurchaseException e) {
            // Errors are logged and swallowed, so callers of reset cannot tell whether the idle
            // state was stored.
            HLog.e(this.getClass().getName(), "Unable to reset state. State is now unknown");
        }
    }

    public void cleanUp() {
        this.state.cleanUp();
    }

    public final void initState() {
        this.loadState();
        // loadState leaves the field unchanged when nothing is stored or the stored object is not
        // an IPurchaseState, so on a fresh instance it stays null. Only a restored state gets
        // setUp(); a new idle state does not.
        if (this.state == null) {
            this.state = new IdlePurchaseState();
            this.state.setDelegate(this);
        } else {
            this.state.setDelegate(this);
            this.state.setUp();
        }
        this.postStateChanged();
    }

    public void doOnAppActivated(NSNotification n) {
        if (state != null) {
            state.update();
        }
    }

    public final void postStateChanged() {
        NSNotification notification = new NSNotification(MAP_TILE_PURCHASE_MANAGER_STATE_CHANGED_NOTIFICATION, this);
        handler.obtainMessage(POST_NOTIFICATION, notification).sendToTarget();
    }

    public void setPurchaseState(IPurchaseState newState) throws MapTilePurchaseException {
        // Read before the swap so that the in-progress flag can be compared afterwards.
        boolean wasPurchaseInProgress = isPurchaseInProgress();
        IPurchaseState oldState = state;
        // Installed and given its delegate before saving, because saveState writes this field. On
        // an IOException the field goes back to the old state, which has not been cleaned up, and
        // a MapTilePurchaseException is thrown; the new state keeps this manager as its delegate.
        this.state = newState;
        this.state.setDelegate(this);

        try {
            this.saveState();
            HLog.d(this.getClass().getName(), "Purchase State updated to " + state.toString());
            // oldState is not null here once initState has run, because initState always leaves a
            // state in the field.
            oldState.cleanUp();
            // Posts only when the flag flips. Going from idle to unused payments leaves it false
            // both times, so nothing is posted, while going from idle to any other state makes it
            // true and posts.
            if ((wasPurchaseInProgress != isPurchaseInProgress())) {
                postStateChanged();
            }
            // update() on the new state is deferred to the main looper, not run inside setPurchaseState.
            handler.obtainMessage(UPDATE_STATE, this.state).sendToTarget();
        } catch (IOException e) {
            state = oldState;
            throw new MapTilePurchaseException(new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseErrorUnknown, R.string.map_tile_purchase_state_save_error));
        }
    }

    /**
     * Called by a state when the purchase it handles is done (registered, synced or failed): back to idle.
     */
    public void purchaseFinished() {
        try {
            setPurchaseState(new IdlePurchaseState());
        } catch (MapTilePurchaseException e) {
            HLog.e(this.getClass().getName(), "Unable to return to idle state after purchase");
        }
    }

    /**
     * Called by the validation state when the transaction ends without a payment to register: back to idle.
     */
    public void purchaseTransactionFinished() {
        purchaseFinished();
    }

    public boolean isPurchaseInProgress() {
        // Any state other than the idle and unused-payments states counts as in progress, and so
        // does null, since instanceof is false for null.
        return !(state instanceof IdlePurchaseState) && !(state instanceof UnusedPaymentsPurchaseState);
    }

    public void update() {
        // Runs the update at once on the caller's thread, unlike the queued update after
        // setPurchaseState.
        this.state.update();
    }

    public final void saveState() throws IOException {
        // Writes synchronously, so an IOException reaches setPurchaseState, which relies on it to
        // roll back.
        DiskStore.defaultStore().storeSynchronous(state, STATE_STORE_KEY, null, WeHuntApplication.getContext());
    }

    public final void loadState() {
        // This local shadows the field, and the field is assigned only when the stored object has
        // the right type.
        Object state = DiskStore.defaultStore().getFromStore(STATE_STORE_KEY, WeHuntApplication.getContext());
        if (state instanceof IPurchaseState) {
            this.state = (IPurchaseState)state;
        }
    }

}
