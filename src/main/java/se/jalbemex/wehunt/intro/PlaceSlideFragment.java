/*
 * Shows one full-screen intro image for a pager page and reloads it whenever the device
 * orientation differs from the one last drawn. A global-layout listener is attached while the root
 * view is in a window; it and setUserVisibleHint both call changeImage. changeImage clears the
 * layout and, 50 ms later, loadImage adds a new ImageView that Glide fills either from the server
 * or from a resource, then adds text labels in portrait. The owning IntroActivity is held weakly
 * and is also used to move its placer view for the new orientation.
 */
package se.jalbemex.wehunt.intro;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.briririx.connect.BriririxConnect;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.utils.TypeFaces;

public class PlaceSlideFragment extends Fragment
{
    public int imageResId;
    public int position;
    /**
     * Null after onDestroy or after the framework re-creates the fragment through the no-arg
     * constructor; changeImage then returns early.
     */
    public WeakReference<IntroActivity> activityRef;
    public RelativeLayout rootLayout;
    public ImageView imageView;
    /**
     * A single instance is kept so that the detach callback can remove the same listener that the
     * attach callback added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::changeImage;
    @SuppressLint("ValidFragment")
    public PlaceSlideFragment(int position, int imageResId, IntroActivity activity)
    {
        this.imageResId = imageResId;
        this.position = position;
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The framework uses this constructor to re-create the fragment, leaving position, imageResId
     * and activityRef at their defaults.
     */
    public PlaceSlideFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create a new ImageView
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Create a new layout
        rootLayout = new RelativeLayout(getActivity());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);

        // Add
        rootLayout.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
        // 0 matches neither ORIENTATION_PORTRAIT (1) nor ORIENTATION_LANDSCAPE (2), so the first
        // changeImage after the view is created always loads the image.
        orientation = 0;

        return rootLayout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(imageView != null)
        {
            imageView.setImageBitmap(null);
            imageView = null;
        }

        activityRef = null;
    }

    public int orientation;
    public void adjustPositionOfButtons(int current) {
        if(!WeHuntApplication.getContext().isPortraitOnly()) {
            // The placer view's top margin is set to 500 dp in portrait and 220 dp otherwise,
            // converted to pixels. It is not moved when the app is locked to portrait.
            int positionY = 220;
            if (current == Configuration.ORIENTATION_PORTRAIT) {
                positionY = 500;
            }


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activityRef.get().mPlacerView.getLayoutParams();
            params.topMargin = UIUtils.dipsToPixels(requireContext(), positionY);
        }
    }
    public void changeImage()
    {
        if(rootLayout == null || activityRef == null)
        {
            return;
        }

        Configuration config = activityRef.get().getResources().getConfiguration();
        // Layout passes that occur while the orientation stays the same do nothing, so the
        // listener's frequent calls do not reload the image.
        if(config.orientation != orientation)
        {
            // Recalculate positions
            orientation = config.orientation;
            adjustPositionOfButtons(orientation);

            // Remove
            rootLayout.removeAllViews();

            // And redraw on UI thread
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.postDelayed(this::loadImage, 50);
        }
    }

    private void loadImage()
    {
        try
        {
            imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            rootLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Check for custom image
            if (imageResId == R.color.intro_server_image_marker)
            {
                Glide.with(requireContext())
                    .load(BriririxConnect.instance().serverBaseUrl().concat("resources/appIntro/data"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .centerCrop()
                    .into(imageView);
            }
            else
            {
                Glide.with(requireContext())
                    .load(imageResId)
                    .fitCenter()
                    .centerCrop()
                    .into(imageView);
            }

            if(!WeHuntApplication.getContext().isPortraitOnly()) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Labels are added only in portrait and only when landscape is allowed,
                    // matching the placer view offsets above.
                    addTextLabels();
                }
            }
        }
        catch(Exception error)
        {
            // Do nothing for now
        }
    }

    public final void addTextLabels()
    {
        // Only the first page has labels: the first is given id 100, and the second, id 101, is
        // placed below it.
        if(position == 0)
        {
            addLabel(R.string.huntADifferentWay, 250,100, 0, Color.WHITE);
            addLabel(R.string.weWillShowYou, 25,101, 100, Color.WHITE);
        }
    }

    public final void addLabel(int stringResId, int topMargin, int id, int idToBelow, int textColor)
    {
        // Create a new TextView
        TextView textView = new TextView(getContext());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Pass 0 for idToBelow to position the label only by its top margin.
        if(idToBelow > 0)
        {
            relativeParams.addRule(RelativeLayout.BELOW, idToBelow);
        }
        relativeParams.topMargin = UIUtils.dipsToPixels(requireContext(), topMargin);
        relativeParams.leftMargin = UIUtils.dipsToPixels(requireContext(), 60);
        relativeParams.rightMargin = UIUtils.dipsToPixels(requireContext(), 60);
        textView.setId(id);
        textView.setLayoutParams(relativeParams);

        textView.setTextAppearance(requireContext(), android.R.style.TextAppearance_Medium);
        textView.setTypeface(TypeFaces.get(requireContext(),"sans-serif", 1));
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setSingleLine(false);
        textView.setText(stringResId);
        textView.setTextColor(textColor);

        rootLayout.addView(textView);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming the visible page re-runs the orientation check, in case the orientation changed
        // while the page was off screen.
        if (isVisibleToUser)
        {
            this.changeImage();
        }
    }
}
