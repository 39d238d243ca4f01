/*
 * Serves PDF files read-only from the app's external cache directory through content URIs.
 * openFile resolves the URI's last path segment against that directory, accepts only names ending
 * in .pdf that stay inside it, and opens the file. getType reports application/pdf for any URI,
 * while query, insert, delete and update store or change nothing and return null or 0.
 */
package se.jalbemex.wehunt.map.printing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import se.jalbemex.wehunt.WeHuntApplication;

public class PDFContentProvider extends ContentProvider {
   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File downloadedMapFile;
      File cachePath = WeHuntApplication.getContext().getExternalCacheDir();
      String downloadedMapFilePath = cachePath.getAbsolutePath();

      // Only the last path segment is used, so any directories named earlier in the URI are
      // ignored; a name without the .pdf ending is rejected.
      if (!uri.getLastPathSegment().endsWith(".pdf")) {
         throw new IllegalArgumentException();
      }

      downloadedMapFile = new File(downloadedMapFilePath, uri.getLastPathSegment());

      // Refuse paths that resolve outside the cache directory
      try {
         if (!downloadedMapFile.getCanonicalPath().startsWith(downloadedMapFilePath)) {
            throw new IllegalArgumentException();
         }
      } catch (IOException e) {
         // When the canonical path cannot be worked out, the request is refused with the same
         // exception as a path that leaves the cache directory.
         throw new IllegalArgumentException();
      }

      // The file is always opened read-only, whatever mode the caller asks for; a missing file
      // surfaces as FileNotFoundException from open.
      return(ParcelFileDescriptor.open(downloadedMapFile, ParcelFileDescriptor.MODE_READ_ONLY));
   }

   @Override
   public String getType(Uri uri) {
      return "application/pdf";
   }

   @Override
   public boolean onCreate() {
      return false;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
