/*
 * Wraps one tab's button and its badge text view, so callers can set the tab label, the badge text
 * and whether the badge is shown without touching the views directly.
 */
package se.jalbemex.wehunt.tabbar;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TabBarItem {
    public final Button button;
    public final TextView badge;

    public TabBarItem(Button button, TextView badge) {
        this.button = button;
        this.badge = badge;
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    public String getButtonText() {
        return button.getText().toString();
    }

    public void setBadgeText(String text) {
        badge.setText(text);
    }

    /**
     * Hiding uses GONE, so a hidden badge also gives up its layout space.
     */
    public void setBadgeVisible(boolean visible) {
        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A badge set to INVISIBLE elsewhere also reads as not visible here.
     */
    public boolean isBadgeVisible() {
        return badge.getVisibility() == View.VISIBLE;
    }
}
