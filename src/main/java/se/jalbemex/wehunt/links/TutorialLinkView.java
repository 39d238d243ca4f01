/*
 * A layout that shows a tutorial link with text, URL and icon taken from XML attributes, and which
 * can be dismissed once. It observes its lifecycle owner when attached. In onCreate it fills the
 * inflated views and uses SharedPreferences to decide whether to show itself. Dismissing stores a
 * flag under a key built from the view id. It then shrinks the view and lets HideOnAnimationEnd
 * set it to GONE.
 */
package se.jalbemex.wehunt.links;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.briririx.connect.BriririxConnect;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;

public class TutorialLinkView extends RelativeLayout implements DefaultLifecycleObserver {

    public final String linkText;
    public final String linkUrl;
    public final int iconId;

    public TutorialLinkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // The indices 0, 1 and 2 index the TutorialLinkView styleable array. The array is recycled
        // even if a read throws.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TutorialLinkView, 0, 0);

        try {
            linkText = array.getString(2);
            linkUrl = array.getString(1);
            iconId = array.getResourceId(0, 0);
        } finally {
            array.recycle();
        }

        inflate(context, R.layout.view_tutorial_link, this);
    }

    public final void onLinkClicked(View view) {
        DynamicLinkManager.sharedInstance().openLink(getContext(), linkUrl);
    }

    /**
     * The key is set to 0, which onCreate reads as already viewed. commit writes synchronously
     * before the animation starts.
     */
    public final void dismissTutorial(SharedPreferences sharedPreferences, String tutorialViewedKey, View linkView, View view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(tutorialViewedKey, 0);
        editor.commit();

        animate()
                .scaleY(0f)
                .setListener(new HideOnAnimationEnd(this, linkView));
    }

    /**
     * Views with no lifecycle owner in their tree are never configured. Adding the observer
     * replays ON_CREATE when the owner has already passed that state, so onCreate still runs.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(ViewTreeLifecycleOwner.get(this) != null) {
            ViewTreeLifecycleOwner.get(this).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // The preference key depends on the view id. For example, id 42 gives "tutorialLink_42",
        // whose default of 1 means the tutorial has not been dismissed yet.
        String tutorialViewedKey = "tutorialLink_" + getId();

        SharedPreferences sharedPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
        TextView linkTextView = findViewById(R.id.linkTextView);
        linkTextView.setText(linkText);
        linkTextView.setOnClickListener(this::onLinkClicked);

        if (iconId != 0) {
            ImageView iconView = findViewById(R.id.tutorialIcon);
            iconView.setImageDrawable(getResources().getDrawable(iconId));
        }

        ImageView closeTutorialView = findViewById(R.id.closeTutorialImageView);

        // Views without an id would all share the key "tutorialLink_-1". They are therefore always
        // shown and cannot be closed.
        if (getId() == View.NO_ID) {
            setVisibility(VISIBLE);
            closeTutorialView.setVisibility(GONE);
            return;
        }

        boolean shouldShow = sharedPreferences.getInt(tutorialViewedKey, 1) == 1;

        if (shouldShow) {
            closeTutorialView.setOnClickListener(view -> dismissTutorial(sharedPreferences, tutorialViewedKey, TutorialLinkView.this, view));
            this.setVisibility(VISIBLE);
        }
        else {
            this.setVisibility(GONE);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }
}
