/*
 * Drives one screen that creates, shows, edits and deletes a hunt group: its name, start and end
 * dates, hunt area, hunt leader, after-search user, note, members, prey and join code. The mode
 * field (new, view, edit) decides which controls are enabled, and updateForMode keeps the views
 * and menu items in step with it. Opening an existing hunt loads the group's area, members, prey
 * and HuntData asynchronously through chained callbacks, and each load starts the progress dialog.
 * Edits are buffered in lists such as addedUsers, removedUsers, newPrey and removedPrey and reach
 * the server only on save. Saving is a sequential chain: the group, then HuntData, the join code,
 * invites, member removals and finally prey, one item per callback. Child screens hand their
 * results back through shared singleton state objects and request codes, which onActivityResult
 * handles.
 */
package se.jalbemex.wehunt.handlehunt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import members.MemberRules;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.AnimalDataManager;
import se.jalbemex.wehunt.animals.AnimalDetailsActivity;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntData;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.joincode.JoinCodeHandler;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.newweather.HuntAreaWeatherManager;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.uicomponents.EditDateActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;
import se.jalbemex.wehunt.users.FindUsersActivity;
import se.jalbemex.wehunt.users.FindUsersFragment;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.HCEntityCache;

/**
 * The activity is its own delegate for several backends: it is passed to inviteMember and to
 * AnimalDataManager, and it registers itself as the keyboard visibility listener.
 */
public class EditHuntActivity extends AbstractWeHuntActivity implements AbstractWeHuntActivity.OnKeyboardVisibilityListener, DialogInterface.OnCancelListener, HCGroup.InviteMemberCompletionDelegate, AnimalDataManager.AnimalDataManagerDelegate {
	/**
	 * Status values used as UserDetailsRow's role. Each selects the label shown beside a member;
	 * USER_STATUS_NEW falls to the branch that shows no label.
	 */
	public static final int USER_STATUS_ACCEPTED = 1;
	public static final int USER_STATUS_WAITING = 2;
	public static final int USER_STATUS_REJECTED = 3;
	public static final int USER_STATUS_NEW = 4;
	
	// Modes
	public static final int MODE_NEW = 0;
	/**
	 * MODE_NEW is 0, and selectArea tests against that literal. Besides onCreate, only
	 * updateForMode writes the mode field.
	 */
	public static final int MODE_VIEW = 1;
	public static final int MODE_EDIT = 2;
	
	// Activity results
	public static final int DATE_ACTIVITY_RESULT = 10;
	/**
	 * Request codes for startActivityForResult, each with a branch in onActivityResult.
	 * SELECT_OBJECT_RESULT_HUNT_LEADER is the code selectAfterSearch uses for the after-search
	 * pick, while HUNT_LEADER_RESULT carries the hunt leader choice.
	 */
	public static final int SELECT_OBJECT_RESULT_AREA = 20;
	public static final int SELECT_OBJECT_RESULT_FIND_USERS = 30;
	public static final int SELECT_OBJECT_RESULT_ADD_PREY = 40;
	public static final int SELECT_OBJECT_RESULT_PREY_NOTE = 50;
	public static final int SELECT_OBJECT_RESULT_HUNT_LEADER = 60;
	public static final int HUNT_LEADER_RESULT = 70;
	
	// Model
	public HuntGroup huntGroup;
	/**
	 * For a new hunt the leader defaults to the current user; both save paths need it non-null.
	 * huntGroup above stays null for a new hunt until save creates it.
	 */
	public HCUser huntLeaderUser = null;
	public HCUser afterSearchUser = null;
	/**
	 * Holds the first HuntData whose parentId is the group; it carries the note. It is null until
	 * loadHuntData finds one or an edit save creates one.
	 */
	public HuntData huntData;
	public HuntAreaGroup huntArea = null;
	public Date startDate;
	public Date endDate;
	/**
	 * allPrey is the list shown on screen. newPrey holds entries not yet saved, removedPrey holds
	 * saved entries to delete on save, and existingPrey is computed at save time as allPrey minus
	 * the other two.
	 */
	public ArrayList<HuntableAnimal> allPrey;
	public ArrayList<HuntableAnimal> newPrey;
	public ArrayList<HuntableAnimal> existingPrey;
	public ArrayList<HuntableAnimal> removedPrey;
	
	// Users
	public List<HCUser> invitedUsers;
	/**
	 * The loadMembers chain fills these lists. invitedUsers receives the group's member list,
	 * rejectedUsers the invited users and memberUsers those who rejected, so refreshUserList
	 * labels them accepted, waiting and rejected. addedUsers and removedUsers are local edits
	 * applied on save.
	 */
	public List<HCUser> rejectedUsers;
	public List<HCUser> memberUsers;
	public ArrayList<HCUser> addedUsers;
	public List<HCUser> removedUsers;
	
	/**
	 * Stops loadMembers from starting a second chain while one runs. onMembersLoaded,
	 * retryUserLoad and cancelUserLoad clear it.
	 */
	public boolean membersLoading = false;
	
	// Controllers
	public List<Animal> animals;
	public County county;
	/**
	 * The area id read from the hunt group. onHuntAreaLoaded compares against it so that a result
	 * for another id is ignored.
	 */
	public String huntAreaGroupId;
	
	// Flags
	public boolean hasStarted = false;
	/**
	 * hasStarted above is true when the start is not after now. noAreaWarningShown limits
	 * onResume's no-area message to once per activity instance.
	 */
	public boolean noAreaWarningShown;
	/**
	 * Set when deletion succeeds, just before finish.
	 */
	public boolean huntDeleted = false;
	
	// Weather
	public List<WeatherData> weatherData;
	/**
	 * Created only when a new hunt opened for an area starts now. Its weather then sets the
	 * default end time.
	 */
	public HuntAreaWeatherManager weatherManager;
	
	// UI
	public int mode;
	public TextView startDateView;
	public TextView endDateView;
	public TextView huntAreaView;
	public ListView userListView;
	public TextView leaderView;
	public TextView afterSearchView;
	public ListView preyListView;
	public EditText noteEdit;
	public ImageView addPreyButton;
	public ImageView addUserButton;
	public UIUtils.BaseDetailsListAdapter preyAdapter;
	public UIUtils.BaseDetailsListAdapter userAdapter;
	public LinearLayout huntAreaRow;
	public LinearLayout huntLeaderRow;
	public LinearLayout afterSearchRow;
	public LinearLayout dateRow;
	public Button deleteHuntButton;
	public EditText nameEdit;

	public LinearLayout joinCodeLayout;
	public TextView joinCodeLabel;
	public TextView joinCodeMessage;
	public TextView joinCodeText;
	public Button createJoinCodeButton;
	public ProgressBar joinCodeProgress;
	public Button deleteJoinCodeButton;

	public Menu menu;
	public MenuItem editMenuItem;
	public MenuItem saveMenuItem;
	/**
	 * A join code generated while the hunt is still new. saveJoinCodeAndSendInvites attaches it to
	 * the group once the group exists.
	 */
	public String newJoinCode;
	/**
	 * The id of the group whose join code is loading. It blocks a second load for the same group
	 * until a callback clears it.
	 */
	public String loadedGroupId;
	
	/**
	 * The number of invites still waiting for inviteMemberCompleted, and whether any of them
	 * failed.
	 */
	public int pendingInviteCount;
	public boolean inviteFailed;
	
	/**
	 * Decides the mode from the intent, sets up the lists and views and, for an area entry,
	 * derives default dates. Every exit that keeps the activity open registers the keyboard
	 * listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_hunt);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Later steps read the current user for the leader default and manager checks, so the
		// screen closes when no user is signed in.
		if (SecurityManager.defaultSecurityManager().getUser() == null) {
			finish();
			return;
		}
		
		nameEdit = findViewById(R.id.nameEdit);
		
		// These lists are appended to later without null checks, so they are created before any
		// load starts.
		allPrey = new ArrayList<HuntableAnimal>();
		newPrey = new ArrayList<HuntableAnimal>();
		removedPrey = new ArrayList<HuntableAnimal>();
		
		addedUsers = new ArrayList<HCUser>();
		removedUsers= new ArrayList<HCUser>();

		joinCodeLayout = findViewById(R.id.joinCodeLayout);
		joinCodeLabel = findViewById(R.id.joinCodeLabel);
		joinCodeMessage = findViewById(R.id.joinCodeMessageText);
		joinCodeText = findViewById(R.id.joinCodeText);
		createJoinCodeButton = findViewById(R.id.createJoinCodeButton);
		deleteJoinCodeButton = findViewById(R.id.deleteJoinCodeButton);
		joinCodeProgress = findViewById(R.id.joinCodeProgressSpinner);
		noteEdit = findViewById(R.id.huntNoteEditText);
		
		findViews();
		
		Intent intent = getIntent();
		// A hunt_group_id extra opens an existing hunt in view mode. Without it the screen creates
		// a new hunt.
		String huntGroupId = intent.getStringExtra("hunt_group_id");
		
		if (huntGroupId != null) {
			mode = MODE_VIEW; 
			// The id is looked up among the user's hunt groups first, then among pending invites.
			// If neither matches, the screen closes.
			HuntGroup group = findHuntGroupById(huntGroupId);
			if (group == null) {
				group = findHuntGroupInvite(huntGroupId);
			}
			
			if (group == null) {
				finish();
				return;
			}
			
			loadHuntGroup(group);

		} else {
			// A new hunt has no join code yet, so only the label and the create button are shown.
			// This lets a code be generated before saving.
			mode = MODE_NEW;
			joinCodeText.setText("");
			joinCodeText.setVisibility(View.GONE);
			joinCodeProgress.setVisibility(View.GONE);
			joinCodeLayout.setVisibility(View.VISIBLE);
			createJoinCodeButton.setVisibility(View.VISIBLE);
			joinCodeLabel.setVisibility(View.VISIBLE);
			joinCodeMessage.setVisibility(View.GONE);
		}

		registerNotificationObservers();
		
		// Runs only for a new hunt. The current user becomes leader and the first entry of
		// invitedUsers, so the leader and after-search pickers have someone to offer.
		if (huntGroup == null) {
			huntLeaderUser = UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser());
			leaderView.setText(huntLeaderUser.getFullName(WeHuntApplication.getContext()));	
			
			invitedUsers = new ArrayList<HCUser>();
			invitedUsers.add(huntLeaderUser);
			refreshUserList();
		}
		
		// Applied before the optional area prefill. The menu may not exist yet, which is why
		// updateForMode null-checks its items and onCreateOptionsMenu calls it again.
		updateForMode(mode);
		// Reset here. The area branch below recomputes it from the start_date extra.
		hasStarted = false;
		
		// An area id extra, set by the startActivity overload that takes an area and a date,
		// preselects the area and derives the dates.
		String huntAreaGroupId = intent.getStringExtra("huntarea_group_id");
		if (huntAreaGroupId != null) {
			HuntAreaGroup foundArea = null;
			for (HuntAreaGroup group : HuntDataManager.sharedInstance().getHuntAreaGroups()) {
				// Only areas the user is a member of are accepted.
				if (group.isMember() && group.getEntityId().equals(huntAreaGroupId)) {
					foundArea = group;
					break;
				}
			}
			
			// No matching hunt area: the dates are left unset
			if (foundArea == null) {
				// This early exit still registers the keyboard listener, as the normal path does
				// at the end.
				setKeyboardVisibilityListener(this);
				return;
			}
			
			huntArea = foundArea;
			nameEdit.setText(huntArea.getName(this));
			huntAreaView.setText(huntArea.getName(this));
			// The area row is hidden, so the area cannot be changed from this entry.
			huntAreaRow.setVisibility(View.GONE);
			
			// A missing start_date defaults to now, which leads into the starts-now branch below.
			long startDateMilliseconds = intent.getLongExtra("start_date", Calendar.getInstance().getTimeInMillis());
			Date sDate = new Date(startDateMilliseconds);
			// A start that is not after the current time counts as started. In that case the dates
			// come from the weather instead of the given day.
			boolean isInFuture = sDate.after(Calendar.getInstance().getTime());
			hasStarted = !isInFuture;
			if (!isInFuture) {
				weatherManager = new HuntAreaWeatherManager(huntAreaGroupId);
				startProgressDialog(null, getString(R.string.general_loading));
				
				// The hunt starts now, so the weather is used to set the hunt start and end time 
				NSNotificationCenter.defaultCenter().removeObserver(this, "handleWeatherChangedNotification", null);
				// A weather change triggers handleWeatherChangedNotification. The direct call
				// after update() fills both dates at once from whatever weather data is already
				// there.
				NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeatherChangedNotification", new Class[]{NSNotification.class}), "WeatherManagerWeatherChanged", weatherManager);
				weatherManager.update();
				handleWeatherChangedNotification(null);
			} else { // A hunt on a later date starts at noon
				// For a later day the hunt starts at 12:00:00 local time on that date and ends one
				// hour later, at 13:00:00.
				sDate.setHours(12);
				sDate.setMinutes(0);
				sDate.setSeconds(0);
				startDate = sDate;
				endDate = new Date(startDate.getTime() + 3600 * 1000); // Default to one hour from start
				java.text.DateFormat df = DateUtils.getDateFormat();
				startDateView.setText(df.format(startDate));
				endDateView.setText(df.format(endDate));
			}			
		}

		setKeyboardVisibilityListener(this);
	}
	
	/**
	 * Returns null when the data manager holds no hunt group with this id. onCreate then tries the
	 * invites.
	 */
	public final HuntGroup findHuntGroupById(String id) {
		// id could belong to a hunt group or invite
		return HuntDataManager.sharedInstance().getHuntGroupWithId(id);
	}
	
