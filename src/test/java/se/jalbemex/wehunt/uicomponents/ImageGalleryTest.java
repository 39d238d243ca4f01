/*
 * Tests ImageGalleryActivity, which reads its picture and its share choice from static fields set
 * before launch. The first test backs a media store entry with an in-memory stream and shares the
 * picture. It checks that the chooser's send intent points at that entry and that bytes were
 * written, and that the picture and button survive a recreate. It then shows that a caller setting
 * only the picture after the gallery is destroyed gets no share button. The second test shows that
 * without a signed-in user the gallery finishes and starts the main screen.
 */
package se.jalbemex.wehunt.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitForNextActivity;

import android.content.ContentUris;
import android.content.Intent;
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

/** The full-screen image (ImageGalleryActivity.sImage), sharing it, and the rule that only a signed-in user sees it. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {

	@Test
	public void showsTheGivenPictureAndSharesItOnlyWhenAsked() {
		AppTestSupport.startAsGuest();
		// sharing's media store entry (Robolectric numbers inserts from 1), kept in memory
		Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		// A one-element array lets the lambdas swap the stream: each open for writing makes a new
		// stream, and each read returns whatever the last one received.
		ByteArrayOutputStream[] image = {null};
		ShadowContentResolver resolver = shadowOf(AppTestSupport.app().getContentResolver());
		resolver.registerOutputStreamSupplier(entry, () -> image[0] = new ByteArrayOutputStream());
		resolver.registerInputStreamSupplier(entry, () -> new ByteArrayInputStream(image[0].toByteArray()));
		// The gallery must show this exact bitmap object, which assertSame checks by identity.
		Bitmap card = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ImageGalleryActivity.sImage = card;
		ImageGalleryActivity.sEnableShare = true;
		ActivityController<ImageGalleryActivity> shown = Robolectric.buildActivity(ImageGalleryActivity.class).setup();
		ImageGalleryActivity gallery = shown.get();
		assertSame(card, ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.image_view)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.imageview_share).getVisibility());

		gallery.findViewById(R.id.imageview_share).performClick();
		// Sharing runs asynchronously, so the chooser intent is awaited for up to WAIT_MS.
		Intent chooser = waitForNextActivity(gallery, AppTestSupport.WAIT_MS);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The picture is shared as JPEG, with the media store entry as EXTRA_STREAM.
		assertEquals("image/jpeg", share.getType());
		assertEquals(entry, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue("the shared entry holds the picture", image[0].size() > 0);
		// turning the device keeps the picture and the share button
		ImageGalleryActivity turned = shown.recreate().get();
		assertSame(card, ((BitmapDrawable) ((ImageView) turned.findViewById(R.id.image_view)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, turned.findViewById(R.id.imageview_share).getVisibility());
		// The full lifecycle runs through destroy before the next launch.
		shown.pause().stop().destroy();

		// the next caller sets only the picture: closing the gallery cleared the share choice
		ImageGalleryActivity.sImage = card;
		ImageGalleryActivity plain = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
		assertEquals(View.GONE, plain.findViewById(R.id.imageview_share).getVisibility());
	}

	@Test
	public void withoutASignedInUserItGoesBackToTheMainScreen() {
		AppTestSupport.startProcess();
		// A picture is set, so the gallery finishing below is due to the missing user alone.
		ImageGalleryActivity.sImage = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
		assertTrue(gallery.isFinishing());
		// On its way out, the gallery starts WeHuntActivity.
		Intent back = shadowOf(gallery).getNextStartedActivity();
		assertEquals(WeHuntActivity.class.getName(), back.getComponent().getClassName());
	}
}
