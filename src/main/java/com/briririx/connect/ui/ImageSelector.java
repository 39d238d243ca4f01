/*
 * Manages one image for an ImageView. changeImage checks media-read and camera permissions, then
 * offers to remove the image, take a photo or pick one from the gallery. Each launch uses a
 * request code made of a base value plus this instance's offset. The host must forward
 * onActivityResult to handleImageSelectionResult, which loads the returned file or URI with Glide,
 * fitted to the target size, and passes the bitmap to onImageCaptured. Every user change updates
 * the view, sets the changed flag and notifies the weakly held delegate; the host reads and resets
 * that flag.
 */
package com.briririx.connect.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.utils.AppLifeCycleManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.jalbemex.wehunt.R;

public class ImageSelector
{
	/**
	 * Base request codes; requestCodeOffset is added so that several selectors in one activity can
	 * tell their results apart.
	 */
	final protected static int REQUEST_CODE_CAPTURE_IMAGE = 9100;
	final protected static int REQUEST_CODE_SELECT_IMAGE = 9200;

	/**
	 * Camera output file created just before the capture intent; it is deleted and cleared after a
	 * loaded capture or a non-OK capture result.
	 */
	public File tempImageFile = null;

	public final Activity activity;
	public final ImageView imageView;
	public final int targetWidth;
	public final int targetHeight;
	/**
	 * Shared by all instances; an instance whose offset is 0 takes the next value in changeImage,
	 * so such instances get offsets 1, 2, and so on.
	 */
	public static int requestCodeCounter;
	public int requestCodeOffset;

	public Bitmap image;
	/**
	 * Set by removal or by a newly loaded image, but not by setImage, so a picture loaded from
	 * storage does not count as a user change.
	 */
	public boolean imageChanged;
	public Drawable placeholderDrawable;
	/**
	 * Weak, so the selector does not keep its delegate alive; null when constructed without a
	 * delegate.
	 */
	public WeakReference<ImageSelectorDelegate> delegateRef;

	public interface ImageSelectorDelegate
	{
		void imageHasChanged();
	}

	/**
	 * Passes offset 0, so a unique offset is assigned on the first changeImage call.
	 */
	public ImageSelector(Activity pActivity, ImageView pImageView, Bitmap image, Drawable placeholderDrawable, int targetWidth, int targetHeight, ImageSelectorDelegate pDelegate)
	{
		this(pActivity, 0, pImageView, image, placeholderDrawable, targetWidth, targetHeight, pDelegate);
	}

	/**
	 * Does not draw the initial image; the view is updated only when refreshImageView runs through
	 * setImage, removal or a capture.
	 */
	public ImageSelector(Activity pActivity, int requestCodeOffset, ImageView pImageView, Bitmap image, Drawable placeholderDrawable, int targetWidth, int targetHeight, ImageSelectorDelegate pDelegate)
	{
		this.activity = pActivity;
		this.requestCodeOffset = requestCodeOffset;
		this.imageView = pImageView;
		this.image = image;
		this.placeholderDrawable = placeholderDrawable;
		this.imageChanged = false;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;

		if (pDelegate != null) {
			this.delegateRef = new WeakReference<ImageSelectorDelegate>(pDelegate);
		}
	}

	public void changeImage()
	{
		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		// From API 33 on, images are read under READ_MEDIA_IMAGES instead of
		// READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= 33) {
			permission = Manifest.permission.READ_MEDIA_IMAGES;
		}