	/**
	 * Scans the pending invites linearly by entity id and returns null when none matches.
	 */
	public final HuntGroup findHuntGroupInvite(String id) {
		List<HuntGroup> huntGroupInvites = HuntDataManager.sharedInstance().getHuntGroupInvites();

		for (HuntGroup group : huntGroupInvites) {
			if (group.getEntityId().equals(id)) {
				return group;
			}
		}
		
		return null;
	}
	
	/**
	 * Observers are removed before huntGroup is replaced and added again afterwards. A fresh
	 * HuntGroup receives the data through copyDataFrom, so huntGroup is a separate object from the
	 * data manager's instance.
	 */
	public final void loadHuntGroup(HuntGroup group) {
		unregisterGroupObservers();
		huntGroup = HuntGroup.create();
		huntGroup.copyDataFrom(group);
		
		registerGroupObservers();
		populateHuntDetails();
	}
	
	/**
	 * Shows the loaded HuntData note. When no HuntData exists, the field is cleared.
	 */
	public final void updateNoteText() {
		if (noteEdit != null && huntData != null) {
			noteEdit.setText(huntData.getNote());
			return;
		}
		if (noteEdit != null) {
			noteEdit.setText(null);
		}
	}
	
	/**
	 * Resets the prey state to the loaded prey: everything counts as already saved and nothing is
	 * pending. Rows are built without remove buttons, and updateForMode rebuilds them editable in
	 * edit mode.
	 */
	public final void populatePrey(List<HuntableAnimal> prey) {
		allPrey.clear();
		newPrey.clear();
		removedPrey.clear();
		
		if (prey != null) {
			for (HuntableAnimal animal : prey) {
				allPrey.add(animal);
			}
		}
		
		refreshPreyList(false);
	}
	
	/**
	 * Binds the views and creates both list adapters. It must run before anything that refreshes
	 * the user or prey list.
	 */
	public final void findViews() {
		startDateView = (TextView)findViewById(R.id.startDateTextView);
		endDateView = (TextView)findViewById(R.id.endDateTextView);
		huntAreaView = (TextView)findViewById(R.id.huntAreaTextView);
		leaderView = (TextView)findViewById(R.id.huntLeaderTextView);
		afterSearchView = (TextView)findViewById(R.id.afterSearchTextView);
		dateRow = (LinearLayout)findViewById(R.id.editHuntDateRow);
		// The date row opens the date editor only in new or edit mode.
		dateRow.setOnClickListener(view -> {
			if (MODE_VIEW == EditHuntActivity.this.mode)
				return;
			if (MODE_NEW == EditHuntActivity.this.mode || MODE_EDIT == EditHuntActivity.this.mode)
				openDateEditor();
		});
		huntAreaRow = (LinearLayout)findViewById(R.id.editHuntAreaRow);
		huntLeaderRow = (LinearLayout)findViewById(R.id.editHuntLeaderRow);
		afterSearchRow = (LinearLayout)findViewById(R.id.editHuntAfterSearchRow);
		addUserButton = (ImageView)findViewById(R.id.addUserButton);
		
		userListView = (ListView)findViewById(R.id.userList);
		userAdapter = new UIUtils.BaseDetailsListAdapter(this);
		userListView.setAdapter(userAdapter);
		
		addPreyButton = (ImageView)findViewById(R.id.addPreyButton);
		
		preyListView = (ListView)findViewById(R.id.preyList);
		preyAdapter = new UIUtils.BaseDetailsListAdapter(this);
		preyListView.setAdapter(preyAdapter);
		preyListView.setItemsCanFocus(true);

		// A row click goes through onPreyItemClicked to the row's own handleSelection, which acts
		// by mode.
		preyListView.setOnItemClickListener((adapterView, view, i, l) -> EditHuntActivity.this.onPreyItemClicked(adapterView, view, i, l));
		deleteHuntButton = (Button)findViewById(R.id.deleteHuntButton);
		// Hidden here; only updateForMode in edit mode shows it.
		deleteHuntButton.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds every user row from the four lists, in the order invited, rejected, member, added.
	 * The list height is then recomputed from its children.
	 */
	private void refreshUserList() {
		UIUtils.BaseDetailsListAdapter adapter = userAdapter;
		adapter.clearRows();
		
		if (invitedUsers != null) {
			for (HCUser user : invitedUsers) {
				// A remove button appears only in edit mode, only for a hunt manager, and never
				// for a user that MemberRules marks non-removable.
				boolean removable = (mode == MODE_EDIT && isHuntManager(SecurityManager.defaultSecurityManager().getUser()) && !MemberRules.isNonRemovable(user.getEntityId()));
				adapter.addRow(new UserDetailsRow(this, user, removable, USER_STATUS_ACCEPTED));
			}
		}
		
		if (rejectedUsers != null) {
			for (HCUser user : rejectedUsers) {
				boolean removable = (mode == MODE_EDIT && isHuntManager(SecurityManager.defaultSecurityManager().getUser()) && !MemberRules.isNonRemovable(user.getEntityId()));
				adapter.addRow(new UserDetailsRow(this, user, removable, USER_STATUS_WAITING));
			}
		}
		
		// memberUsers entries are never removable and carry the rejected label.
		if (memberUsers != null) {
			for (HCUser user : memberUsers) {
				adapter.addRow(new UserDetailsRow(this, user, false, USER_STATUS_REJECTED));
			}
		}
		
		// Users added in this session are always removable and show no status label.
		for (HCUser user : addedUsers) {
			adapter.addRow(new UserDetailsRow(this, user, true, USER_STATUS_NEW));
		}
		
		userListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		UIUtils.setListViewHeightBasedOnChildren(userListView);
	}
	
	/**
	 * Users already on the server (in the invited or rejected lists) are queued in removedUsers
	 * for removeNextMember. A user added only in this session is dropped outright, and the
	 * after-search pick and leader are reset if they pointed at that user.
	 */
	private void deleteMember(HCUser user) {
		if (invitedUsers.contains(user)) {
			invitedUsers.remove(user);
			removedUsers.add(user);
		} else if (addedUsers.contains(user)) {
			addedUsers.remove(user);
			if (afterSearchUser != null && afterSearchUser.equals(user)) {
				afterSearchUser = null;
				afterSearchView.setText("");
			}
			// A removed leader falls back to the current user
			if (huntLeaderUser != null && huntLeaderUser.equals(user)) {
				huntLeaderUser = UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser());
				leaderView.setText(huntLeaderUser.getFullName(WeHuntApplication.getContext()));
			}
		} else if (rejectedUsers.contains(user)) {
			rejectedUsers.remove(user);
			removedUsers.add(user);
		}
		refreshUserList();
	}
	
	/**
	 * enabled decides whether each prey row shows its remove button.
	 */
	public final void refreshPreyList(boolean enabled) {
		preyAdapter.clearRows();
		if (allPrey != null) {
			for (HuntableAnimal animal : allPrey) 
				preyAdapter.addRow(new PreyDetailsRow(this, animal, enabled));
		}
		preyAdapter.notifyDataSetChanged();
		UIUtils.setListViewHeightBasedOnChildren(preyListView);
	}
	
	/**
	 * All known users go to FindUsersState as existing users, together with the area, before the
	 * search opens. The results come back in onActivityResult through the entity cache.
	 */
	public void addMember(View view) {
		// Here's the thing. We want to show the invited, rejected and current members too 
		ArrayList<HCUser> existingUsers = new ArrayList<HCUser>();
		if (invitedUsers != null) {
			for (HCUser user : invitedUsers)
				existingUsers.add(user);
		}
		
		if (rejectedUsers != null) {
			for (HCUser user : rejectedUsers)
				existingUsers.add(user);
		}
		
		if (memberUsers != null) {
			for (HCUser user : memberUsers) 
				existingUsers.add(user);
		}
		
		for (HCUser user : addedUsers)
			existingUsers.add(user);
		
		Intent intent = new Intent(this, FindUsersActivity.class);
		FindUsersFragment.FindUsersState.setExistingUsers(existingUsers);
		FindUsersFragment.FindUsersState.setHuntAreaGroup(huntArea);
		startActivityForResult(intent, SELECT_OBJECT_RESULT_FIND_USERS);
	}
	
