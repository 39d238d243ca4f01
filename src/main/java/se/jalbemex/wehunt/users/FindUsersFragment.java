/*
 * Lets the user pick accounts, either members of a hunt area group or results of a name or email
 * search, and hands the picks back through the entity cache. The launch code fills static
 * FindUsersState. onCreateView, onActivityCreated and tab selection then set up the list and start
 * a load. The two delegate callbacks feed showUsers, which rebuilds the rows. Every row shares the
 * searchResults list, so ticking a row adds to it or removes from it. The done item caches that
 * list under CACHE_KEY_FINDUSERS and finishes with RESULT_OK.
 */
package se.jalbemex.wehunt.users;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.briririx.connect.datalayer.EntityList;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.ui.EditTextUtils;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCQuery;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.utils.HCEntityCache;

/**
 * A fragment used for searching for accounts. It shows the search result in a ListFragment.
 * 
 */
public class FindUsersFragment extends ListFragment implements DialogInterface.OnCancelListener, ActionBar.TabListener, HCUser.UserQueryCompletionDelegate, HCGroup.LoadUsersDelegate {

	/**
	 * Cache key shared with the launching side. The done item stores the ticked users under it,
	 * and back, up or cancel clear it.
	 */
	public static final String CACHE_KEY_FINDUSERS = "findusers_searchresult";

	/**
	 * True while a load is in flight. Both completion callbacks reset it before calling showUsers,
	 * which only rebuilds rows when it is false.
	 */
	public boolean searching;

	public EditText searchField;

	public HCUser.HCUserQuery userQuery;
	public String searchText;
	/**
	 * MODE_HUNT_AREA shows group members with the search controls hidden, and MODE_SEARCH shows
	 * the search controls. Tab handling only switches when the mode differs, so reselecting the
	 * current view does not reload.
	 */
	public static final int MODE_HUNT_AREA = 1;
	public static final int MODE_SEARCH = 2;
	public int mode;

	/**
	 * Accumulates the latest load's results and is cleared before every new load.
	 */
	public ArrayList<HCUser> users;
	/**
	 * Holds the users ticked in the list, not the raw query results. Each UserDetailsRow toggles
	 * entries in this same list, and this list is what gets cached on done.
	 */
	public List<HCUser> searchResults;
	public EntityList entityList;

	public Button searchButton;
	public UIUtils.BaseDetailsListAdapter adapter;

	public Menu optionsMenu;

	public ProgressDialog progressDialog;

	public FindUsersFragment() {
		super();
	}

	/**
	 * Also stores the trimmed text in searchText. Input needs a non-blank run, a run of @ or
	 * whitespace, then another non-blank run. So "ab cd" and "x@y" pass, while "ab" fails and "ab
	 * cd ef" fails, since whitespace may appear in only one place.
	 */
	private boolean isSearchInputValid() {
		searchText = EditTextUtils.getTrimmedText(searchField);
		return searchText.matches("[^\\s]+[@\\s]+[^\\s]+");
	}

	public void doSearch(View view) {
		search();
	}
	
	/**
	 * Bound to the keyboard's editor action. Only the search action starts a search and is
	 * reported as handled; other actions fall through to default handling.
	 */
	public final boolean onSearchEditorAction(android.widget.TextView view, int actionID, android.view.KeyEvent event) {
		if (actionID == EditorInfo.IME_ACTION_SEARCH) {
			search();
			return true;
		}

		return false;
	}

	public final void onSearchButtonClick(View view) {
		search();
	}

