/*
 * Draws a drawer row titled with the help and support string that, when selected, starts the
 * full-screen support activity using the stored activity as the context.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.mywehunt.FreshdeskFullScreenActivity;

public class ShowFreshdeskRow implements UIUtils.BaseDetailsRow{
    public AppCompatActivity activity;

    public ShowFreshdeskRow(AppCompatActivity activity){
        this.activity = activity;
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.navdrawer_freshdesk_list_row, viewGroup, false);
    }

    @Override
    public int getViewType() {
        return 22;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
        // The intent names the activity class directly and carries no extras.
        Intent intent = new Intent(activity, FreshdeskFullScreenActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof FreshdeskHolder;
    }

    @Override
    public void populateDataView(View view) {
        FreshdeskHolder holder = (FreshdeskHolder)view.getTag();
        // The first bind stores the looked-up title view in a holder as the tag, so
        // isCorrectViewType accepts the view on reuse.
        if(holder==null){
            holder = new FreshdeskHolder();
            holder.titleText = (TextView)view.findViewById(R.id.freshdesk_title);
            view.setTag(holder);
        }

        // The title is set on every bind, not only when the holder is created.
        holder.titleText.setText(R.string.help_support);

    }

    public static class FreshdeskHolder{
        public TextView titleText;
        public TextView subtitleText;
    }
}
