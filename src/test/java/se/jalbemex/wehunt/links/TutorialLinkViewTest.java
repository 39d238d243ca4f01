/*
 * Builds a TutorialLinkView from XML attributes and checks that its link opens a view intent for
 * the tutorial path. It also checks that closing the tutorial hides it in a later view as well.
 * show sets the title and path, gives the view an id and makes it the activity's content. The
 * second activity's view must start GONE, so the closed state outlives the view that was closed.
 */
package se.jalbemex.wehunt.links;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;

/** Tutorial links. */
@RunWith(RobolectricTestRunner.class)
public class TutorialLinkViewTest {

	static TutorialLinkView show(AppCompatActivity activity) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tutorialTitle, "How to share a hunt area")
				.addAttribute(R.attr.tutorialLink, "howto/share")
				.build();
		TutorialLinkView view = new TutorialLinkView(activity, attrs);
		view.setId(42);
		activity.setContentView(view);
		return view;
	}

	@Test
	public void linkOpensItsPageAndAClosedTutorialStaysClosed() {
		AppTestSupport.startAsGuest();
		AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		TutorialLinkView tutorial = show(screen);
		TextView link = tutorial.findViewById(R.id.linkTextView);
		// The title attribute becomes the link's text.
		assertEquals("How to share a hunt area", link.getText().toString());
		assertEquals(View.VISIBLE, tutorial.getVisibility());

		link.performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The intent's data is the tutorialLink path appended to the base address the view uses.
		assertEquals("https://link.backend.example/howto/share", opened.getDataString());

		tutorial.findViewById(R.id.closeTutorialImageView).performClick();
		// Hiding after close is waited for rather than checked at once.
		waitUntil("closed tutorial hidden", () -> tutorial.getVisibility() == View.GONE);

		AppCompatActivity later = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// A new view built from the same attributes must start GONE, so the close is remembered
		// beyond the first view.
		assertEquals(View.GONE, show(later).getVisibility());
	}
}
