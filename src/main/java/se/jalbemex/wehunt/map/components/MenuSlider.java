/*
 * Builds two copies of a map side menu, one docked to the right and one to the left of a
 * container, and shows only one of them depending on the left-handed preference. Buttons in either
 * copy forward zoom and compass-rotation presses to a delegate. When the auto-hide preference is
 * on, a horizontal swipe slides the active menu between a shown margin of 0 dp and a hidden margin
 * of -70 dp, and a Handler hides it again three seconds after it is shown or a button is pressed.
 * The margin stored in each menu's layout params is the state that every show, hide and swipe
 * decision reads, and the slide animations only write it when they end. Call display() after
 * construction to make a menu visible, and cleanup() when the host goes away so no pending hide
 * runs.
 */
package se.jalbemex.wehunt.map.components;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class MenuSlider implements View.OnTouchListener {
    private final Activity activity;
    private final ViewGroup container;
    private final MenuSliderDelegate delegate;
    private MapMenuSwipeLayout rightMenu, leftMenu;
    private ImageView rightZoomInButton, leftZoomInButton, rightZoomOutButton, leftZoomOutButton, leftCompassButton, rightCompassButton;
    private TextView rightLabel, leftLabel;
    /**
     * Set once a move event arrives more than 50 ms after the press; it is reported and reset on
     * release.
     */
    private boolean touchMoved;
    /**
     * True when the right-hand menu is the active one; it decides which menu the timer, swipe and
     * focus logic act on.
     */
    private boolean rightSide;
    /**
     * X of the latest press in the touched view's coordinates, used as the reference for swipe
     * direction.
     */
    private float downX;
    /**
     * Must be 0 for the auto-hide timer to be scheduled; any other value makes scheduleAutoHide
     * pin both menus shown.
     */
    private int menuState;

    private TranslateAnimation rightShowAnimation, rightHideAnimation, leftShowAnimation, leftHideAnimation;
    private static final int TOP_MARGIN_DP = 160;
    private static final long HIDE_DELAY_SECONDS = 3;

    private static final int SHOWN_RIGHT_MARGIN_DP = 0;
    private static final int HIDDEN_RIGHT_MARGIN_DP = -70;

    private static final int SHOWN_LEFT_MARGIN_DP = 0;
    private static final int HIDDEN_LEFT_MARGIN_DP = -70;

    /**
     * Bound to the Looper of the thread that constructs the slider; cleanup sets it to null, after
     * which scheduleAutoHide no longer posts.
     */
    private Handler handler = new Handler();

    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The preference is read again when the timer fires, because it may have been switched
            // off after the hide was posted.
            if (!WeHuntPreferences.instance().isAutoHideMenu()) {
                return;
            }

            // Only the active side is acted on, and only if its margin equals dpToPx(0), which is
            // 0 at any density, so an already hidden menu is not animated again.
            if (rightSide) {
                // Hide the menu if it's currently shown
                if (((ViewGroup.MarginLayoutParams) rightMenu.getLayoutParams()).rightMargin == dpToPx(SHOWN_RIGHT_MARGIN_DP)) {
                    rightMenu.setTouchControl(true);
                    rightMenu.startAnimation(rightHideAnimation);
                }

            } else {
                // Hide the menu if it's currently shown
                if (((ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams()).leftMargin == dpToPx(SHOWN_LEFT_MARGIN_DP)) {
                    leftMenu.setTouchControl(true);
                    leftMenu.startAnimation(leftHideAnimation);
                }
            }
        }
    };

    public MenuSlider(Activity activity, ViewGroup container, MenuSliderDelegate delegate) {
        this.activity = activity;
        this.container = container;
        this.delegate = delegate;

        // Views are built immediately, so activity and container must be ready to inflate into and
        // take children; both menus start GONE until display() is called.
        setupViews();
    }

    /**
     * Keeps exactly one of the two menus visible and records which one, so later swipe, timer and
     * focus logic target it.
     */
    private void setRightSide(boolean right) {
        rightSide = right;

        if (rightSide) {
            leftMenu.setVisibility(View.GONE);
            rightMenu.setVisibility(View.VISIBLE);
        } else {
            leftMenu.setVisibility(View.VISIBLE);
            rightMenu.setVisibility(View.GONE);
        }
    }

    /**
     * The margin is given in dp and converted here; requestLayout makes the new margin take effect
     * on the next layout pass.
     */
    private void setRightMargin(View view, int rightMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        params.rightMargin = dpToPx(rightMargin);
        view.requestLayout();
    }

    private void setLeftMargin(View view, int leftMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        params.leftMargin = dpToPx(leftMargin);
        view.requestLayout();
    }

    private void setupViews() {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without attaching so that container.addView below can supply the RelativeLayout
        // params; touch control starts off.
        rightMenu = (MapMenuSwipeLayout) inflater.inflate(R.layout.map_right_menu, container, false);
        rightMenu.setFocusable(true);
        rightMenu.setOnTouchListener(this);
        rightMenu.setVisibility(View.GONE);
        rightMenu.setTouchControl(false);

        leftMenu = (MapMenuSwipeLayout) inflater.inflate(R.layout.map_left_menu, container, false);
        leftMenu.setFocusable(true);
        leftMenu.setOnTouchListener(this);
        leftMenu.setVisibility(View.GONE);
        leftMenu.setTouchControl(false);

        // 0 is the only state in which scheduleAutoHide posts the hide timer.
        menuState = 0;

        rightZoomInButton = rightMenu.findViewById(R.id.zoom_in_button_id);
        // Each button press restarts the three-second hide timer before forwarding to the
        // delegate, so a menu in use stays open.
        rightZoomInButton.setOnClickListener(v -> {
            scheduleAutoHide();
            delegate.zoomInButtonPressed();
        });

        leftZoomInButton = leftMenu.findViewById(R.id.zoom_in_button_id);
        leftZoomInButton.setOnClickListener(v -> {
            scheduleAutoHide();
            delegate.zoomInButtonPressed();
        });

        rightZoomOutButton = rightMenu.findViewById(R.id.zoom_out_button_id);
        rightZoomOutButton.setOnClickListener(v -> {
            scheduleAutoHide();
            delegate.zoomOutButtonPressed();
        });

        leftZoomOutButton = leftMenu.findViewById(R.id.zoom_out_button_id);
        leftZoomOutButton.setOnClickListener(v -> {
            scheduleAutoHide();
            delegate.zoomOutButtonPressed();
        });

        rightCompassButton = rightMenu.findViewById(R.id.rotate_map_with_compass_button_id);
        rightCompassButton.setOnClickListener(v -> {
            scheduleAutoHide();
            delegate.rotateMapWithCompassButtonPressed();
        });

        leftCompassButton = leftMenu.findViewById(R.id.rotate_map_with_compass_button_id);
        leftCompassButton.setOnClickListener(v -> {
            scheduleAutoHide();
            delegate.rotateMapWithCompassButtonPressed();
        });

        // These rules dock the menu to the top-right, 160 dp down; they take effect only when
        // container is a RelativeLayout.
        RelativeLayout.LayoutParams rightParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rightParams.topMargin = UIUtils.dipsToPixels(activity, TOP_MARGIN_DP);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(rightMenu, rightParams);

        RelativeLayout.LayoutParams leftParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        leftParams.topMargin = UIUtils.dipsToPixels(activity, TOP_MARGIN_DP);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(leftMenu, leftParams);

        // The four animations are built once and reused; right and left use opposite direction
        // formulas in createSlideAnimation.
        rightShowAnimation = createSlideAnimation(HIDDEN_RIGHT_MARGIN_DP, SHOWN_RIGHT_MARGIN_DP, true);
        rightHideAnimation = createSlideAnimation(SHOWN_RIGHT_MARGIN_DP, HIDDEN_RIGHT_MARGIN_DP, true);

        leftShowAnimation = createSlideAnimation(HIDDEN_LEFT_MARGIN_DP, SHOWN_LEFT_MARGIN_DP, false);
        leftHideAnimation = createSlideAnimation(SHOWN_LEFT_MARGIN_DP, HIDDEN_LEFT_MARGIN_DP, false);
    }

    /**
     * Builds a 200 ms horizontal slide whose distance is the margin change. For the right menu the
     * offset is fromX - toX, so showing (-70 to 0) gives -70 dp, moving left, and hiding gives +70
     * dp; for the left menu it is toX - fromX, so showing gives +70 dp, moving right. The
     * animation itself does not change the layout.
     */
    private TranslateAnimation createSlideAnimation(int fromX, int toX, boolean rightHanded) {
        TranslateAnimation ta;

        if (rightHanded) {
            ta = new TranslateAnimation(0, dpToPx(fromX - toX), 0, 0);
        } else {
            ta = new TranslateAnimation(0, dpToPx(toX - fromX), 0, 0);
        }

        ta.setDuration(200);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide ends the visual offset is dropped and, with auto-hide on, the
                // margin is set to the target so the view stays where the animation left it; with
                // auto-hide off the margin is left unchanged.
                if (rightHanded) {
                    rightMenu.clearAnimation();

                    if (WeHuntPreferences.instance().isAutoHideMenu()) {
                        setRightMargin(rightMenu, toX);
                    }
                } else {
                    leftMenu.clearAnimation();

                    if (WeHuntPreferences.instance().isAutoHideMenu()) {
                        setLeftMargin(leftMenu, toX);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return ta;
    }

    /**
     * Drops every pending message, including a queued auto-hide, and nulls the handler so later
     * scheduling only pins the menus shown.
     */
    public void cleanup() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void display() {
        // The right-hand menu is used unless the left-handed preference is set.
        setRightSide(!WeHuntPreferences.instance().isLeftHanded());
    }

    public void hide() {
        // Hides both menus without changing their margins or cancelling a pending hide.
        leftMenu.setVisibility(View.GONE);
        rightMenu.setVisibility(View.GONE);
    }

    /**
     * Applies to both copies so the button state is kept when the active side changes.
     */
    public void hideRotateMapWithCompassButton() {
        leftCompassButton.setVisibility(View.GONE);
        rightCompassButton.setVisibility(View.GONE);
    }

    public void showRotateMapWithCompassButton() {
        leftCompassButton.setVisibility(View.VISIBLE);
        rightCompassButton.setVisibility(View.VISIBLE);
    }

    private void cancelAutoHide() {
        // The null check covers calls made after cleanup has cleared the handler.
        if (handler != null && autoHideRunnable != null) {
            handler.removeCallbacks(autoHideRunnable);
        }
    }

    /**
     * In the normal case the pending hide is removed and reposted, so repeated calls leave one
     * hide pending, 3 × 1000 = 3000 ms after the latest call.
     */
    private void scheduleAutoHide() {
        // With auto-hide off, a nonzero menuState or no handler, any pending hide is cancelled and
        // both menus are reset to the shown margin with animations cleared and touch control off,
        // so the menu stays fully visible.
        if (!WeHuntPreferences.instance().isAutoHideMenu() ||
            menuState != 0 ||
            handler == null) {
            // Cancel auto hide
            cancelAutoHide();

            leftMenu.clearAnimation();
            leftMenu.setTouchControl(false);
            rightMenu.setTouchControl(false);
            rightMenu.clearAnimation();
            setRightMargin(rightMenu, SHOWN_RIGHT_MARGIN_DP);
            setLeftMargin(leftMenu, SHOWN_LEFT_MARGIN_DP);

            return;
        }

        // Cancel existing runnables
        handler.removeCallbacks(autoHideRunnable);
        // Schedule auto hide
        handler.postDelayed(autoHideRunnable, HIDE_DELAY_SECONDS * 1000);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Without auto-hide the listener returns false, leaving touches to the view's normal
        // handling, and no swipe logic runs.
        if (!WeHuntPreferences.instance().isAutoHideMenu()) {
            return false;
        }

        if (view instanceof MapMenuSwipeLayout) {
            float curX = event.getX();
            final int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    downX = curX;

                    break;

                case MotionEvent.ACTION_MOVE:
                    // A move counts only after 50 ms since the press and more than 5 px of
                    // horizontal travel, which filters taps and jitter. For example, a press at
                    // x=100 moving to x=90 on a hidden right menu is a leftward swipe and shows
                    // it.
                    if ((event.getEventTime() - event.getDownTime()) > 50) {
                        if (Math.abs(curX - downX) > 5.0f) {
                            if (rightSide) {
                                // A menu counts as hidden when its margin equals the hidden value
                                // in pixels; during a slide the margin still holds the old value,
                                // because it is only written when the animation ends.
                                boolean rightMenuHidden =
                                        ((ViewGroup.MarginLayoutParams) rightMenu.getLayoutParams()).rightMargin == dpToPx(HIDDEN_RIGHT_MARGIN_DP);

                                // Showing restarts the hide timer; hiding cancels it so the timer
                                // cannot fire against a menu that is already sliding away.
                                if (rightMenuHidden && curX < downX) {
                                    rightMenu.setTouchControl(false);
                                    rightMenu.startAnimation(rightShowAnimation);
                                    scheduleAutoHide();

                                } else if (!rightMenuHidden && curX > downX) {
                                    cancelAutoHide();
                                    rightMenu.setTouchControl(true);
                                    rightMenu.startAnimation(rightHideAnimation);
                                }
                            } else {
                                boolean leftMenuHidden =
                                        ((ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams()).leftMargin == dpToPx(HIDDEN_LEFT_MARGIN_DP);

                                // Directions mirror the right side: moving right shows the left
                                // menu and moving left hides it.
                                if (leftMenuHidden && curX > downX) {
                                    leftMenu.setTouchControl(false);
                                    leftMenu.startAnimation(leftShowAnimation);
                                    scheduleAutoHide();

                                } else if (!leftMenuHidden && curX < downX) {
                                    cancelAutoHide();
                                    leftMenu.setTouchControl(true);
                                    leftMenu.startAnimation(leftHideAnimation);
                                }
                            }
                        }

                        // Set even when the travel was too small to trigger a slide, so the
                        // release is still consumed.
                        touchMoved = true;
                    }

                    // Move events are always consumed while auto-hide is on.
                    return true;

                case MotionEvent.ACTION_UP:
                    // Returning true for a dragged gesture consumes the release so the view's own
                    // touch handling does not treat it as a tap; the flag is reset for the next
                    // gesture.
                    boolean result = touchMoved;
                    touchMoved = false;
                    return result;
                default:
                    return true;
            }

            return true;
        }

        return false;
    }

    /**
     * Acts on focus gain only. A measured width above zero means the menu has been laid out; a
     * shown menu is then slid away when auto-hide is on, and with auto-hide off the menu is pinned
     * at the shown margin. An already hidden menu with auto-hide on is left as it is.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (rightSide) {
                if (rightMenu.getMeasuredWidth() > 0) {
                    if (((ViewGroup.MarginLayoutParams) rightMenu.getLayoutParams()).rightMargin == dpToPx(SHOWN_RIGHT_MARGIN_DP) &&
                            WeHuntPreferences.instance().isAutoHideMenu()) {
                        rightMenu.setTouchControl(true);
                        rightMenu.startAnimation(rightHideAnimation);

                    } else if (!WeHuntPreferences.instance().isAutoHideMenu()) {
                        rightMenu.setTouchControl(false);
                        setRightMargin(rightMenu, SHOWN_RIGHT_MARGIN_DP);
                    }
                }
            } else {
                if (leftMenu.getMeasuredWidth() > 0) {
                    if (((ViewGroup.MarginLayoutParams) leftMenu.getLayoutParams()).leftMargin == dpToPx(SHOWN_LEFT_MARGIN_DP) &&
                            WeHuntPreferences.instance().isAutoHideMenu()) {
                        leftMenu.setTouchControl(true);
                        leftMenu.startAnimation(leftHideAnimation);

                    } else if (!WeHuntPreferences.instance().isAutoHideMenu()) {
                        leftMenu.setTouchControl(false);
                        setLeftMargin(leftMenu, SHOWN_LEFT_MARGIN_DP);
                    }
                }
            }
        }
    }

    /**
     * Restores each menu's top margin to 160 dp as converted by UIUtils, writing the params only
     * when the value differs.
     */
    private void alignTopMargins() {
        int topMargin = UIUtils.dipsToPixels(activity, TOP_MARGIN_DP);

        RelativeLayout.LayoutParams lp;

        lp = (RelativeLayout.LayoutParams) leftMenu.getLayoutParams();
        if (lp.topMargin != topMargin) {
            lp.topMargin = topMargin;
        }

        lp = (RelativeLayout.LayoutParams) rightMenu.getLayoutParams();
        if (lp.topMargin != topMargin) {
            lp.topMargin = topMargin;
        }
    }

    /**
     * Converts dp to px.
     */
    private int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds positive values half up: 70 dp at density 2.75 is
        // 192.5 + 0.5 = 193 px. The cast truncates toward zero, so -70 dp at density 2.0 gives
        // -139.5, which becomes -139. The hidden-margin writes and the hidden checks both go
        // through this method, so their values match.
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Defines delegate methods.
     */
    public interface MenuSliderDelegate {
        /**
         * Called from the button click listeners, after the auto-hide timer has been restarted.
         */
        void zoomInButtonPressed();

        void zoomOutButtonPressed();

        void rotateMapWithCompassButtonPressed();
    }
}
