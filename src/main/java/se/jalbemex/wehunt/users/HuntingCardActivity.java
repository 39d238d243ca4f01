/*
 * Shows and edits the user's hunting card, a photo and an expiration date held in the hunting-card
 * form from ProfileManager. The activity switches between view and edit mode, and setEditMode is
 * called after each state change to update the menu items and edit cues. The image may still be
 * loading, so handleImage listens for notifications until the form and its image field are ready,
 * and mImageLoaded gates editing and saving. Saving writes the image and date into the form, saves
 * the current user, and waits for the entity delegate callbacks to refresh the view or report the
 * failure.
 */
package se.jalbemex.wehunt.users;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.view.WindowManager.BadTokenException;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.ImageSelector;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import java.util.Calendar;
import java.util.Date;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.uicomponents.ImageGalleryActivity;
import se.jalbemex.wehunt.utils.DateUtils;

public class HuntingCardActivity extends AbstractWeHuntActivity implements
		DialogInterface.OnCancelListener, Entity.IEntityDelegate, ImageSelector.ImageSelectorDelegate,
		DatePickerDialog.OnDateSetListener {
	/**
	 * Mode values are only ever compared with ==, so their bit-like values carry no meaning beyond
	 * being distinct.
	 */
	public static final int EDIT_MODE_VIEW = 0x0001;
	public static final int EDIT_MODE_EDIT = 0x0002;
	public static final int REQUEST_CODE = 10;
	/**
	 * Working copy of the date; it reaches the form only on save, and null means no date is set.
	 */
	private Date mExpirationDate;
	private ImageSelector mImageSelector;
	private int mEditMode;
	private TextView mExpDateTextView;
	private ImageView mCameraImageView;
	private ImageView mPhotoMarkerImageView;
	private ImageView mImageView;
	/**
	 * True once the image field is loaded or absent; until then edit, save and cancel are disabled
	 * and changePicture does nothing.
	 */
	private boolean mImageLoaded;
	private ProgressBar mProgressBar;
	private Menu mMenu;
	/**
	 * Set by an image change or a picked date; save is enabled only when this and mImageLoaded are
	 * both true.
	 */
	private boolean mChangesMade;
	private MenuItem mCancelMenuItem;
	private MenuItem mEditMenuItem;
	private MenuItem mSaveMenuItem;
	private RelativeLayout mExpirationDateSection;
	
	/**
	 * Passed to showDialog in expDatePressed and matched in onCreateDialog.
	 */
	public static final int DATE_PICKER_DIALOG_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_hunting_card);
		
		getSupportActionBar().setTitle(R.string.hunting_card);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		
		mChangesMade = false;
		mProgressBar = (ProgressBar) findViewById(R.id.formFieldImageProgressBar);
		mProgressBar.setVisibility(View.GONE);
		mImageView = (ImageView) findViewById(R.id.huntingCardImageView);
		mCameraImageView = (ImageView) findViewById(R.id.imageAddImageView);
		mPhotoMarkerImageView = (ImageView) findViewById(R.id.cameraImage);
		Drawable placeHolderDrawable = (Drawable) getResources().getDrawable(R.drawable.placeholder);
		// The 1024 by 1024 bounds match the scaling applied to the image at save time.
		mImageSelector = new ImageSelector(this, mImageView, null, placeHolderDrawable, 1024, 1024, this);
		mExpDateTextView = (TextView) findViewById(R.id.expDateField);
		mExpirationDateSection = (RelativeLayout) findViewById(R.id.expDateSection);
		
		handleImage();
		
		// getHuntingCardForm can return null (handleImage checks for it), so a failure here leaves
		// the date empty.
		try{
			mExpirationDate = (Date) ProfileManager.instance().getHuntingCardForm().getFieldDataForFieldWithName("expirationdate");		
		}catch (Exception e) {
			mExpirationDate = null;
		}
		
		// The menu does not exist yet, so only views change here; onCreateOptionsMenu applies the
		// mode again once the items exist.
		setEditMode(EDIT_MODE_VIEW);
		
		if(mExpirationDate != null){
			mExpDateTextView.setText(DateUtils.getNoTimeDateFormat().format(mExpirationDate));
		}else{
			mExpDateTextView.setText("");
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();		
		// Clears the static hand-off used by changePicture so it no longer holds a bitmap after
		// returning from the gallery.
		ImageGalleryActivity.sImage = null;
	}	

	@Override
	public void onDestroy() {
		// Drops every registration handleImage may have made, for the form state and for the image
		// field.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
		

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {   
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_hunting_card, menu);
		mMenu = menu;
		mCancelMenuItem = mMenu.findItem(R.id.menu_item_cancel);
		mEditMenuItem = mMenu.findItem(R.id.menu_item_edit);
		mSaveMenuItem = mMenu.findItem(R.id.menu_item_save);

		// The items found above were null during onCreate, so the current mode is applied to them
		// now.
		setEditMode(mEditMode);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && mEditMode == EDIT_MODE_VIEW) finish();
		// In edit mode both cancel and home ask for confirmation; the item is passed on so
		// discardChanges can tell whether to leave the screen.
		if((item.getItemId() == (mCancelMenuItem.getItemId()) || item.getItemId() == android.R.id.home) && mEditMode == EDIT_MODE_EDIT){
			Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.discard_changes_to_hunting_card).setCancelable(false).setPositiveButton(R.string.discard_changes, (dialog, id) -> { discardChanges(item, dialog, id); }).setNegativeButton(R.string.cancel_discard, HuntingCardActivity::cancelDialog);
			Dialog alert = builder.create();
			
			try
			{
				// show throws BadTokenException when the activity window is no longer valid; the
				// dialog is then simply skipped.
				alert.show();
			}
			catch (BadTokenException e)
			{
				// Do nothing.
			}
		}else if(item.getItemId() == mEditMenuItem.getItemId() && mEditMode == EDIT_MODE_VIEW){
			setEditMode(EDIT_MODE_EDIT);
		}else if(item.getItemId() == R.id.menu_item_save && mEditMode == EDIT_MODE_EDIT){			
			User me = SecurityManager.defaultSecurityManager().getUser();
			Form form = ProfileManager.instance().getHuntingCardForm();
			
			// The image field is written only when the selector reports a change; a null image
			// means the user removed it, so the field is cleared.
			if(mImageSelector.imageHasChanged()){
				if(mImageSelector.getImage() != null){
					Bitmap scaledBitmap = ImageUtils.scaleToFit(mImageSelector.getImage(), 1024, 1024);							
					form.setFieldWithName("image", new SerializedBitmap(scaledBitmap));
					// The selector is given the scaled copy so the shown image matches the stored
					// one.
					mImageSelector.setImage(scaledBitmap);
				}else{
					form.setFieldWithName("image", null);
				}
			}
							
			form.setFieldWithName("expirationdate", mExpirationDate);
			form.setAllowsOverwrite(true);
			
			// A true result means the save started; entitySaved or saveFailedWithError later ends
			// the progress dialog. On false, refreshFromProfile reloads the image and returns to
			// view mode.
			if(me.save()){				
				me.setDelegate(this);
				startProgressDialog(null, getString(R.string.save_progress), this);
			}else{
				refreshFromProfile();
			}
		}
		return true;
	}
	
	/**
	 * Called from the discard button: home leaves the screen, while cancel restores the image and
	 * date from the form and returns to view mode.
	 */
	public final void discardChanges(MenuItem item, DialogInterface dialog, int id){
		if(item.getItemId() == android.R.id.home){
			finish();
			return;
		}
		
		// Flags are cleared before setEditMode so the menu does not reflect discarded changes.
		mImageSelector.setImageHasChanged(false);
		mChangesMade = false;
		setEditMode(EDIT_MODE_VIEW);
		
		handleImage();
		
		mExpirationDate = (Date) ProfileManager.instance().getHuntingCardForm().getFieldDataForFieldWithName("expirationdate");
		
		if(mExpirationDate != null){
			mExpDateTextView.setText(DateUtils.getNoTimeDateFormat().format(mExpirationDate));
		}else{
			mExpDateTextView.setText("");
		}
	}
	
	/**
	 * Tapping the image in view mode opens the gallery through the static sImage field, and in
	 * edit mode lets the selector pick a new image; before the image is loaded nothing happens.
	 */
	public void changePicture(View caller) {	
		if(mImageLoaded && mEditMode == EDIT_MODE_VIEW && mImageSelector.getImage() != null){
			ImageGalleryActivity.sImage = mImageSelector.getImage();
			startActivity(new Intent(this, ImageGalleryActivity.class));
		}else if(mImageLoaded && mEditMode != EDIT_MODE_VIEW){		
			mImageSelector.changeImage();
		}
	}

	public void handleFormFieldDataChangedNotification(NSNotification notification){
		handleImage();
	}
	
	public void handleProfileManagerStateChangedNotification(NSNotification notificaiton){		
		handleImage();
	}
	
	private void handleImage(){
		mImageLoaded = false;
		Form form = ProfileManager.instance().getHuntingCardForm();

		if(form == null){
			// The form is not ready yet; the ProfileManagerStateChanged notification calls
			// handleImage again, which then removes this observer.
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleProfileManagerStateChangedNotification", new Class[]{NSNotification.class}), "ProfileManagerStateChanged", null);
			return;
		}else{
			NSNotificationCenter.defaultCenter().removeObserver(this, "ProfileManagerStateChanged", null);			
		}

		// The camera icon is shown only when the field exists but holds no data; with no field its
		// visibility is left unchanged.
		FormField imageField = form.getFieldWithName("image");				
		Bitmap image = null;
		if(imageField != null){
			if(imageField.getData() != null){
				image = ((SerializedBitmap)imageField.getData()).getBitmap();
				mCameraImageView.setVisibility(View.GONE);
			}else{
				mCameraImageView.setVisibility(View.VISIBLE);				
			}					
		}

		// A missing field counts as loaded with no image, so editing is not blocked forever.
		if(imageField == null || imageField.isLoaded()){
			mImageLoaded = true;
			mImageSelector.setImage(image);
			// The field is loaded, so its change notifications are no longer needed.
			if(imageField != null) NSNotificationCenter.defaultCenter().removeObserver(this, null, imageField);
			mProgressBar.setVisibility(View.GONE);
		}else{
			// Only notifications sent by this image field reach
			// handleFormFieldDataChangedNotification, which reruns handleImage; the spinner stays
			// until then.
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormFieldDataChangedNotification", new Class[]{NSNotification.class}), "FormFieldDataChanged", imageField);			
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		// Reapplies the mode so the menu enabling follows the new mImageLoaded value.
		setEditMode(mEditMode);
	}
	
	@Override
	public void imageHasChanged() {		
		// Selector callback: a new image hides the camera icon, a removed one shows it, and either
		// way the card counts as changed.
		if(mImageSelector.getImage() != null) mCameraImageView.setVisibility(View.GONE);
		else mCameraImageView.setVisibility(View.VISIBLE);
		mChangesMade = true;		
		setEditMode(mEditMode);
	}
	
	public void expDatePressed(View caller){
		if(mEditMode == EDIT_MODE_EDIT) showDialog(DATE_PICKER_DIALOG_ID);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch(id){
		case DATE_PICKER_DIALOG_ID:
			Calendar cal = Calendar.getInstance();
			// The picker opens on the current expiration date, or on today when none is set.
			cal.setTime(mExpirationDate != null ? mExpirationDate : new Date() );
			return new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		default:
			return null;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Only year, month and day are replaced, so the old time of day is kept; picking month
		// index 5 and day 1 sets June 1 with the previous hour and minute, as DatePicker months
		// are zero-based like Calendar.MONTH.
		cal.setTime(mExpirationDate != null ? mExpirationDate : new Date() );
		
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		mExpirationDate = cal.getTime();				
		mExpDateTextView.setText(DateUtils.getNoTimeDateFormat().format(mExpirationDate));
		mChangesMade = true;
		setEditMode(mEditMode);
	}

	/**
	 * Used as a method reference for the negative button; cancelling leaves edit mode and all
	 * changes as they were.
	 */
	public static void cancelDialog(DialogInterface dialog, int id){
		dialog.cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		// The selector checks the request code itself; the mode is applied again so save enabling
		// reflects any image change.
		mImageSelector.handleImageSelectionResult(requestCode, resultCode, data);
		
		setEditMode(mEditMode);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * May run before the menu exists, so each item is null-checked; the views used here must
	 * already be set by onCreate.
	 */
	public final void setEditMode(int editMode){
		mEditMode = editMode;
		if(mEditMode == EDIT_MODE_EDIT){
			if(mEditMenuItem != null){
				mEditMenuItem.setVisible(false);
			}
			if(mSaveMenuItem != null){
				mSaveMenuItem.setVisible(true);
				// For example, a loaded image with no changes gives a visible but disabled save
				// item.
				mSaveMenuItem.setEnabled(mImageLoaded && mChangesMade);
			}
			if(mCancelMenuItem != null){
				mCancelMenuItem.setVisible(true);
				mCancelMenuItem.setEnabled(mImageLoaded);
			}
			
			mPhotoMarkerImageView.setVisibility(View.VISIBLE);
			mExpirationDateSection.setBackgroundResource(R.drawable.expdate_edit_background);
		}else{
			if(mEditMenuItem != null){
				mEditMenuItem.setVisible(true);
				mEditMenuItem.setEnabled(mImageLoaded);
			}
			if(mSaveMenuItem != null){
				mSaveMenuItem.setVisible(false);				
			}
			if(mCancelMenuItem != null){
				mCancelMenuItem.setVisible(false);
			}
			mPhotoMarkerImageView.setVisibility(View.GONE);
			mExpirationDateSection.setBackgroundResource(R.drawable.expdate_background);
		}
	}
	
	/**
	 * Ends the save progress, clears the change flags and shows the image now stored in the form,
	 * back in view mode.
	 */
	public final void refreshFromProfile(){
		dismissProgressDialog();
		
		if(mImageSelector != null){
			mImageSelector.setImageHasChanged(false);
			mChangesMade = false;
			SerializedBitmap imageField = (SerializedBitmap) ProfileManager.instance().getHuntingCardForm().getFieldDataForFieldWithName("image");
			if(imageField != null){
				mImageSelector.setImage(imageField.getBitmap());
			}else{
				mImageSelector.setImage(null);
			}
		}
		setEditMode(EDIT_MODE_VIEW);
	}

	@Override
	public void entitySaved(Entity entity) {
		// The delegate is cleared first so later callbacks do not reach this activity, and a
		// finishing activity skips all UI work.
		entity.setDelegate(null);
		if(isFinishing()) return;

		refreshFromProfile();
	}


	@Override
	public void saveFailedWithError(Entity entity, Error error) {
		entity.setDelegate(null);
		if(isFinishing()) return;

		dismissProgressDialog();
		// Edit mode and the user's changes stay in place, so the save can be tried again.
		UIUtils.showMessage(R.string.save_hunting_card_failed, this);
	}


	@Override
	public void entityDeleted(Entity entity) {
	}


	@Override
	public void deleteFailedWithError(Entity entity, Error error) {
	}


	@Override
	public void entityReloaded(Entity entity) {
	}


	@Override
	public void reloadFailedWithError(Entity entity, Error error) {
	}
}
