package se.jalbemex.wehunt.map.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Environment;

import com.briririx.connect.security.SecurityManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.map.printing.model.PrintArea;
import stubserver.StubServer;

/**
 * J40: the printout PDF is made with PDFjet from the map snapshot and opened in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    Context context;
    File printout;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        WeHuntApplication.getInstance().initializeWeHuntIfNeeded();
        AppTestSupport.waitUntil("signed in", () -> SecurityManager.defaultSecurityManager().getUser() != null);
        context = WeHuntApplication.getContext();
        // the map snapshot that the print is made from (a PNG, as SelectPrintAreaViewManager saves it)
        try (InputStream in = context.getResources().openRawResource(R.drawable.logo_wehunt);
             OutputStream out = context.openFileOutput("screen.png", Context.MODE_PRIVATE)) {
            in.transferTo(out);
        }
        printout = new File(context.getFilesDir(), "printout.pdf");
        printout.delete();
    }

    @Test
    public void printWritesAPdfThatTheViewerOpens() throws Exception {
        // nothing is printed without storage, and the viewer closes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PrintingManager.instance().proceedToCreatePDF(area(), false, PrintingManager.PaperFormat.A3, false, new ArrayList<>());
        assertFalse(printout.exists());
        assertTrue(Robolectric.buildActivity(PDFViewer.class).setup().get().isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        PrintingManager.instance().proceedToCreatePDF(area(), true, PrintingManager.PaperFormat.A4, false, new ArrayList<>());

        byte[] pdf = Files.readAllBytes(printout.toPath());
        assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-"));
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class).setup().get();
        assertFalse(viewer.isFinishing());
        assertEquals(1, viewer.pdfView.document.GetPageCount());
    }

    static PrintArea area() {
        PrintArea area = new PrintArea();
        Location ul = new Location("");
        ul.setLatitude(59.34);
        ul.setLongitude(18.05);
        Location lr = new Location("");
        lr.setLatitude(59.32);
        lr.setLongitude(18.09);
        area.setUpperLeftCornerLocation(ul);
        area.setLowerRightCornerLocation(lr);
        return area;
    }
}
