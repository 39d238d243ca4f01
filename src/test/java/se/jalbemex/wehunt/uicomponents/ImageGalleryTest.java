package se.jalbemex.wehunt.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;

/**
 * J62: the full-screen image as the hunting card, insurance and weapon licence screens open it
 * (the picture in ImageGalleryActivity.sImage), and the rule that only a signed-in user sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {

	@Test
	public void showsTheGivenPictureWithTheShareButtonOnlyWhenAsked() {
		AppTestSupport.startAsGuest();
		Bitmap card = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ImageGalleryActivity.sImage = card;
		ImageGalleryActivity.sEnableShare = true;
		ActivityController<ImageGalleryActivity> shown = Robolectric.buildActivity(ImageGalleryActivity.class).setup();
		ImageGalleryActivity gallery = shown.get();
		assertSame(card, ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.image_view)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.imageview_share).getVisibility());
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
