/*
 * Base activity whose lifecycle overrides keep shared app state in step with the screen that is
 * showing: onStart and onStop report to AppLifeCycleManager, and onResume and onPause set or clear
 * the application's visible activity and post the paused-status notification. Subclasses must call
 * through to these overrides for the bookkeeping to stay right. The progress-dialog state, a
 * counter and one dialog instance, belongs to each activity, and the methods that start and
 * dismiss the dialog are synchronized on it. The keyboard helpers do not touch that state.
 */
package se.jalbemex.wehunt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.utils.AppLifeCycleManager;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.utils.RadarProgressDialog;

/**
 * Base of the app's screens. It keeps the visible activity and the started-activity count up to
 * date, posts "AppPausedStatus" (object: Boolean, true while in the foreground), locks the
 * orientation when the app is portrait-only, and holds one reference-counted progress dialog the
 * way com.briririx.connect.ui.RegisterUserActivity does.
 */
public abstract class AbstractWeHuntActivity extends AppCompatActivity {
    public static final String APP_PAUSED_STATUS_NOTIFICATION = "AppPausedStatus";

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    private int mNrOfProgressDialogs;
    private RadarProgressDialog mCancelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set inside onCreate, so a subclass that calls super.onCreate first gets the lock before
        // its own layout code runs.
        if (WeHuntApplication.getContext().isPortraitOnly()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLifeCycleManager.activityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the clear in onPause; when switching screens, Android pauses the old activity
        // before resuming the new one, so the new one is set last.
        WeHuntApplication.getContext().setCurrentVisibleActivity(this);
        NSNotificationCenter.defaultCenter().postNotification(APP_PAUSED_STATUS_NOTIFICATION, Boolean.TRUE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WeHuntApplication.getContext().clearCurrentVisibleActivity();
        NSNotificationCenter.defaultCenter().postNotification(APP_PAUSED_STATUS_NOTIFICATION, Boolean.FALSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLifeCycleManager.activityStopped();
    }

    public void startProgressDialog(String title, String message) {
        startProgressDialog(title, message, null);
    }

    public void forwardCancel(DialogInterface.OnCancelListener onCancelListener, DialogInterface dialog, int which) {
        // The listener gets whatever mCancelDialog holds when the button is pressed, not the
        // dialog argument.
        onCancelListener.onCancel(mCancelDialog);
    }

    public void cancelAndFinish(DialogInterface dialog) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Reference-counted: each call raises the count and reuses the one dialog with the new text.
     * Without a cancel listener, cancelling finishes the activity with RESULT_CANCELED.
     */
    public synchronized void startProgressDialog(String title, String message, DialogInterface.OnCancelListener onCancelListener) {
        // The count goes up even when show later fails, so each start still needs a matching
        // dismiss; two starts then one dismiss leave the count at 1 and the dialog open.
        mNrOfProgressDialogs++;
        if (mCancelDialog == null) mCancelDialog = new RadarProgressDialog(this);

        mCancelDialog.setTitle(title);
        mCancelDialog.setMessage(message);
        // The dialog is reused, so a negative button set by an earlier call with a listener stays
        // on later calls made without one.
        if (onCancelListener != null)
            mCancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), (dialog, which) -> forwardCancel(onCancelListener, dialog, which));

        mCancelDialog.setCanceledOnTouchOutside(false);
        mCancelDialog.setCancelable(true);
        mCancelDialog.setOnCancelListener(onCancelListener != null ? onCancelListener : (dialog -> cancelAndFinish(dialog)));
        mCancelDialog.setIndeterminate(true);

        // A dialog that is already showing only takes the new title and message; show is not
        // called a second time.
        if (mCancelDialog.isShowing()) return;

        try {
            mCancelDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // The window cannot host the dialog, so the reference is dropped and the next start
            // builds a new one.
            mCancelDialog = null;
        }
    }

    /**
     * The dialog closes when the count falls to zero or below.
     */
    public synchronized void dismissProgressDialog() {
        // Decrements even when no dialog is showing, so the count can go below zero: at -1, a
        // start brings it to 0 and shows the dialog, and one dismiss closes it.
        mNrOfProgressDialogs--;

        if (mCancelDialog != null && mCancelDialog.isShowing()) {
            if (mNrOfProgressDialogs <= 0) {
                try {
                    mCancelDialog.dismiss();
                } catch (Exception e) {
                }
                // Cleared so the next start creates a fresh dialog instead of reusing a dismissed
                // one.
                mCancelDialog = null;
            }
        }
    }

    /**
     * Calls the listener when the soft keyboard appears or disappears (the visible part of the
     * window shrinks by more than a quarter of the screen).
     */
    public void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // The root of the layout the subclass set; before setContentView it is null and no
        // listener is added.
        final View parentView = ((android.view.ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (parentView == null) return;
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen;
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                parentView.getWindowVisibleDisplayFrame(rect);
                int screenHeight = parentView.getRootView().getHeight();
                // Example: a root view 2000 px high with a visible frame 1200 px high gives 800 >
                // 500, so the keyboard counts as shown.
                boolean isShown = screenHeight - rect.height() > screenHeight / 4;
                // alreadyOpen starts false, so the listener fires only on real changes, the first
                // being the keyboard opening.
                if (isShown == alreadyOpen) return;
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown);
            }
        });
    }

    public void hideKeyboard() {
        // The soft-input mode governs later focus changes; the call below closes a keyboard that
        // is already open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
