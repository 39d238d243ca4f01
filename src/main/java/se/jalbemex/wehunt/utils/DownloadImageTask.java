/*
 * Downloads the image at the first URL parameter on a background thread and decodes it to a
 * Bitmap. On the UI thread it then sets the bitmap on the target, either as an ImageView's bitmap
 * or as a MenuItem's icon. A failed download or decode yields null, and targets of other types are
 * left unchanged.
 */
package se.jalbemex.wehunt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import se.jalbemex.wehunt.WeHuntApplication;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    public Object target;

    public DownloadImageTask(Object target) {
        this.target = target;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        String urldisplay = params[0];
        Bitmap bmp = null;
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream in = new URL(urldisplay).openStream()) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    public void onPostExecute(Bitmap result) {

        if(target != null && result != null) {
            if(target instanceof ImageView) {
                ((ImageView)target).setImageBitmap(result);
            }
            else if(target instanceof MenuItem) {
                ((MenuItem)target).setIcon(new BitmapDrawable(WeHuntApplication.getContext().getResources(), result));
            }
        }
    }
}
