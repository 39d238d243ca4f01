package se.jalbemex.wehunt.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briririx.connect.v2.HCFile;

import net.wotonomy.foundation.NSData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.Document;
import se.jalbemex.wehunt.datahandling.Folder;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.AppTestSupport;

/** Hunt-area documents: browse a folder and open a document; the documents feature gates opening. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {

	/** A folder "Kartor" in the area's root holding the document "Pass.pdf", as the backend keeps them. */
	static HuntAreaGroup areaWithDocument() throws Exception {
		HuntAreaGroup area = AppTestSupport.createArea("Skogen");
		HCFile.UploadFileRequestHandler upload = new HCFile.UploadFileRequestHandler(
				new NSData("%PDF-1.4 pass list".getBytes(StandardCharsets.UTF_8)), "pass.pdf", "application/pdf", null);
		upload.execute();
		Folder folder = new Folder();
		folder.setParentId(area.getEntityId());
		folder.setFolderId(DocumentsActivity.ROOT_FOLDER);
		folder.setName("Kartor");
		AppTestSupport.save(folder);
		Document document = new Document();
		document.setParentId(area.getEntityId());
		document.setFolderId(folder.getEntityId());
		document.setName("Pass.pdf");
		document.setContents(upload.getFile());
		AppTestSupport.save(document);
		return area;
	}

	/** Lets the list's slide animations and the loads finish until a row with the text shows. */
	static View rowWithText(DocumentsActivity activity, int textId, String text) {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int i = 0; i < activity.itemContainer.getChildCount(); i++) {
				View row = activity.itemContainer.getChildAt(i);
				if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Opens the area's documents and taps Pass.pdf in Kartor. */
	static DocumentsActivity open(HuntAreaGroup area) {
		Intent intent = new Intent().putExtra("huntarea_group_id", area.getEntityId());
		DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
		rowWithText(activity, R.id.documenttitlelabel, "Kartor").performClick();
		rowWithText(activity, R.id.documentnametextview, "Pass.pdf").performClick();
		return activity;
	}

	@Test
	public void documentInAFolderIsOpenedInAViewer() throws Exception {
		AppTestSupport.startSignedIn("Olle");
		HuntAreaGroup area = areaWithDocument();
		// The launcher opens the main screen 1.5 s after the sign-in; that start is not what this test looks for.
		AppTestSupport.waitUntil("main screen opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		// without the documents feature nothing is opened
		DocumentsActivity unpaid = open(area);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(unpaid).getNextStartedActivity());

		AppTestSupport.grantPro();
		DocumentsActivity activity = open(area);

		AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("se.jalbemex.wehunt.fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