		int result = ContextCompat.checkSelfPermission(activity, permission);
		int result2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
		// If either permission is missing, both are requested and no dialog is shown; changeImage
		// must be called again after they are granted.
		if (result != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] {permission, Manifest.permission.CAMERA}, 0);
			return;
		}

		String[] items;
		if (image != null) {
			items = new String[] {
					activity.getResources().getString(R.string.removeImage),
					activity.getResources().getString(R.string.takePhoto),
					activity.getResources().getString(R.string.selectImage),
			};

		} else {
			items = new String[] {
					activity.getResources().getString(R.string.takePhoto),
					activity.getResources().getString(R.string.selectImage)
			};
		}

		// Assigned here rather than in the constructor, but always before the first intent is
		// launched, so results match the code that was sent.
		if (this.requestCodeOffset == 0) {
			this.requestCodeOffset = ++requestCodeCounter;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Maps each tap to a fixed scheme of 0 remove, 1 photo and 2 gallery; without an image the
		// list has no Remove entry, so tapping index 0 (Take photo) is shifted to 1.
		builder.setItems(items, (dialog, which) -> {
			if (image != null) {
				if (which == 0) {
					// delete image
					imageChanged = true;
					image = null;
					refreshImageView();
					if (delegateRef != null && delegateRef.get() != null) {
						delegateRef.get().imageHasChanged();
					}
					return;
				}
			} else {
				// we don't have an option for "remove image" in this dialog, so offset which-counter
				which++;
			}
			if (which == 1) {
				// take photo
				AppLifeCycleManager.externalActivityStarted();
				try {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The file must exist before its content URI is given to the camera as
					// EXTRA_OUTPUT; failures are recorded to Crashlytics and nothing is launched.
					createImageFile();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "se.jalbemex.wehunt.fileprovider", tempImageFile));
					activity.startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE + requestCodeOffset);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			} else if (which == 2) {
				// select photo
				AppLifeCycleManager.externalActivityStarted();
				try {
					Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					activity.startActivityForResult(pickPhotoIntent, REQUEST_CODE_SELECT_IMAGE + requestCodeOffset);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		});
		AlertDialog dialog = builder.create();

		ListView lv = dialog.getListView();
		lv.setDivider(activity.getDrawable(R.drawable.list_divider));
		lv.setFooterDividersEnabled(false);
		lv.addFooterView(new View(activity));

		dialog.show();
	}

	/**
	 * Drops references so the bitmap and drawable can be released; the host calls this from
	 * onDestroy.
	 */
	public void cleanup()
	{
		image = null;
		if (placeholderDrawable != null) {
			placeholderDrawable = null;
		}
	}

	/**
	 * The timestamp to the second is combined with createTempFile's unique suffix, so two captures
	 * in the same second still get separate files in the app's external Pictures directory.
	 */
	public final File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		tempImageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
		return tempImageFile;
	}

	public ImageSelectorDelegate getDelegate()
	{
		if (this.delegateRef != null) {
			return this.delegateRef.get();
		}
		return null;
	}

	public Bitmap getImage()
	{
		return this.image;
	}

	/**
	 * Ignores request codes other than this instance's capture or select code. A capture that is
	 * not OK deletes the temp file, and a selection needs OK plus a data URI. Loading is
	 * asynchronous, so the bitmap arrives later in onResourceReady.
	 */
	public void handleImageSelectionResult(int requestCode, int resultCode, Intent data)
	{
		// result from camera photo?
		if (requestCode == (REQUEST_CODE_CAPTURE_IMAGE + requestCodeOffset) && tempImageFile != null && resultCode == Activity.RESULT_OK) {
			Uri imageUri = Uri.fromFile(tempImageFile);

			Glide.with(activity)
					.asBitmap()
					.load(imageUri)
					.override(targetWidth, targetHeight)
					.fitCenter()
					.into(new CustomTarget<Bitmap>()
					{
						@Override
						public void onLoadCleared(@Nullable Drawable placeholder)
						{
							// noop.
						}

						@Override
						public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
						{
							onImageCaptured(bitmap);
						}
					});
		} else if (requestCode == (REQUEST_CODE_CAPTURE_IMAGE + requestCodeOffset) && tempImageFile != null) {
			tempImageFile.delete();
			tempImageFile = null;
		}
		// result from photo selector?
		if (requestCode == (REQUEST_CODE_SELECT_IMAGE + requestCodeOffset) &&
				data != null && data.getData() != null &&
				resultCode == Activity.RESULT_OK) {

			Uri imageUri = data.getData();

			Glide.with(activity)
					.asBitmap()
					.load(imageUri)
					.override(targetWidth, targetHeight)
					.fitCenter()
					.into(new CustomTarget<Bitmap>()
					{
						@Override
						public void onLoadCleared(@Nullable Drawable placeholder)
						{
							// noop.
						}

						@Override
						public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
						{
							onImageCaptured(bitmap);
						}
					});
		}
	}

	/**
	 * Deletes the camera temp file as well, since the decoded bitmap is now held in memory.
	 */
	public final void onImageCaptured(@NonNull Bitmap newBitmap)
	{
		this.image = newBitmap;
		this.imageChanged = true;
		refreshImageView();
		if (delegateRef != null && delegateRef.get() != null) {
			delegateRef.get().imageHasChanged();
		}
		if (tempImageFile != null) {
			tempImageFile.delete();
			tempImageFile = null; // remove reference to temp-file..
		}
	}

	public boolean imageHasChanged()
	{
		return this.imageChanged;
	}

	public final void refreshImageView()
	{
		if (this.image != null) {
			this.imageView.setImageBitmap(this.image);
		} else {
			this.imageView.setImageDrawable(this.placeholderDrawable);
		}
	}

	/**
	 * Has the same effect as the dialog's Remove entry; when there is no image it does nothing and
	 * sends no notification.
	 */
	public void removeImage()
	{
		if (this.image != null) {
			this.imageChanged = true;
			this.image = null;
			refreshImageView();
			if (delegateRef != null && delegateRef.get() != null) {
				delegateRef.get().imageHasChanged();
			}
		}
	}

	public void setDelegate(ImageSelectorDelegate delegate)
	{
		this.delegateRef = new WeakReference<ImageSelectorDelegate>(delegate);
	}

	/**
	 * Replaces and redraws the image but leaves the changed flag and the delegate untouched, for
	 * showing a stored picture.
	 */
	public void setImage(Bitmap newImage)
	{
		this.image = newImage;
		refreshImageView();
	}

	/**
	 * The host clears this after a successful save, so later checks see no pending change.
	 */
	public void setImageHasChanged(boolean pHasChanged)
	{
		this.imageChanged = pHasChanged;
	}
}
