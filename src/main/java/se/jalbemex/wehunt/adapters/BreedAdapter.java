/*
 * Backs a list view with key/value entries, showing each value as text and a checkmark on the row
 * whose key equals `selected`. `allEntries` keeps every entry from the constructor's map, while
 * `filteredEntries` holds the rows actually shown; `filter` rebuilds it from `allEntries`, and
 * `getCount`, `getItem` and `getView` all read it. `setSelected` only stores the key and does not
 * redraw.
 */
package se.jalbemex.wehunt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import se.jalbemex.wehunt.R;

public class BreedAdapter extends BaseAdapter {

  /**
   * Rows currently displayed, always a subset of `allEntries` in the same order.
   */
  @NonNull
  public final ArrayList<Map.Entry<String, String>> filteredEntries = new ArrayList<>();
  /**
   * Full entry set taken from the map once at construction.
   */
  @NonNull
  public final ArrayList<Map.Entry<String, String>> allEntries = new ArrayList<>();

  public String selected;

  public BreedAdapter(@NonNull Context context, @NonNull Map<String, String> entries) {
    // A null map leaves both lists empty instead of throwing.
    if (entries != null) {
      filteredEntries.addAll(entries.entrySet());
      allEntries.addAll(entries.entrySet());
    }
  }

  /**
   * Keeps entries whose value starts with the query, ignoring case. For example, "La" becomes
   * "la", which keeps "Labrador" and drops "Beagle". An empty query restores every entry.
   */
  public void filter(String charText) {
    charText = charText.toLowerCase(Locale.getDefault());
    filteredEntries.clear();
    if (charText.length() == 0) {
      filteredEntries.addAll(allEntries);
    } else {
      for (Map.Entry<String, String> entry : allEntries) {
        try {
          // A null value throws here and is caught and logged, so that entry is skipped instead of
          // ending the loop.
          if (entry.getValue().toString().toLowerCase().startsWith(charText)) {
            filteredEntries.add(entry);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // The list was rebuilt, so the attached view must redraw.
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return filteredEntries.size();
  }

  @Override
  public Map.Entry<String, String> getItem(int position) {
    return filteredEntries.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }

  public String getSelected() {
    return selected;
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_breedtype, parent, false);

    }

    Map.Entry<String, String> item = getItem(position);
    // `selected` is compared with the key, not the shown value; when it is null no row gets a
    // checkmark.
    if (item.getKey().toString().equals(selected)) {
      view.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
    } else {
      view.findViewById(R.id.checkmark).setVisibility(View.GONE);
    }

    String text = item.getValue().toString();

    ((TextView) view.findViewById(R.id.text)).setText(text);
    return view;
  }

  /**
   * Restores all rows without calling `notifyDataSetChanged`, so the view changes only on its next
   * refresh.
   */
  public void resetFilter() {
    filteredEntries.clear();
    filteredEntries.addAll(allEntries);
  }

  public void setSelected(String selected) {
    this.selected = selected;
  }
}
