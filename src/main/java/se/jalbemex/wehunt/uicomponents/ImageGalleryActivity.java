/*
 * Shows one image full screen, picked from the static inputs set before launch. An in-memory
 * bitmap is used first, else a local file loaded by Picasso, else a Firebase Storage path loaded
 * by Glide with a progress view shown meanwhile. If the user is not signed in or no form
 * descriptors are loaded, the activity hands over to WeHuntActivity and closes instead. With
 * sharing enabled, the share button saves the displayed bitmap to MediaStore and reloads it
 * through Picasso with a watermark. It then writes the watermarked result over the same entry and
 * opens a share chooser.
 */
package se.jalbemex.wehunt.uicomponents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.google.firebase.storage.StorageReference;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.AppLifeCycleManager;
import com.nextstagesearch.design.WatermarkTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.firebase.FirebaseConnection;

/**
 * A custom image gallery view
 * Inputs:
 *
 * If sImage is set, this will be displayed
 * If sImageFile is set this will be loaded using Picasso
 * if sFirebaseStoragePath is set it will download from firebase storage and display the image.
 * If sEnableShare is set to true, a share button is shown
 */

public class ImageGalleryActivity extends AppCompatActivity {

    /**
     * These four static fields are the activity's inputs. The caller sets them before starting it,
     * and onDestroy resets all of them unless the activity is recreated for a configuration change,
     * so they must be set again for every launch.
     */
    static public File sImageFile;
    static public String sFirebaseStoragePath;
    static public Bitmap sImage;
    static public boolean sEnableShare = false;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; without a strong
     * reference the target could be collected before onBitmapLoaded runs, and no chooser would
     * appear.
     */
    public Target shareTarget;

    public void hideKeyboard() {
        // The mode change keeps the keyboard hidden for this window from now on. The explicit hide
        // below also closes a keyboard already open, which needs the focused view's window token,
        // so with no focused view only the mode change applies.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        // Check if a view has focus:
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached, so the image is drawn
        // with full colour depth.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The guard runs before setContentView, and the return stops the rest of onCreate for an
        // activity that is already finishing. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
        // existing WeHuntActivity in the task.
        if (!SecurityManager.defaultSecurityManager().userIsSignedIn() || BriririxConnect.instance().getAllFormDescriptors() == null) {
            Intent intent = new Intent(this, WeHuntActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_image_gallery);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ImageView imageView = findViewById(R.id.image_view);
        final ImageView imageProgressBar = findViewById(R.id.animation_view);
        final ImageView shareButton = (ImageView)findViewById(R.id.imageview_share);


        // Only one source is used, in this priority order. If none is set, the image view keeps
        // what the layout gives it and the progress view is not made visible.
        if (sImage != null) {
            imageView.setImageBitmap(sImage);
        } else if (sImageFile != null) {
            Picasso.get().load(sImageFile).into(imageView);
        } else if (sFirebaseStoragePath != null) {
            imageProgressBar.setVisibility(View.VISIBLE);
            StorageReference storage = FirebaseConnection.sharedInstance().getFirebaseStorage().child(sFirebaseStoragePath);

            // Glide's target is the progress view, but on success the listener copies the bitmap
            // into imageView and hides the progress view. Returning false lets Glide also set the
            // bitmap into its target, which is already hidden.
            Glide.with(this)
                    .asBitmap()
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed (@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                            e.printStackTrace();
                            // A failed download closes the gallery rather than leaving an empty
                            // screen.
                            imageView.setVisibility(View.GONE);
                            finish();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            imageProgressBar.setVisibility(View.GONE);
                            imageView.setImageBitmap(resource);
                            imageView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .load(storage)
                    .centerInside()
                    .into(imageProgressBar);

        }
        // Sharing reads whatever bitmap imageView holds at the moment of the tap, so a tap before
        // a Firebase download finishes finds no image to share.
        if (sEnableShare) {
            shareButton.setOnClickListener((view) -> shareFromView(imageView, view));
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setClickable(true);
        } else {
            shareButton.setVisibility(View.GONE);
            shareButton.setClickable(false);
        }
    }

    @Override
    public void onDestroy() {
        // The static inputs are cleared so a later launch cannot show this launch's image or share
        // setting. They stay for the copy that a configuration change, such as rotation, recreates.
        if (!isChangingConfigurations()) {
            sEnableShare = false;
            sImageFile = null;
            sImage = null;
            sFirebaseStoragePath = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar's up arrow, simply closes the gallery.
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity counts as the visible one only between onResume and onPause.
        WeHuntApplication.getContext().clearCurrentVisibleActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        WeHuntApplication.getContext().setCurrentVisibleActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so AppLifeCycleManager gets one start and one
        // stop per visible period.
        AppLifeCycleManager.activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLifeCycleManager.activityStopped();
    }

    public final void shareFromView(ImageView imageView, View view) {
        shareImage(imageView);
    }

    public final void shareImage (ImageView imageView) {
        try {
            // The cast requires the image view to hold a BitmapDrawable. Any other drawable, or
            // none, throws; the outer catch prints the error and nothing is shared.
            Bitmap image = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "#mywehunt");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DESCRIPTION, "#mywehunt");
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Each share inserts a new MediaStore image entry. The plain bitmap is written to it
            // at JPEG quality 100 first, because the Picasso load below reads from this URI.
            final Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream output = getContentResolver().openOutputStream(imageUri);

            image.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.close();

            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.share_watermark);
            shareTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try {
                        OutputStream output = getContentResolver().openOutputStream(imageUri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        output.close();
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        startActivity(Intent.createChooser(shareIntent, "Share Image"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On load failure the error is printed and no chooser opens.
                    e.printStackTrace();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            Picasso.get().load(imageUri).transform(new WatermarkTransformation(watermark)).into(shareTarget);

        }
        catch(Exception ex){
            // Any failure during setup is printed to standard error, and the share does nothing
            // further.
            System.err.println(ex.toString());
        }
    }

}
