/*
 * Lists users with picture and full name, keeping a set of selected user ids that `setChecked` and
 * `setAdmin` fill and `isChecked` reads. `getView` hides the check on a selected row and labels
 * the signed-in user as own and others as demo. An unselected row shows the check, and its id is
 * added to `userIdsToSave`. That set therefore grows only as rows are drawn, and an id stays in it
 * after the user is later selected.
 */
package se.jalbemex.wehunt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.v2.HCUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.uicomponents.RoundedCornerImageView;
import se.jalbemex.wehunt.users.UserWithInformation;

public class UserAdapter extends BaseAdapter {

  public ArrayList<HCUser> users;
  public Context context;
  /**
   * Stored at construction; nothing in this adapter reads it.
   */
  public final boolean checkable;
  /**
   * Entity ids of selected users, kept across list updates.
   */
  public Set<String> selectedUserIds;
  /**
   * Ids of users drawn while unselected; nothing here removes entries.
   */
  public Set<String> userIdsToSave;

  public UserAdapter(ArrayList<HCUser> users, Context context, boolean checkable) {
    this.users = users;
    this.context = context;
    this.checkable = checkable;
    this.selectedUserIds = new HashSet<>();
    this.userIdsToSave = new HashSet<>();
  }

  @Override
  public int getCount() {
    return users.size();
  }

  @Override
  public Object getItem(int position) {
    return users.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  public Set<String> getSelectedUsers() {
    return selectedUserIds;
  }

  public Set<String> getUsersToSave() {
    return userIdsToSave;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follower, parent, false);
    }
    // `getItem` returns Object, so the row's user is cast back.
    HCUser item = (HCUser) getItem(position);
    RoundedCornerImageView picture = view.findViewById(R.id.picture);
    ImageView check = view.findViewById(R.id.check);

    // Public user data supplies the picture; when it is null the picture is cleared.
    User object = User.getPublicUserDataForUserId(item.getEntityId());

    if (this.selectedUserIds.contains(item.getEntityId())) {
      check.setVisibility(View.GONE);
      // Compares with the signed-in user from the default security manager to choose the own or
      // demo label.
      if  (com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId().equals(item.getEntityId())) {
        ((TextView)view.findViewById(R.id.invited)).setText(context.getString(R.string.generic_own));
      } else {
        ((TextView)view.findViewById(R.id.invited)).setText(context.getString(R.string.generic_demo));

      }
    } else {
      ((TextView)view.findViewById(R.id.invited)).setText(null);

      // Added on every draw of an unselected row; the set ignores repeats.
      this.userIdsToSave.add(item.getEntityId());
      check.setVisibility(View.VISIBLE);
     
    }
    // Cleared whenever there is no data or thumbnail, so a recycled row does not keep another
    // user's picture.
    if (object != null) {
      UserWithInformation userWithInformation = new UserWithInformation(object);
      if (userWithInformation.getPictureThumbnail() != null) {
        picture.setImageBitmap(userWithInformation.getPictureThumbnail());
      } else {
        picture.setImageDrawable(null);
      }
    } else {
        picture.setImageDrawable(null);
    }

    ((TextView) view.findViewById(R.id.name)).setText(item.getFullName(context));

    return view;
  }

  /**
   * Reads the selected set by the row's entity id.
   */
  public boolean isChecked(int position) {
    return this.selectedUserIds.contains(users.get(position).getEntityId());
  }

  /**
   * Selects the first listed user with this id; an unknown id changes nothing but still redraws.
   */
  public void setAdmin(String userId) {
    HCUser user = users.stream()
        .filter(x -> x.getEntityId().equals(userId)).findFirst().orElse(null);

    if (user != null) {
      this.selectedUserIds.add(user.getEntityId());
    }

    notifyDataSetChanged();
  }

  /**
   * Adds or removes the row's user id, then redraws.
   */
  public void setChecked(int position, boolean checked) {
    if (checked) {
      this.selectedUserIds.add(users.get(position).getEntityId());
    } else {
      this.selectedUserIds.remove(users.get(position).getEntityId());
    }
    notifyDataSetChanged();
  }


  /**
   * Refills the same list object in place and replaces the context. Both id sets are left as they
   * are, so ids of users no longer listed remain selected or marked to save.
   */
  public void updateAdapter(ArrayList<HCUser> eventList, Context context) {
    if (users.size() > 0) {
      this.users.clear();
    }

    this.users.addAll(eventList);
    this.context = context;
    this.notifyDataSetChanged();
  }
}
