/*
 * Shows and edits the insurance card kept in ProfileManager's insurance form, which holds an
 * "image" field and an "expirationdate" field. applyEditMode switches between view and edit mode
 * by setting menu item visibility and enabled state along with the photo marker and the date
 * border. Saving writes the image, scaled to fit 960x960, and the date into the form and then
 * calls User.save; entitySaved or saveFailedWithError reports the result. While the image field is
 * still loading, handleImage listens for FormFieldDataChanged notifications and runs again on each
 * one. Users whose subscription has the free insurance feature also get a section showing their
 * name, the subscription expiry and a website link.
 */
package se.jalbemex.wehunt.users;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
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
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.uicomponents.ImageGalleryActivity;
import se.jalbemex.wehunt.utils.DateUtils;

import timber.log.Timber;

/**
 * Serves as the progress dialog's cancel listener, the user's save delegate, the image selector's
 * delegate and the date picker's listener.
 */
public class InsuranceActivity extends AbstractWeHuntActivity implements DialogInterface.OnCancelListener, Entity.IEntityDelegate, ImageSelector.ImageSelectorDelegate, DatePickerDialog.OnDateSetListener
{
    /**
     * applyEditMode treats any value other than EDIT_MODE_EDIT as view mode, which includes the
     * initial 0 of mEditMode.
     */
    public static final int EDIT_MODE_VIEW = 1;
    public static final int EDIT_MODE_EDIT = 2;
    public static final int MAX_IMAGE_SOURCES = 10;
    public static final int DEFAULT_IMAGE_SOURCE = 1;
    /**
     * Stays 0 until onCreate sets view mode, so the call from handleImage during onCreate follows
     * the view branch.
     */
    private int mEditMode;
    private ImageSelector mImageSelector;
    private Menu mMenu;
    private MenuItem mCancelMenuItem;
    private MenuItem mEditMenuItem;
    private MenuItem mSaveMenuItem;
    private Date mExpirationDate;
    private TextView mExpDateTextView;
    private ImageView mPhotoMarkerImageView;
    private RelativeLayout mExpirationDateSection;
    private ProgressBar mProgressBar;
    private ImageView mImageView;
    private ImageView mCameraImageView;
    /**
     * Set by a picked date, an image change or an image result, and cleared by save or discard;
     * together with mImageLoaded it decides whether Save is enabled.
     */
    private boolean mChangesMade;
    /**
     * False while the image field is still loading; in that state Edit, Save and Cancel stay
     * disabled and changePicture does nothing.
     */
    private boolean mImageLoaded;
    private LinearLayout mLfLayout;
    private RelativeLayout mLfCard;
    private TextView mLfLink;

    /**
     * The menu items are null until onCreateOptionsMenu runs, which can happen after onCreate, so
     * each one is checked and onCreateOptionsMenu applies the mode again. The two views must
     * already be found, so this may only be called after onCreate has looked them up.
     */
    private void applyEditMode(int newEditMode)
    {
        mEditMode = newEditMode;

        if (newEditMode == EDIT_MODE_EDIT)
        {
            if (mEditMenuItem != null)
            {
                mEditMenuItem.setVisible(false);
            }
            if (mSaveMenuItem != null)
            {
                mSaveMenuItem.setVisible(true);
                // For example, entering edit mode without changes leaves Save disabled until a
                // date is picked or the image changes.
                mSaveMenuItem.setEnabled(mImageLoaded && mChangesMade);
            }
            if (mCancelMenuItem != null)
            {
                mCancelMenuItem.setVisible(true);
                mCancelMenuItem.setEnabled(mImageLoaded);
            }
            mPhotoMarkerImageView.setVisibility(View.VISIBLE);
            mExpirationDateSection.setBackgroundResource(R.drawable.expdatedrawableborder);
        }
        else
        {
            if (mEditMenuItem != null)
            {
                mEditMenuItem.setVisible(true);
                mEditMenuItem.setEnabled(mImageLoaded);
            }
            if (mSaveMenuItem != null)
            {
                mSaveMenuItem.setVisible(false);
            }
            if (mCancelMenuItem != null)
            {
                mCancelMenuItem.setVisible(false);
            }
            mPhotoMarkerImageView.setVisibility(View.GONE);
            mExpirationDateSection.setBackgroundResource(R.drawable.expdatedrawable);
        }
    }