	/**
	 * The prey picker works from the area and the period, so both must be set first; otherwise a
	 * message is shown.
	 */
	public void addPrey(View view) {
		if (huntArea == null || startDate == null || endDate == null) {
			UIUtils.showMessage(R.string.edithunt_selecthuntareaanddate, this);
			return;
		}
		
		Intent intent = new Intent(this.getApplicationContext(), AddHuntableAnimalsActivity.class);
		AddHuntableAnimalsActivity.AddHuntableAnimalsActivityState state = AddHuntableAnimalsActivity.AddHuntableAnimalsActivityState.instance();
		state.setStartDate(startDate);
		state.setEndDate(endDate);
		state.setHuntAreaGroup(huntArea);
		
		// Copy the prey into plain animals
		ArrayList<Animal> animalList = new ArrayList<Animal>(allPrey.size());
		for (HuntableAnimal animal : allPrey) {
			Animal a = new Animal();
			a.setAnimalId(animal.getAnimalId());
			a.setCategory(animal.getCategory());
			a.setName(animal.getName());
			animalList.add(a);
		}
		state.setAnimals(animalList);
		
		startActivityForResult(intent, SELECT_OBJECT_RESULT_ADD_PREY);
	}
	
	/**
	 * Dispatches on the request code. Most pickers return their choice through shared singleton
	 * state rather than the intent, and that state is cleared afterwards so a stale selection does
	 * not reach the next picker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Both dates come back as strings in DateUtils' format and are parsed separately. If one
		// string fails to parse, that field keeps its previous Date.
		if (requestCode == DATE_ACTIVITY_RESULT) {
			if (resultCode == RESULT_OK) {
				try {
					String beginDate = intent.getStringExtra("begin_date");
					String endDate = intent.getStringExtra("end_date");
					
					// Was the date set before now?
					try {
						startDate = DateUtils.getDateFormat().parse(beginDate);
						Date now = Calendar.getInstance().getTime();
						boolean isInFuture = startDate.after(now);
						// Recomputed from the new start. For example, a start of 09:00 while it is
						// now 10:00 gives hasStarted true, and the save item reads Start.
						hasStarted = !isInFuture;
						updateSaveMenuTitle(); 
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					try {
						this.endDate = DateUtils.getDateFormat().parse(endDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
							
					startDateView.setText(beginDate);
					endDateView.setText(endDate);
					
					// A notice is shown when prey rows already exist.
					if (preyAdapter.getCount() > 0) {
						UIUtils.showMessage(R.string.edithunt_clearedatechanged, this);
					}
				} catch (Exception ex) {
				}
				return;
			}
		}
		
		try {
			if (requestCode == SELECT_OBJECT_RESULT_AREA) {
				if (resultCode == RESULT_OK) {
					huntArea = (HuntAreaGroup)SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
					if (huntArea != null) {
						huntAreaView.setText(huntArea.getName(this));
						// The area name fills the hunt name only while the name is empty, so a
						// name the user typed is kept.
						if (nameEdit.getText().toString().equals(""))
							nameEdit.setText(huntArea.getName(this));
						getSupportActionBar().setTitle(huntArea.getName(this));
					}
					
					if (preyAdapter.getCount() > 0) {
						UIUtils.showMessage(R.string.edithunt_clearedatechanged, this);
					}
				}
				// The shared picker state is reset whether or not a choice was made.
				SelectObjectActivity.SelectObjectState.instance().setObjects(null);
				SelectObjectActivity.SelectObjectState.instance().setSelectedObject(null);
			} else if (requestCode == SELECT_OBJECT_RESULT_FIND_USERS) {
				if (resultCode == RESULT_OK) {
					// Search results are read from the entity cache under findusers_searchresult.
					// Users already in addedUsers or invitedUsers are skipped.
					ArrayList<HCEntity> foundUsers = HCEntityCache.instance().getCachedEntitesForKey("findusers_searchresult");
					if (foundUsers != null) {
						for (HCEntity user : foundUsers) {
							if (!addedUsers.contains(user) && !invitedUsers.contains(user)) {
								addedUsers.add((HCUser)user);
								userAdapter.addRow(new UserDetailsRow(this, (HCUser)user, true, USER_STATUS_NEW));
							}
						}
						
						userAdapter.notifyDataSetChanged();
						UIUtils.setListViewHeightBasedOnChildren(userListView);
						
						// refreshUserList then rebuilds all rows from the lists, including the
						// rows just appended.
						refreshUserList();
					}
				}
			} else if (requestCode == SELECT_OBJECT_RESULT_ADD_PREY) {
				if (resultCode == RESULT_OK) {
					// Each returned animal becomes a new prey entry and is only saved when the
					// hunt is saved.
					List<Animal> fetchedAnimals = AddHuntableAnimalsActivity.AddHuntableAnimalsActivityState.instance().getAnimals();
					for (Animal animal : fetchedAnimals) {
						HuntableAnimal hunAnimal = HuntableAnimal.createFromAnimal(animal);
						allPrey.add(hunAnimal);
						newPrey.add(hunAnimal);
					}
					
					refreshPreyList(true);
				}
			} else if (requestCode == SELECT_OBJECT_RESULT_PREY_NOTE) {
				if (resultCode == RESULT_OK) {
					// The note screen returns note and animalId. An empty note is stored as null,
					// and only the first prey with that id is updated.
					String note = intent.getStringExtra("note");
					if (note != null) {
						String animalId = intent.getStringExtra("animalId");

						for (HuntableAnimal prey : allPrey) {
							String preyId = prey.getAnimalId();
							if (preyId != null && preyId.equals(animalId)) {
								prey.setNote(note.length() == 0 ? null : note);
								break;
							}
						}
						
						refreshPreyList(true);						
					}
				}
			} else if (requestCode == SELECT_OBJECT_RESULT_HUNT_LEADER) {
				if (resultCode == RESULT_OK) {
					// This branch serves selectAfterSearch. A null selection, allowed by
					// toggleOnOff, clears the after-search user.
					HCUser user = (HCUser)SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
					this.afterSearchUser = user;
					
					afterSearchView.setText(user != null ? user.getFullName(WeHuntApplication.getContext()) : "");
				}
				SelectObjectActivity.SelectObjectState.instance().setObjects(null);
				SelectObjectActivity.SelectObjectState.instance().setSelectedObject(null);
			} else if (requestCode == HUNT_LEADER_RESULT) {
				// A null selection keeps the current leader.
				if (resultCode == RESULT_OK && SelectObjectActivity.SelectObjectState.instance().getSelectedObject() != null) {
					HCUser user = (HCUser)SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
					huntLeaderUser = user;
					leaderView.setText(user.getFullName(WeHuntApplication.getContext()));
				}
				SelectObjectActivity.SelectObjectState.instance().setObjects(null);
				SelectObjectActivity.SelectObjectState.instance().setSelectedObject(null);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Populates hunt details according to the current huntGroup
	 */
	private void populateHuntDetails() {	
		// Runs on load and again after every group or metadata update notification.
		getSupportActionBar().setTitle(huntGroup.getName(this));
		nameEdit.setText(huntGroup.getName(this));
		startDate = huntGroup.getStartDate();
		endDate = huntGroup.getEndDate();
		
		if (startDate != null) {
			java.text.DateFormat df = DateUtils.getDateFormat();
			startDateView.setText(df.format(startDate));
		}
		
		if (endDate != null) {
			java.text.DateFormat df = DateUtils.getDateFormat();
			endDateView.setText(df.format(endDate));
		}
		
		// The area is looked up by id among the locally known area groups.
		huntAreaGroupId = huntGroup.getHuntAreaGroupId();

		List<HuntAreaGroup> huntAreaGroups = HuntDataManager.sharedInstance().getHuntAreaGroups();
		for (HuntAreaGroup g : huntAreaGroups) {
			if (g.getEntityId().equals(huntAreaGroupId)) {
				huntArea = g;
				huntAreaView.setText(huntArea.getName(this));
				break;
			}
		}
		
		// When the area is not known locally, the hunt's name fills the area field until
		// HCGroup.loadById returns. onHuntAreaLoaded then replaces it with the area's own name.
		if (huntArea == null) {
			huntAreaView.setText(huntGroup.getName(this));
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

			HCGroup.loadById(huntAreaGroupId, options, (entity, success) ->
					EditHuntActivity.this.onHuntAreaLoaded(entity, success),
					(id, err) -> EditHuntActivity.this.onHuntAreaLoadFailed(id, err));
			startProgressDialog(null, getString(R.string.general_loading), null);
		}
		
		// Members, prey and HuntData load independently of each other. Each load starts the
		// progress dialog, and its callback dismisses it.
		loadMembers();
		loadHuntableAnimals();
		loadHuntData();
		
		User user = SecurityManager.defaultSecurityManager().getUser();
		
		// Only the creator or the hunt leader loads the join code, starting the retry count at 0.
		if (isHuntManager(user))
			loadJoinCode(huntGroup, 0);

	}
	
	/**
	 * Starts a three-step chain: members, then invited users, then rejected users, each request
	 * sent from the previous callback. The edit item stays disabled while the chain runs.
	 */
	public final void loadMembers() {
		if (membersLoading == false) {
			membersLoading = true;
			if (editMenuItem != null) {
				editMenuItem.setEnabled(false);
			}
			startProgressDialog(null, getString(R.string.general_loading));
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
			// onUsersLoadedForSave receives the member list and passes it on to loadInvitedUsers.
			huntGroup.loadMembersWithOptions(options, (group, users, error) -> EditHuntActivity.this.onUsersLoadedForSave(group, users, error));
		}
	}
	
	/**
	 * Load all the potential hunt animals that can be found in this county on the provided
	 * date. Execution will continue when the callback huntableAnimalsLoaded is called.
	 */
	private void loadHuntableAnimalsForCounty() {
		// Needs huntArea and startDate to be set. An area with no county id, or an id that County
		// does not know, shows a message and loads nothing.
		String countyId = huntArea.getCounty();
		if (countyId == null) {
			UIUtils.showMessage(R.string.huntareas_countynotdetected, this);
			return;
		}
				
		county = County.getCountyById(countyId);
		
		if (county == null) {
			UIUtils.showMessage(R.string.huntareas_countynotdetected, this);
			return;
		}
		
		startProgressDialog(null, getString(R.string.general_loading));
		// Results arrive through this activity's AnimalDataManagerDelegate methods.
		AnimalDataManager.instance().loadAnimalsForCounty(county, startDate, this);
	}
	
	@Override
	public void huntableAnimalsLoaded(List<Animal> animals, County county, Date date) {
		this.animals = animals;
		
		// Sort by name
		if (animals != null) {
			// The comparison ignores case. lhs and rhs must both have a name.
			Collections.sort(animals, (lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));
			
			// Add everything that's a mammal
			for (Animal animal : animals) {
				// The two passes order the prey as all mammals and then all birds, each
				// alphabetical from the sort. Animals of any other category are left out, and
				// every added entry also goes into newPrey.
				if (animal.getCategory().equals("mammal")) {
					HuntableAnimal hunAnimal = HuntableAnimal.createFromAnimal(animal);
					allPrey.add(hunAnimal);
					newPrey.add(hunAnimal);
				}
			}
			// Add also all birds
			for (Animal animal : animals) {
				if (animal.getCategory().equals("bird")) {
					HuntableAnimal hunAnimal = HuntableAnimal.createFromAnimal(animal);
					allPrey.add(hunAnimal);
					newPrey.add(hunAnimal);
				}
			}	
			
			// Rows are editable because these entries are unsaved additions.
			refreshPreyList(true);
		}
		
		dismissProgressDialog();
	}
	
