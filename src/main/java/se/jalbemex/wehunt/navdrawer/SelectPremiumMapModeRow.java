/*
 * Draws a drawer row with two tappable text views that choose between the satellite and hybrid map
 * types kept in the shared preferences singleton. populateDataView caches both views in a holder
 * stored as the view's tag, wires static click handlers that write the map type, and paints the
 * current choice green. A click only writes the preference; the green highlight moves only when
 * populateDataView runs again.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class SelectPremiumMapModeRow implements UIUtils.BaseDetailsRow{
    public AppCompatActivity activity;

    public SelectPremiumMapModeRow(AppCompatActivity activity){
        this.activity = activity;
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.navdrawer_select_premium_map_mode, viewGroup, false);
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isSelectable() {
        // The row as a whole is not selectable, so handleSelection does nothing; the two buttons
        // carry their own click listeners instead.
        return false;
    }

    @Override
    public void handleSelection() {

    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof PremiumMapModeHolder;
    }

    @Override
    public void populateDataView(View view) {
        PremiumMapModeHolder holder = (PremiumMapModeHolder)view.getTag();
        if (holder == null) {
            holder = new PremiumMapModeHolder();
            holder.satelliteButton = (TextView) view.findViewById(R.id.premium_map_mode_satellite);
            holder.hybridButton = (TextView) view.findViewById(R.id.premium_map_mode_hybrid);
            holder.satelliteButton.setOnClickListener(SelectPremiumMapModeRow::onSatelliteClicked);
            holder.hybridButton.setOnClickListener(SelectPremiumMapModeRow::onHybridClicked);
            view.setTag(holder);
        }

        // Both buttons are reset to gray first because a recycled view may still show green from
        // an earlier bind; exactly one is then turned green.
        holder.hybridButton.setBackgroundResource(R.drawable.background_gray_light);
        holder.satelliteButton.setBackgroundResource(R.drawable.background_gray_light);
        // Any map type other than SATELLITE, HYBRID included, falls to the default branch and
        // highlights the hybrid button.
        switch (WeHuntPreferences.instance().getMapType()){
            case SATELLITE:
                holder.satelliteButton.setBackgroundResource(R.drawable.background_green);
                break;
            default:
                holder.hybridButton.setBackgroundResource(R.drawable.background_green);
        }
    }

    public static class PremiumMapModeHolder{
        public TextView hybridButton;
        public TextView satelliteButton;
    }

    public static void onSatelliteClicked(View v){
        WeHuntPreferences.instance().setMapType(WeHuntPreferences.MapType.SATELLITE);
    }

    public static void onHybridClicked(View v){
        WeHuntPreferences.instance().setMapType(WeHuntPreferences.MapType.HYBRID);
    }
}
