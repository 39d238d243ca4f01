/*
 * Lets the signed-in user edit first name, last name, phone number and profile picture, and saves
 * them through the user entity. onCreate fills the fields from the user and calls reloadFormState.
 * That method uses notification-center observers to wait until the user's "user_information" form
 * list and its "picture" field have loaded, and then puts the stored picture into the
 * ImageSelector. Saving runs validateInput and then saveUserProfile, which writes into the user
 * and form, calls save and registers this activity as delegate; entitySaved or saveFailedWithError
 * then closes the progress dialog. A counter shared by startProgressDialog and
 * dismissProgressDialog keeps the one dialog open until every start has been matched by a dismiss.
 */
package com.briririx.connect.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.AppLifeCycleManager;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.utils.RadarProgressDialog;

public class EditAccountActivity extends AppCompatActivity implements Entity.IEntityDelegate
{
	/**
	 * Taken from the default SecurityManager in onCreate; later methods use it without null checks
	 * because onCreate finishes early when it is null.
	 */
	private User mUser;
	private EditText mFirstNameView;
	private EditText mLastNameView;
	private EditText mPhoneNumberView;

	private ImageView mImageView;
	/**
	 * Holds the current picture and its changed flag; onBackPressed and saveUserProfile read
	 * imageHasChanged to decide whether there is unsaved picture work.
	 */
	private ImageSelector mImageSelector;

	/**
	 * Assigned in onCreateOptionsMenu; onOptionsItemSelected compares item ids against these two.
	 */
	private MenuItem mCancelMenuItem;
	private MenuItem mAcceptChangeMenuItem;

	/**
	 * One progress dialog reused by every start; it is null until the first start and is set back
	 * to null after dismissal, or when show fails with BadTokenException, so the next start builds
	 * a fresh one.
	 */
	private RadarProgressDialog mCancelDialog;
	/**
	 * Count of startProgressDialog calls not yet matched by dismissProgressDialog; the dialog
	 * closes only when this drops to zero or below.
	 */
	private int mNrOfProgressDialogs;
	/**
	 * Makes reloadFormState open the loading dialog only once, even though it runs again on each
	 * form notification.
	 */
	private boolean mLoadingDialogStarted;