	@Override
	public void huntableAnimalsLoadFailedWithError(Error error, County county, Date date) {
	}
	
	/**
	 * Asks the date screen for a start and end date-time pair, prefilled in DateUtils' format.
	 * hunt_started tells it the group is already running.
	 */
	public final void openDateEditor() {
		Intent intent = new Intent(this, EditDateActivity.class);
		intent.putExtra("datemode", "double");	// double date
		intent.putExtra("dateformat", "datetime");
		if (startDate != null)
			intent.putExtra("begin_date", DateUtils.getDateFormat().format(startDate));
		if (endDate != null)
			intent.putExtra("end_date", DateUtils.getDateFormat().format(endDate));
		if (huntGroup != null && huntGroup.isStarted())
			intent.putExtra("hunt_started", true);
		startActivityForResult(intent, DATE_ACTIVITY_RESULT);
	}
	
	/**
	 * Returns false for a new hunt or when no user is signed in. Otherwise it compares the user id
	 * with the group's createdBy.
	 */
	public final boolean isCurrentUserCreator() {
		if (huntGroup == null)
			return false;
		
		Entity user = SecurityManager.defaultSecurityManager().getUser();
		return user != null && user.getEntityId().equals(huntGroup.getCreatedBy()); 
	}
    
	/**
	 * Select an area prior to creating new
	 * @param view
	 */
	public void selectArea(View view) {
		// Mode 0 is MODE_NEW, so an area can only be picked for a new hunt. Only areas where the
		// user is a member are offered, with the current area preselected.
		if (mode == 0) {
			Intent intent = new Intent(this, SelectObjectActivity.class);
			intent.putExtra("title", this.getResources().getString(R.string.edithunt_huntarea));
			SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();
			ArrayList<Object> objects = new ArrayList<Object>();
			if (HuntDataManager.sharedInstance().getHuntAreaGroups() != null) {
				for (HuntAreaGroup group : HuntDataManager.sharedInstance().getHuntAreaGroups()) {
					if (group.isMember())
						objects.add(group);
				}
			}
			state.setObjects(objects);
			state.setSelectedObject(huntArea);
			startActivityForResult(intent, SELECT_OBJECT_RESULT_AREA);
		}
	}
	
	/**
	 * Offered in new mode, or in edit mode once invitedUsers has entries. The candidates are the
	 * invited, rejected and newly added users, with the current leader preselected.
	 */
	public void selectHuntLeader(View view) {
		if (mode == MODE_NEW || (mode == MODE_EDIT && invitedUsers != null && invitedUsers.size() > 0)) {
			Intent intent = new Intent(this, SelectObjectActivity.class);
			intent.putExtra("title", this.getResources().getString(R.string.edithunt_huntleader));
			// toggleOnOff lets the picker return no selection. The HUNT_LEADER_RESULT branch then
			// keeps the old leader.
			intent.putExtra("toggleOnOff", true);
			SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();
			ArrayList<Object> objects = new ArrayList<Object>();
			objects.addAll(invitedUsers);
			
			if (rejectedUsers != null)
				objects.addAll(rejectedUsers);
			
			if (addedUsers != null)
				objects.addAll(addedUsers);
			
			state.setObjects(objects);
			if (huntLeaderUser != null)
				state.setSelectedObject(huntLeaderUser);
			startActivityForResult(intent, HUNT_LEADER_RESULT);
		}
	}
	
	/**
	 * Uses the same candidates as the leader picker, but returns under
	 * SELECT_OBJECT_RESULT_HUNT_LEADER. There, an empty selection removes the after-search user.
	 */
	public void selectAfterSearch(View view) {
		if (mode == MODE_NEW || (mode == MODE_EDIT && invitedUsers != null && invitedUsers.size() > 0)) {
			Intent intent = new Intent(this, SelectObjectActivity.class);
			intent.putExtra("title", this.getResources().getString(R.string.general_aftersearch));
			intent.putExtra("toggleOnOff", true);
			SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();
			
			ArrayList<Object> objects = new ArrayList<Object>();
			objects.addAll(invitedUsers);
			
			if (rejectedUsers != null)
				objects.addAll(rejectedUsers);
			
			if (addedUsers != null)
				objects.addAll(addedUsers);
			
			state.setObjects(objects);
			if (afterSearchUser != null)
				state.setSelectedObject(afterSearchUser);
			startActivityForResult(intent, SELECT_OBJECT_RESULT_HUNT_LEADER);
		}
	}
	
	/**
	 * The last step of the member chain. It clears the loading flag, re-enables the edit item when
	 * the subscription has createHunt, stores the list in memberUsers, and updates the leaders and
	 * rows.
	 */
	public final void onMembersLoaded(List<HCUser> members) {
		this.membersLoading = false;
		if (editMenuItem != null) {
			SubscriptionManager.instance().getCurrentSubscription((subscription -> EditHuntActivity.this.enableEditItem(subscription)));
		}
		
		this.memberUsers = members;
		
		updateLeaders();
	}
	
	/**
	 * Picks the hunt leader and the after search user among the loaded users
	 */
	public final void updateLeaders() {
		if (invitedUsers != null) {
			String huntLeaderUserId = huntGroup.getHuntLeaderUserId();
			// Without a stored leader id, the creator counts as leader.
			if (huntLeaderUserId == null) {
				huntLeaderUserId = huntGroup.getCreatedBy();
			}
			String afterSearchUserId = huntGroup.getAfterSearchUserId();
			
			// The leader and after-search user are matched by id among invitedUsers and
			// rejectedUsers only.
			ArrayList<HCUser> users = new ArrayList<HCUser>();
			users.addAll(invitedUsers);
			if (rejectedUsers != null)
				users.addAll(rejectedUsers);
			
			for (HCUser user : users) {
				if (user.getEntityId().equals(huntLeaderUserId)) {
					huntLeaderUser = user;
					leaderView.setText(user.getFullName(WeHuntApplication.getContext()));
				}
				if (user.getEntityId().equals(afterSearchUserId)) {
					afterSearchUser = user;
					afterSearchView.setText(user.getFullName(WeHuntApplication.getContext()));
				}
			}
		}
		
		refreshUserList();
	}
	
	/**
	 * The second chain step. The list received here is passed to loadRejectedUsers; on error the
	 * retry dialog is shown.
	 */
	public final void onInvitedUsersLoaded(HCGroup group, List<HCUser> memberUsers, Error error) {
		if (error == null) {
			loadRejectedUsers(memberUsers);
			dismissProgressDialog();
		} else {
			handleUserLoadFailed();
			dismissProgressDialog();
		}
	}
	
	/**
	 * The third chain step. The list received here becomes memberUsers through onMembersLoaded.
	 */
	public final void onRejectedUsersLoaded(HCGroup group, List<HCUser> rejectedMembers, Error error) {
		if (error == null) {
			onMembersLoaded(rejectedMembers);
		} else {
			handleUserLoadFailed();
		}
		
		dismissProgressDialog();
	}

