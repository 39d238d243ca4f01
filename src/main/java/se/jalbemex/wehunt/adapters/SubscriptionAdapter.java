/*
 * Shows the values of an ordered map as radio-style rows, where position n means the nth value in
 * the map's insertion order. The selection is stored as a value string, set by position through
 * `setSelected` or directly through `setSelectedString`, and `getSelectedEntry` maps it back to
 * its key/value pair. Rows whose value is in `coverValues` get an extra check-marked cover note,
 * and `setCoverInfo` keeps at most one value there. Position-based methods copy the map's values
 * into a new list on each call.
 */
package se.jalbemex.wehunt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import se.jalbemex.wehunt.R;

public class SubscriptionAdapter extends BaseAdapter {


  /**
   * Insertion order of this map defines every row position used below.
   */
  public final LinkedHashMap<String, String> entries;
  /**
   * Holds a shown value, not a key, so duplicate values make each matching row look selected.
   */
  public String selectedValue;
  /**
   * Values whose rows show the cover note.
   */
  public ArrayList<String> coverValues;

  public final Context context;

  /**
   * The map is held by reference, so later changes to it change the rows after a redraw.
   */
  public SubscriptionAdapter(LinkedHashMap<String, String> entries, Context context) {
    this.entries = entries;
    this.context = context;
    this.coverValues = new ArrayList<>();
  }

  @Override
  public int getCount() {
    return entries.size();
  }

  @Override
  public Object getItem(int position) {
    // Copies all values on each call to index them, so the cost grows with the map size.
    return new ArrayList<>(entries.values()).get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  /**
   * Index of the first row showing the value, or -1. For example, values [Basic, Premium] with
   * "Premium" give 1.
   */
  public int getPosition(String value) {
    ArrayList<String> valuesArray = new ArrayList<>(entries.values());
    return valuesArray.indexOf(value);
  }

  public String getSelected() {
    return selectedValue;
  }

  /**
   * Returns the first entry whose value equals the selection, or null when nothing is selected or
   * no value matches.
   */
  public Map.Entry getSelectedEntry() {
    for (Map.Entry<String, String> entry : entries.entrySet()) {
      if (selectedValue != null && selectedValue.equals(entry.getValue())) {
        return entry;
      }
    }
    return null;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {

    SubscriptionViewHolder holder = null;

    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item_list, parent, false);

      holder = new SubscriptionViewHolder();
      holder.icon = view.findViewById(R.id.icon);
      holder.badge = view.findViewById(R.id.badge);
      holder.titleText = view.findViewById(R.id.title);
      holder.coverText = view.findViewById(R.id.coverText);
      view.setTag(holder); //Setting Tags helps us to recycle views
    } else {
      holder = (SubscriptionViewHolder) view.getTag();
    }

    // The badge is hidden on every bind and never shown here; the cover note is reset because
    // recycled rows keep old state.
    holder.badge.setVisibility(View.GONE);
    holder.coverText.setVisibility(View.GONE);
    ArrayList<String> entryList = new ArrayList<>(entries.values());
    if (coverValues.contains(entryList.get(position))) {
      holder.coverText.setVisibility(View.VISIBLE);
      // The drawable is set on the left, so `getCompoundDrawables()[0]` below is that same
      // drawable to tint.
      holder.coverText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_check_base50), null, null, null);
      holder.coverText.getCompoundDrawables()[0].setTint(ContextCompat.getColor(context, R.color.baseColor60));
      holder.coverText.setText(context.getString(R.string.subscription_cover_information));
      holder.coverText.setTextColor(ContextCompat.getColor(context, R.color.baseColor60));
    } else {
      holder.coverText.setVisibility(View.GONE);

    }

    // The selected value gets the checked icon; every other row gets the empty radio circle.
    if (selectedValue != null && selectedValue.equals(entryList.get(position))) {
      holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_checkbox_blue));
    } else {
      holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_circle_radio));
    }
    holder.titleText.setText(new ArrayList<String>(entries.values()).get(position));

    return view;
  }

  /**
   * -1 is ignored and leaves any current cover value. Any other position replaces the list with
   * that one value, so pos 1 of [Basic, Premium] covers Premium. It does not redraw.
   */
  public void setCoverInfo(int pos) {
    if (pos != -1) {
      ArrayList<String> values = new ArrayList<>(entries.values());
      coverValues.clear();
      coverValues.add(values.get(pos));
    }
  }

  /**
   * -1 clears the selection; any other position must be in range or `get` throws. Unlike
   * `setSelectedString`, it redraws.
   */
  public void setSelected(int position) {
    if (position == -1) {
      selectedValue = null;
    } else {
      ArrayList<String> values = new ArrayList<>(entries.values());
      selectedValue = values.get(position);
    }
    notifyDataSetChanged();
  }

  /**
   * Stores the value as given without checking that it exists and without redrawing.
   */
  public void setSelectedString(String selectedString) {
    this.selectedValue = selectedString;
  }

  /** Helper class to reuse the views. */
  public static class SubscriptionViewHolder {
    /** Holds the icon of the view. */
    public ImageView icon;
    /** Holds the texts of the adapter view. */
    public TextView titleText, badge, coverText;
  }
}