	/**
	 * Increments the counter before anything else, so each call must be matched by one dismiss;
	 * title, message and listeners are overwritten on the shared dialog, so the latest call's text
	 * and cancel behaviour win.
	 */
	private synchronized void startProgressDialog(String pTitle, String pMessage, final DialogInterface.OnCancelListener pOnCancelListener)
	{
		mNrOfProgressDialogs++;
		if (mCancelDialog == null) {
			mCancelDialog = new RadarProgressDialog(this);
		}
		mCancelDialog.setTitle(pTitle);
		mCancelDialog.setMessage(pMessage);
		// The Cancel button is added only when a listener is given; without one the dialog can
		// still be cancelled with Back, which reaches onProgressCancelled below.
		if (pOnCancelListener != null) {
			mCancelDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
				notifyCancelListener(pOnCancelListener, dialog, which);
			});
		}
		mCancelDialog.setCanceledOnTouchOutside(false);
		mCancelDialog.setCancelable(true);
		mCancelDialog.setOnCancelListener((dialog) -> {
			if (pOnCancelListener != null) {
				pOnCancelListener.onCancel(dialog);
			} else {
				EditAccountActivity.this.onProgressCancelled(dialog);
			}
		});
		mCancelDialog.setIndeterminate(true);
		// Showing only when not already visible lets a second start reuse the open dialog; if the
		// window token is gone the dialog is dropped while the counter stays incremented.
		if (!mCancelDialog.isShowing()) {
			try {
				mCancelDialog.show();
			} catch (WindowManager.BadTokenException tokenException) {
				mCancelDialog = null;
			}
		}
	}

	private void startProgressDialog(String pTitle, String pMessage)
	{
		startProgressDialog(pTitle, pMessage, null);
	}

	/**
	 * Decrements first and dismisses only at zero or below, so an inner dismiss leaves an outer
	 * dialog open; when no dialog is showing the count still drops.
	 */
	private synchronized void dismissProgressDialog()
	{
		mNrOfProgressDialogs--;

		if (mCancelDialog != null && mCancelDialog.isShowing()) {
			if (mNrOfProgressDialogs <= 0) {
				try {
					mCancelDialog.dismiss();
				} catch (Exception e) {
				} finally {
					// Cleared in finally so the next start creates a new dialog even if dismiss
					// threw.
					mCancelDialog = null;
				}
			}
		}
	}

	/**
	 * Target for the No button in onBackPressed; cancelling only closes the confirmation and keeps
	 * the user editing.
	 */
	public static void cancelDialogOnClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	public void changePassword(View view)
	{
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}

	public void changePicture(View view)
	{
		mImageSelector.changeImage();
	}

	@Override
	public void entityDeleted(Entity entity)
	{

	}

	@Override
	public void entityReloaded(Entity entity)
	{

	}

	/**
	 * Called after mUser.save completes. Detaches this delegate, clears the picture-changed flag,
	 * closes the saving dialog, logs a profile update and returns RESULT_OK.
	 */
	@Override
	public void entitySaved(Entity entity)
	{
		entity.setDelegate(null);
		mImageSelector.setImageHasChanged(false);
		dismissProgressDialog();

		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.UserProfile, CrudAction.Update));

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Its name is given to the NSSelector for "FormFieldDataChanged" in reloadFormState, so
	 * renaming it breaks the lookup.
	 */
	public void handleFormFieldDataChangedNotification(NSNotification note)
	{
		// called by reflection
		reloadFormState();
	}

	/**
	 * Re-running reloadFormState after a failed load observes the list again and calls loadMore if
	 * no load is in progress.
	 */
	public void handleFormsLoadFailedNotification(NSNotification note)
	{
		// called by reflection
		reloadFormState();
	}

	public void handleFormsLoadedNotification(NSNotification note)
	{
		// called by reflection
		reloadFormState();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded; the selector acts only on its own capture or select code plus
		// offset.
		mImageSelector.handleImageSelectionResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		String firstName = EditTextUtils.getTrimmedText(mFirstNameView);
		String lastName = EditTextUtils.getTrimmedText(mLastNameView);

		// Leaves at once only when the trimmed names match the stored ones and no picture change
		// is pending; otherwise a confirmation is shown, and Yes finishes without saving.
		if (firstName.equals(mUser.getFirstName(this))
				&& lastName.equals(mUser.getLastName(this))
				&& !mImageSelector.imageHasChanged()) {
			super.onBackPressed();
			return;
		}

		final EditAccountActivity cur = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.are_you_sure_question)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			cur.finish();
			}
		})
		.setNegativeButton(R.string.no, EditAccountActivity::cancelDialogOnClick);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_account);

		mFirstNameView = findViewById(R.id.first_name_text_field);
		mLastNameView = findViewById(R.id.last_name_text_field);
		mPhoneNumberView = findViewById(R.id.phone_number_text_field);

		mImageView = findViewById(R.id.image_view);

		SecurityManager securityManager = SecurityManager.defaultSecurityManager();
		mUser = securityManager.getUser();

		// Finishes without showing anything when no user is signed in or form descriptors are
		// unavailable; saveUserProfile looks up the "user_information" descriptor to create a
		// missing form.
		if (mUser == null || BriririxConnect.instance().getAllFormDescriptors() == null) {
			finish();
			return;
		}
		mFirstNameView.setText(mUser.getFirstName(this));
		mLastNameView.setText(mUser.getLastName(null));
		mPhoneNumberView.setText(mUser.getPhoneNumber());

		getSupportActionBar().setTitle(R.string.edit_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Drawable placeHolderDrawable = getResources().getDrawable(R.drawable.ic_profile_picture_placeholder);
		// Starts with no image and no delegate; the stored picture arrives later through setImage
		// in reloadFormState, and picked images are fitted by Glide into 256 by 256.
		mImageSelector = new ImageSelector(this, mImageView, null, placeHolderDrawable, 256, 256, null);

		reloadFormState();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_edit_account, menu);

		mCancelMenuItem = menu.findItem(R.id.action_cancel);
		mAcceptChangeMenuItem = menu.findItem(R.id.action_accept_change_password);
		return true;
	}

	public void onDestroy()
	{
		super.onDestroy();

		// Drops the bitmap references held by the selector and the view so the bitmap can be
		// released with the activity.
		if (mImageSelector != null) {
			mImageSelector.cleanup();
		}
		if (mImageView != null) {
			mImageView.setImageBitmap(null);
		}
		// Unregisters every list and field observer added in reloadFormState, so no notification
		// reaches a destroyed activity.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cancel and the Up arrow share onBackPressed's unsaved-change check; every item is
		// reported as handled by returning true.
		if (item.getItemId() == mCancelMenuItem.getItemId() || item.getItemId() == android.R.id.home) {
			onBackPressed();

		} else if (item.getItemId() == mAcceptChangeMenuItem.getItemId()) {
			EditAccountActivity.this.validateInput();
		}

		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AppLifeCycleManager.activityStarted();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AppLifeCycleManager.activityStopped();
	}

	/**
	 * Runs from onCreate and again on each form notification. While the list is incomplete it
	 * observes the loaded and failed notifications and calls loadMore; once the list is complete
	 * it stops observing it, shows the picture from form 0, and observes the picture field if that
	 * field is still loading.
	 */
	public final void reloadFormState()
	{
		Entity.FormList list = mUser.getFormsOfType("user_information");
		if (list.isCompletelyLoaded()) {
			NSNotificationCenter.defaultCenter().removeObserver(this, null, list);
			// An empty list means there is no stored picture, so loading is finished.
			if (list.nrOfForms() <= 0) {
				dismissProgressDialog();
				return;

			} else {
				Form form = list.getFormAtIndex(0);
				FormField field = form.getFieldWithName("picture");
				if (field != null) {
					// The picture field's data is read as a SerializedBitmap; null data leaves the
					// selector's image unchanged.
					SerializedBitmap serializedBitmap = (SerializedBitmap)field.getData();
					if (serializedBitmap != null) {
						Bitmap bitmap = serializedBitmap.getBitmap();
						mImageSelector.setImage(bitmap);
					}
				}
				// A missing field counts as loaded, so nothing is left to wait for and the loading
				// dialog can close.
				if (field == null || field.isLoaded()) {
					NSNotificationCenter.defaultCenter().removeObserver(this, null, field);
					dismissProgressDialog();
					return;

				} else {
					// listen to when this field has been loaded
					NSNotificationCenter.defaultCenter().addObserver(
							this,
							new NSSelector("handleFormFieldDataChangedNotification", new Class[]{NSNotification.class}),
							"FormFieldDataChanged",
							field);
				}
			}
		} else {
			NSNotificationCenter.defaultCenter().addObserver(
					this,
					new NSSelector("handleFormsLoadedNotification", new Class[] { NSNotification.class } ),
					"FormListFormsLoadedNotification",
					list);
			NSNotificationCenter.defaultCenter().addObserver(
					this,
					new NSSelector("handleFormsLoadFailedNotification", new Class[] { NSNotification.class } ),
					"FormListFormsLoadFailed",
					list);
			if (!list.isLoadingMoreData()) {
				list.loadMore();
			}
		}
		// When the first pass finds everything loaded it returns above and no dialog appears; its
		// dismiss without a start leaves the counter at -1, which the <= 0 test in
		// dismissProgressDialog tolerates.
		if (!mLoadingDialogStarted) {
			mLoadingDialogStarted = true;
			startProgressDialog(null, getString(R.string.loading));
		}
	}

	/**
	 * Detaches the delegate and closes the saving dialog but keeps the activity and the edits
	 * open, so the user can try again.
	 */
	@Override
	public void saveFailedWithError(Entity entity, com.briririx.connect.errorhandling.Error error)
	{
		entity.setDelegate(null);
		dismissProgressDialog();

		UIUtils.showMessage(R.string.error_save_userinfo, this);
	}

	@SuppressWarnings("unused")
	public final void finishOnClick(DialogInterface dialog, int which)
	{
		finish();
	}

	/**
	 * Called by the Cancel button added in startProgressDialog; forwards to the caller's cancel
	 * listener with the shared dialog.
	 */
	public final void notifyCancelListener(DialogInterface.OnCancelListener pOnCancelListener, DialogInterface dialog, int which)
	{
		pOnCancelListener.onCancel(mCancelDialog);
	}

	/**
	 * Default Back action for progress dialogs started without a listener, as the loading and
	 * saving dialogs here are.
	 */
	public final void onProgressCancelled(DialogInterface dialog)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Only the two names are required, and a blank phone number passes; whitespace-only text
	 * counts as empty, and only the first failing message is shown.
	 */
	public final void validateInput()
	{
		if (mFirstNameView.getText().toString().trim().length() == 0) {
			UIUtils.showMessage(R.string.first_name_needed, this);
			return;

		} else if (mLastNameView.getText().toString().trim().length() == 0) {
			UIUtils.showMessage(R.string.last_name_needed, this);
			return;
		}
		saveUserProfile();
	}

	/**
	 * Writes the trimmed fields into mUser. When the picture changed, it also writes into the
	 * first "user_information" form, creating and adding one from its descriptor if none exists.
	 */
	public final void saveUserProfile()
	{
		String firstName = EditTextUtils.getTrimmedText(mFirstNameView);
		String lastName = EditTextUtils.getTrimmedText(mLastNameView);
		String phoneNumber = EditTextUtils.getTrimmedText(mPhoneNumberView);

		Entity.FormList list = mUser.getFormsOfType("user_information");

		Form form = null;
		if (list.nrOfForms() > 0) {
			form = list.getFormAtIndex(0);
		}

		if (mImageSelector.imageHasChanged()) {
			if (form == null) {
				form = new Form(BriririxConnect.instance().getFormDescriptorByName("user_information"));
				mUser.addForm(form);
			}
			// A new picture is stored twice, scaled to fill 256 by 256 and 88 by 88 and then
			// cropped square, under "picture" and "picturethumbnail"; a removed picture sets both
			// fields to null.
			if (mImageSelector.getImage() != null) {
				Bitmap scaledFullSizeImage = ImageUtils.scaleToFill(mImageSelector.getImage(), 256, 256);
				scaledFullSizeImage = ImageUtils.squareImage(scaledFullSizeImage);
				Bitmap scaledThumbImage = ImageUtils.scaleToFill(mImageSelector.getImage(), 88, 88);
				scaledThumbImage = ImageUtils.squareImage(scaledThumbImage);
				form.setFieldWithName("picture", new SerializedBitmap(scaledFullSizeImage));
				form.setFieldWithName("picturethumbnail", new SerializedBitmap(scaledThumbImage));

			} else {
				form.setFieldWithName("picture", null);
				form.setFieldWithName("picturethumbnail", null);
			}
		}

		mUser.setFirstName(firstName);
		mUser.setLastName(lastName);
		mUser.setPhoneNumber(phoneNumber);

		if (form != null) {
			form.setAllowsOverwrite(true);
		}
		mUser.setAllowsOverwrite(true);
		boolean isSaving = mUser.save();
		// When save reports that it started, the saving dialog shows and this activity becomes the
		// delegate for entitySaved or saveFailedWithError; otherwise the activity finishes with
		// RESULT_CANCELED.
		if (isSaving) {
			startProgressDialog(null, getString(R.string.saving));
			mUser.setDelegate(this);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * This activity only calls save on the user, so the delete and reload callbacks do nothing.
	 */
	@Override
	public void deleteFailedWithError(Entity entity, com.briririx.connect.errorhandling.Error error) {

	}

	@Override
	public void reloadFailedWithError(Entity entity, com.briririx.connect.errorhandling.Error error) {

	}
}
