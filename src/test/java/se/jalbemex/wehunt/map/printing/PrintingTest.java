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
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
        long end = System.currentTimeMillis() + 15000;
        while (SecurityManager.defaultSecurityManager().getUser() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        PrintingManager.instance().proceedToCreatePDF(area(), true, PrintingManager.PaperFormat.A4, false, new ArrayList<>());

        byte[] pdf = Files.readAllBytes(printout.toPath());
        assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-"));
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class).setup().get();
        assertFalse(viewer.isFinishing());
        assertEquals(1, viewer.pdfView.document.GetPageCount());
    }

    @Test
    public void nothingIsPrintedWithoutStorageAndTheViewerCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        PrintingManager.instance().proceedToCreatePDF(area(), false, PrintingManager.PaperFormat.A3, false, new ArrayList<>());

        assertFalse(printout.exists());
        assertTrue(Robolectric.buildActivity(PDFViewer.class).setup().get().isFinishing());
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
