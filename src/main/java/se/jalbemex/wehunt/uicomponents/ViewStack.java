/*
 * Stacks views vertically inside a RelativeLayout by chaining BELOW rules on their layout
 * parameters, and keeps them in a list where each new view is inserted at the front. With
 * ADD_TO_TOP, a new view takes the parent's top and the previous first view moves below it. With
 * ADD_TO_BOTTOM, the new view goes below the previous first entry. BELOW rules refer to view ids,
 * so pushed views need distinct ids. Every method synchronizes on the stack.
 */
package se.jalbemex.wehunt.uicomponents;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A class that manages a stack of views on a relative layout
 * Add/remove views with pushView or popView
 * Remove all views with clearAllViews
 */

public class ViewStack {

    public enum ViewStackPushOrder {
        ADD_TO_TOP,
        ADD_TO_BOTTOM
    }

    public ArrayList<View> views = new ArrayList<>();
    public final RelativeLayout container;
    public final ViewStackPushOrder pushOrder;

    public ViewStack(RelativeLayout container, ViewStackPushOrder pushOrder) {
        this.pushOrder = pushOrder;
        this.container = container;
    }

    public void clearAllViews() {
        synchronized (ViewStack.this) {
            for (View v : views) {
                container.removeView(v);
            }
            views.clear();
        }
    }

    public void popView(View view) {
        synchronized (ViewStack.this) {
            if (!views.contains(view)) {
                return;
            }

            // When the removed view is not last in the list, the entry after it has its BELOW rule
            // cleared. That entry is re-anchored to the parent top if the removed view was first,
            // and otherwise below the entry before it. For the list A, B, C, popping B anchors C
            // below A.
            if (views.size() > 1 && views.indexOf(view) < views.size() - 1) {
                int index = views.indexOf(view);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.get(index + 1).getLayoutParams();
                params.addRule(RelativeLayout.BELOW, 0);
                if (index == 0) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    params.addRule(RelativeLayout.BELOW, views.get(index - 1).getId());
                }
            }

            container.removeView(view);
            views.remove(view);
            container.invalidate();
        }
    }

    public void pushView(View view) {
        synchronized (ViewStack.this) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if (views.size() == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                if (pushOrder == ViewStackPushOrder.ADD_TO_TOP) {
                    RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) views.get(0).getLayoutParams();
                    // Passing 0 removes the former first view's top alignment, so it can sit below
                    // the new view.
                    topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    topParams.addRule(RelativeLayout.BELOW, view.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    layoutParams.addRule(RelativeLayout.BELOW, views.get(0).getId());
                }
            }

            container.addView(view, layoutParams);
            views.add(0, view);
            container.invalidate();
        }
    }
}
