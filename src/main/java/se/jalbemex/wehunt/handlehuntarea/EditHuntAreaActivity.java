/*
 * Lets a user create a hunt area, view one, or edit its name, county, borders, members, admin and
 * join code. onCreate picks create or view mode from the intent. setGroup loads the members and
 * join code, and updateViewForMode switches widgets and menu items between modes. Edits are
 * collected in addedMembers and removedMembers. After the group is saved, handleHuntAreaGroupSaved
 * attaches any pending join code and sends the member changes one network call at a time before
 * finishing. Deleting and leaving run the same one-at-a-time removal through syncMembership, while
 * name, county, border and new member choices come back from child screens through
 * onActivityResult.
 */
package se.jalbemex.wehunt.handlehuntarea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.UIUtils;
import com.briririx.utils.UIUtils.BaseDetailsListAdapter;
import com.briririx.utils.UIUtils.BaseDetailsRow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.joincode.JoinCodeHandler;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.uicomponents.EditTextActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity.SelectObjectState;
import se.jalbemex.wehunt.users.FindUsersActivity;
import se.jalbemex.wehunt.users.FindUsersFragment.FindUsersState;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.HCEntityCache;

import utils.UserIdUtils;

/**
 * State is shared between the lifecycle callbacks, the dialog handlers and the asynchronous server
 * callbacks through the public fields below. The cancel listener interface is met by an empty
 * onCancel.
 */
public class EditHuntAreaActivity extends AbstractWeHuntActivity implements DialogInterface.OnCancelListener
{

    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
     * must stay distinct.
     */
    public static final int REQUEST_EDIT_BORDERS = 10;
    public static final int REQUEST_ADD_MEMBER = 11;
    public static final int REQUEST_EDIT_NAME = 12;
    public static final int REQUEST_SELECT_COUNTY = 13;

	/**
	 * Values held in mode. Create and edit allow changing the name and county and ask for
	 * confirmation on back; view shows a read-only member list.
	 */
	public static final int MODE_CREATE = 0;
	public static final int MODE_VIEW = 1;
	public static final int MODE_EDIT = 2;

	/**
	 * Starts as create. onCreate switches it to view when the intent carries a group id, and each
	 * branch of updateViewForMode writes the value it applied.
	 */
	public int mode = MODE_CREATE;
	/**
	 * Border polygon string, passed to and returned from the border editor under the bordercoords
	 * extra, and written to the group on save only when not null.
	 */
	public String borderCoordinates;
	public BaseDetailsListAdapter membersAdapter;
	public ListView membersList;
	public Menu optionsMenu;
	/**
	 * existingGroup is the group opened from the intent; newGroup is set only when create mode
	 * saves. syncMembership prefers newGroup when it is set.
	 */
	public HuntAreaGroup existingGroup;
	public HuntAreaGroup newGroup;
    /**
     * These exist only after onCreateOptionsMenu, so each use checks them for null.
     */
    public MenuItem saveMenuItem;
    public MenuItem doneMenuItem;
    public MenuItem editMenuItem;

	public TextView nameView;
	public RelativeLayout headerLayout;
	public Button actionButton;
	public Button deleteButton;
	public LinearLayout joinCodeLayout;
	public TextView joinCodeLabel;
	public TextView bordersStatusView;
	public Button createJoinCodeButton;
	public Button deleteJoinCodeButton;
	public TextView joinCodeView;
    public TextView joinCodeErrorView;
	public ProgressBar progressBar;
	public ImageView groupImageView;

	/**
	 * Members as currently shown, including local changes not yet sent to the server.
	 */
	public ArrayList<HCUser> members;
	/**
	 * Pending local changes: users added or removed on this screen. handleHuntAreaGroupSaved
	 * drains both lists head first after a save.
	 */
	public ArrayList<HCUser> addedMembers;
	public ArrayList<HCUser> removedMembers;
	public TextView countyView;
	public LinearLayout countyLayout;
	public County county;
	/**
	 * True while a member load is in flight; onCreateOptionsMenu disables the save item if the
	 * menu appears during loading.
	 */
	public boolean loadingMembers;

    // Join code management
    public String joinCode;

    /**
     * Id of the group whose join code request is in flight. loadJoinCode returns early for that
     * id, and both of its callbacks reset the field to null.
     */
    public String pendingGroupId;


	// Holds the member picked in the change admin dialog
	public static class SelectedAdminHolder
	{
		/**
		 * The lambdas in changeAdmin capture this holder as final and write the tapped member into
		 * it. Null means no member has been tapped yet.
		 */
		public HCUser selectedAdmin = null;
	}

	/**
	 * One member row in the list. The editable flag decides whether the trash button is shown and
	 * wired.
	 */
	public static class UserDetailsRow implements BaseDetailsRow
	{
		/**
		 * Held weakly so adapter rows do not keep the activity alive. onRemoveClicked casts the
		 * referent to this activity, so rows are meant to be created only by it.
		 */
		public final WeakReference<AppCompatActivity> activityRef;
		public final HCUser user;
		public final boolean editable;

		public UserDetailsRow(AppCompatActivity activity, HCUser user, boolean editable)
		{
			super();
			this.activityRef = new WeakReference<>(activity);
			this.user = user;
			this.editable = editable;
		}

		@Override
		public int getViewType()
		{
			return 0;
		}

		private void onRemoveClicked(View v)
		{
			EditHuntAreaActivity activity = (EditHuntAreaActivity) activityRef.get();

			// Forwards to deleteMember, which updates the pending lists and removes this row from
			// the adapter.
			activity.deleteMember(user);
		}