    /**
     * If the form is null, nothing changes except that mImageLoaded becomes false. A missing field
     * counts as loaded with no image. An unloaded field registers an observer and shows the
     * spinner, and the observer's callback comes back here until the field reports that it is
     * loaded.
     */
    private void handleImage()
    {
        Form lForm = ProfileManager.instance().getInsuranceForm();

        // Reset first so the menu stays disabled until this pass confirms the image is available.
        mImageLoaded = false;

        if (lForm != null)
        {
            FormField lField = lForm.getFieldWithName("image");
            Bitmap lImage = null;

            if (lField != null)
            {
                // The field's data must be a SerializedBitmap or null; any other type throws
                // ClassCastException.
                SerializedBitmap lSerializedBitmap = (SerializedBitmap) lField.getData();

                if (lSerializedBitmap != null)
                {
                    lImage = lSerializedBitmap.getBitmap();
                    mCameraImageView.setVisibility(View.GONE);
                }
                else
                {
                    mCameraImageView.setVisibility(View.VISIBLE);
                }
            }

            if (lField != null && !lField.isLoaded())
            {
                // The observer names handleFormFieldDataChangedNotification by string with one
                // NSNotification parameter, so renaming that method or changing its signature
                // stops the callback. Passing lField as the object limits notifications to this
                // field.
                NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormFieldDataChangedNotification", new Class[]{NSNotification.class}), "FormFieldDataChanged", lField);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                mImageLoaded = true;
                mImageSelector.setImage(lImage);

                if (lField != null)
                {
                    // Once the image is loaded the observer is removed, so later data changes on
                    // this field no longer call handleImage.
                    NSNotificationCenter.defaultCenter().removeObserver(this, null, lField);
                }
                mProgressBar.setVisibility(View.GONE);
            }

            // Reapplied so the menu's enabled state follows the new mImageLoaded value.
            applyEditMode(mEditMode);
        }
    }

    /**
     * The views are looked up before handleImage and applyEditMode because both methods touch the
     * progress bar, camera icon, photo marker and date section.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_activity);

        getSupportActionBar().setTitle(R.string.title_grey_card);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mChangesMade = false;

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mProgressBar.setVisibility(View.GONE);
        mCameraImageView = (ImageView) findViewById(R.id.selectPictureIcon);
        mPhotoMarkerImageView = (ImageView) findViewById(R.id.form_item_photo_imageview);

        mImageView = (ImageView) findViewById(R.id.formItemImageView1);
        Drawable lPlaceholder = getResources().getDrawable(R.drawable.addphoto);

        mImageSelector = new ImageSelector(this, mImageView, null, lPlaceholder, 960, 960, this);

        mExpDateTextView = (TextView) findViewById(R.id.exp_date_text);
        mExpirationDateSection = (RelativeLayout) findViewById(R.id.form_item_date);

        handleImage();

        try
        {
            // A null form or a value of the wrong type lands in the catch. mExpirationDate then
            // stays null and the date text is left empty.
            mExpirationDate = (Date) ProfileManager.instance().getInsuranceForm().getFieldDataForFieldWithName("expirationdate");
        }
        catch (Exception e)
        {
            Timber.e(Log.getStackTraceString(e));
        }

        // Menu items usually don't exist yet, so this mainly sets the marker and the date border
        // for view mode.
        applyEditMode(EDIT_MODE_VIEW);

        if (mExpirationDate != null)
        {
            mExpDateTextView.setText(DateUtils.getNoTimeDateFormat().format(mExpirationDate));
        }
        else
        {
            mExpDateTextView.setText("");
        }

        mLfLayout = (LinearLayout) findViewById(R.id.view_insurance);

        User lUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        // Free insurance layout
        if (lUser != null && (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.freeInsurance)))
        {
            mLfLayout.setVisibility(View.VISIBLE);
            TextView lLfName = (TextView) findViewById(R.id.insurance_name_text);
            TextView lLfExp = (TextView) findViewById(R.id.insurance_exp_date_text);
            mLfLink = (TextView) findViewById(R.id.link);

            lLfName.setText(lUser.getFullName(this));

            try
            {
                // If formatting the subscription expiry fails, the error is logged and the text
                // stays as the layout defined it.
                lLfExp.setText(DateUtils.getNoTimeDateFormat().format(SubscriptionManager.instance().getCurrentSubscriptionExpirationDate()));
            }
            catch (Exception e)
            {
                Timber.e(Log.getStackTraceString(e));
            }

            mLfLayout.setOnClickListener(this::showLfCard);
            mLfLink.setOnClickListener(this::openInsuranceWebsite);
        }
        else
        {
            mLfLayout.setVisibility(View.GONE);
        }

        // findViewById returns null when the layout lacks this id, so the click handler is set
        // only when the card exists.
        mLfCard = (RelativeLayout) findViewById(R.id.free_card);
        if (mLfCard != null)
            mLfCard.setOnClickListener(this::hideLfCard);
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.ViewInsurance);
    }

    /**
     * Does nothing until the image has loaded. In edit mode it lets the selector pick a new image;
     * in view mode it opens the gallery only when there is a bitmap to show.
     */
    public void changePicture(View v)
    {
        if (mImageLoaded)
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
                    // The bitmap reaches the gallery through a static field, which onStart clears
                    // when this activity returns.
                    ImageGalleryActivity.sImage = image;
                    Intent intent = new Intent(this, ImageGalleryActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.editmenu, menu);
        mMenu = menu;
        mCancelMenuItem = mMenu.findItem(R.id.cancelMenuItem);
        mEditMenuItem = mMenu.findItem(R.id.editMenuItem);
        mSaveMenuItem = mMenu.findItem(R.id.saveMenuItem);
        // Brings the newly created items in line with the current mode and flags.
        applyEditMode(mEditMode);
        return true;
    }

