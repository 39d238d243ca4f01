/*
 * Feeds DogProfile entries to a list view, showing each profile's name. The constructor and
 * `updateAdapter` both insert a placeholder "no dog" profile with entity id "empty" at index 0,
 * unless `contains`, through `DogProfile.equals`, finds an equal profile already in the list.
 * `getItemAtPosition` maps a dog id back to a row index.
 */
package se.jalbemex.wehunt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;

public class DogAdapter extends BaseAdapter {

  /**
   * Holds the caller's list itself, so the placeholder insertion also changes the caller's list.
   */
  public ArrayList<DogProfile> profiles;
  public String selected;

  public DogAdapter(ArrayList<DogProfile> profiles, Context context) {
    this.profiles = profiles;
    DogProfile dp = new DogProfile();
    dp.setName(context.getString(R.string.settings_no_dog));
    dp.setEntityId("empty");
    // The placeholder goes first so that row 0 means no dog.
    if(!this.profiles.contains(dp))
      this.profiles.add(0, dp);
  }

  @Override
  public int getCount() {
    return profiles.size();
  }

  @Override
  public Object getItem(int position) {
    return profiles.get(position);
  }

  /**
   * Returns the last index whose entity id matches, or 0 when none does, which is the placeholder
   * row. For example, ids [empty, a1, b2] with "b2" give 2.
   */
  public int getItemAtPosition(String acitveDogId) {
    int item = 0;
    for (int i = 0; i <profiles.size(); i++) {
      if (profiles.get(i).getEntityId().equals(acitveDogId)) {
        item = i;
      }
    }
    return item;
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }

  public String getSelected() {
    return selected;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dog, parent, false);
    }

    String item = profiles.get(position).getName();
    ((TextView) view.findViewById(R.id.dog_name)).setText(item);

    return view;
  }

  public void setSelected(String selected) {
    this.selected = selected;
  }

  public void updateAdapter(ArrayList<DogProfile> eventList, Context context) {
    // Refills the same list object in place and then adds the placeholder again, since `clear`
    // removed it.
    this.profiles.clear();
    this.profiles.addAll(eventList);
    DogProfile dp = new DogProfile();
    dp.setName(context.getString(R.string.settings_no_dog));
    dp.setEntityId("empty");
    if(!this.profiles.contains(dp))
      this.profiles.add(0, dp);
    // Redraws after the list is replaced.
    this.notifyDataSetChanged();
  }
}
