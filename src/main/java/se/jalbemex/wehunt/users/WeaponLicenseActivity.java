/*
 * Shows one weapon license, stored as a form on the signed-in user's profile, and lets the user
 * create, edit or delete it. An intent extra "row" picks an existing license form and opens it in
 * view mode; without that extra the screen starts in edit mode on a blank license. Each field is
 * edited through a child activity or a date picker, and the results flow into onActivityResult or
 * onDateSet, which update the working fields and mChangesMade before updateEditMode refreshes the
 * menu and buttons. Saving copies the working fields into the form and calls user.save() with this
 * activity as delegate, so entitySaved or saveFailedWithError ends the operation. The form's image
 * can arrive later, so handleImage observes the image field and keeps Edit, Save and Cancel
 * disabled until it has loaded.
 */
package se.jalbemex.wehunt.users;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.BriririxConnect;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.uicomponents.EditTextActivity;
import se.jalbemex.wehunt.uicomponents.ImageGalleryActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity.SelectObjectState;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * Registers itself as the listener for dialog cancel, entity save callbacks, image selector
 * changes and date picker results, so every one of these results comes back through methods of
 * this class.
 */
public class WeaponLicenseActivity extends AbstractWeHuntActivity 
                                  implements DialogInterface.OnCancelListener,
                                  			 Entity.IEntityDelegate,
                                             ImageSelector.ImageSelectorDelegate,
                                             DatePickerDialog.OnDateSetListener
{
	
	/**
	 * Values held in mEditMode: view mode shows the license read-only, and edit mode enables the
	 * field sections, Save, Cancel and, for an existing form, Delete.
	 */
	public static final int EDIT_MODE_VIEW = 1;
	public static final int EDIT_MODE_EDIT = 2;
	
	//Request codes
	public static final int REQUEST_NAME = 10;
	public static final int REQUEST_IMAGE = 20;
	/**
	 * Both codes open the same selector activity, so only the request code tells onActivityResult
	 * which field the shared selection belongs to.
	 */
	public static final int REQUEST_TYPE = 30;
	public static final int REQUEST_CLASS = 40;
	
	// Dialog identifiers
	public static final int DATE_DIALOG_ID = 1;
	
	/**
	 * Keys written to the form's "type" field; only the rifle key needs a class before a save is
	 * allowed.
	 */
	public static final String RIFLE_TYPE = "rifle_type";
	public static final String SHOTGUN_TYPE = "shotgun_type";
	
	/**
	 * Only updateEditMode writes this, so the menu and button visibility stay in step with the
	 * mode.
	 */
	private int mEditMode;
	/**
	 * The two selectable types, built in onCreate; populateFields and the selector hand out these
	 * same instances, so mType is either one of them or null.
	 */
	private ArrayList<WeaponType> mTypes;
	
	/**
	 * The menu and its items stay null until onCreateOptionsMenu runs, which can be after
	 * onCreate, so updateEditMode checks each item for null.
	 */
	private Menu mMenu;
	private MenuItem mEditMenuItem;
	private MenuItem mSaveMenuItem;
	private MenuItem mCancelMenuItem;
	private RelativeLayout mNameSection;
	private RelativeLayout mIssuedDateSection;
	private RelativeLayout mTypeSection;
	private RelativeLayout mClassSection;
	private ImageView mImageView;
	private TextView mNameTextView;
	private TextView mIssuedDateTextView;
	private TextView mTypeTextView;
	private TextView mClassTextView;
	private Button mDeleteButton;
	/**
	 * Set by any edit result and cleared after a save or a discard; Save is enabled only while
	 * this is true.
	 */
	private boolean mChangesMade;
	private ImageSelector mImageSelector;
	private ImageView mCameraImageView;
	private ImageView mPhotoMarkerImageView;
	/**
	 * False while the form's image field is still loading; Edit, Save and Cancel stay disabled and
	 * picture taps are ignored until it becomes true.
	 */
	private boolean mImageLoaded;
	private ProgressBar mProgressBar;
	/**
	 * The license form being shown; null for a new license until the first save creates it.
	 */
	private Form mForm;
	/**
	 * Tells the save callbacks whether the pending user save removes this form (true) or stores
	 * edits (false).
	 */
	private boolean mDeleting;
	
	// Data
	private String mName;
	/**
	 * Working copies edited on screen; they are copied into mForm only on save, so a discard just
	 * reloads them from the form.
	 */
	private Date mIssuedDate;
	private WeaponType mType;
	private String mClass;
	
	
	/**
	 * A "row" extra of 0 or more loads the form at that index from the profile's weapon license
	 * forms in view mode; the default of -1 starts editing a new license.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			setContentView(R.layout.weaponlicenseactivity);
			
			getSupportActionBar().setTitle(R.string.tabBarComponent2);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			mChangesMade = false;
			
			mProgressBar = (ProgressBar)findViewById(R.id.pbLoading);
			mProgressBar.setVisibility(View.GONE);	//Make sure we hide it from start.
			mCameraImageView = (ImageView)findViewById(R.id.camera_image_view);
			mPhotoMarkerImageView = (ImageView)findViewById(R.id.photo_marker_image_view);
			mImageView = (ImageView)findViewById(R.id.weapon_image_view);
			// The selector shows the placeholder drawable when there is no image, works within 960
			// by 960, and calls imageHasChanged on this activity.
			mImageSelector = new ImageSelector(this, mImageView, null, getResources().getDrawable(R.drawable.weapon_placeholder), 960, 960, this);
			mNameTextView = (TextView)findViewById(R.id.name);
			mIssuedDateTextView = (TextView)findViewById(R.id.issueddate);
			mTypeTextView = (TextView)findViewById(R.id.type);
			mClassTextView = (TextView)findViewById(R.id.class_text_view);
			mNameSection = (RelativeLayout)findViewById(R.id.namesection);
			mIssuedDateSection = (RelativeLayout)findViewById(R.id.issueddatesection);
			mTypeSection = (RelativeLayout)findViewById(R.id.typesection);
			mClassSection = (RelativeLayout)findViewById(R.id.classsection);

			// Setup types
			mTypes = new ArrayList<WeaponLicenseActivity.WeaponType>();
			mTypes.add(new WeaponType(RIFLE_TYPE, getResources().getString(R.string.weaponLicenseType1)));
			mTypes.add(new WeaponType(SHOTGUN_TYPE, getResources().getString(R.string.weaponLicenseType2)));
			
			// Setup delete button
			mDeleteButton = (Button)findViewById(R.id.delete_button);
			
			int row = getIntent().getIntExtra("row", -1);
			if (row >= 0)
			{
				mForm = ProfileManager.instance().getWeaponLicenseForms().getFormAtIndex(row);
				// The menu does not exist yet, so this call only sets the mode and the views;
				// onCreateOptionsMenu applies the mode to the menu items later.
				updateEditMode(EDIT_MODE_VIEW);
			}
			else
			{
				updateEditMode(EDIT_MODE_EDIT);
			}
			
			// Must run after mForm and mTypes are set, because it matches the stored type key
			// against mTypes.
			populateFields();
			
			// Runs last because it may register for image-field notifications and show the
			// progress bar.
			handleImage();
		} 
		catch (Exception e) 
		{
			// Any failure while setting up the screen closes the activity.
			finish();
		}
	}
		
	
	/**
	 * Clears the static gallery image, so a bitmap left from an earlier viewing is not kept;
	 * changePicture sets it again just before opening the gallery.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		
		ImageGalleryActivity.sImage = null;
	}

	@Override
	public void onDestroy()
	{
		// Drops any field-change observer that handleImage registered, so no notification reaches
		// a destroyed activity.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
	
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.weapon_license_actionmenu, menu);
	        // The items are stored and the current mode is applied again, because earlier
	        // updateEditMode calls skipped the null menu items.
	        mMenu = menu;
	        mCancelMenuItem = mMenu.findItem(R.id.cancel_action_btn);
	        mEditMenuItem = mMenu.findItem(R.id.action_edit);
	        mSaveMenuItem = mMenu.findItem(R.id.action_save);
	        updateEditMode(mEditMode);  
	        return true;
	 }
	 
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
	        // In view mode Up leaves at once; in edit mode Up falls through to the discard
	        // confirmation below.
	        if (item.getItemId() == android.R.id.home && mEditMode == EDIT_MODE_VIEW)
	        {
	        	finish();
	        	return true;
	        }
	        
	        // Up and Cancel both ask for confirmation while editing; discardChanges then chooses
	        // between leaving and going back to view mode depending on which item was pressed.
	        if ((item.getItemId() == android.R.id.home || item.getItemId() == mCancelMenuItem.getItemId()) && mEditMode == EDIT_MODE_EDIT)
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage(R.string.discardChanges).setCancelable(false)
				.setPositiveButton(R.string.discardChangesDiscardButton, new DialogInterface.OnClickListener() 
									{
										public void onClick(final DialogInterface dialog, final int id) 
										{
											discardChanges(item, dialog, id);
										}
									})
				.setNegativeButton(R.string.discardChangesCancelButton, new DialogInterface.OnClickListener() 
									{
										public void onClick(final DialogInterface dialog, final int id) 
										{
											dialog.cancel();
										}
									});
	        	
	        	AlertDialog alert = builder.create();
	        	
	        	try 
	        	{
	        		// show throws BadTokenException when the window token is no longer valid; the
	        		// exception is swallowed and no dialog appears.
	        		alert.show();
	        	} 
	        	catch (WindowManager.BadTokenException e) 
	        	{
	        	}
	        }
	        else if (item.getItemId() == mEditMenuItem.getItemId() && mEditMode == EDIT_MODE_VIEW)
	        {
	        	updateEditMode(EDIT_MODE_EDIT);
	        } 
	        else if (item.getItemId() == R.id.action_save && mEditMode == EDIT_MODE_EDIT)
	        {
	        	// If validation failes we inform user and do not save at this time
	        	if (mType != null && RIFLE_TYPE.equals(mType.getType()) == true && mClass == null)
	        	{
	        		// A rifle without a class blocks the save: type rifle_type with mClass null
	        		// shows the message and returns, while a shotgun or no type at all passes.
	        		UIUtils.showMessage(R.string.weaponLicenseMissingClass, this);
	        		return true;
	        	}

	        	// Save data to user profile form
	        	User user = SecurityManager.defaultSecurityManager().getUser();
	        	// A new license gets a form built from the "weapon_license" descriptor, attached
	        	// to the user before its fields are set.
	        	if (mForm == null)
	        	{
	        		mForm = new Form(BriririxConnect.instance().getFormDescriptorByName("weapon_license"));
	        		user.addForm(mForm);
	        	}
	        	
				// Set icon data on form.
				if (mImageSelector.imageHasChanged())
				{
					if (mImageSelector.getImage() != null)
					{
						// The image is written only when it has changed; it is scaled to fit 960
						// by 960 first, and the selector gets the scaled bitmap so the screen
						// matches what is stored.
						Bitmap imageToSave = ImageUtils.scaleToFit(mImageSelector.getImage(), 960, 960);
						mForm.setFieldWithName("image", new SerializedBitmap(imageToSave));
						mImageSelector.setImage(imageToSave);
					}
					else
					{
						mForm.setFieldWithName("image", null);
					}
				}
				
	        	mForm.setFieldWithName("name", mName);
				mForm.setFieldWithName("issueddate", mIssuedDate);
				// The type key is stored, not the description shown on screen.
				mForm.setFieldWithName("type", mType != null ? mType.getType() : null);
				mForm.setFieldWithName("class", mClass);
				mForm.setAllowsOverwrite(true);
				
				// Reset here because an earlier failed delete may have left it true.
				mDeleting = false;
				// Save changes
				if (user.save() == true)
				{
					// We install ourselves as delegate to get called when user save has finished.
					user.setDelegate(this);
					
					startProgressDialog(null, getString(R.string.GeneralDialogSavingProfileMessage));
				}
				else // If user.save() returned false we reset app state directly.
				{
					// A false return means no save callback is expected, so the state is reset
					// here.
					resetAfterSave();
				}

	        } 
	        
	        // Every item is reported as handled, including ones no branch matched.
	        return true;
	 }
	 
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) 
	 {
		 super.onConfigurationChanged(newConfig);
	 }
	 
	 
	/**
	 * Stores the mode and shows or hides the menu items, the delete button and the photo marker to
	 * match it; it is called again after every data or image change so the enabled states are
	 * recomputed.
	 */
	private void updateEditMode(int newEditMode)
	{
		mEditMode = newEditMode;
		
		if (newEditMode != EDIT_MODE_EDIT)
		{
			if (mEditMenuItem != null)
			{
				mEditMenuItem.setVisible(true);
				mEditMenuItem.setEnabled(mImageLoaded == true);
			}
			if (mSaveMenuItem != null)
			{
				mSaveMenuItem.setVisible(false);
			}
			if (mCancelMenuItem != null)
			{
				mCancelMenuItem.setVisible(false);
			}
			
			mDeleteButton.setVisibility(View.GONE);
			mPhotoMarkerImageView.setVisibility(View.GONE);
		}
		else
		{
			if (mEditMenuItem != null)
			{
				mEditMenuItem.setVisible(false);
			}
			if (mSaveMenuItem != null)
			{
				mSaveMenuItem.setVisible(true);
				// Needs both a loaded image and at least one change; right after entering edit
				// mode with no edits, Save is visible but disabled.
				mSaveMenuItem.setEnabled(mImageLoaded == true && mChangesMade == true);
			}
			if (mCancelMenuItem != null)
			{
				mCancelMenuItem.setVisible(true);
				mCancelMenuItem.setEnabled(mImageLoaded == true);
			}
			
			
			mNameSection.setBackgroundResource(R.drawable.grey_round_corners_background);
			mIssuedDateSection.setBackgroundResource(R.drawable.grey_round_corners_background);
			mTypeSection.setBackgroundResource(R.drawable.grey_round_corners_background);
			mClassSection.setBackgroundResource(R.drawable.grey_round_corners_background);
			
			// Delete is offered only for a form that already exists on the profile.
			if (mForm != null)
			{
				mDeleteButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mDeleteButton.setVisibility(View.GONE);
			}
			
			mPhotoMarkerImageView.setVisibility(View.VISIBLE);
		}
	}
	 
	/**
	 * Reads the form's fields into the working copies and the text views, turning null values into
	 * empty text; without a form it blanks every field and hides the class section.
	 */
	public final void populateFields()
	{
		if (mForm != null)
		{
			mName = (String)mForm.getFieldDataForFieldWithName("name");
			mIssuedDate = (Date)mForm.getFieldDataForFieldWithName("issueddate");
			String typeString = (String)mForm.getFieldDataForFieldWithName("type");
			if (typeString != null)
			{
				// The stored key is looked up among the two known types, so mType points to the
				// shared instance whose description is shown.
				for (WeaponType weaponType : mTypes)
				{
					if (weaponType.getType().equals(typeString))
					{
						mType = weaponType;
					}
				}
			}
			else
			{
				mType = null;
			}
			mClass = (String)mForm.getFieldDataForFieldWithName("class");

			mNameTextView.setText(mName != null ? mName : "");
			mIssuedDateTextView.setText(mIssuedDate != null ? DateUtils.getNoTimeDateFormat().format(mIssuedDate) : "");
			mTypeTextView.setText(mType != null ? mType.getDescription() : "");
			mClassTextView.setText(mClass != null ? mClass : "");
			
			// The class section is hidden when there is no type or the type is shotgun, since a
			// class only applies to rifles.
			if (mType == null || mType.getType().equals(SHOTGUN_TYPE) == true)
			{
				mClassSection.setVisibility(View.GONE);
			}
		}
		else
		{
			mNameTextView.setText("");
			mIssuedDateTextView.setText("");
			mTypeTextView.setText("");
			mClassTextView.setText("");
			
			mClassSection.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Up, or any discard on a new license, leaves the screen; Cancel on an existing license clears
	 * the change flags, returns to view mode and reloads the image and fields from the unchanged
	 * form.
	 */
	private void discardChanges(MenuItem item, DialogInterface dialog, int id)
	{
		// Should we go back to previous screen? If not we reset it to view mode.
		if (item.getItemId() == android.R.id.home || mForm == null)
		{
			finish();
		}
		else
		{
			mImageSelector.setImageHasChanged(false);
			mChangesMade = false;
			updateEditMode(EDIT_MODE_VIEW);
			
			// Puts the form's stored image back in the selector, replacing any unsaved picture.
			handleImage();
			
			populateFields();
		}
	}

	
	 /**
	  * Taps are ignored until the image has loaded; in edit mode the selector starts picking a new
	  * image, and in view mode an existing image opens full screen in the gallery.
	  */
	 public void changePicture(View view)
	 {
		if (mImageLoaded == true)
		{
			if (mEditMode != EDIT_MODE_VIEW)
			{
				mImageSelector.changeImage();
			}
			else
			{
				Bitmap image = mImageSelector.getImage();
				if (image != null)
				{
					// The bitmap is handed over through a static field rather than the intent;
					// onStart clears it again.
					ImageGalleryActivity.sImage = image;
					startActivity(new Intent(this, ImageGalleryActivity.class));
				}
			}
		}
	 }
	 
	
	 /**
	  * The current name goes out under "value" and comes back under the same key in
	  * onActivityResult.
	  */
	 public void namePressed(View view)
	 {
		 if (mEditMode == EDIT_MODE_EDIT)
		 {
		        Intent intent = new Intent(this, EditTextActivity.class);

				intent.putExtra("hint", getResources().getString(R.string.weaponLicenseNotSet));
				intent.putExtra("title", getResources().getString(R.string.weaponLicenseNotSet));
		        intent.putExtra("value", mName);
		        startActivityForResult(intent, REQUEST_NAME);
		 }
	 }
	 
	 
	 @SuppressWarnings("deprecation")
	public void issueddatePressed(View view)
	 {
		 if (mEditMode == EDIT_MODE_EDIT)
		 {
			 // showDialog calls onCreateDialog with this id to build the date picker.
			 showDialog(DATE_DIALOG_ID);
		 }
	 }
	 
	 
	 public void typePressed(View view)
	 {
		 if (mEditMode == EDIT_MODE_EDIT)
		 {
		        Intent intent = new Intent(this, SelectObjectActivity.class);
		        intent.putExtra("title", getResources().getString(R.string.weaponLicenseTypeTitle));
		        // The shared SelectObjectState carries the list and the current selection to the
		        // selector, and onActivityResult reads the chosen object back from it.
		        SelectObjectState.instance().setObjects((List) mTypes);
		        SelectObjectState.instance().setSelectedObject(mType);
		        startActivityForResult(intent, REQUEST_TYPE);
		 }
	 }
	 
	 
	 public void classPressed(View view)
	 {
		 if (mEditMode == EDIT_MODE_EDIT)
		 {
		        Intent intent = new Intent(this, SelectObjectActivity.class);
		        String baseTitle = getResources().getString(R.string.weaponLicenseClass);
		        intent.putExtra("title", baseTitle);
		        ArrayList<String> typeList = new ArrayList<String>();
		        // The four options read as the class title followed by 1 to 4, and the chosen
		        // string itself is stored as the class.
		        typeList.add(baseTitle + " 1");
		        typeList.add(baseTitle + " 2");
		        typeList.add(baseTitle + " 3");
		        typeList.add(baseTitle + " 4");
		        SelectObjectState.instance().setObjects((List) typeList);
		        SelectObjectState.instance().setSelectedObject(mClass);
		        startActivityForResult(intent, REQUEST_CLASS);
		 }
	 }
	 
	 
	 /**
	  * After confirmation the form is removed from the user and the user is saved with this
	  * activity as delegate; entitySaved then closes the screen, while saveFailedWithError puts
	  * the form back.
	  */
	 public void deleteLicense(View view)
	 {
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.weaponLicenseDeleteConfirmation).setCancelable(false)
					.setPositiveButton(R.string.deleteButton, new DialogInterface.OnClickListener() 
										{
											public void onClick(final DialogInterface dialog, final int id) 
											{
												User user = SecurityManager.defaultSecurityManager().getUser();
								            	user.removeForm(mForm);
								            	// Set before the save so the callbacks take the
								            	// delete path.
								            	mDeleting = true;
								            	user.setDelegate(WeaponLicenseActivity.this);
								            	user.save();
								            	EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.UserProfile, CrudAction.Update));
								            	startProgressDialog(null, getString(R.string.weaponLicenseDeletingMessage));
											}
										})
					.setNegativeButton(R.string.GeneralTextCancel, new DialogInterface.OnClickListener() 
										{
											public void onClick(final DialogInterface dialog, final int id) 
											{
												dialog.cancel();
											}
										});
	        	
	        final AlertDialog alert = builder.create();
	        	
	        try 
	        {
	        		alert.show();
	        } 
	        catch (WindowManager.BadTokenException e) 
	        {
	        }
	 }
	 
	 
	 /**
	  * Every result first goes to the image selector, then to the field that matches the request
	  * code, and finally updateEditMode refreshes whether Save is enabled.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {
		 mImageSelector.handleImageSelectionResult(requestCode, resultCode, data); 
		 
		 if (mImageSelector.imageHasChanged() == true)
		 {
			 mChangesMade = true;
		 }

		 if (requestCode == REQUEST_NAME)
		 {
			 if (resultCode == Activity.RESULT_OK) 
			 {
				 mName = data.getStringExtra("value");
				 mNameTextView.setText(mName != null ? mName : "");
				 
				 mChangesMade = true;
			 }
		 }
		 else if (requestCode == REQUEST_TYPE)
		 {
			 if (resultCode == Activity.RESULT_OK) 
			 {
				 mType = (WeaponType)SelectObjectState.instance().getSelectedObject();
				 mTypeTextView.setText(mType != null ? mType.getDescription() : "");

				 mChangesMade = true;

				 // Switching to shotgun clears the class, so a rifle that had class 2 is saved
				 // with no class once it becomes a shotgun.
				 if (mType.getType().equals(SHOTGUN_TYPE) == true)
				 {
					// Clear class as this field is only used for rifles
					mClass = null;
					mClassTextView.setText("");
					
					mClassSection.setVisibility(View.GONE);
				 }
				 else
				 {
					 mClassSection.setVisibility(View.VISIBLE);
				 }
			 }
		 }
		 else if (requestCode == REQUEST_CLASS)
		 {
			 if (resultCode == Activity.RESULT_OK) 
			 {
				 mClass = (String)SelectObjectState.instance().getSelectedObject();
				 mClassTextView.setText(mClass != null ? mClass : "");

				 mChangesMade = true;
			 }
		 }

		 updateEditMode(mEditMode);
	 }

	 
	 
    /**
     * The picker opens on the current issue date, or on today when none is set.
     */
    @Override
    public Dialog onCreateDialog(int id) 
    {
        switch (id) 
        {
		        case DATE_DIALOG_ID:
		        	Calendar c = Calendar.getInstance();
		        	c.setTime(mIssuedDate != null ? mIssuedDate : new Date());
		        	// Calendar.MONTH and DatePickerDialog both count months from 0, so the month
		        	// passes through unchanged.
		        	return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		        default:
		            break;
        }
        return null;
    }

    /**
     * Starts from the existing issue date so its time of day is kept, and replaces only the year,
     * the month (counted from 0) and the day with the picked values.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
    	Calendar c = Calendar.getInstance();
    	c.setTime(mIssuedDate != null ? mIssuedDate : new Date());
    	c.set(Calendar.YEAR, year);
    	c.set(Calendar.MONTH, month);
    	c.set(Calendar.DAY_OF_MONTH, day);
    	
		mIssuedDate = c.getTime();
		 
		mIssuedDateTextView.setText(DateUtils.getNoTimeDateFormat().format(mIssuedDate));

		mChangesMade = true;
		updateEditMode(mEditMode);
    }
	 
    
    @Override
    public void onCancel(DialogInterface dialog)
	{
		
	}
	 
	
	/**
	 * Runs after a successful save, or straight away when save returns false: it clears the change
	 * flags, reloads the selector image from the form and returns to view mode.
	 */
	private void resetAfterSave()
	{
		dismissProgressDialog();
		
		if (mImageSelector != null)
		{
			mImageSelector.setImageHasChanged(false);
			mChangesMade = false;
			 
			// After a save this holds the scaled bitmap written in onOptionsItemSelected.
			SerializedBitmap sb = (SerializedBitmap)mForm.getFieldDataForFieldWithName("image");
			if (sb != null)
			{
				mImageSelector.setImage(sb.getBitmap());
			}
			else
			{
				mImageSelector.setImage(null);
			}
		}
		
		updateEditMode(EDIT_MODE_VIEW);
	}
	
	
	/**
	 * Marks the image as loading, then loads it from the form; an image field that is not loaded
	 * yet is observed for "FormFieldDataChanged", and each such notification runs this method
	 * again until the field reports that it is loaded.
	 */
	private void handleImage()
	{
		mImageLoaded = false;

		if (mForm != null)
		{
			FormField field = mForm.getFieldWithName("image");
			Bitmap bm = null;
			if (field != null)
			{
				if (field.getData() != null)
				{
					SerializedBitmap sb = (SerializedBitmap)field.getData();
					bm = sb.getBitmap();
					
					mCameraImageView.setVisibility(View.GONE);
				}
				else
				{
					mCameraImageView.setVisibility(View.VISIBLE);
				}
			}
			
			// A form with no image field counts as loaded, because there is nothing to wait for.
			if (field == null || field.isLoaded() == true)
			{
				mImageLoaded = true;
				mImageSelector.setImage(bm);
				
				// Remove ourselves from notifcation center.
				if (field != null)
				{
					// Once the field is loaded, observing it stops so later notifications do not
					// rerun this method.
					NSNotificationCenter.defaultCenter().removeObserver(this, null, field);
				}
				
				mProgressBar.setVisibility(View.GONE);
			}
			else
			{
			    // NSSelector finds the handler by its name and NSNotification parameter, so
			    // handleFormFieldDataChangedNotification must keep both.
			    NSNotificationCenter.defaultCenter().addObserver(this,
						   new NSSelector("handleFormFieldDataChangedNotification", new Class[] { NSNotification.class }),
		                   "FormFieldDataChanged",
		                   field);
	
			    mProgressBar.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// A new license has no image to wait for, so it counts as loaded at once.
			mImageSelector.setImage(null);
			mImageLoaded = true;
		}
		
		// The loaded state may have changed, so the enabled state of the menu items is recomputed.
		updateEditMode(mEditMode);

	}
	 
	
	public void handleFormFieldDataChangedNotification(NSNotification notification)
	{
		handleImage();
	}

	
	/**
	 * Called by the image selector; the camera icon shows only when there is no image, and any
	 * change counts as an edit.
	 */
	@Override
	public void imageHasChanged()
	{
		if (mImageSelector.getImage() != null)
		{
			mCameraImageView.setVisibility(View.GONE);
		}
		else
		{
			mCameraImageView.setVisibility(View.VISIBLE);
		}

		mChangesMade = true;
		updateEditMode(mEditMode);
	}
	 

	// IEntityDelegate
	@Override
    public void entitySaved(Entity entity)
	{
		// The delegate is cleared first so later user saves are not reported to this activity.
		entity.setDelegate(null);
	
		// UI work is skipped when the activity is already finishing.
		if (!isFinishing())
		{
			dismissProgressDialog();

			// A finished delete closes the screen, and a finished edit returns it to view mode.
			if (mDeleting)
			{
				finish();
			}
			else
			{
				resetAfterSave();
			}
		}
	}

	
    // IEntityDelegate
	@Override
	public void saveFailedWithError(Entity entity, Error error)
	{
		entity.setDelegate(null);
	
		if (!isFinishing())
		{
			dismissProgressDialog();
			
			// A form with no id was added by this screen and never stored, so it is taken off the
			// user and mForm is cleared, and the next save builds a new form.
			if (mForm.getFormId() == null)
			{
				SecurityManager.defaultSecurityManager().getUser().removeForm(mForm);
				mForm = null;
			}
			
			if (mDeleting)
			{
				// Undo removal of this form.
				SecurityManager.defaultSecurityManager().getUser().addForm(mForm);
				
				UIUtils.showMessage(R.string.weaponLicenseDeleteFailedMessage, this);
			}
			else
			{
				UIUtils.showMessage(R.string.GeneralDialogFailedSaveProfileMessage, this);
			}
		}
	}

	
	// IEntityDelegate
	@Override
	public void reloadFailedWithError(Entity entity, Error error)
	{
		
	}

	
	// IEntityDelegate
	@Override
	public void deleteFailedWithError(Entity entity, Error error)
	{

	}

	// IEntityDelegate
	@Override
	public void entityReloaded(Entity entity)
	{

	}

	
	// IEntityDelegate
	@Override
	public void entityDeleted(Entity entity)
	{
		
	}

	/**
	 * One selectable weapon type, pairing the stored key with the text shown to the user; toString
	 * returns the description, which is the text a list of these objects displays.
	 */
	public static class WeaponType
	{
		public String type;
		public String description;
		
		public WeaponType(String type, String description)
		{
			this.type = type;
			this.description = description;
		}
		
		public String getType() 
		{
			return type;
		}
		
		public void setType(String type) 
		{
			this.type = type;
		}
		
		public String getDescription() 
		{
			return description;
		}

		public void setDescription(String description) 
		{
			this.description = description;
		}

		@Override
		public String toString()
		{
			return description;
		}

		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			// The hash uses only the key, matching equals: a null key gives 31, and a non-null key
			// gives 31 plus the key's hash.
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison, so a subclass instance is never equal to a WeaponType.
			if (getClass() != obj.getClass())
				return false;
			WeaponType other = (WeaponType) obj;
			if (type == null) 
			{
				if (other.type != null)
					return false;
			} 
			else if (!type.equals(other.type))
				return false;
			return true;
		}
	}

}
