/*
 * Registration screen that validates five form fields, shows a progress dialog, saves a new User
 * with this activity as its delegate, and on success stores that user in the default
 * SecurityManager and finishes with RESULT_OK. The progress dialog is one reused
 * RadarProgressDialog guarded by a counter, so it closes only after every startProgressDialog call
 * has been matched by a dismissProgressDialog call. createUser starts the dialog and the entity
 * callbacks dismiss it. The keyboard is hidden when the screen is created and again after a
 * successful save.
 */
package com.briririx.connect.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.utils.RadarProgressDialog;

public class RegisterUserActivity extends AppCompatActivity implements Entity.IEntityDelegate, DialogInterface.OnCancelListener {
    /**
     * Minimum password length in characters, checked in createUser only after both password fields
     * match; six characters pass and five fail.
     */
    public static final int MIN_PASSWORD_LENGTH = 6;

    private EditText mEmail;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPassword;
    private EditText mConfirmPassword;

    /**
     * Number of startProgressDialog calls not yet balanced by dismissProgressDialog; the dialog
     * closes only when this drops to zero or below.
     */
    private int mNrOfProgressDialogs;
    /**
     * The single progress dialog shared by all start calls; it is null before the first show,
     * after dismissal, and after a failed show.
     */
    private RadarProgressDialog mCancelDialog;

    /**
     * Only sets the window's soft input mode; entitySaved also closes the keyboard through
     * InputMethodManager.
     */
    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Button handler that checks the fields in a fixed order, showing one message and returning at
     * the first failure: email, first name, last name, password, repeated password, match, then
     * length. Names and email are trimmed but passwords are not, so "abc" followed by three spaces
     * counts as six characters and passes.
     */
    public void createUser(View sender) {
        String email = EditTextUtils.getTrimmedText(mEmail);
        String firstName = EditTextUtils.getTrimmedText(mFirstName);
        String lastName = EditTextUtils.getTrimmedText(mLastName);
        String password = mPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        if (email == null || email.length() == 0) {
            UIUtils.showMessage(R.string.register_error_email_missing, this);
            return;
        }

        if (firstName == null || firstName.length() == 0) {
            UIUtils.showMessage(R.string.register_error_first_name_missing, this);
            return;
        }

        if (lastName == null || lastName.length() == 0) {
            UIUtils.showMessage(R.string.register_error_last_name_missing, this);
            return;
        }

        if (password == null || password.length() == 0) {
            UIUtils.showMessage(R.string.register_error_password_missing, this);
            return;
        }

        if (confirmPassword == null || confirmPassword.length() == 0) {
            UIUtils.showMessage(R.string.register_error_repeat_password, this);
            return;
        }

        if (!password.equals(confirmPassword)) {
            UIUtils.showMessage(R.string.register_error_password_mismatch, this);
            return;
        }

        if (password.length() < MIN_PASSWORD_LENGTH) {
            UIUtils.showMessage(R.string.register_error_password_too_short, this);
            return;
        }

        // Passing this activity as the cancel listener means cancelling the dialog calls onCancel
        // below rather than cancelAndFinish, and it also adds a Cancel button.
        this.startProgressDialog(null, getString(R.string.saving_please_wait), this);

        User user = new User();
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setPassword(password);
        // The confirmation text is also sent as the new password; at this point it equals
        // password.
        user.setNewPassword(confirmPassword);
        // With this activity as delegate, the save outcome is handled by entitySaved or
        // saveFailedWithError, and each of them balances the dialog started above and clears the
        // delegate.
        user.setDelegate(this);
        user.save();
    }

