/*
 * Drawer section header showing a fixed title that cannot be selected. The title is supplied at
 * construction, and a holder kept as the view tag caches the title view across binds.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;

public class HeaderDrawerRow implements UIUtils.BaseDetailsRow {

    /**
     * Final and set once, so every bind shows the same text.
     */
    public final String title;

    public HeaderDrawerRow(String title) {
        this.title = title;
    }

    @Override
    public int getViewType() {
        // Returns 1, which differs from the other drawer rows shown here (15, 27 and 40).
        return 1;
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.navdrawer_row_header, parent, false);
    }

    @Override
    public boolean isSelectable() {
        // Returning false marks the header as not selectable.
        return false;
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof HeaderRowHolder;
    }

    @Override
    public void populateDataView(View itemView) {
        HeaderRowHolder itemHolder = (HeaderRowHolder) itemView.getTag();
        if (itemHolder == null) {
            itemHolder = new HeaderRowHolder();
            itemHolder.titleView = itemView.findViewById(R.id.title);
            itemView.setTag(itemHolder);
        }
        // Sets the text on every bind, so a recycled header view always shows this row's title.
        itemHolder.titleView.setText(title);
    }

    /**
     * Does nothing, since a header has no action.
     */
    @Override
    public void handleSelection() {}


    public static class HeaderRowHolder {
        public TextView titleView;
    }
}
