/*
 * Shows a drawer row with a key icon and a join-with-code label. Selecting the whole row, rather
 * than a button inside it, logs the enter-code screen event and opens JoinCodeActivity. Binding
 * follows the usual pattern: inflate the description-action layout, then fill a holder cached in
 * the view's tag.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.joincode.JoinCodeActivity;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

public class JoinCodeRow implements UIUtils.BaseDetailsRow {
    public static class ViewHolder {
        public TextView textView;
        public ImageView iconView;
    }

    public AppCompatActivity activity;

    public JoinCodeRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.nd_description_action_content, parent, false);
    }

    @Override
    public boolean isCorrectViewType(View v) {
        if (v != null && v.getTag() instanceof JoinCodeRow.ViewHolder)
            return true;
        return false;
    }

    @Override
    public void populateDataView(View v) {
        JoinCodeRow.ViewHolder holder = (JoinCodeRow.ViewHolder) v.getTag();
        if (holder == null) {
            holder = new JoinCodeRow.ViewHolder();
            holder.textView = v.findViewById(R.id.description_text);
            holder.iconView = v.findViewById(R.id.description_icon);
            v.setTag(holder);
        }

        // Text and icon are fixed, so every bind writes the same values.
        holder.textView.setText(R.string.join_hunt_with_code);
        holder.iconView.setImageResource(R.drawable.ic_key);
    }

    @Override
    public int getViewType() {
        return 28;
    }

    /**
     * Uses the activity passed to the constructor; the intent carries no extras.
     */
    @Override
    public void handleSelection() {
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.EnterCode);
        Intent intent = new Intent(activity, JoinCodeActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
