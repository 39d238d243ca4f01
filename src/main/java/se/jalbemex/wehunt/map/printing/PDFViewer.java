/*
 * Shows the app's printout.pdf from internal storage in a PDF view and lets the user open a copy
 * of it in another app. onCreate takes a display file name, sanitised, and a paper format from the
 * intent, opens printout.pdf through a Radaee Document and file stream, and finishes the activity
 * on any open error. The open-PDF menu item copies printout.pdf into the external cache under
 * fileName and offers a chooser for a content URI whose last path segment is that name, the form
 * PDFContentProvider resolves inside the cache directory. onDestroy closes the document and stream
 * that onCreate keeps in fields.
 */
package se.jalbemex.wehunt.map.printing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.briririx.utils.UIUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFFileStream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class PDFViewer extends AbstractWeHuntActivity implements PropertyChangeListener {
   /**
    * Request code checked in onActivityResult; a result with this code and RESULT_OK refreshes the
    * UI instead of going to the superclass.
    */
   public static final int OPEN_REQUEST_CODE = 10;
   public PrintPreviewAndroidPDFView pdfView;

   /**
    * Names the cache copy and the shared URI; it defaults to printout.pdf, and characters that
    * isInvalidFileNameChar flags are replaced by spaces.
    */
   public String fileName;

   /**
    * Kept in fields so onDestroy can close them; they are stored before the open result is
    * checked, so they are closed even after a failed open.
    */
   private Document document;
   private PDFFileStream pdfStream;

   /**
    * Builds a File under the downloads folder of the app's external files directory; the returned
    * File itself is not created here.
    */
   public File getAlbumStorageDir(Context context, String albumName) {
      return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), albumName);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == OPEN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
         updateUIState();
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   @SuppressLint("NewApi")
   public void onCreate(Bundle savedInstanceState) {
      String paperFormat = null;

      super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      // Without a fileName extra, paperFormat stays null and the paper format label is left as the
      // layout has it.
      if (intent != null && intent.getStringExtra("fileName") != null) {
         fileName = sanitizeFileName(intent.getStringExtra("fileName"));
         paperFormat = intent.getStringExtra("paperFormat");
      } else {
         fileName = "printout.pdf";
      }

      setContentView(R.layout.activity_pdf_viewer);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // The shown document always comes from printout.pdf in internal storage; fileName only names
      // the copy made for other apps.
      File file = new File(getFilesDir(), "printout.pdf");

      Global.Init(this); // Initialises the PDF library

      pdfView = (PrintPreviewAndroidPDFView)findViewById(R.id.pdfview);
      Document doc = new Document();
      PDFFileStream stream = new PDFFileStream();
      stream.open(file.getPath());
      document = doc;
      pdfStream = stream;
      // Only 0 means the document opened; any other code finishes the activity. finish() does not
      // return early, so onCreate returns before pdfView.open.
      int ret = doc.OpenStream(stream, null);
      switch(ret) {
         case -10:
            finish();
            break;
         case -2:
            finish();
            break;
         case -1:
            finish();
            break;
         case 0:
            break;
         case -3:
            finish();
            break;
         default:
            finish();
            break;
      }
      if (ret != 0) {
         return;
      }
      pdfView.open(doc);

      TextView paperFormatTextView = (TextView)findViewById(R.id.paper_format);
      if (paperFormatTextView != null && paperFormat != null) {
         paperFormatTextView.setText(paperFormat);
      }

      updateUIState();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.pdf_viewer_menu, menu);
      return true;
   }

   @Override
   public void onDestroy() {
      if (document != null) {
         document.Close();
         document = null;
      }
      if (pdfStream != null) {
         pdfStream.close();
         pdfStream = null;
      }
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            return true;
         case R.id.pdf_viewer_menu_open_pdf:
            try {
               copyPrintoutToCache();
            } catch (IOException e) {
               // A failed copy shows a message and still reports the menu click as handled.
               UIUtils.showMessage(R.string.could_not_report_map, this);
               return true;
            }

            updateUIState();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            getAlbumStorageDir(this, "pdfs");
            // This is the same path copyFileToCache writes to: the external cache directory plus
            // fileName.
            File f = new File(getExternalCacheDir(), fileName);
            // Encoding with '/' allowed keeps the path's segments, so the last one is the file
            // name; a space in "Map 1.pdf" becomes %20 and getLastPathSegment decodes it back.
            intent.setDataAndType(Uri.parse("content://se.jalbemex.wehunt/" + Uri.encode(f.getAbsolutePath(), "/")), "application/pdf");
            // The receiving app's activity is not kept in the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (f.exists()) {
               Intent target = Intent.createChooser(intent, "Open File");
               try {
                  startActivity(target);
               } catch (ActivityNotFoundException e) {
                  // When no installed app can handle the chooser intent, the error is only printed
                  // and the click still counts as handled.
                  e.printStackTrace();
               }
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void propertyChange(PropertyChangeEvent event) {
      updateUIState();
   }

   /**
    * Compares c with nine characters that cannot appear in file names; sanitizeFileName calls it
    * once per character.
    */
   public final boolean isInvalidFileNameChar(char c) {
      char[] invalidChars = new char[] {'/', '|', '\\', '?', '*', '<', '\"', ':', '>'};
      for (int invalidChar : invalidChars) {
         if (c == invalidChar) {
            return true;
         }
      }
      return false;
   }

   public final void copyFileToCache(File originFile) throws IOException {
      // Opens the output at the external cache path plus fileName, overwriting any file already
      // there; try-with-resources closes both channels and streams even if the transfer throws.
      try (FileInputStream in = new FileInputStream(originFile); FileChannel src = in.getChannel(); FileOutputStream out = new FileOutputStream(getExternalCacheDir() + "/" + fileName); FileChannel dst = out.getChannel()) {
         src.transferTo(0, src.size(), dst);
      }
   }

   public final void copyPrintoutToCache() throws IOException {
      File file = new File(getFilesDir(), "printout.pdf");
      copyFileToCache(file);
   }

   /**
    * Each invalid character becomes one space, so the length is kept: "a/b:c.pdf" becomes "a b
    * c.pdf".
    */
   public final String sanitizeFileName(String badFileName) {
      StringBuilder filteredFileName = new StringBuilder();
      for (char c : badFileName.toCharArray()) {
         if (!isInvalidFileNameChar(c)) {
            filteredFileName.append(c);
         } else {
            filteredFileName.append(" ");
         }
      }

      return filteredFileName.toString();
   }

   public void updateUIState() {
   }
}
