package se.jalbemex.wehunt.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitForNextActivity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;

/**
 * J62: the full-screen image as the hunting card, insurance and weapon licence screens open it
 * (the picture in ImageGalleryActivity.sImage), sharing it, and the rule that only a signed-in user
 * sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {

	/**
	 * The device's media store, as far as sharing uses it: each image entry is kept in memory. Its
	 * streams go to the content resolver directly, as Robolectric's file descriptors can't be closed
	 * on JDK 17 unless java.io is opened to it.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		Uri inserted;
		ByteArrayOutputStream image = new ByteArrayOutputStream();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = ContentUris.withAppendedId(uri, 1);
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			resolver.registerOutputStreamSupplier(inserted, () -> image = new ByteArrayOutputStream());
			resolver.registerInputStreamSupplier(inserted, () -> new ByteArrayInputStream(image.toByteArray()));
			return inserted;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void showsTheGivenPictureAndSharesItOnlyWhenAsked() {
		AppTestSupport.startAsGuest();
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		Bitmap card = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ImageGalleryActivity.sImage = card;
		ImageGalleryActivity.sEnableShare = true;
		ActivityController<ImageGalleryActivity> shown = Robolectric.buildActivity(ImageGalleryActivity.class).setup();
		ImageGalleryActivity gallery = shown.get();
		assertSame(card, ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.image_view)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.imageview_share).getVisibility());

		gallery.findViewById(R.id.imageview_share).performClick();
		Intent chooser = waitForNextActivity(gallery, AppTestSupport.WAIT_MS);
		assertNotNull("the share chooser opens", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(media.inserted, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue("the shared entry holds the picture", media.image.size() > 0);
		shown.pause().stop().destroy();

		// the next caller sets only the picture: closing the gallery cleared the share choice
		ImageGalleryActivity.sImage = card;
		ImageGalleryActivity plain = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
		assertEquals(View.GONE, plain.findViewById(R.id.imageview_share).getVisibility());
	}

	@Test
	public void withoutASignedInUserItGoesBackToTheMainScreen() {
		AppTestSupport.startProcess();
		ImageGalleryActivity.sImage = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
		assertTrue(gallery.isFinishing());
		Intent back = shadowOf(gallery).getNextStartedActivity();
		assertEquals(WeHuntActivity.class.getName(), back.getComponent().getClassName());
	}
}