	/**
	 * Invoked by NSNotificationCenter through an NSSelector built from this method's name in
	 * onCreate, so renaming the method stops the refreshes. It redraws the rows so newly loaded
	 * pictures and public data appear.
	 */
	public void handleUserPictureStateChangedNotification(NSNotification notification) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		searchField = (EditText) getView().findViewById(R.id.find_users_search_edittext);
		// searchButton is already set because onCreateView runs before onActivityCreated. The
		// watcher enables the button only while isSearchInputValid passes.
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if (isSearchInputValid()) {
					searchButton.setEnabled(true);
				} else {
					searchButton.setEnabled(false);
				}
			}
		});
		searchField.setOnEditorActionListener((view, actionId, event) -> onSearchEditorAction(view, actionId, event));

		adapter = new UIUtils.BaseDetailsListAdapter(getActivity());

		setListAdapter(adapter);

		// Without a hunt area group, no tabs are added and no load starts, so only a typed search
		// fills the list.
		if (FindUsersState.getHuntAreaGroup() != null) {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			final ActionBar actionBar = activity.getSupportActionBar();

			if (actionBar != null) {

				// With search disabled no tabs are added, and the screen stays on the hunt area
				// members.
				boolean disableSearch = activity.getIntent().getBooleanExtra("disableSearch", false);
				if (!disableSearch) {
					// Specify that tabs should be displayed in the action bar.
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

					ActionBar.Tab tab = actionBar.newTab();
					tab.setText(R.string.text_people_in_hunt_area);
					tab.setTabListener(this);
					actionBar.addTab(tab);

					tab = actionBar.newTab();
					tab.setText(R.string.text_search_accounts);
					tab.setTabListener(this);
					actionBar.addTab(tab);
				}
				// Whether or not tabs exist, the screen opens on hunt area members with the search
				// controls hidden, and the load starts at once.
				mode = MODE_HUNT_AREA;
				searchField.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				searchUsersInHuntArea();
			}
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts in hunt area mode. The lists are created here, before any load can append to
		// them.
		mode = MODE_HUNT_AREA;
		setHasOptionsMenu(true);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		users = new ArrayList<HCUser>();
		searchResults = new ArrayList<HCUser>();

		// Both notifications route to the same handler, and the observers are removed in
		// onDestroy.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPictureStateChangedNotification", new Class[] { NSNotification.class }), "UserPictureStateChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPictureStateChangedNotification", new Class[] { NSNotification.class }), "PublicUserDataLoaded", null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.findusers_menu, menu);
		this.optionsMenu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_findusers, container, false);
		searchButton = (Button) view.findViewById(R.id.find_users_search_button);
		searchButton.setOnClickListener(v -> search());

		// Disabled until the text watcher sees valid input.
		searchButton.setEnabled(false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping toggles the row's selection, then redraws so the checkbox reflects the shared
		// selection list.
		UIUtils.BaseDetailsRow row = adapter.getRow(position);
		if (row.isSelectable()) {
			row.handleSelection();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done replaces any earlier cached picks with the current selection. Up and cancel clear
		// the cache, so the caller finds nothing. Every item is reported as handled.
		if (item.getItemId() == R.id.action_done) {
			HCEntityCache.instance().clearCacheByKey(CACHE_KEY_FINDUSERS);
			HCEntityCache.instance().addEntitiesToCache(CACHE_KEY_FINDUSERS, searchResults);
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_cancel) {
			HCEntityCache.instance().clearCacheByKey(CACHE_KEY_FINDUSERS);
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
		return true;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tabs are told apart by comparing their text with the search-accounts string, so both
		// must come from the same resource.
		if (tab.getText().equals(getString(R.string.text_search_accounts))) {
			//Search accounts selected
			if (mode == MODE_HUNT_AREA) {
				mode = MODE_SEARCH;
				searchField.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				// Leaving hunt area mode empties the list so only the coming search results show.
				// The ticked users in searchResults are kept.
				users.clear();
				adapter.clearRows();
				setListAdapter(adapter);
			}
		} else {
			//People in hunt area selected
			if (mode == MODE_SEARCH) {
				// Only reload users in hunt area if search results are shown
				mode = MODE_HUNT_AREA;
				searchField.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				searchUsersInHuntArea();
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	public void search() {
		searchText = EditTextUtils.getTrimmedText(searchField);
		// Invalid text does nothing. Otherwise a cancelable progress dialog is shown with this
		// fragment as its cancel listener. Since onCancel is empty, cancelling only hides the
		// dialog. The list is emptied before the query starts.
		if (isSearchInputValid()) {
			// call search
			progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_message), true, true, this);
			searching = true;
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			users.clear();
			adapter.clearRows();
			setListAdapter(adapter);

			// The results arrive in userQueryCompleted.
			userQuery = new HCUser.HCUserQuery(searchText);
			userQuery.executeSearchByEmailOrName(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND), this);
		}
	}

	/**
	 * Needs FindUsersState's group to be set. It is reached from onActivityCreated after checking
	 * the group, or from the hunt-area tab, which exists only when the group was set. The results
	 * arrive in usersLoadedForGroup.
	 */
	public void searchUsersInHuntArea() {
		// call search
		progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_message), true, true, this);
		searching = true;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		users.clear();
		adapter.clearRows();
		setListAdapter(adapter);

		FindUsersState.getHuntAreaGroup().loadMembersWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND), this);
	}

	@Override
	public void userQueryCompleted(HCUser.HCUserQuery query, List<HCUser> results, boolean complete, HCQuery.LoadMoreResults loadMoreResults, com.briririx.connect.errorhandling.Error error) {
		searching = false;
		// Any exception from dismiss is swallowed so the result is still handled. An error shows a
		// connection message and leaves the list empty.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		if (error != null) {
			UIUtils.showMessage(R.string.error_connecting, getActivity());
		} else {
			showUsers(results);
		}
	}

	@Override
	public void usersLoadedForGroup(HCGroup group, List<HCUser> results, com.briririx.connect.errorhandling.Error error) {
		searching = false;
		// Same handling as userQueryCompleted, applied to group member loads.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		if (error != null) {
			UIUtils.showMessage(R.string.error_connecting, getActivity());
		} else {
			showUsers(results);
		}
	}

	/**
	 * Appends results to users. Because searching is already false here, it then rebuilds every
	 * row from users. Each row gets the shared searchResults list, so selections survive rebuilds.
	 * Zero users shows a no-users message.
	 */
	private void showUsers(List<HCUser> results) {
		if (results.size() > 0) {
			for (HCUser user : results) {
				this.users.add(user);
			}
		}
		if (!searching) {

			adapter.clearRows();
			for (HCUser user : this.users) {
				adapter.addRow(new UserDetailsRow(getActivity(), user, searchResults));
			}
			adapter.notifyDataSetChanged();
			if (this.users.size() == 0) {
				UIUtils.showMessage(R.string.text_no_users_found, getActivity());
			}

		}
	}

	/**
	 * One list row per user. Selection state lives in the shared selectedUsers list, not in the
	 * row.
	 */
	public static class UserDetailsRow implements UIUtils.BaseDetailsRow {

		public final HCUser user;
		public final List<HCUser> selectedUsers;

		public UserDetailsRow(Activity activity, HCUser user, List<HCUser> selectedUsers) {
			this.user = user;
			this.selectedUsers = selectedUsers;
		}

		@Override
		public int getViewType() {
			return 0;
		}

		@Override
		public View createDataView(LayoutInflater inflater, ViewGroup parent) {
			return inflater.inflate(R.layout.user_details_row, parent, false);
		}

		@Override
		public boolean isCorrectViewType(View view) {
			TextView tv = (TextView) view.findViewById(R.id.details_list_user_name_text);
			if (tv == null) {
				return false;
			}
			return true;
		}

		@Override
		public void populateDataView(View view) {
			TextView titleTextView = (TextView) view.findViewById(R.id.details_list_user_name_text);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.details_list_user_checkbox);
			List<HCUser> existingUsers = FindUsersState.getExistingUsers();
			// Users in FindUsersState's existing list get no checkbox and cannot be ticked. Other
			// users show a checkbox that mirrors selectedUsers.
			if (existingUsers != null && existingUsers.contains(user)) {
				checkBox.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(this.selectedUsers.contains(this.user));
			}
			ImageView pictureImageView = (ImageView) view.findViewById(R.id.details_list_user_picture_image);
			// The picture comes from cached public user data. Without that data or a thumbnail,
			// the image is cleared so a reused view keeps no earlier picture.
			User userData = User.getPublicUserDataForUserId(this.user.getEntityId());
			if (userData != null) {
				UserWithInformation userWithInformation = new UserWithInformation(userData);
				if (userWithInformation.getPictureThumbnail() != null) {
					pictureImageView.setImageBitmap(userWithInformation.getPictureThumbnail());
				} else {
					pictureImageView.setImageDrawable(null);
				}
			} else {
				pictureImageView.setImageDrawable(null);
			}
			titleTextView.setText(this.user.getFullName(WeHuntApplication.getContext()));
		}

		@Override
		public boolean isSelectable() {
			return true;
		}

		@Override
		public void handleSelection() {
			List<HCUser> existingUsers = FindUsersState.getExistingUsers();
			if (existingUsers != null && existingUsers.contains(user)) {
				return;
			}
			if (selectedUsers.contains(user)) {
				selectedUsers.remove(user);
			} else {
				selectedUsers.add(user);
			}
		}
	}

	/**
	 * Static state shared between the launcher and the fragment. It outlives a single screen and
	 * keeps its values until overwritten.
	 */
	public static class FindUsersState {

		public static List<HCUser> existingUsers;
		public static HuntAreaGroup huntAreaGroup;
		public static String searchText;

		public static List<HCUser> getExistingUsers() {
			return existingUsers;
		}

		public static void setExistingUsers(List<HCUser> existingUsers) {
			FindUsersState.existingUsers = existingUsers;
		}

		public static HuntAreaGroup getHuntAreaGroup() {
			return huntAreaGroup;
		}

		public static void setHuntAreaGroup(HuntAreaGroup huntAreaGroup) {
			FindUsersState.huntAreaGroup = huntAreaGroup;
		}
	}
}
