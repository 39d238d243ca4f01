/*
 * Sets the target view to GONE when the animation it listens to ends, so the space the view used
 * is freed.
 */
package se.jalbemex.wehunt.links;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideOnAnimationEnd extends AnimatorListenerAdapter {

    public final TutorialLinkView tutorialLinkView;
    public final View target;

    public HideOnAnimationEnd(TutorialLinkView tutorialLinkView, View target) {
        this.tutorialLinkView = tutorialLinkView;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        target.setVisibility(View.GONE);
    }
}
