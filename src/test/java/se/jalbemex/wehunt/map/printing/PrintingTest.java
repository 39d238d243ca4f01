/*
 * Robolectric tests for printing: one writes a map snapshot PNG into app storage, makes a PDF from
 * it through PrintingManager and opens the result in PDFViewer; the other shows the print details
 * dialog and recreates its screen. The viewer reads the fixed file printout.pdf in the app's files
 * directory and finishes when that file is missing, so the order of steps in the first test
 * matters.
 */
package se.jalbemex.wehunt.map.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;
import se.jalbemex.wehunt.map.printing.model.PrintArea;

/** The PDF is made with PDFjet from the map snapshot. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    @Test
    public void printWritesAPdfThatTheViewerOpens() throws Exception {
        // Starting as a guest gives a context whose files directory holds both the snapshot and
        // the printout.
        Context context = AppTestSupport.startAsGuest();
        // the map snapshot that the print is made from (a PNG, as SelectPrintAreaViewManager saves it)
        try (InputStream in = context.getResources().openRawResource(R.drawable.logo_wehunt);
             OutputStream out = context.openFileOutput("screen.png", Context.MODE_PRIVATE)) {
            // The logo resource serves as the snapshot; it is copied into screen.png, the name the
            // print step reads.
            in.transferTo(out);
        }
        // PDFViewer opens this fixed path, so the test checks the same file.
        File printout = new File(context.getFilesDir(), "printout.pdf");
        PrintArea area = new PrintArea();
        // The upper left corner is north and west of the lower right: 59.34 > 59.32 and 18.05 <
        // 18.09.
        area.setUpperLeftCornerLocation(HunterLocationServiceTest.fix(59.34, 18.05));
        area.setLowerRightCornerLocation(HunterLocationServiceTest.fix(59.32, 18.09));

        // with no printout yet the viewer closes
        assertFalse(printout.exists());
        // This check comes first, while no printout exists, so the viewer finishes at once.
        assertTrue(Robolectric.buildActivity(PDFViewer.class).setup().get().isFinishing());

        // the printout goes to app-private storage, so it is made without external storage too
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PrintingManager.instance().proceedToCreatePDF(area, false, PrintingManager.PaperFormat.A3, false, new ArrayList<>());
        assertTrue(printout.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A second print with other options overwrites the same file, now on A4.
        PrintingManager.instance().proceedToCreatePDF(area, true, PrintingManager.PaperFormat.A4, false, new ArrayList<>());
        byte[] pdf = Files.readAllBytes(printout.toPath());
        // Every PDF file begins with the bytes "%PDF-", read here in ISO-8859-1 so each byte maps
        // to one character.
        assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class).setup().get();
        assertFalse(viewer.isFinishing());
        // The viewer keeps running and its document has exactly one page for this print.
        assertEquals(1, viewer.pdfView.document.GetPageCount());
    }

    @Test
    public void printDetailsDialogClosesWhenItsScreenIsRecreated() {
        AppTestSupport.startAsGuest();
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The delegate does nothing, so only the dialog's own life cycle is tested.
        PrintDetailsFragment.newInstance(null, new PrintDetailsFragment.PrintDetailsFragmentDelegate() {
            public void cancelPrintDetailsView() {}
            public void proceedToGeneratePrintPreview(PrintArea area, PrintingManager.PaperFormat paperFormat, boolean includeTotalAreaMap) {}
        }).show(screen.get().getSupportFragmentManager(), "details");
        // Idling lets the fragment transaction commit before counting fragments.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the fragment manager holds no fragments, so the dialog is not restored.
        assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
    }
}