    /**
     * Stores the saved entity as the current user and detaches the delegate so no further
     * callbacks reach this activity. It then logs a UserProfile create event, closes the keyboard
     * and returns RESULT_OK to the caller.
     */
    @Override
    public void entitySaved(Entity entity) {
        dismissProgressDialog();
        SecurityManager.defaultSecurityManager().setUser((User) entity);
        entity.setDelegate(null);
        EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.UserProfile, CrudAction.Create));
        hideKeyboard();
        // The keyboard is closed through the focused view's window token; with nothing focused
        // this step is skipped.
        View currentFocus = getWindow().getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void entityDeleted(Entity entity) {
    }

    @Override
    public void entityReloaded(Entity entity) {
    }

    /**
     * Clears the delegate and balances the progress dialog, then shows a message and leaves the
     * form open.
     */
    @Override
    public void saveFailedWithError(Entity entity, Error error) {
        entity.setDelegate(null);
        dismissProgressDialog();
        UIUtils.showMessage(R.string.register_success, this);
    }

    @Override
    public void deleteFailedWithError(Entity entity, Error error) {
    }

    @Override
    public void reloadFailedWithError(Entity entity, Error error) {
    }

    /**
     * Looks up the five fields from activity_register_user. The support action bar must exist, and
     * its up arrow is handled in onOptionsItemSelected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_user);
        this.getSupportActionBar().setTitle(R.string.register_title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmail = (EditText) findViewById(R.id.register_user_email);
        mFirstName = (EditText) findViewById(R.id.register_user_first_name);
        mLastName = (EditText) findViewById(R.id.register_user_last_name);
        mPassword = (EditText) findViewById(R.id.register_user_password);
        mConfirmPassword = (EditText) findViewById(R.id.register_user_confirm_password);

        hideKeyboard();
    }

    /**
     * Registered by createUser as the dialog's cancel listener; it does nothing, so cancelling the
     * saving dialog keeps the activity open.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * Called by the dialog's Cancel button; it hands the listener the shared mCancelDialog rather
     * than the dialog argument, and ignores which.
     */
    public void forwardCancel(DialogInterface.OnCancelListener onCancelListener, DialogInterface dialog, int which) {
        onCancelListener.onCancel(mCancelDialog);
    }

    public void startProgressDialog(String title, String message) {
        startProgressDialog(title, message, null);
    }

    /**
     * Default cancel action when startProgressDialog gets no listener: it ends the screen with
     * RESULT_CANCELED.
     */
    public void cancelAndFinish(DialogInterface dialog) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Counts the request and creates the dialog once, then overwrites title, message and cancel
     * listener on every call, so a nested call replaces the text of a dialog already showing.
     * Touching outside never cancels it, while back does. A BadTokenException drops the reference
     * so the next call builds a new dialog, but the count stays raised.
     */
    public synchronized void startProgressDialog(String title, String message, DialogInterface.OnCancelListener onCancelListener) {
        mNrOfProgressDialogs++;
        if (mCancelDialog == null) mCancelDialog = new RadarProgressDialog(this);

        mCancelDialog.setTitle(title);
        mCancelDialog.setMessage(message);
        if (onCancelListener != null)
            mCancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), (dialog, which) -> forwardCancel(onCancelListener, dialog, which));

        mCancelDialog.setCanceledOnTouchOutside(false);
        mCancelDialog.setCancelable(true);

        mCancelDialog.setOnCancelListener(onCancelListener != null ? onCancelListener : (dialog -> cancelAndFinish(dialog)));
        mCancelDialog.setIndeterminate(true);

        // An already visible dialog is only updated, not shown again.
        if (mCancelDialog.isShowing()) return;

        try {
            mCancelDialog.show();
        } catch (WindowManager.BadTokenException e) {
            mCancelDialog = null;
        }
    }

    /**
     * Example: two starts raise the count to 2; the first dismiss leaves 1 and the dialog stays,
     * and the second reaches 0 and dismisses it. When the dialog is not showing, only the counter
     * changes.
     */
    public synchronized void dismissProgressDialog() {
        mNrOfProgressDialogs--;

        if (mCancelDialog != null && mCancelDialog.isShowing()) {
            if (mNrOfProgressDialogs <= 0) {
                try {
                    mCancelDialog.dismiss();
                } catch (Exception e) {
                }
                mCancelDialog = null;
            }
        }
    }

    /**
     * Returns true for every item. The up arrow finishes without setResult, so the caller sees the
     * default RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
            this.finish();
        return true;
    }
}