		@Override
		public View createDataView(LayoutInflater layoutInflater, ViewGroup parent)
		{
			// The row height is fixed to the member_image_size dimension through AbsListView
			// layout params, so each row matches the thumbnail size.
			View retVal = layoutInflater.inflate(R.layout.user_details_row, parent, false);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) activityRef.get().getResources().getDimension(R.dimen.member_image_size));
			retVal.setLayoutParams(lp);
			return retVal;
		}

		@Override
		public boolean isSelectable()
		{
			return false;
		}

		@Override
		public void handleSelection()
		{
		}

		@Override
		public boolean isCorrectViewType(View view)
		{
			// A recycled view is accepted when it contains the name text view of the
			// user_details_row layout.
			return ((TextView) view.findViewById(R.id.user_details_row_name)) != null;
		}

		@Override
		public void populateDataView(View view)
		{
			TextView nameView = ((TextView) view.findViewById(R.id.user_details_row_name));
			ImageView thumbnailView = (ImageView) view.findViewById(R.id.user_details_row_thumbnail);

			// The thumbnail comes from the public user data. When there is no picture or no loaded
			// data, the image is cleared so a recycled view does not keep the previous user's
			// picture. When data arrives later, the notification observers from onCreate redraw
			// the list.
			User data = User.getPublicUserDataForUserId(user.getEntityId());
			if (data != null)
			{
				UserWithInformation uwi = new UserWithInformation(data);
				if (uwi.getPictureThumbnail() != null)
				{
					thumbnailView.setImageBitmap(uwi.getPictureThumbnail());
				}
				else
				{
					thumbnailView.setImageDrawable(null);

				}
			}
			else
			{
				thumbnailView.setImageDrawable(null);
			}

			ImageButton trashButton = (ImageButton) view.findViewById(R.id.user_details_row_trash);
			// Only editable rows get the trash button and a click listener. The listener is
			// replaced each time the view is bound, so it always removes this row's user.
			if (editable)
			{
				trashButton.setVisibility(View.VISIBLE);
				trashButton.setOnClickListener(v -> onRemoveClicked(v));
			}
			else
			{
				trashButton.setVisibility(View.GONE);
			}
			TextView detailsView = ((TextView) view.findViewById(R.id.user_details_row_details));
			detailsView.setVisibility(View.GONE);
			detailsView.setText("");
			// The name is resolved from the application context, so the row does not depend on the
			// weakly held activity for its text.
			nameView.setText(user.getFullName(WeHuntApplication.getContext()));
		}
	}

	/**
	 * Rebuilds members from scratch. For a newly created group the list is just the current user.
	 * For an existing group the load is asynchronous and onMembersLoadedCallback refills the list.
	 * The adapter is emptied at once, and the save item stays disabled until onMembersLoaded
	 * enables it again.
	 */
	private void reloadMembers()
	{
		members.clear();
		if (newGroup != null)
		{
			members.add(UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser()));
		}
		else if (existingGroup != null)
		{
			loadingMembers = true;
			// This progress dialog stays up until the load callback dismisses it, on success or on
			// failure.
			startProgressDialog(null, getString(R.string.tap_to_retrieve_all_group_members));
			existingGroup.loadMembersWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
					this::onMembersLoadedCallback);
		}
		membersAdapter.clearRows();
		membersAdapter.notifyDataSetChanged();
		UIUtils.setListViewHeightBasedOnChildren(membersList);

	if (saveMenuItem != null) saveMenuItem.setEnabled(false);
	}

	/**
	 * Applies a mode to the header, menu items, buttons, title and member rows, then records it in
	 * mode. The view and edit branches rebuild every row from members. The create branch only
	 * adjusts the header, menu items, title and image.
	 */
	private void updateViewForMode(int newMode)
	{
		// Edit mode needs a loaded group; without one the screen stays in its current mode.
		if ((newMode == MODE_EDIT) && (existingGroup != null))
		{
			if (headerLayout != null)
			{
				headerLayout.setVisibility(View.VISIBLE);
				headerLayout.setBackgroundResource(R.drawable.greenbackground);
			}
			if (nameView != null)
			{
				nameView.setText(existingGroup.getName(this));
			}
			// saveMenuItem holds the action_edit entry and editMenuItem the action_save entry (see
			// onCreateOptionsMenu). So edit and create modes show the save action, and view mode
			// shows the edit action.
			if (saveMenuItem != null)
			{
				saveMenuItem.setVisible(false);
			}
			if (editMenuItem != null)
			{
				editMenuItem.setVisible(true);
			}
			if (doneMenuItem != null)
			{
				doneMenuItem.setVisible(false);
			}
		  if (countyLayout != null) countyLayout.setBackgroundResource(R.drawable.greenbackground);
		  if ((getSupportActionBar() != null) && (existingGroup != null) && (existingGroup.getName(this) != null)) getSupportActionBar().setTitle(existingGroup.getName(this));
			if (groupImageView != null)
			{
				groupImageView.setVisibility(View.VISIBLE);
			}

			User me = SecurityManager.defaultSecurityManager().getUser();
			// The creator sees both the action and delete buttons. Any other member sees the
			// action button labelled as leave. Without a signed-in user, the action button is
			// hidden.
			if ((me != null) && (existingGroup != null) && (me.getEntityId().equals(existingGroup.getCreatedBy())))
			{
				if (actionButton != null)
				{
					actionButton.setVisibility(View.VISIBLE);
				}
				if (deleteButton != null)
				{
					deleteButton.setVisibility(View.VISIBLE);
				}
			}
			else if ((me != null) && (existingGroup != null) && (!me.getEntityId().equals(existingGroup.getCreatedBy())))
			{
				if (actionButton != null)
				{
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setText(getResources().getText(R.string.button_leave_hunting_area));
				}
			}
			else
			{
				if (actionButton != null)
				{
					actionButton.setVisibility(View.GONE);
				}
			}

			if (addedMembers == null)
			{
				addedMembers.clear();
			}
			if (removedMembers != null)
			{
				removedMembers.clear();
			}

			if (membersAdapter != null)
			{
				membersAdapter.clearRows();
				for (HCUser user : members)
				{
					if (user != null)
					{
						// A row is editable only when the current user created the group and the
						// row is not their own, so the owner cannot remove themself from this
						// list.
						membersAdapter
								.addRow(new UserDetailsRow(this, user, isCurrentUserOwner() && (!me.getEntityId().equals(user.getEntityId()))));
					}
				}
				// Notify adapter
				membersAdapter.notifyDataSetChanged();
			}

			if (membersList != null)
			{
				UIUtils.setListViewHeightBasedOnChildren(membersList);
			}
			mode = MODE_EDIT;
		}
		else if (newMode == MODE_VIEW)
		{
			if (headerLayout != null)
			{
				headerLayout.setVisibility(View.GONE);
				headerLayout.setBackgroundResource(R.drawable.greybackground);
			}
			if (saveMenuItem != null)
			{
				saveMenuItem.setVisible(true);
			}
			if (editMenuItem != null)
			{
				editMenuItem.setVisible(false);
			}
			if (doneMenuItem != null)
			{
				doneMenuItem.setVisible(false);
			}
		  if (countyLayout != null) countyLayout.setBackgroundResource(R.drawable.greybackground);
		  if ((getSupportActionBar() != null) && (existingGroup != null) && (existingGroup.getName(this) != null)) getSupportActionBar().setTitle(existingGroup.getName(this));
			if (groupImageView != null)
			{
				groupImageView.setVisibility(View.GONE);
			}

			User me = SecurityManager.defaultSecurityManager().getUser();
			// In view mode the creator gets no action button, while other members can still leave.
			if ((me != null) && (existingGroup != null) && (me.getEntityId().equals(existingGroup.getCreatedBy())))
			{
				if (actionButton != null)
				{
					actionButton.setVisibility(View.GONE);
				}
			}
			else if ((me != null) && (existingGroup != null) && (!me.getEntityId().equals(existingGroup.getCreatedBy())))
			{
				if (actionButton != null)
				{
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setText(getResources().getText(R.string.button_leave_hunting_area));
				}
			}
			else
			{
				if (actionButton != null)
				{
					actionButton.setVisibility(View.GONE);
				}
			}

			// Switching to view drops both pending lists. Rows are then rebuilt read-only from
			// members.
			if (addedMembers != null)
			{
				addedMembers.clear();
			}
			if (removedMembers != null)
			{
				removedMembers.clear();
			}

			if (membersAdapter != null)
			{
				membersAdapter.clearRows();
				for (HCUser user : members)
				{
					if (user != null)
					{
						membersAdapter.addRow(new UserDetailsRow(this, user, false));
					}
				}
				// Notify adapter
				membersAdapter.notifyDataSetChanged();
			}

			if (membersList != null)
			{
				UIUtils.setListViewHeightBasedOnChildren(membersList);
			}
			mode = MODE_VIEW;
		}
		else if (newMode == MODE_CREATE)
		{
			if (headerLayout != null)
			{
				headerLayout.setVisibility(View.VISIBLE);
				headerLayout.setBackgroundResource(R.drawable.greenbackground);
			}
			if (saveMenuItem != null)
			{
				saveMenuItem.setVisible(false);
			}
			if (editMenuItem != null)
			{
				editMenuItem.setVisible(true);
			}
			if (doneMenuItem != null)
			{
				doneMenuItem.setVisible(false);
			}
		  if (countyLayout != null) countyLayout.setBackgroundResource(R.drawable.greenbackground);
		  // Create mode titles the action bar with the new hunt area string instead of a group
		  // name.
		  getSupportActionBar().setTitle(R.string.title_new_hunt_area);
			if (groupImageView != null)
			{
				groupImageView.setVisibility(View.VISIBLE);
			}
			mode = MODE_CREATE;
		}
	}

	/**
	 * Negative-button handler of the back confirmation; it only closes the dialog and keeps the
	 * screen.
	 */
	public static void cancelDialog(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}

	/**
	 * Makes group the shown group and starts loading its members and join code. The county and
	 * border status are filled from the group. A missing county id leaves the county view
	 * unchanged, and a null border string shows the unset text.
	 */
	public final void setGroup(HuntAreaGroup group)
	{
		existingGroup = group;

		members.clear();
		if (existingGroup != null)
		{
			 reloadMembers();

			// The retry count starts at 0; loadJoinCode retries up to three more times on failure.
			loadJoinCode(existingGroup, 0);

			String countyId = existingGroup.getCounty();
			if (countyId != null)
			{
				county = County.getCountyById(countyId);
				if (county != null) countyView.setText(county.getDisplayName());
			}
			borderCoordinates = existingGroup.getBorderCoordinates();
			if (borderCoordinates != null)
			{
				bordersStatusView.setText(R.string.huntarea_borders_set);
			}
			else
			{
				bordersStatusView.setText(R.string.huntarea_borders_unset);
			}
		}
	}

	/**
	 * Receives the asynchronous member load. The identity check drops late results once setGroup
	 * has switched to another group.
	 */
	public final void onMembersLoadedCallback(HCGroup group, List<HCUser> members, Error error)
	{
		// Ignore results for a group that is no longer shown.
		if (group != existingGroup)
		{
			return;
		}
		if (error == null)
		{
			onMembersLoaded(members);
		}
		else
		{
			// A failed load closes its progress dialog and is retried every two seconds while the
			// screen is open. reloadMembers clears members and shows the dialog again on each try.
			dismissProgressDialog();
			Handler handler = new Handler();
			handler.postDelayed(() -> {
				if (!isFinishing() && !isDestroyed()) reloadMembers();
			}, 2000);
		}
	}

	/**
	 * Appends the loaded users to members, which reloadMembers emptied first, and rebuilds every
	 * row. Rows are editable only in edit mode, for the creator, and never for the current user's
	 * own row.
	 */
	private void onMembersLoaded(List<HCUser> members)
	{
		loadingMembers = false;
		if (saveMenuItem != null)
		{
			saveMenuItem.setEnabled(true);
		}
		dismissProgressDialog();
		this.members.addAll(members);
		this.membersAdapter.clearRows();
		this.membersList.setFocusable(false);
		for (HCUser user : this.members)
		{
			if (user != null)
			{
				this.membersAdapter.addRow(new UserDetailsRow(this, user,
						(mode == MODE_EDIT) && isCurrentUserOwner() && !UserIdUtils.isCurrentUser(user.getEntityId())));
			}
		}
		membersAdapter.notifyDataSetChanged();
		UIUtils.setListViewHeightBasedOnChildren(membersList);
	}

	/**
	 * Compares the signed-in user's id with the group's creator. It dereferences existingGroup, so
	 * call it only once a group is set.
	 */
	private boolean isCurrentUserOwner()
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		return ((user != null) && user.getEntityId().equals(existingGroup.getCreatedBy()));
	}

	/**
	 * Positive-button handler of the back confirmation. It leaves with RESULT_CANCELED and drops
	 * unsaved edits.
	 */
	private void finishWithCancel(DialogInterface dialog, int id)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public static void cancelConfirmDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	public static void cancelAdminDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	/**
	 * Adds the given members one at a time, then removes the given members one at a time.
	 * When both lists are empty the activity is finished.
	 * @param newlyAdded
	 * @param removed
	 */
	public final void syncMembership(ArrayList<HCUser> newlyAdded, ArrayList<HCUser> removed)
	{
		// Targets the newly created group when there is one, otherwise the opened group.
		HCGroup which = newGroup;
		if (which == null) which = existingGroup;

		// Only the first entry is sent. Its callback removes that user and calls back in, so the
		// lists act as queues. Example: with newlyAdded empty and removed [A, B, me], the calls
		// remove A, B and me in that order; on the fourth pass both lists are empty, so the dialog
		// is dismissed and the activity finishes.
		if ((newlyAdded != null) && (newlyAdded.size() > 0))
		{
			which.addMember(newlyAdded.get(0), EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
							HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
					(hcGroup, hcUser, error) -> onMemberAddResult(newlyAdded, removed, hcGroup, hcUser, error));
		}
		else if ((removed != null) && (removed.size() > 0))
		{
			which.removeMember(removed.get(0), EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
							HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
					(hcGroup, hcUser, error) -> onMemberRemoveResult(removed, newlyAdded, hcGroup, hcUser, error));
		}
		else
		{
			dismissProgressDialog();
			finish();
		}
	}

	/**
	 * Deleting is done by removing every member through saveMemberChanges. The dialog cannot be
	 * dismissed by tapping outside. Without a signed-in user the screen just finishes.
	 */
	public final void showDeleteConfirmation()
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		if (user == null)
		{
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_group_confirmation_text).setCancelable(false)
				.setPositiveButton(R.string.delete, (dialog, id) -> saveMemberChanges()).setNegativeButton(R.string.delete_group_cancel,
				(dialog, id) -> cancelConfirmDialog(dialog, id));
		AlertDialog alert = builder.create();
		// BadTokenException is thrown when the activity window is no longer valid; the dialog is
		// then silently skipped.
		try
		{
			alert.show();
		}
		catch (WindowManager.BadTokenException e)
		{
		}
	}

	/**
	 * Opens the user search with the current members handed over through FindUsersState. The
	 * picked users come back through the entity cache in onActivityResult.
	 */
	public void addMember(View v)
	{
    SubscriptionManager.instance().getSubscriptionState();

		SecurityManager.defaultSecurityManager().getUser();

		Intent intent = new Intent(this, FindUsersActivity.class);
		intent.putExtra("title", getString(R.string.find_users_add_title));
		FindUsersState.setExistingUsers(this.members);
		FindUsersState.setHuntAreaGroup(null);
		startActivityForResult(intent, REQUEST_ADD_MEMBER);
	}

	/**
	 * Removes every member known on the server. Users in addedMembers were only added locally, so
	 * they are subtracted first, and no additions are sent.
	 */
	public final void saveMemberChanges()
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		if (user == null)
		{
			finish();
			return;
		}
		final ArrayList<HCUser> newlyRemoved = new ArrayList<>(members);
		newlyRemoved.removeAll(addedMembers);

		// Make sure we're the last one removed.
		HCUser me = findCurrentUser();
		if (me != null)
		{
			// Removing and then appending moves the current user to the end even from the middle
			// of the list. When the current user is absent from members, nothing is appended.
			newlyRemoved.remove(me);
			newlyRemoved.add(me);
		}

		startProgressDialog(null, getString(R.string.delete_all_group_members));
		syncMembership(null, newlyRemoved);
	}

	public void deleteOrLeaveHuntArea(View view)
	{
		// The creator deletes the hunt area, other members leave it.
		User me = SecurityManager.defaultSecurityManager().getUser();
		if ((me != null) && (existingGroup != null))
		{
			if (mode == MODE_EDIT)
			{
				if (me.getEntityId().equals(existingGroup.getCreatedBy()))
				{
					showDeleteConfirmation();
				}
				else
				{
					showLeaveConfirmation();
				}
			}
			else if (mode == MODE_VIEW)
			{
				if (!me.getEntityId().equals(existingGroup.getCreatedBy()))
				{
					showLeaveConfirmation();
				}
			}
		}
	}

	/**
	 * Confirmation for leaving. Its positive button calls leaveHuntArea, and the negative one only
	 * dismisses.
	 */
	public final void showLeaveConfirmation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.leave_group_confirmation_text).setCancelable(false)
				.setPositiveButton(R.string.leave_group_leave, (dialog, id) -> leaveHuntArea())
				.setNegativeButton(R.string.leave_group_cancel, (dialog, id) -> dismissDialog(dialog, id));
		AlertDialog alert = builder.create();
		try
		{
			alert.show();
		}
		catch (WindowManager.BadTokenException e)
		{
		}
	}

	public final void onLeaveConfirmed(DialogInterface dialog, int id)
	{
		leaveHuntArea();
	}

	/**
	 * Removes only the current user from the group through syncMembership, which finishes the
	 * activity when done. If the current user is not in members, the list is empty and the
	 * activity finishes at once.
	 */
	public final void leaveHuntArea()
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		if (user == null) return;

		startProgressDialog(null, getString(R.string.notice_group_member_left_is_loading));

		HCUser me = findCurrentUser();
		ArrayList<HCUser> newlyRemoved = new ArrayList<>();
		if (me != null)
		{
			newlyRemoved.add(me);
		}
		syncMembership(null, newlyRemoved);
	}

	/**
	 * Shows a single-choice list of members with the current creator preselected. The names are
	 * built in the same order as members, so the index passed to selectNewAdmin maps straight back
	 * into members.
	 */
	public void changeAdmin(View view)
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		if ((user == null) || (existingGroup == null)) return;

		final List<HCUser> newAdminCandidates = members;
		int selectedAdminIndex = 0;
		int i = 0;
		ArrayList<String> memberNames = new ArrayList<>();
		for (HCUser member : newAdminCandidates)
		{
			memberNames.add(member.getFullName(WeHuntApplication.getContext()));
			if (member.getEntityId().equals(existingGroup.getCreatedBy()))
			{
				selectedAdminIndex = i;
			}
			i++;
		}

		String[] allNames = memberNames.toArray(new String[0]);

		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
		dialogBuilder.setTitle(R.string.update_hunt_area_admin);
		final SelectedAdminHolder adminHolder = new SelectedAdminHolder();
		// The preselection only marks the radio button; adminHolder stays null until the user taps
		// a name.
		dialogBuilder.setSingleChoiceItems(allNames, selectedAdminIndex, (dialog, which) -> selectNewAdmin(adminHolder, dialog, which))
				.setPositiveButton(R.string.ok, (dialog, id) -> onAdminSelected(adminHolder, dialog, id))
				.setNegativeButton(R.string.cancel, (dialog, id) -> cancelAdminDialog(dialog, id));

		dialogBuilder.show();
	}

	/**
	 * Works only in create or edit mode. The county list and the current choice are handed to the
	 * picker through the SelectObjectState singleton, and the result is read back from it in
	 * onActivityResult.
	 */
	public void selectCounty(View view)
	{
	  if ((mode != MODE_CREATE) && (mode != MODE_EDIT)) return;
		Intent intent = new Intent(this, SelectObjectActivity.class);
		intent.putExtra("title", getResources().getString(R.string.county_selection));

		// We pass the objects
		SelectObjectState.instance().setObjects((List) County.allCounties());
		SelectObjectState.instance().setSelectedObject(county);
		startActivityForResult(intent, REQUEST_SELECT_COUNTY);
	}

	/**
	 * Works only in create or edit mode. The current name is passed as the initial value and comes
	 * back under the value extra.
	 */
	public void selectName(View view)
	{
		if ((mode != MODE_CREATE) && (mode != MODE_EDIT)) return;
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("hint", getResources().getString(R.string.huntarea_name_hint));
		intent.putExtra("title", getResources().getString(R.string.huntarea_name_hint));
		intent.putExtra("value", nameView.getText());
		startActivityForResult(intent, REQUEST_EDIT_NAME);
	}

	/**
	 * From view mode this first switches to edit mode, which needs existingGroup. The border
	 * editor is then opened with the current border string.
	 */
	public void editBorders(View view)
	{
	  if (mode == MODE_VIEW) {
			updateViewForMode(MODE_EDIT);
    }

		Intent intent = new Intent(this, EditHuntAreaBordersV3Activity.class);
		intent.putExtra("bordercoords", borderCoordinates);
		startActivityForResult(intent, REQUEST_EDIT_BORDERS);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_EDIT_BORDERS)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				borderCoordinates = data.getStringExtra("bordercoords");
				bordersStatusView.setText(R.string.huntarea_borders_set);
			}
		}
		else if (requestCode == REQUEST_ADD_MEMBER)
		{
			// The selected users are passed through the entity cache.
			ArrayList<HCUser> newMembers = (ArrayList<HCUser>) (ArrayList<?>) HCEntityCache.instance().getCachedEntitesForKey("findusers_searchresult");
			// The cache entry is read regardless of resultCode; a null entry means there is
			// nothing to add.
			if (newMembers != null)
			{
				members.addAll(newMembers);
				// A user removed earlier on this screen is restored by dropping the pending
				// removal, so no add call is sent. Otherwise the user is queued for addition.
				for (HCUser user : newMembers)
				{
					if (removedMembers.contains(user))
					{
						removedMembers.remove(user);
					}
					else
					{
						addedMembers.add(user);
					}
				}
				for (HCEntity user : newMembers)
				{
					if (user != null)
					{
						// New rows are always editable, so they can be removed again before
						// saving.
						this.membersAdapter.addRow(new UserDetailsRow(this, (HCUser) user, true));
					}
				}
				membersAdapter.notifyDataSetChanged();
				UIUtils.setListViewHeightBasedOnChildren(membersList);
			}
		}
		else if (requestCode == REQUEST_EDIT_NAME)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String name = data.getStringExtra("value");
				// A null value becomes an empty name, which the options handler then refuses to
				// save.
				if (name == null)
				{
					name = "";
				}
				nameView.setText(name);
			}
		}
		else if (requestCode == REQUEST_SELECT_COUNTY)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				SelectObjectState state = SelectObjectState.instance();
			  // The picker may return null. That clears the county text, and since only a non-null
			  // county is written on save, the group's stored county stays as it was.
			  county = (County) state.getSelectedObject();

				countyView.setText((county != null) ? county.getDisplayName() : "");
			}
		}
	}

	/**
	 * which is the tapped position in members; a negative index stores null.
	 */
	public final void selectNewAdmin(final SelectedAdminHolder adminHolder, DialogInterface dialog, int which)
	{
		adminHolder.selectedAdmin = (which >= 0 ? members.get(which) : null);
	}

	/**
	 * dialog is the member chooser. Choosing nobody or the current creator just closes it. Any
	 * other member leads to a second confirmation whose buttons close both dialogs.
	 */
	public final void onAdminSelected(final SelectedAdminHolder adminHolder, DialogInterface dialog, int id)
	{
		// Ask for confirmation before changing the admin.
		HCEntity newAdmin = adminHolder.selectedAdmin;
		if ((newAdmin != null) && (!newAdmin.getEntityId().equals(existingGroup.getCreatedBy())))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.update_hunt_area_admin_admin_confirmation).setCancelable(false)
					.setPositiveButton(R.string.update_hunt_area_admin_change, (dialog1, id1) -> confirmAdminChange(adminHolder, dialog, dialog1, id1))
					.setNegativeButton(R.string.cancel, (dialog1, id1) ->
					{
						dialog.dismiss();
						dialog1.dismiss();
					});

			AlertDialog alert = builder.create();
			try
			{
				alert.show();
			}
			catch (WindowManager.BadTokenException e1)
			{
				dialog.dismiss();
			}
		}
		else
		{
			dialog.dismiss();
		}
	}

	/**
	 * Sends the admin change for the chosen member; onAdminChanged runs when the server answers.
	 */
	public final void confirmAdminChange(final SelectedAdminHolder adminHolder, DialogInterface dialog, DialogInterface dialog1, int id)
	{
		existingGroup.changeAdmin(adminHolder.selectedAdmin, EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
						HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
				(hcGroup, hcUser, e1) -> onAdminChanged(dialog, dialog1, hcGroup, hcUser, e1));
	}

	/**
	 * The error argument is not inspected; both dialogs close and the screen finishes after either
	 * outcome.
	 */
	public final void onAdminChanged(DialogInterface dialog, DialogInterface dialog1, HCGroup hcGroup, HCUser hcUser, Error e)
	{
		dialog.dismiss();
		dialog1.dismiss();
		finish();
	}

	/**
	 * Create and edit modes ask before discarding changes; view mode goes back normally.
	 */
	@Override
	public void onBackPressed()
	{
		if ((mode == MODE_CREATE) || (mode == MODE_EDIT))
		{
			// Ask for confirmation before leaving.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirmation_modal_leave_edit_message).setCancelable(false)
					.setPositiveButton(R.string.confirmation_modal_leave_edit_confirm_button_title, (dialog, id) -> finishWithCancel(dialog, id))
					.setNegativeButton(R.string.confirmation_modal_leave_edit_cancel_button_title, (dialog, id) -> cancelDialog(dialog, id));
			AlertDialog alert = builder.create();
			try
			{
				alert.show();
			}
			catch (WindowManager.BadTokenException e)
			{
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_hunt_area_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		members = new ArrayList<>();
		addedMembers = new ArrayList<>();
		removedMembers = new ArrayList<>();

		User user = SecurityManager.defaultSecurityManager().getUser();
		if (user == null)
		{
			finish();
			return;
		}

		members.add(UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser()));

		membersList = findViewById(R.id.huntingarea_members_list);
		membersAdapter = new BaseDetailsListAdapter(this);

		membersList.setAdapter(membersAdapter);

		groupImageView = (ImageView) findViewById(R.id.hunt_area_group_image_view);
		nameView = (TextView) findViewById(R.id.hunt_area_group_name_view);
		countyView = (TextView) findViewById(R.id.hunt_area_group_county);
		headerLayout = (RelativeLayout) findViewById(R.id.hunt_area_header_layout);
		countyLayout = (LinearLayout) findViewById(R.id.hunt_area_county);

		// Country checks
	  if (!DateUtils.getCurrentCountry(this).toLowerCase().equals("se")) countyLayout.setVisibility(View.INVISIBLE);

		actionButton = findViewById(R.id.edit_hunt_area_action_button);
		actionButton.setVisibility(View.GONE);

		deleteButton = (Button) findViewById(R.id.edit_hunt_area_delete_button);
		deleteButton.setVisibility(View.GONE);

		bordersStatusView = (TextView) findViewById(R.id.hunt_area_group_map_status);

		joinCodeLayout = (LinearLayout) findViewById(R.id.hunt_area_join_code_container);
		joinCodeLabel = (TextView) findViewById(R.id.hunt_area_join_code_title);
		joinCodeErrorView = (TextView) findViewById(R.id.edit_hunt_area_code);
		joinCodeView = (TextView) findViewById(R.id.edit_hunt_area_code_value);
		createJoinCodeButton = (Button) findViewById(R.id.edit_hunt_area_code_button);
		deleteJoinCodeButton = (Button) findViewById(R.id.edit_hunt_area_delete_code_button);
		progressBar = (ProgressBar) findViewById(R.id.edit_hunt_join_code_progress);

		// An id in the intent opens the area in view mode. If no group in HuntDataManager has that
		// id, existingGroup stays null while mode is still view, and the screen cannot enter edit mode.
		String huntAreaGroupId = getIntent().getStringExtra("huntarea_group_id");
		if (huntAreaGroupId != null)
		{
			mode = MODE_VIEW;

			for (HuntAreaGroup group : HuntDataManager.sharedInstance().getHuntAreaGroups())
			{
				if (group.getEntityId().equals(huntAreaGroupId))
				{
					setGroup(group);
					break;
				}
			}
		}

		EventLoggerManager.getInstance().logScreenShown(ScreenEvent.EditHuntingArea);

		// Without an existing group, the join code section offers only the create button. A code
		// created now is held in joinCode until the group is saved.
		if (existingGroup == null)
		{
			// Create mode
			joinCodeView.setText("");
			joinCodeView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			joinCodeLayout.setVisibility(View.VISIBLE);
			createJoinCodeButton.setVisibility(View.VISIBLE);
			joinCodeLabel.setVisibility(View.VISIBLE);
			joinCodeErrorView.setVisibility(View.GONE);
		}

		// Start listening to "UserPictureStateChanged" and "PublicUserDataLoaded"
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleUserPictureStateChangedNotification", new Class[]{NSNotification.class}),
				"UserPictureStateChanged", null);
		// Both notifications go to the same handler. NSSelector looks the handler up by method
		// name, so renaming handleUserPictureStateChangedNotification breaks both observers. They
		// are removed in onDestroy.
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleUserPictureStateChangedNotification", new Class[]{NSNotification.class}),
				"PublicUserDataLoaded", null);

		// The menu items are still null at this point, so onCreateOptionsMenu applies the mode
		// again once they exist.
		updateViewForMode(mode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_hunt_area, menu);
		optionsMenu = menu;

		doneMenuItem = optionsMenu.findItem(R.id.action_done);
		// saveMenuItem takes the action_edit entry and editMenuItem the action_save entry.
		// onOptionsItemSelected dispatches on the ids, not on these fields.
		saveMenuItem = optionsMenu.findItem(R.id.action_edit);
		editMenuItem = optionsMenu.findItem(R.id.action_save);

		// Covers a menu created while a member load started by setGroup is still running.
		if (loadingMembers) saveMenuItem.setEnabled(false);

		updateViewForMode(mode);

		return true;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
	}

	@Override
	public void onDestroy()
	{
		// Unregisters both notification observers before teardown, so no notification reaches a
		// destroyed activity.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}

	/**
	 * The checks run in order: home, the edit entry in view mode, then an empty-name guard that
	 * stops every other item (including done), then save. Every path returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		else if ((item.getItemId() == R.id.action_edit) && (mode == MODE_VIEW))
		{
			updateViewForMode(MODE_EDIT);
			return true;
		}
		else if (nameView.getText() == null || nameView.getText().length() == 0)
		{
			UIUtils.showMessage(R.string.cannot_save_no_huntarea_name, this);
			
			return true;
		}
		else if (item.getItemId() == R.id.action_save)
		{
			// Create mode makes a fresh group in newGroup. Later steps pick newGroup or
			// existingGroup by mode.
			HuntAreaGroup which = null;
			if (mode == MODE_CREATE)
			{
				newGroup = HuntAreaGroup.create();
				which = newGroup;
			}
			else
			{
				which = existingGroup;
			}
			which.setName(nameView.getText().toString());
			// County and borders are written only when set, so clearing either locally leaves the
			// stored value on the group.
			if (county != null) which.setCounty(county.getCountyId());
			if (borderCoordinates != null)
			{
				which.setBorderCoordinates(borderCoordinates);
			}
			which.setDirty(true);
			startProgressDialog(null, getResources().getString(R.string.tap_to_save));
			// Success runs onGroupSaved, which continues with handleHuntAreaGroupSaved; failure
			// goes to handleSaveFailedWithError. Either path closes the progress dialog started
			// above.
			which.saveWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
							HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
					this::onGroupSaved,
					(entity, error) -> handleSaveFailedWithError(error));
			return true;
		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public static void dismissDialog(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}


	/**
	 * Logs a create event after every successful save, in edit mode too, then continues the
	 * post-save chain.
	 */
	public final void onGroupSaved(HCEntity entity, boolean success)
	{
		handleHuntAreaGroupSaved();
		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Area, CrudAction.Create));
	}

	/**
	 * Only forwards the error to handleSaveFailedWithError.
	 */
	public final void onGroupSaveFailed(HCEntity entity, Error error)
	{
		handleSaveFailedWithError(error);
	}

	/**
	 * Post-save chain, re-entered after each step until nothing is pending. First, a join code
	 * made before the group existed is attached to the saved group. Then addedMembers and
	 * removedMembers are sent head first, each callback dropping the head and calling back in.
	 * Finally, a created group is announced and logged, and the activity finishes.
	 */
	public void handleHuntAreaGroupSaved()
	{
		dismissProgressDialog();

    if (joinCode != null) {
      // The mode picks the group that was just saved.
      final HuntAreaGroup which = (mode == MODE_CREATE ? newGroup : existingGroup);
      startProgressDialog(null, getString(R.string.tap_to_save));
      JoinCodeHandler.createJoinCode(which.getEntityId(), joinCode, new JoinCodeHandler.GenerateJoinCodeCallback() {
        @Override
        public void success(JSONObject json) {
          dismissProgressDialog();
          // Cleared before re-entering, so this branch is skipped on the next pass.
          setJoinCode(EditHuntAreaActivity.this, null);
          EventLogManager.instance().logCreateJoinCode(EditHuntAreaActivity.this, which.getEntityId());
          handleHuntAreaGroupSaved();
        }

        @Override
        public void error() {
          dismissProgressDialog();
          // Cleared here too, so a failed request is not sent again and the member changes follow.
          setJoinCode(EditHuntAreaActivity.this, null);
          handleHuntAreaGroupSaved();
        }
      });

      return;
    }

		// Then sync the added and removed members, one at a time.
		if (addedMembers.size() > 0)
		{
			startProgressDialog(null, getString(R.string.notice_group_member_add_is_loading));
			HCGroup which = mode == MODE_CREATE ? newGroup : existingGroup;
			// Only the head is sent; onMemberAdded removes it and re-enters this method, and
			// removals start only once every addition is done.
			which.addMember(addedMembers.get(0), EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
							HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
					(hcGroup, hcUser, error) -> onMemberAdded(hcGroup, hcUser, error));
		}
		else if (removedMembers.size() > 0)
		{
			startProgressDialog(null, getString(R.string.notice_group_member_remove_is_loading));
			HCGroup which = mode == MODE_CREATE ? newGroup : existingGroup;
			which.removeMember(removedMembers.get(0), EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
							HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
					(hcGroup, hcUser, error) -> onMemberRemoved(hcGroup, hcUser, error));
		}
		else
		{
			if ((mode == MODE_CREATE) && (newGroup != null))
			{
				// Posts the new group's id under the ZoomToPendingGroup name for observers
				// elsewhere in the app.
				NSNotificationCenter.defaultCenter().postNotification("ZoomToPendingGroup", newGroup.getEntityId());

        EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Area, CrudAction.Create));
        EventLogManager.instance().logObjectCreate(this, "hunt_area", newGroup.getEntityId(), true);
			}
			finish();
		}
	}

  /**
   * Handles a failed save. Server error code -4 means the group changed on the server,
   * in which case the group can be reloaded.
   *
   * @param error
   */
  public void handleSaveFailedWithError(Error error)
  {
    dismissProgressDialog();;
    // A conflict from the checked server error domain offers a reload through refreshAfterError.
    // Any other error only shows its localized text and leaves the screen in place.
    if (("KompazzServerError".equals(error.getDomain())) && (error.getCode() == Error.BRIRIRIX_SERVER_ERROR_CODE_CONFLICT))
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.update_hunt_area_admin_something_changed_confirmation_text)
          .setPositiveButton(R.string.alert_modal_generic_ok_button_title, (dialog, id) -> refreshAfterError(dialog, id));
      AlertDialog alert = builder.create();
      try
      {
        alert.show();
      }
      catch (WindowManager.BadTokenException e)
      {
      }
    }
    else
    {
      // Give error message here.
      UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
    }
  }

	/**
	 * Used when an addition in syncMembership fails. It reloads the members from the server so the
	 * list matches it again, then shows the error.
	 */
	public void handleSaveError(Error error)
	{
		dismissProgressDialog();
		reloadMembers();
		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}

	/**
	 * Public entry to reloadMembers.
	 */
	public final void reloadMembersNow()
	{
		reloadMembers();
	}

	/**
	 * Redraws the rows so thumbnails loaded after binding appear. It is reached through NSSelector
	 * by name.
	 */
	public void handleUserPictureStateChangedNotification(NSNotification notification)
	{
		membersAdapter.notifyDataSetChanged();
	}

	/**
	 * Reruns the full member removal from the current members.
	 */
	public final void retryMemberSave(DialogInterface dialog, int id)
	{
	  saveMemberChanges();
	}

	/**
	 * Drops the head of addedMembers, which is the user just sent, and continues the post-save
	 * chain.
	 */
	public final void onMemberAdded(HCGroup group, HCUser hcUser, Error error)
	{
		addedMembers.remove(0);
		handleHuntAreaGroupSaved();
	}

	/**
	 * Drops the head of removedMembers and continues the post-save chain.
	 */
	public final void onMemberRemoved(HCGroup group, HCUser hcUser, Error error)
	{
		removedMembers.remove(0);
		handleHuntAreaGroupSaved();
	}

	/**
	 * On success, removes the handled user and continues syncMembership. On error the sync stops,
	 * and handleSaveError reloads the members and reports the error.
	 */
	public final void onMemberAddResult(ArrayList<HCUser> newlyAdded, ArrayList<HCUser> removed, HCGroup hcGroup, HCUser hcUser, Error error)
	{
		if (error == null)
		{
			newlyAdded.remove(hcUser);
			syncMembership(newlyAdded, removed);
		}
		else
		{
			handleSaveError(error);
		}
	}

	/**
	 * Removes the handled user and continues syncMembership with the users that are left.
	 */
	public final void onMemberRemoveResult(ArrayList<HCUser> newlyRemoved, ArrayList<HCUser> newlyAdded, HCGroup hcGroup, HCUser hcUser, Error error)
	{
		newlyRemoved.remove(hcUser);
		syncMembership(newlyAdded, newlyRemoved);
	}

	/**
	 * Undoes a local addition when the user was added on this screen; otherwise queues a removal.
	 * It then removes the matching row, found by equals on the user.
	 */
	public void deleteMember(HCUser user)
	{
		members.remove(user);
		if (addedMembers.contains(user))
		{
			addedMembers.remove(user);
		}
		else if (user != null)
		{
			removedMembers.add(user);
		}

		UserDetailsRow row = null;
		for (BaseDetailsRow foundRow : membersAdapter.getRows())
		{
			// Each row added in this activity is a UserDetailsRow, so the cast holds.
			if (((UserDetailsRow) foundRow).user.equals(user))
			{
				row = (UserDetailsRow) foundRow;
				break;
			}
		}
		if (row != null)
		{
			membersAdapter.removeRow(row);
			membersAdapter.notifyDataSetChanged();
			UIUtils.setListViewHeightBasedOnChildren(membersList);
		}
	}

	/**
	 * Looks up the signed-in user in members by entity id and returns null when absent. Callers
	 * check for a signed-in user first, since its id is read without a null check.
	 */
	public final HCUser findCurrentUser()
	{
		HCUser retVal = null;
		User ourUser = SecurityManager.defaultSecurityManager().getUser();
		for (HCUser nextUser : members)
		{
			if (nextUser.getEntityId().equals(ourUser.getEntityId()))
			{
				retVal = nextUser;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Reloads the group from the server after a conflict. Success re-applies it in edit mode;
	 * failure finishes the screen.
	 */
	public final void refreshAfterError(DialogInterface dialog, int which)
	{
		existingGroup.refreshWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), this::onGroupRefreshed,
				this::finishOnRefreshError);
	}

	/**
	 * setGroup reloads the members and join code, then edit mode rebuilds the view.
	 */
	public final void onGroupRefreshed(HCEntity hcEntity, boolean success)
	{
		setGroup(existingGroup);
		updateViewForMode(MODE_EDIT);
	}

	public final void finishOnRefreshError(HCEntity entity, Error error)
	{
		finish();
	}

  /**
   * Static accessors and setters that the join code callbacks use to reach this activity's fields.
   */
  public static Button getCreateJoinCodeButton(final EditHuntAreaActivity which) {
    return which.createJoinCodeButton;
  }

  public static Button getDeleteJoinCodeButton(final EditHuntAreaActivity which) {
    return which.deleteJoinCodeButton;
  }

  public static HuntAreaGroup getExistingGroup(final EditHuntAreaActivity which) {
    return which.existingGroup;
  }

  public static TextView getJoinCodeView(final EditHuntAreaActivity which) {
    return which.joinCodeView;
  }

  public static TextView getJoinCodeLabel(final EditHuntAreaActivity which) {
    return which.joinCodeLabel;
  }

  public static TextView getJoinCodeErrorView(final EditHuntAreaActivity which) {
    return which.joinCodeErrorView;
  }

  public static ProgressBar getProgressBar(final EditHuntAreaActivity which) {
    return which.progressBar;
  }

  /**
   * Shows a progress state in the join code section and fetches the code. With pendingGroupId, a
   * second call for the same group while one is in flight returns at once. An existing code is
   * shown, with the delete button for the creator only; a missing or empty code falls into the
   * catch block, which shows the no-code text and, for the creator, the create button.
   */
  public final synchronized void loadJoinCode(final HuntAreaGroup which, final int retry) {
    if (which == null) return;
    if ((pendingGroupId != null) && (pendingGroupId.equals(which.getEntityId()))) return;

    pendingGroupId = which.getEntityId();

    final User user = SecurityManager.defaultSecurityManager().getUser();
    getJoinCodeView(EditHuntAreaActivity.this).setText("");
    getJoinCodeView(EditHuntAreaActivity.this).setVisibility(View.GONE);
    getProgressBar(EditHuntAreaActivity.this).setVisibility(View.VISIBLE);
    joinCodeLayout.setVisibility(View.VISIBLE);
    getDeleteJoinCodeButton(EditHuntAreaActivity.this).setVisibility(View.GONE);
    getCreateJoinCodeButton(EditHuntAreaActivity.this).setVisibility(View.GONE);
    getJoinCodeLabel(EditHuntAreaActivity.this).setVisibility(View.VISIBLE);
    getJoinCodeErrorView(EditHuntAreaActivity.this).setVisibility(View.GONE);

    JoinCodeHandler.loadJoinCode(which.getEntityId(), false, new JoinCodeHandler.GenerateJoinCodeCallback() {
      @Override
      public void success(JSONObject json) {
        setPendingGroupId(EditHuntAreaActivity.this, null);
        try {
          getProgressBar(EditHuntAreaActivity.this).setVisibility(View.GONE);
          String code = json.getString("code");
          // An empty code is turned into an exception, so missing and empty codes share the catch
          // path.
          if (code.isEmpty()) throw new Exception("No join code");

          getJoinCodeView(EditHuntAreaActivity.this).setText(code);
          getJoinCodeView(EditHuntAreaActivity.this).setVisibility(View.VISIBLE);

          if ((user != null) && (user.getEntityId().equals(getExistingGroup(EditHuntAreaActivity.this).getCreatedBy()))) {
            getDeleteJoinCodeButton(EditHuntAreaActivity.this).setVisibility(View.VISIBLE);
          }
        } catch (Exception e) {
          getJoinCodeLabel(EditHuntAreaActivity.this).setVisibility(View.GONE);
          getJoinCodeErrorView(EditHuntAreaActivity.this).setVisibility(View.VISIBLE);

          // No join code yet; the creator may create one.
          if ((user != null) && (user.getEntityId().equals(getExistingGroup(EditHuntAreaActivity.this).getCreatedBy()))) {
            getCreateJoinCodeButton(EditHuntAreaActivity.this).setVisibility(View.VISIBLE);
          }

          e.printStackTrace();
        }
      }

      @Override
      public void error() {
        // Cleared first, so the retry is not blocked by the pending guard.
        setPendingGroupId(EditHuntAreaActivity.this, null);
        // Make some retries here.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Each failure waits one second and retries with retry + 1 while retry < 3. Starting
            // from 0, attempts run with 0, 1, 2 and 3, so at most four requests are made.
            if (retry < 3) loadJoinCodeWithRetry(EditHuntAreaActivity.this, which, retry + 1);
          }
        }, 1000);
      }
    });
  }

  /**
   * Static bridge from the retry runnable back into loadJoinCode.
   */
  public static void loadJoinCodeWithRetry(final EditHuntAreaActivity which, final HuntAreaGroup group, final int retry) {
    which.loadJoinCode(group, retry);
  }

  public static String getJoinCode(final EditHuntAreaActivity which) {
    return which.joinCode;
  }

  public static void setPendingGroupId(final EditHuntAreaActivity which, final String value){
    which.pendingGroupId = value;
  }

  public static void setJoinCode(final EditHuntAreaActivity which, final String value) {
    which.joinCode = value;
  }

	/**
	 * With no saved group yet, the code is requested without a group id and kept in joinCode, to
	 * be attached by handleHuntAreaGroupSaved after the save. For an existing group, the creation
	 * is logged and loadJoinCode refreshes the section.
	 */
	public void createJoinCode(View view)
	{
		// Create the join code.
    final HuntAreaGroup which = existingGroup;
    createJoinCodeButton.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    joinCodeView.setVisibility(View.GONE);
    JoinCodeHandler.createJoinCode((which != null) ? which.getEntityId() : null, null, new JoinCodeHandler.GenerateJoinCodeCallback() {
      @Override
      public void success(JSONObject json) {
        // The null check tells create mode, where the code must wait for the save, from an
        // existing group, whose code is already bound on the server.
        if (getExistingGroup(EditHuntAreaActivity.this) == null) {
          try
          {
            joinCode = json.getString("code");
            joinCodeView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            joinCodeView.setText(joinCode);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            // A response without a code leaves joinCode null, so nothing is attached on save.
            joinCode = null;
          }
        } else {
          try
          {
            EventLogManager.instance().logCreateJoinCode(EditHuntAreaActivity.this, existingGroup.getEntityId());
          }
          catch (Exception e)
          {
          }

          loadJoinCode(existingGroup, 0);
        }
      }

      @Override
      public void error() {
      }
    });
	}

	/**
	 * Deletes the existing group's code and reloads the section on success, which then shows the
	 * create button to the creator.
	 */
	public void deleteJoinCode(View view)
	{
		// Delete the join code.
    if (existingGroup == null) return;
    progressBar.setVisibility(View.VISIBLE);
    deleteJoinCodeButton.setVisibility(View.GONE);
    joinCodeView.setVisibility(View.GONE);
    JoinCodeHandler.deleteJoinCode(existingGroup.getEntityId(), new JoinCodeHandler.GenerateJoinCodeCallback() {
      @Override
      public void success(JSONObject json) {
        loadJoinCode(getExistingGroup(EditHuntAreaActivity.this), 0);
      }

      @Override
      public void error() {
      }
    });
	}
}
