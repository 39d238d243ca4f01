/*
 * Drawer row with a switch tied to the auto-hide-menu preference. createDataView inflates the row,
 * populateDataView caches its child views in a holder kept as the view's tag, and
 * isCorrectViewType recognises a recycled view by that tag's type.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class AutoHideMenuRow implements UIUtils.BaseDetailsRow {

    public AppCompatActivity activity;

    public AutoHideMenuRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getViewType() {
        // Returns 27, which differs from the other drawer rows shown here (1, 15 and 40).
        return 27;
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.navdrawer_row_auto_hide, parent, false);
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof AutoHideRowHolder;
    }

    @Override
    public void populateDataView(View itemView) {
        // A freshly inflated view has no tag, so the holder is built once and reused on later
        // binds.
        AutoHideRowHolder itemHolder = (AutoHideRowHolder) itemView.getTag();

        if (itemHolder == null) {
            itemHolder = new AutoHideRowHolder();
            itemHolder.titleView = itemView.findViewById(R.id.title);
            itemHolder.toggle = itemView.findViewById(R.id.toggleAutoHide);

            itemView.setTag(itemHolder);
        }

        itemHolder.titleView.setText(R.string.SETTINGS_HIDE_DRAWER_MENU);

        // Removing the listener first keeps setChecked from firing it and writing the stored value
        // back to the preference.
        itemHolder.toggle.setOnCheckedChangeListener(null);
        itemHolder.toggle.setChecked(WeHuntPreferences.instance().isAutoHideMenu());
        itemHolder.toggle.setOnCheckedChangeListener(new AutoHideToggleListener());
    }

    /**
     * Tapping the row does nothing; only the switch changes the setting.
     */
    @Override
    public void handleSelection() {}

    @Override
    public boolean isSelectable() {
        return true;
    }

    public static class AutoHideRowHolder {
        public TextView titleView;
        public Switch toggle;
    }

    private static class AutoHideToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle writes the new state to the preference at once.
            WeHuntPreferences.instance().setAutoHideMenu(isChecked);
        }
    }
}