	/**
	 * Reached from onMembersLoaded only when editMenuItem exists. It enables the item when the
	 * createHunt feature is present.
	 */
	public final void enableEditItem(Subscription subscription) {
		if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.createHunt)) {
			editMenuItem.setEnabled(true);
		}
	}
	
	/**
	 * Shows a non-cancelable prompt offering retry or cancel. show() is wrapped because
	 * BadTokenException is thrown when the activity's window is no longer valid.
	 */
	public void handleUserLoadFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.edithunt_memberloadfailed).setCancelable(false).setPositiveButton(R.string.general_tryagain, (dialog, which) -> EditHuntActivity.this.retryUserLoad(dialog, which)).setNegativeButton(R.string.general_cancel, (dialog, which) -> EditHuntActivity.this.cancelUserLoad(dialog, which));
		
		Dialog alert = builder.create();
		
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}
	
	/**
	 * The user chose to retry loading the users 
	 */
	public final void retryUserLoad(DialogInterface dialog, int id) {
		// The flag is cleared first; otherwise loadMembers would ignore the new request.
		membersLoading = false;
		loadMembers();
	}
	
	/**
	 * Giving up hides the edit item and tells the user the members were not loaded.
	 */
	public final void cancelUserLoad(DialogInterface dialog, int id) {
		dialog.cancel();
		membersLoading = false;
		editMenuItem.setVisible(false);
		UIUtils.showMessage(R.string.edithunt_membersnotloaded, this);
	}
	
	
	/**
	 * Loads the users that were invited.
	 * 
	 */
	private void loadInvitedUsers(List<HCUser> rejectedUsers) {
		// The parameter, which is the list from the first step, is stored in invitedUsers before
		// the invited-users request is sent.
		this.invitedUsers = rejectedUsers;
		startProgressDialog(null, getString(R.string.general_loading));
		EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

		huntGroup.loadInvitedUsersWithOptions(options, (enttiy, users, error) -> EditHuntActivity.this.onInvitedUsersLoaded(enttiy, users, error));
	}
	
	/**
	 * Loads the users that rejected the invite.
	 * 
	 */
	public final void loadRejectedUsers(List<HCUser> users) {
		// Stores the previous step's list in rejectedUsers, then requests the users that rejected
		// the invite.
		this.rejectedUsers = users;
		startProgressDialog(null, getString(R.string.general_loading));
		EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

		huntGroup.loadUsersThatRejectedInviteWithOptions(options, (group, rejectedMembers, error) -> EditHuntActivity.this.onRejectedUsersLoaded(group, rejectedMembers, error));
	}
	
	public final void onHuntAreaLoaded(HCEntity group, boolean success) {
		dismissProgressDialog();
		
		HCGroup hcGroup = (HCGroup)group;
		// Ignores failures and results for any id other than huntAreaGroupId.
		if (success && hcGroup.getEntityId().equals(huntAreaGroupId)) {
			// loadById builds a plain HCGroup, so the area is rebuilt from its data.
			huntArea = new HuntAreaGroup(hcGroup.getJSONData());
			huntAreaView.setText(huntArea.getName(this));
		}
	}
	
	public final void onHuntAreaLoadFailed(String id, Error error) {
		dismissProgressDialog();
	}

	/**
	 * A menu callback. Without createHunt, both the edit and save items are disabled.
	 */
	public final void disableItemsWithoutFeature(Subscription subscription) {
		if (!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.createHunt)) {
			editMenuItem.setEnabled(false);
			saveMenuItem.setEnabled(false);
		}
	}
	
	/**
	 * The save item reads Start while hasStarted is true, otherwise Save.
	 */
	public final void updateSaveMenuTitle() {
		if (hasStarted) {
			saveMenuItem.setTitle(R.string.general_start);
		} else {
			saveMenuItem.setTitle(R.string.general_save);
		}
	}
	
	/**
	 * A manager is the group's creator or its stored hunt leader. The result is false for a new
	 * hunt with no group, or when the user is null.
	 */
	public final boolean isHuntManager(User user) {
		return (user != null 
			&& huntGroup != null 
			&& (user.getEntityId().equals(huntGroup.getCreatedBy()) || (huntGroup.getHuntLeaderUserId() != null && user.getEntityId().equals(huntGroup.getHuntLeaderUserId()))));
	}
	
	/**
	 * Runs on subscription changes. When createHunt is available it enables both items and
	 * reapplies the mode so their visibility matches.
	 */
	public final void updateMenuForSubscription() {
		if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.createHunt)) {
			if (editMenuItem != null)
				editMenuItem.setEnabled(true);
			if (saveMenuItem != null)
				saveMenuItem.setEnabled(true);
			updateForMode(mode);
		}
	}
	
	/**
	 * Sets the enabled state, row backgrounds, button visibility and menu items for the given
	 * mode, then stores the mode. Menu items may still be null before onCreateOptionsMenu, which
	 * calls this again.
	 */
	private void updateForMode(int mode) {
		User user = SecurityManager.defaultSecurityManager().getUser();
		
		if (mode == MODE_EDIT) { // Edit
			nameEdit.setEnabled(true);
			getSupportActionBar().setTitle(R.string.general_edit);
			if (editMenuItem != null)
				editMenuItem.setVisible(false);
			if (saveMenuItem != null)
				saveMenuItem.setVisible(true);	

			dateRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			afterSearchRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			huntLeaderRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			huntAreaRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			addPreyButton.setVisibility(View.VISIBLE);
			addUserButton.setVisibility(View.VISIBLE);
			deleteHuntButton.setVisibility(View.VISIBLE);
			
			noteEdit.setEnabled(true);
			
			refreshPreyList(true);
			
			this.mode = MODE_EDIT;
			
		} else if (mode == MODE_VIEW) { // View
			nameEdit.setEnabled(false);
			if (editMenuItem != null)
				editMenuItem.setVisible(isHuntManager(user));
			if (saveMenuItem != null)
				saveMenuItem.setVisible(false);	

			dateRow.setBackgroundResource(R.drawable.chat_bubble_unselectable_bg);
			afterSearchRow.setBackgroundResource(R.drawable.chat_bubble_unselectable_bg);
			huntLeaderRow.setBackgroundResource(R.drawable.chat_bubble_unselectable_bg);
			huntAreaRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			addPreyButton.setVisibility(View.GONE);
			addUserButton.setVisibility(View.GONE);
			deleteHuntButton.setVisibility(View.GONE);
			
			noteEdit.setEnabled(false);
			
			// View mode reads huntGroup's name, so it must only be entered once a group is loaded.
			getSupportActionBar().setTitle(huntGroup.getName(this));
			refreshPreyList(false);
			this.mode = MODE_VIEW;
			
		} else if (mode == MODE_NEW) { // New
			nameEdit.setEnabled(true);
			if (editMenuItem != null)
				editMenuItem.setVisible(false);
			if (saveMenuItem != null)
				saveMenuItem.setVisible(true);
			
			dateRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			afterSearchRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			huntLeaderRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			huntAreaRow.setBackgroundResource(R.drawable.chat_bubble_selectable_bg);
			
			// The title differs for a new hunt whose start is already reached.
			if (hasStarted) {
				getSupportActionBar().setTitle(R.string.edithunt_huntedit);
			} else {
				getSupportActionBar().setTitle(R.string.edithunt_huntnew);
			}
			
			addUserButton.setVisibility(View.VISIBLE);
			deleteHuntButton.setVisibility(View.GONE);
			noteEdit.setEnabled(true);
			this.mode = MODE_NEW;
			
			refreshPreyList(true);
		}
	}
	
	/**
	 * Queries HuntData objects whose parentId is this group. The huntDatas list is captured for
	 * the callback, which keeps the first match.
	 */
	public final void loadHuntData() {
		HCQuery<HuntData> query = new HCQuery<HuntData>("objects", "HuntData");
		query.wherePropertyEqualToValue("parentId", huntGroup.getEntityId());
		final ArrayList<HuntData> huntDatas = new ArrayList<HuntData>();
		EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

		startProgressDialog(null, getString(R.string.general_loading));
		query.executeWithOptions(HuntData.class, options, (query1, entities, result) -> EditHuntActivity.this.onHuntDataLoaded(huntDatas, query1, entities, result), (query12, error) -> {});
	}
	
	/**
	 * Skipped when the group reports its prey as already loaded.
	 */
	public final void loadHuntableAnimals() {
		if (huntGroup.isHuntableAnimalsLoaded()) {
			return;
		}

		startProgressDialog(null, getString(R.string.general_loading));
		EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

		huntGroup.loadHuntableAnimalsWithOptions(options, (enttiy, animals, error) -> EditHuntActivity.this.onPreyLoaded(enttiy, animals, error));
	}
	
	/**
	 * Listens for every group and object update, with no sender filter. The handlers then filter
	 * by this hunt's ids.
	 */
	public final void registerGroupObservers() {
		if (huntGroup == null)
			return;
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemberGroupChangedNotification", new Class[]{NSNotification.class}), "HCEventsManagerGroupUpdated", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectUpdatedNotification", new Class[]{NSNotification.class}), "HCEventsManagerObjectUpdated", null);
	}
	
	public final void unregisterGroupObservers() {
		if (huntGroup == null)
			return;
		NSNotificationCenter.defaultCenter().removeObserver(this, "HCEventsManagerGroupUpdated", null);
		NSNotificationCenter.defaultCenter().removeObserver(this, "HCEventsManagerObjectUpdated", null);
	}
	
	/**
	 * An update to this hunt replaces the working copy, redraws the screen and switches to view
	 * mode, even while edit mode is active.
	 */
	public void handleMemberGroupChangedNotification(NSNotification notification) {
		HCGroup group = (HCGroup)notification.object();
		if (huntGroup.getEntityId() != null && group != null && group.getEntityId().equals(huntGroup.getEntityId())) {
			huntGroup.copyDataFrom(group);
			populateHuntDetails();
			updateForMode(MODE_VIEW);
		}
	}
	
	/**
	 * Matches on the id of the group's metadata object. The update is copied into a new HCObject
	 * before replacing the metadata, and the screen is redrawn in view mode.
	 */
	public void handleObjectUpdatedNotification(NSNotification notification) {
		HCObject object = (HCObject)notification.object();
		if (huntGroup != null && huntGroup.getMetaDataObject() != null && huntGroup.getMetaDataObject().getEntityId() != null && huntGroup.getMetaDataObject().getEntityId().equals(object.getEntityId())) {
			HCObject copy = new HCObject(object.getEntityType());
			copy.copyDataFrom(object);
			huntGroup.setMetaDataObject(copy);
			populateHuntDetails();
			updateForMode(MODE_VIEW);
		}
	}

	/**
	 * Profile pictures or public user data that arrive later only redraw the user rows.
	 */
	public void handleUserPictureStateChangedNotification(NSNotification notification) {
		userAdapter.notifyDataSetChanged();
	}

	public void handleSubscriptionStateChangedNotification(NSNotification notification) {
		updateMenuForSubscription();
	}
	
	/**
	 * These stay registered for the whole life of the activity; onDestroy removes them.
	 */
	private void registerNotificationObservers() {
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPictureStateChangedNotification", new Class[]{NSNotification.class}), "UserPictureStateChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPictureStateChangedNotification", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChangedNotification", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
	}
	
	/**
	 * When the keyboard hides, both text fields lose focus.
	 */
	@Override
	public void onKeyboardVisibilityChanged(boolean visible) {
		if (!visible) {
			if (noteEdit != null) {
				noteEdit.clearFocus();
			}
			if (nameEdit != null) {
				nameEdit.clearFocus();
			}
		}
	}

	/**
	 * In new or edit mode, back asks before discarding the changes. In view mode it behaves
	 * normally.
	 */
	@Override
	public void onBackPressed() {
		if (mode == MODE_NEW || mode == MODE_EDIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.general_discardprompt).setCancelable(false).setPositiveButton(R.string.general_yes, (dialog, id) -> EditHuntActivity.this.discardAndExit(dialog, id)).setNegativeButton(R.string.general_no, (dialog, id) -> dialog.cancel());
			
			Dialog alert = builder.create();
		
			try {
				alert.show();
			} catch (WindowManager.BadTokenException e) {
			}
			
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The menu items exist only from here on, so the save title, the subscription check and the
	 * mode are applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_hunt, menu);
		this.menu = menu;
		editMenuItem = menu.findItem(R.id.menu_edithunt_edit);
		saveMenuItem = this.menu.findItem(R.id.menu_edithunt_save);
		updateSaveMenuTitle();
		// The subscription is checked through a callback. Without createHunt, the edit and save
		// items are disabled.
		SubscriptionManager.instance().getCurrentSubscription((Subscription subscription) -> disableItemsWithoutFeature(subscription));
		updateForMode(mode);
		return true;
	}
	
	/**
	 * Removes every registration of this activity in the default notification center.
	 */
	@Override
	public void onDestroy() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Handles up navigation, the switch to edit mode, and save. Every path returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// In view mode, up finishes with RESULT_OK.
			if (mode == MODE_VIEW) {
				setResult(RESULT_OK);
				finish();
			}
		}
		
		// In new or edit mode, up asks before discarding through discardAndNavigateUp.
		if (item.getItemId() == android.R.id.home && (mode == MODE_NEW || mode == MODE_EDIT)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.general_discardprompt).setCancelable(false).setPositiveButton(R.string.general_yes, (dialog, id) -> EditHuntActivity.this.discardAndNavigateUp(dialog, id)).setNegativeButton(R.string.general_no, (dialog, id) -> dialog.cancel());
			
			Dialog alert = builder.create();
		
			try {
				alert.show();
			} catch (WindowManager.BadTokenException e) {
			}
			return true;
		}
		
		// The user list is rebuilt because the remove buttons depend on the mode.
		if (item.getItemId() == R.id.menu_edithunt_edit && mode == MODE_VIEW) {
			updateForMode(MODE_EDIT);
			refreshUserList();
			return true;
		}
		
		// Save needs start and end text, an area, a leader and a non-blank name. The checks stop
		// at the first missing value and show its own message.
		if (startDateView.getText() == null || startDateView.getText().toString().length() == 0) {
			UIUtils.showMessage(R.string.edithunt_nostartdate, this);
			return true;
		}
		
		if (endDateView.getText() == null || endDateView.getText().toString().length() == 0) {
			UIUtils.showMessage(R.string.edithunt_noenddate, this);
			return true;
		}
		
		if (huntArea == null) {
			UIUtils.showMessage(R.string.edithunt_nohuntarea, this);
			return true;
		}
		
		if (huntLeaderUser == null) {
			UIUtils.showMessage(R.string.edithunt_nohuntleader, this);
			return true;
		}
		
		if (nameEdit.getText().toString().trim().equals("")) {
			UIUtils.showMessage(R.string.edithunt_notitle, this);
			return true;
		}
		
		// For a new hunt, a fresh group is filled from the form and saved, and onHuntCreated
		// continues the chain.
		if (item.getItemId() == R.id.menu_edithunt_save && mode == MODE_NEW) { // Save
			huntGroup = HuntGroup.create();
			// The started flag comes from hasStarted, so a hunt whose start is now or past is
			// saved as started.
			huntGroup.setStarted(hasStarted);
			huntGroup.setPaused(false);
			huntGroup.setFinished(false);

			huntGroup.setStartDate(startDate);
			huntGroup.setEndDate(endDate);
			if (huntLeaderUser == null) {
				huntLeaderUser = UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser());
			}

			huntGroup.setHuntLeaderUserId(huntLeaderUser.getEntityId());
			// A new hunt sets the after-search id only when one was chosen.
			if (afterSearchUser != null) {
				huntGroup.setAfterSearchUserId(afterSearchUser.getEntityId());
			}
			huntGroup.setHuntAreaGroupId(huntArea.getEntityId());
			huntGroup.setName(nameEdit.getText().toString());
			
			startProgressDialog(null, getString(R.string.edithunt_creatinghunt));
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND);
			huntGroup.saveWithOptions(options,
			                          (entity, success) -> EditHuntActivity.this.onHuntCreated(entity, success),
			                          (entity, error) -> EditHuntActivity.this.onCreateFailed(entity, error));
			return true;
		}
			
		// In edit mode the form is copied onto the loaded group, and an unset after-search user is
		// cleared with null.
		if (item.getItemId() == R.id.menu_edithunt_save && mode == MODE_EDIT) { // Save
			startProgressDialog(null, getString(R.string.edithunt_saving));
			huntGroup.setStartDate(startDate);
			huntGroup.setEndDate(endDate);
			if (huntLeaderUser == null) {
				huntLeaderUser = UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser());
			}

			huntGroup.setHuntLeaderUserId(huntLeaderUser.getEntityId());
			if (afterSearchUser != null) {
				huntGroup.setAfterSearchUserId(afterSearchUser.getEntityId());
			} else {
				huntGroup.setAfterSearchUserId(null);
			}
			huntGroup.setHuntAreaGroupId(huntArea.getEntityId());
			huntGroup.setName(nameEdit.getText().toString());
			
			// A hunt without HuntData gets one, parented to the group, so the note has somewhere
			// to be stored.
			if (huntData == null) {
				huntData = new HuntData();
				huntData.setParentId(huntGroup.getEntityId());
			}
			huntData.setNote(noteEdit.getText().toString());
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND);

			// Save order: the group first, then HuntData in saveHuntData, then onHuntUpdated
			// starts the join code, invite and prey chain.
			huntGroup.saveWithOptions(options, (enttiy, success) -> EditHuntActivity.this.saveHuntData(enttiy, success), (enttiy, error) -> EditHuntActivity.this.onSaveFailed(enttiy, error));
			
			return true;
		}
		
		return true;
	}
	
	public final void onCreateFailed(HCEntity entity, Error error) {
		saveFailedWithError(error);
	}
	
	public final void onSaveFailed(HCEntity entity, Error error) {
		saveFailedWithError(error);
	}
	public final void onHuntDataSaveFailed(HCEntity entity, Error error) {
		saveFailedWithError(error);
	}

	public final void onUpdateFailed(HCEntity entity, Error error) {
		saveFailedWithError(error);
	}
	
	/**
	 * Ignores errors once the activity is finishing. Otherwise it hides the progress dialog and
	 * shows the error's localized text; all create, save and prey failures end here.
	 */
	public void saveFailedWithError(Error error) {
		if (isFinishing())
			return;
		
		dismissProgressDialog();
		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}
	
	/**
	 * Both discard paths finish with RESULT_CANCELED.
	 */
	public final void discardAndExit(DialogInterface dialog, int id) {
		setResult(RESULT_CANCELED);
		this.finish();
	}
	
	public final void discardAndNavigateUp(DialogInterface dialog, int id) {
		setResult(RESULT_CANCELED);
		this.finish();
	}
	
	/**
	 * Starts the join code, invite, removal and prey chain, which finishes the activity at its end.
	 * Separately, the note is saved as a new HuntData.
	 */
	public final void onHuntCreated(HCEntity enttiy, boolean success) {
		// Runs from the save success callback. huntGroup is the saved group, whose id the join
		// code, invites and prey use.
		saveJoinCodeAndSendInvites();

		EventLogManager.instance().logObjectCreate(EditHuntActivity.this, "hunt", enttiy.getEntityId(), true);
		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.HuntData, CrudAction.Create));
		// The note is saved as a separate HuntData alongside the chain, and only its failure is
		// reported.
		HuntData newData = new HuntData();
		newData.setParentId(enttiy.getEntityId());
		newData.setNote(noteEdit.getText().toString());
		newData.save((entity, success1) -> {}, (entity, error) -> EditHuntActivity.this.saveFailedWithError(error));
	}
	
	/**
	 * Runs after the group save succeeds. onHuntUpdated follows once the HuntData save succeeds.
	 */
	public final void saveHuntData(HCEntity group, boolean success) {
		huntData.save((enttiy, success1) -> EditHuntActivity.this.onHuntUpdated(enttiy, success1), (enttiy, error) -> EditHuntActivity.this.onHuntDataSaveFailed(enttiy, error));
	}
	
	/**
	 * Dismisses the save dialog, attaches any join code generated earlier, then sends the invites.
	 * The chain continues in onAllInvitesSent, which is called directly when nobody was added.
	 */
	public final void saveJoinCodeAndSendInvites() {
		dismissProgressDialog();
		
		if (newJoinCode != null) {
			// The join code request does not hold up the chain; its success only logs.
			JoinCodeHandler.createJoinCode(huntGroup.getEntityId(), newJoinCode, new JoinCodeHandler.GenerateJoinCodeCallback() {
				@Override
				public void success(JSONObject resultJO) {
					EventLogManager.instance().logCreateJoinCode(EditHuntActivity.this, getHuntGroup(EditHuntActivity.this).getEntityId());
				}

				@Override
				public void error() {
				}
			});
		}
		
		if (addedUsers.size() > 0) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("numberOfInvites", Integer.toString(addedUsers.size()));
			startProgressDialog(null, getString(R.string.edithunt_sendinginvites));
			
			// The count is set before the loop so each inviteMemberCompleted can count down. For
			// example, three added users go 3, 2, 1, 0, and the chain moves on only at 0.
			this.pendingInviteCount = addedUsers.size();
			this.inviteFailed = false;
			for (HCUser user : addedUsers) {
				EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
				huntGroup.inviteMember(user, options, this);
			}
		} else {
			this.pendingInviteCount = 0;
			this.inviteFailed = false;
			onAllInvitesSent();
		}
	}
	
	/**
	 * Continues only when no invites are pending and the activity is not finishing.
	 */
	public final synchronized void onAllInvitesSent() {
		if (isFinishing())
			return;
		if (this.pendingInviteCount == 0) {
			dismissProgressDialog();
			if (this.inviteFailed == true) {
				UIUtils.showMessage(R.string.edithunt_notallinvited, this);
			}
			// existingPrey is everything shown that is neither new nor queued for deletion,
			// compared with equals. For example, allPrey {A, B, C} with newPrey {C} gives {A, B},
			// and each is saved again later.
			this.existingPrey = new ArrayList<HuntableAnimal>(this.allPrey);
			this.existingPrey.removeAll(this.newPrey);
			this.existingPrey.removeAll(this.removedPrey);
			
			// Member removals run before the prey changes.
			removeNextMember();
		}
	}
	
	/**
	 * Each result counts one invite down. A success sends the user a system message built from
	 * InvitedToHuntNotification and logs the invite; a failure sets inviteFailed for the message
	 * at the end.
	 */
	@Override
	public void inviteMemberCompleted(HCGroup group, HCUser entity, Error error) {
		this.pendingInviteCount--;
		if (error == null) {
			RemoteNotificationHandler.InvitedToHuntNotification invitedToHuntNotification = new RemoteNotificationHandler.InvitedToHuntNotification(huntGroup.getEntityId());
			Message.sendMessageToUser(entity.getEntityId(),  getResources().getString(invitedToHuntNotification.getNotificationMessage()), null, invitedToHuntNotification.getPayload() , "SYSTEM", null);
			
			EventLogManager.instance().logInvite(this, "hunt", group.getEntityId(), entity.getEntityId(), null);
		} else {
			this.inviteFailed = true;
		}
		
		onAllInvitesSent();
	}
	
	/**
	 * Removes queued users one at a time. The head of removedUsers is sent, and onMemberRemoved
	 * drops it and calls back here until the list is empty.
	 */
	public final void removeNextMember() {
		if (removedUsers.size() > 0) {
			startProgressDialog(null, getString(R.string.edithunt_removingusers));
			HCUser user = removedUsers.get(0);
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND);
			huntGroup.removeMember(user, options, (group, entity, error) -> EditHuntActivity.this.onMemberRemoved(group, entity, error));
		} else {
			saveNextPendingChange();
		}
	}
	
	/**
	 * Starts the join code, invite and prey chain, which returns to view mode at its end.
	 */
	public final void onHuntUpdated(HCEntity enttiy, boolean success) {
		saveJoinCodeAndSendInvites();
	}
	
	/**
	 * Passes the member list to loadInvitedUsers, or shows the retry dialog on error.
	 */
	public final void onUsersLoadedForSave(HCGroup enttiy, List<HCUser> users, Error error) {
		if (error == null) {
			loadInvitedUsers(users);
			dismissProgressDialog();
		} else {
			handleUserLoadFailed();
			dismissProgressDialog();
		}
	}
	
	/**
	 * Keeps only the first HuntData found. With no result, the note field is left as it is.
	 */
	public final void onHuntDataLoaded(ArrayList<HuntData> huntDatas, HCQuery<HuntData> query, List<HuntData> huntDataList, HCQuery.LoadMoreResults result) {
		if (huntDataList != null && huntDataList.size() > 0) {
			huntDatas.addAll(huntDataList);
			huntData = huntDatas.get(0);
			updateNoteText();
			dismissProgressDialog();
		}
	}
	
	public final void onPreyDeleteFailed(HCEntity entity, Error error) {
		handleSaveError(error);
	}
	
	/**
	 * Drops the head of removedPrey, which is the item just deleted, before moving on.
	 */
	public final void onPreyDeleted(HCEntity entity, boolean success) {
		this.removedPrey.remove(0);
		saveNextPendingChange();
	}
	
	/**
	 * Removes the saved animal by equals before taking the next item.
	 */
	public final void onExistingPreySaved(HuntableAnimal animal, HCEntity enttiy, boolean success) {
		this.existingPrey.remove(animal);
		saveNextPendingChange();
	}

	/**
	 * Saves one pending prey change per call, in the order new, removed, existing, always taking
	 * index 0. Each success callback removes that item and calls back here, and a failure shows
	 * the error and stops. With all lists empty, a new hunt finishes the activity; an edited hunt
	 * returns to view mode, clears the local user edits and reloads the members.
	 */
	public final void saveNextPendingChange() {
		if (this.newPrey.size() > 0) { // Any pending new prey?
			final HuntableAnimal animal = this.newPrey.get(0);
			// New prey is tied to the hunt through its parentId property.
			animal.setProperty("parentId", huntGroup.getEntityId());
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
			animal.saveWithOptions(options, (enttiy, success) -> EditHuntActivity.this.onNewPreySaved(animal, enttiy, success), (enttiy, error) -> EditHuntActivity.this.onNewPreySaveFailed(enttiy, error));
		} else if (this.removedPrey.size() > 0) { // Pending prey to be deleted
			HuntableAnimal animal = this.removedPrey.get(0);
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
			animal.deleteWithOptions(options, (enttiy, success) -> EditHuntActivity.this.onPreyDeleted(enttiy, success), (enttiy, error) -> EditHuntActivity.this.onPreyDeleteFailed(enttiy, error));
		} else if (this.existingPrey.size() > 0) { // Anything that may have been changed (note etc)
			final HuntableAnimal animal = this.existingPrey.get(0);
			EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
			animal.saveWithOptions(options, (enttiy, success) -> EditHuntActivity.this.onExistingPreySaved(animal, enttiy, success), (enttiy, error) -> EditHuntActivity.this.onExistingPreySaveFailed(enttiy, error));
		} else {
			if (mode == MODE_NEW) {
				finish();
			} else {
				updateForMode(MODE_VIEW);
				addedUsers.clear();
				removedUsers.clear();
				loadMembers();
			}
		}
	}
	
	public final void onExistingPreySaveFailed(HCEntity entity, Error error) {
		handleSaveError(error);
	}
	
	private void handleSaveError(Error error) {
		saveFailedWithError(error);
	}
	
	public final void onNewPreySaveFailed(HCEntity entity, Error error) {
		handleSaveError(error);
	}
	
	/**
	 * Removes the saved animal from newPrey by equals so it is not saved twice.
	 */
	public final void onNewPreySaved(HuntableAnimal animal, HCEntity entity, boolean success) {
		this.newPrey.remove(animal);
		saveNextPendingChange();
	}
	
	/**
	 * The head entry is dropped whatever the error, so a failed removal does not stop the chain.
	 */
	public final void onMemberRemoved(HCGroup group, HCUser entity, Error error) {
		this.removedUsers.remove(0);
		removeNextMember();
	}
	
	/**
	 * The row decides what a click does, based on the mode.
	 */
	public final void onPreyItemClicked(AdapterView<?> parent, View view, int position, long id)
	{
		UIUtils.BaseDetailsRow row = (UIUtils.BaseDetailsRow)this.preyAdapter.getItem(position);
		row.handleSelection();
	}
	
	/**
	 * Removing a prey takes it off the shown list. A prey that was never saved is simply
	 * forgotten, while a saved one is queued in removedPrey for deletion.
	 */
	public final void togglePrey(HuntableAnimal animal) {
		removeAnimal(animal, this.allPrey);
		if (!containsAnimal(animal, this.newPrey))
			this.removedPrey.add(animal);
		else
			removeAnimal(animal, this.newPrey);  // We have been added and removed so let's not save that
		refreshPreyList(true);
	}
	
	/**
	 * Matches by animal id, not by object identity.
	 */
	public final boolean containsAnimal(HuntableAnimal animal, ArrayList<HuntableAnimal> array) {
		int i = -1;
		int r = 0;
		String hid = animal.getAnimalId();
		for(HuntableAnimal huntableAnimal : array) {
			if (huntableAnimal.getAnimalId().equals(hid))
				i = r;
			r++;
		}
		return i >= 0;
	}
	
	/**
	 * Removes one entry with the same animal id, the last one when several match. For example, ids
	 * [a, b, a] with a removes index 2.
	 */
	public final void removeAnimal(HuntableAnimal animal, ArrayList<HuntableAnimal> array) {
		int i = -1;
		int r = 0;
		String hid = animal.getAnimalId();
		for(HuntableAnimal huntableAnimal : array) {
			if (huntableAnimal.getAnimalId().equals(hid))
				i = r;
			r++;
		}
		if (i >= 0)
			array.remove(i);
	}

	/**
	 * Fetches the group's join code and redraws the join code area: a spinner while loading, then
	 * the code or a no-code message. loadedGroupId blocks a second load of the same group while
	 * one is running, and both callbacks clear it.
	 */
	public final synchronized void loadJoinCode(HuntGroup group, int retry) {
		if (group == null) {
			return;
		}

		if (this.loadedGroupId != null && this.loadedGroupId.equals(group.getEntityId())) {
			return;
		}
		this.loadedGroupId = group.getEntityId();

		User user = SecurityManager.defaultSecurityManager().getUser();

		joinCodeText.setText("");
		joinCodeText.setVisibility(View.GONE);
		joinCodeProgress.setVisibility(View.VISIBLE);
		joinCodeLayout.setVisibility(View.VISIBLE);
		deleteJoinCodeButton.setVisibility(View.GONE);
		createJoinCodeButton.setVisibility(View.GONE);
		joinCodeLabel.setVisibility(View.VISIBLE);
		joinCodeMessage.setVisibility(View.GONE);

		JoinCodeHandler.loadJoinCode(group.getEntityId(), false, new JoinCodeHandler.GenerateJoinCodeCallback() {
			@Override
			public void success(JSONObject resultJO) {
				loadedGroupId = null;

				try {
					joinCodeProgress.setVisibility(View.GONE);
					// A missing or empty code falls into the catch. That branch shows the no-code
					// message and, for managers, the create button.
					String joinCode = resultJO.getString("code");
					if (joinCode.isEmpty()) {
						throw new Exception("No join code");
					}
					joinCodeText.setText(joinCode);
					joinCodeText.setVisibility(View.VISIBLE);

					if (isHuntManager(user)) {
						deleteJoinCodeButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					joinCodeLabel.setVisibility(View.GONE);
					joinCodeMessage.setVisibility(View.VISIBLE);

					if (isHuntManager(user)) {
						createJoinCodeButton.setVisibility(View.VISIBLE);
					}
					e.printStackTrace();
				}
			}

			@Override
			public void error() {
				loadedGroupId = null;

				// Retry up to three times
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					// retry counts up from 0, so one run makes at most four attempts: the first,
					// then retries 1, 2 and 3, each one second after the previous failure.
					if (retry < 3) {
						retryLoadJoinCode(EditHuntActivity.this, group, retry + 1);
					}
				}, 1000);
			}
		});
	}

	/**
	 * Before the hunt exists, the code is generated with a null group id and kept in newJoinCode
	 * for attaching after creation. For an existing hunt, the creation is logged and the code is
	 * reloaded.
	 */
	public void createJoinCode(View view) {
		createJoinCodeButton.setVisibility(View.GONE);
		joinCodeProgress.setVisibility(View.VISIBLE);
		joinCodeText.setVisibility(View.GONE);

		JoinCodeHandler.createJoinCode((huntGroup != null ? huntGroup.getEntityId() : null), null, new JoinCodeHandler.GenerateJoinCodeCallback() {
			@Override
			public void success(JSONObject resultJO) {
				if (getHuntGroup(EditHuntActivity.this) == null) {
					try {
						newJoinCode = resultJO.getString("code");

						joinCodeText.setVisibility(View.VISIBLE);
						joinCodeProgress.setVisibility(View.GONE);
						joinCodeText.setText(newJoinCode);
					} catch (Exception e) {
						e.printStackTrace();
						newJoinCode = null;
					}
				} else {
					try {
						resultJO.getString("code");
						EventLogManager.instance().logCreateJoinCode(EditHuntActivity.this, huntGroup.getEntityId());
					} catch (Exception e) {
					}

					// Reloads with retry 0 so the new code is shown.
					loadJoinCode(huntGroup, 0);
				}
			}

			@Override
			public void error() {
				joinCodeProgress.setVisibility(View.GONE);
				createJoinCodeButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the code and the delete button and shows the spinner, then asks JoinCodeHandler to
	 * delete the group's code with no callback.
	 */
	public void deleteJoinCode(View view) {
		if (huntGroup == null) {
			return;
		}

		joinCodeProgress.setVisibility(View.VISIBLE);
		deleteJoinCodeButton.setVisibility(View.GONE);
		joinCodeText.setVisibility(View.GONE);

		JoinCodeHandler.deleteJoinCode(huntGroup.getEntityId(), null);
	}

	/**
	 * Deleting the hunt asks for confirmation first.
	 */
	public void deleteHunt(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.edithunt_deletehuntprompt).setCancelable(false).setPositiveButton(R.string.edithunt_deletehuntconfirm, (dialog, id) -> EditHuntActivity.this.deleteHuntConfirmed(dialog, id)).setNegativeButton(R.string.edithunt_deletehuntcancel, (dialog, id) -> dialog.cancel());
		
		Dialog alert = builder.create();
	
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}
	
	/**
	 * Deletes the group on the server. onHuntDeleted then sets huntDeleted and finishes.
	 */
	public final void deleteHuntConfirmed(DialogInterface dialog, int which) {
		EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
		huntGroup.deleteWithOptions(options, (enttiy, success) -> EditHuntActivity.this.onHuntDeleted(enttiy, success), (enttiy, error) -> EditHuntActivity.this.onDeleteFailed(enttiy, error));
		
		startProgressDialog(null, getString(R.string.edithunt_deletinghunt));
	}
	
	public final void onHuntDeleted(HCEntity entity, boolean success) {
		if (isFinishing())
			return;
		dismissProgressDialog();
		huntDeleted = true;
		finish();
	}
	
	public final void onDeleteFailed(HCEntity entity, Error error) {
		if (isFinishing())
			return;
		dismissProgressDialog();
		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}
	
	/**
	 * On error, the prey load is requested again.
	 */
	public final void onPreyLoaded(HuntGroup enttiy, List<HuntableAnimal> animals, Error error) {
		dismissProgressDialog();
		if (error == null) {
			populatePrey(animals);
		} else {
			loadHuntableAnimals();
		}
	}
	
	/**
	 * Sets the dates for a hunt that starts now. The start is the current time and the end six
	 * hours later, or one hour after today's sunset when the sun sets after the start. For
	 * example, at 14:00 with sunset at 16:30 the end is 17:30; at 18:00, after sunset, it stays
	 * 00:00.
	 */
	public void handleWeatherChangedNotification(NSNotification notification) {
		NSNotificationCenter.defaultCenter().removeObserver(this, "handleWeatherChangedNotification", null);
		
		weatherData = weatherManager.getWeatherData();
		
		startDate = new Date();
		endDate = new Date(startDate.getTime() + 3600 * 1000 * 6);
		
		// End one hour after sunset when the sun sets later today
		if (weatherData != null && weatherData.size() > 0) {
			// Only the first day of the weather data is used.
			WeatherData firstDay = weatherData.get(0);
			if (firstDay != null) {
				if (firstDay.getMoonAndSunData() != null && firstDay.getMoonAndSunData().getSunDoesSet() && firstDay.getMoonAndSunData().getSunset() != null) {
					Date sunset = firstDay.getMoonAndSunData().getSunset();
					if (startDate.before(sunset)) {
						endDate = new Date(sunset.getTime() + 3600 * 1000);
					}
				}
			}
		}
		
		java.text.DateFormat df = DateUtils.getDateFormat();
		startDateView.setText(df.format(startDate)); 
		endDateView.setText(df.format(endDate));
		
		dismissProgressDialog();
	}
	
	/**
	 * Opens a new hunt for an area and a start time, which onCreate reads as huntarea_group_id and
	 * start_date.
	 */
	public static void startActivity(Context context, HuntAreaGroup group, Date date) {
		Intent creatIntent = new Intent(context, EditHuntActivity.class);
		creatIntent.putExtra("huntarea_group_id", group.getEntityId());
		creatIntent.putExtra("start_date", date.getTime());
		context.startActivity(creatIntent);
	}

	/**
	 * Opens an existing hunt or invite by id, which shows it in view mode.
	 */
	public static void startActivity(Context context, HuntGroup group) {
		Intent creatIntent = new Intent(context, EditHuntActivity.class);
		creatIntent.putExtra("hunt_group_id", group.getEntityId());
		context.startActivity(creatIntent);
	}

	/**
	 * A click handler that only logs.
	 */
	public void stopper(View view) {
		HLog.d(this.getClass().getName(), "Stopper took the input");
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Suggest to create an area
		if ((HuntDataManager.sharedInstance().getHuntAreaGroups() == null || HuntDataManager.sharedInstance().getHuntAreaGroups().size() == 0) && !noAreaWarningShown) {
			noAreaWarningShown = true;
			UIUtils.showMessage(R.string.edithunt_donthaveahuntarea, this);
		}
	}

	/**
	 * Static accessors that the row classes and callbacks use to reach the activity's state.
	 */
	public static Button getCreateJoinCodeButton(EditHuntActivity activity) {
		return activity.createJoinCodeButton;
	}

	public static Button getDeleteJoinCodeButton(EditHuntActivity activity) {
		return activity.deleteJoinCodeButton;
	}

	public static int getMode(EditHuntActivity activity) {
		return activity.mode;
	}

	public static HuntAreaGroup getHuntArea(EditHuntActivity activity) {
		return activity.huntArea;
	}

	public static HuntGroup getHuntGroup(EditHuntActivity activity) {
		return activity.huntGroup;
	}

	public static TextView getJoinCodeText(EditHuntActivity activity) {
		return activity.joinCodeText;
	}

	public static TextView getJoinCodeLabel(EditHuntActivity activity) {
		return activity.joinCodeLabel;
	}

	public static TextView getJoinCodeMessage(EditHuntActivity activity) {
		return activity.joinCodeMessage;
	}

	public static ProgressBar getJoinCodeProgress(EditHuntActivity activity) {
		return activity.joinCodeProgress;
	}

	public static String getNewJoinCode(EditHuntActivity activity) {
		return activity.newJoinCode;
	}

	public static Date getStartDate(EditHuntActivity activity) {
		return activity.startDate;
	}

	public static void setLoadedGroupId(EditHuntActivity activity, String loadedGroupId) {
		activity.loadedGroupId = loadedGroupId;
	}

	public static void setNewJoinCode(EditHuntActivity activity, String newJoinCode) {
		activity.newJoinCode = newJoinCode;
	}

	public static boolean checkHuntManager(EditHuntActivity activity, User user) {
		return activity.isHuntManager(user);
	}

	public static void deleteMemberFromRow(EditHuntActivity activity, HCUser user) {
		activity.deleteMember(user);
	}

	public static void togglePreyFromRow(EditHuntActivity activity, HuntableAnimal animal) {
		activity.togglePrey(animal);
	}

	public static void retryLoadJoinCode(EditHuntActivity activity, HuntGroup group, int retry) {
		activity.loadJoinCode(group, retry);
	}

	/**
	 * One prey row. It holds only a weak reference to the activity and sends remove clicks back
	 * through togglePreyFromRow.
	 */
	public static class PreyDetailsRow implements UIUtils.BaseDetailsRow {
		public final WeakReference<AppCompatActivity> activityRef;
		public final HuntableAnimal animal;
		public final boolean editable;

		public PreyDetailsRow(AppCompatActivity activity, HuntableAnimal animal, boolean editable) {
			this.activityRef = new WeakReference<AppCompatActivity>(activity);
			this.animal = animal;
			this.editable = editable;
		}

		private void onRemoveClicked(View view) {
			EditHuntActivity.togglePreyFromRow((EditHuntActivity) activityRef.get(), animal);
		}

		private void onRowClicked(View view) {
			handleSelection();
		}


		@Override
		public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			View v = layoutInflater.inflate(R.layout.animal_details_row, viewGroup, false);
			// Row height is fixed to the list_item_size dimension.
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)activityRef.get().getResources().getDimension(R.dimen.list_item_size)));
			return v;
		}

		/**
		 * A view counts as this row's type when it contains the prey name view.
		 */
		@Override
		public boolean isCorrectViewType(View view) {
			TextView nameView = view.findViewById(R.id.animalDetailName);
			return nameView != null;
		}

		@Override
		public void populateDataView(View view) {
			TextView nameView = view.findViewById(R.id.animalDetailName);
			TextView noteView = view.findViewById(R.id.animalDetailNote);

			String name = animal.getName();
			nameView.setText(name != null ? name : "");

			String note = animal.getNote();
			noteView.setText(note != null ? note : "");

			// The note line is hidden when the note is empty.
			if (note == null || note.length() == 0) {
				noteView.setVisibility(View.GONE);
			} else {
				noteView.setVisibility(View.VISIBLE);
			}

			ImageButton removeButton =  view.findViewById(R.id.animalDetailRemoveButton);
			// editable decides whether the remove button shows; its listener is set either way.
			if (editable == true) {
				removeButton.setVisibility(View.VISIBLE);
			} else {
				removeButton.setVisibility(View.GONE);
			}
			removeButton.setOnClickListener(v -> PreyDetailsRow.this.onRemoveClicked(v));

			RelativeLayout detailsLayout = view.findViewById(R.id.animalDetailOuterLayout);
			detailsLayout.setOnClickListener(v -> PreyDetailsRow.this.onRowClicked(v));
		}

		/**
		 * In new or edit mode this opens the note editor, whose result returns under
		 * SELECT_OBJECT_RESULT_PREY_NOTE. In view mode it opens the animal details through their
		 * shared state, with the hunt's area and start date.
		 */
		@Override
		public void handleSelection () {
			EditHuntActivity activity = (EditHuntActivity)activityRef.get();
			if (EditHuntActivity.getMode(activity) == MODE_NEW || activity.mode == MODE_EDIT) {
				Intent intent = new Intent(activityRef.get(), HuntableAnimalsNoteActivity.class);
				String note = this.animal.getNote();
				if (note != null) {
					intent.putExtra("note", note);
				}
				intent.putExtra("animalId", this.animal.getAnimalId());
				activityRef.get().startActivityForResult(intent, EditHuntActivity.SELECT_OBJECT_RESULT_PREY_NOTE);
			} else {
				AnimalDetailsActivity.AnimalDetailsState state = AnimalDetailsActivity.AnimalDetailsState.instance();
				state.setAnimalId(animal.getAnimalId());
				state.setAnimalName(animal.getName());
				state.setHuntAreaGroup(activity.huntArea);
				state.setDate(activity.startDate);
				state.setNote(animal.getNote());

				Intent intent = new Intent(activityRef.get(), AnimalDetailsActivity.class);
				activityRef.get().startActivity(intent);
			}
		}

		@Override
		public int getViewType() {
			return 0;
		}

		@Override
		public boolean isSelectable() {
			return true;
		}
	}

	/**
	 * One member row. role picks the status label, and removable controls the remove button.
	 */
	public static class UserDetailsRow implements UIUtils.BaseDetailsRow {
		public final WeakReference<AppCompatActivity> activityRef;
		public final HCUser user;
		public final boolean removable;
		public final int role;

		public UserDetailsRow(AppCompatActivity activity, HCUser user, boolean removable, int role) {
			this.activityRef = new WeakReference<AppCompatActivity>(activity);
			this.user = user;
			this.removable = removable;
			this.role = role;
		}

		private void onRemoveClicked(View view) {
			EditHuntActivity.deleteMemberFromRow((EditHuntActivity) activityRef.get(), this.user);
		}

		@Override
		public void handleSelection () {

		}

		@Override
		public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			View v = layoutInflater.inflate(R.layout.member_detail_row_v2, viewGroup, false);
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)activityRef.get().getResources().getDimension(R.dimen.list_item_size)));
			return v;
		}

		@Override
		public boolean isCorrectViewType(View view) {
			TextView nameView = view.findViewById(R.id.memberDetailName);
			return nameView != null;
		}

		@Override
		public void populateDataView(View view) {
			TextView nameView = view.findViewById(R.id.memberDetailName);
			ImageView profilePictureView = view.findViewById(R.id.memberProfilePicture);
			TextView roleNameView = view.findViewById(R.id.memberDetailRoleName);

			// The picture comes from the public user data for this id. Without that data, or
			// without a thumbnail, the picture is cleared.
			User u = User.getPublicUserDataForUserId(user.getEntityId());

			if (u != null) {
				// This local user shadows the field only inside the block. The name at the end is
				// read from the row's HCUser.
				UserWithInformation user = new UserWithInformation(u);
				if (user.getPictureThumbnail() != null) {
					RequestOptions requestOptions = new RequestOptions();
					requestOptions = requestOptions.circleCrop();
					// Glide is started only for an activity that still exists and is not
					// destroyed.
					if (activityRef != null && activityRef.get() != null && !activityRef.get().isDestroyed()) {
						Glide.with(activityRef.get()).load(user.getPictureThumbnail()).apply(requestOptions).into(profilePictureView);
					}
				} else {
					profilePictureView.setImageDrawable(null);
				}
			} else {
				profilePictureView.setImageDrawable(null);
			}

			ImageButton removeButton =  view.findViewById(R.id.memberDetailRemoveMember);
			// The role label's right margin leaves 50 dp for the remove button, or 10 dp without
			// it.
			if (removable) {
				removeButton.setVisibility(View.VISIBLE);
				removeButton.setOnClickListener(v -> UserDetailsRow.this.onRemoveClicked(v));
				((RelativeLayout.LayoutParams)roleNameView.getLayoutParams()).rightMargin = UIUtils.dipsToPixels(activityRef.get(), 50);
			} else {
				removeButton.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)roleNameView.getLayoutParams()).rightMargin = UIUtils.dipsToPixels(activityRef.get(), 10);
			}

			// ACCEPTED, WAITING and REJECTED show their labels. Any other role, such as
			// USER_STATUS_NEW, hides the label.
			if (role == USER_STATUS_ACCEPTED) {
				roleNameView.setVisibility(View.VISIBLE);
				roleNameView.setText(activityRef.get().getResources().getString(R.string.edithunt_memberaccepted));
			} else if (role == USER_STATUS_WAITING) {
				roleNameView.setVisibility(View.VISIBLE);
				roleNameView.setText(activityRef.get().getResources().getString(R.string.edithunt_memberwaiting));
			} else if (role == USER_STATUS_REJECTED) {
				roleNameView.setVisibility(View.VISIBLE);
				roleNameView.setText(activityRef.get().getResources().getString(R.string.edithunt_memberrejected));
			} else {
				roleNameView.setVisibility(View.GONE);
				roleNameView.setText("");
			}

			nameView.setText(user.getFullName(WeHuntApplication.getContext()));
		}

		@Override
		public int getViewType() {
			return 0;
		}

		@Override
		public boolean isSelectable() {
			return false;
		}
	}
}