    /**
     * Clears both change flags and shows the image from the form again, which after a save holds
     * the scaled copy, then returns to view mode.
     */
    private void resetAfterSave()
    {
        dismissProgressDialog();
        if (mImageSelector != null)
        {
            mImageSelector.setImageHasChanged(false);
            mChangesMade = false;
            SerializedBitmap lSerializedBitmap = (SerializedBitmap) ProfileManager.instance().getInsuranceForm().getFieldDataForFieldWithName("image");

            if (lSerializedBitmap != null)
            {
                mImageSelector.setImage(lSerializedBitmap.getBitmap());
            }
            else
            {
                mImageSelector.setImage(null);
            }
        }
        applyEditMode(EDIT_MODE_VIEW);
    }

    /**
     * In view mode Home finishes the activity and then falls through to the final return, because
     * every later branch needs a different item or edit mode. mCancelMenuItem and mEditMenuItem
     * must exist, so the menu has to be created before any item is handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && mEditMode == EDIT_MODE_VIEW)
        {
            finish();
        }

        // In edit mode both Cancel and Home ask for confirmation. OK calls
        // onDiscardChangesConfirmed with the tapped item, and the negative button gets an
        // InsuranceClickListener built with 0.
        if ((item.getItemId() == mCancelMenuItem.getItemId() || item.getItemId() == android.R.id.home) && mEditMode == EDIT_MODE_EDIT)
        {
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
            lBuilder.setMessage(R.string.alert_discard_changes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, (dialog, id) -> onDiscardChangesConfirmed(item, dialog, id))
                    .setNegativeButton(R.string.Cancel, new InsuranceClickListener(0));
            AlertDialog lAlert = lBuilder.create();
            try
            {
                // Android throws BadTokenException when the window token is no longer valid; the
                // exception is ignored, so the dialog simply doesn't appear.
                lAlert.show();
            }
            catch (WindowManager.BadTokenException ignored)
            {
            }
            return true;
        }
        else if (item.getItemId() == mEditMenuItem.getItemId() && mEditMode == EDIT_MODE_VIEW)
        {
            applyEditMode(EDIT_MODE_EDIT);
            return true;
        }
        else if (item.getItemId() == R.id.saveMenuItem && mEditMode == EDIT_MODE_EDIT)
        {
            User lUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
            Form lForm = ProfileManager.instance().getInsuranceForm();
            // The image is written only when the selector reports a change, and a null image
            // clears the field.
            if (mImageSelector.imageHasChanged())
            {
                if (mImageSelector.getImage() != null)
                {
                    Bitmap lScaledImage = ImageUtils.scaleToFit(mImageSelector.getImage(), 960, 960);
                    SerializedBitmap lSerializedBitmap = new SerializedBitmap(lScaledImage);
                    lForm.setFieldWithName("image", lSerializedBitmap);
                    // The selector shows the scaled bitmap, so the displayed image matches the
                    // stored one.
                    mImageSelector.setImage(lScaledImage);
                }
                else
                {
                    lForm.setFieldWithName("image", null);
                }
            }

            // The date is always written, even if unchanged or null.
            lForm.setFieldWithName("expirationdate", mExpirationDate);
            lForm.setAllowsOverwrite(true);

            // A true result registers the activity as the user's delegate and shows a progress
            // dialog that entitySaved or saveFailedWithError later dismisses. A false result
            // resets the view at once.
            if (lUser.save())
            {
                lUser.setDelegate(this);
                startProgressDialog(null, getString(R.string.alert_saving_changes), this);
            }
            else
            {
                resetAfterSave();
            }
            return true;
        }

        return true;
    }

    /**
     * Hiding the card requests portrait orientation, and showLfCard below requests landscape while
     * the card is shown.
     */
    public final void hideLfCard(View view)
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mLfCard.setVisibility(View.GONE);
    }

    public final void showLfCard(View view)
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mLfCard.setVisibility(View.VISIBLE);
    }

    public final void openInsuranceWebsite(View view)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.huntingapp.example/insurance"));
        startActivity(browserIntent);
    }

    /**
     * Dialog id 1 is handled by onCreateDialog; in view mode a tap on the date does nothing.
     */
    public void expDatePressed(View v)
    {
        if (mEditMode == EDIT_MODE_EDIT)
        {
            showDialog(1);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {

    }

    /**
     * Activity.showDialog creates a dialog once per id and reuses it, so the picker's starting
     * date comes from the first time it opens. It is seeded with the current expiration date, or
     * today when none is set.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 1:
                final Calendar c = Calendar.getInstance();
                c.setTime(mExpirationDate == null ? new Date() : mExpirationDate);
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, so January is 0 in
                // both.
                return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }

    /**
     * Keeps the time of day from the previous date, or from now, and replaces only year, month and
     * day; picking year 2030, month 0 and day 15 gives 15 January 2030 at that time.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(mExpirationDate == null ? new Date() : mExpirationDate);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mExpirationDate = c.getTime();

        mExpDateTextView.setText(DateUtils.getNoTimeDateFormat().format(mExpirationDate));
        mChangesMade = true;
        // Reapplied so Save becomes enabled once the image has loaded.
        applyEditMode(mEditMode);
    }

    @Override
    public void entityReloaded(Entity entity)
    {

    }

    @Override
    public void reloadFailedWithError(Entity entity, Error error)
    {

    }

    /**
     * The delegate is cleared before anything else so this activity gets no further save
     * callbacks. If the activity is finishing, no UI is touched; otherwise the edit mode and
     * change flags stay as they are, so the user can try again.
     */
    @Override
    public void saveFailedWithError(Entity entity, Error error)
    {
        entity.setDelegate(null);

        if (isFinishing())
        {
            return;
        }

        dismissProgressDialog();
        UIUtils.showMessage(R.string.alert_save_failed, this);
    }

    @Override
    public void entitySaved(Entity entity)
    {
        entity.setDelegate(null);

        if (isFinishing())
        {
            return;
        }
        resetAfterSave();
    }

    @Override
    public void deleteFailedWithError(Entity entity, Error error)
    {

    }

    @Override
    public void entityDeleted(Entity entity)
    {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The selector handles the result first; a changed image then marks the form dirty before the
     * menu is refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        mImageSelector.handleImageSelectionResult(requestCode, resultCode, data);

        if (mImageSelector.imageHasChanged())
        {
            mChangesMade = true;
        }
        applyEditMode(mEditMode);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Need to clear a possible static reference to a image to show in ImageGalleryActivity... really dirty way to handle this.
        ImageGalleryActivity.sImage = null;
    }

    @Override
    public void onDestroy()
    {
        // Removes every registration of this activity, including one left by an image field that
        // is still loading.
        NSNotificationCenter.defaultCenter().removeObserver(this, null, null);
        super.onDestroy();
    }

    /**
     * Selector callback. The camera icon shows only when there is no image, and any change enables
     * Save once the image has loaded.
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
        applyEditMode(mEditMode);
    }

    /**
     * Target of the string-named selector in handleImage, so its name and single NSNotification
     * parameter must stay as they are.
     */
    public void handleFormFieldDataChangedNotification(NSNotification formFieldDataChangedNotification)
    {
        handleImage();
    }

    /**
     * Home finishes the activity without resetting anything. Cancel clears the change flags,
     * returns to view mode and reloads the image and date from the form, whose fields this
     * activity writes only when saving.
     */
    public final void onDiscardChangesConfirmed(MenuItem item, DialogInterface dialog, int id)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return;
        }

        mImageSelector.setImageHasChanged(false);
        mChangesMade = false;
        applyEditMode(EDIT_MODE_VIEW);
        handleImage();

        mExpirationDate = (Date) ProfileManager.instance().getInsuranceForm().getFieldDataForFieldWithName("expirationdate");
        mExpDateTextView.setText(mExpirationDate != null ? DateUtils.getNoTimeDateFormat().format(mExpirationDate) : "");
    }

    /**
     * Cancels the given dialog; the button id is not used.
     */
    public static void cancelDialog(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }
}
