/*
 * Builds the sliding panel over the map that shows calendar, hunt report, chat and members tabs
 * for the active group from HuntDataManager. The constructor inflates the panels and subscribes
 * handler methods by name to NSNotificationCenter. setWeHuntMapFragment supplies the map fragment
 * and activity and runs the first updateActiveGroup, which builds the helpers and starts the
 * member and join code loads. Member data flows loadMembers → onMembersLoaded → setMemberUsers,
 * which redraws the rows and chains the invited and rejected loads; each async result is dropped
 * unless its group is still currentGroup. openTabContainer and closeTabContainer slide the panel
 * and keep tabContainerOpen and selectedTabId in step, and cleanUp removes the observers.
 */
package se.jalbemex.wehunt.tabbar;

import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND;
import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.firebase.ChatThreadObserver;
import se.jalbemex.wehunt.firebase.ChatType;
import se.jalbemex.wehunt.firebase.GroupChatType;
import se.jalbemex.wehunt.firebase.UserChatType;
import se.jalbemex.wehunt.huntdiary.HuntCalendarHelper;
import se.jalbemex.wehunt.joincode.JoinCodeHandler;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.realm.ChatMessageRO;
import se.jalbemex.wehunt.tabbar.calendar.TabBarCalendar;
import se.jalbemex.wehunt.tabbar.hunt.TabBarHunt;
import se.jalbemex.wehunt.users.FindUsersActivity;
import se.jalbemex.wehunt.users.FindUsersFragment;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.HCEntityCache;
import se.jalbemex.wehunt.utils.Permissions;

/**
 * This is a layout, so it is driven from outside: nothing group-specific appears until
 * setWeHuntMapFragment sets activity and mapFragment. Most handlers pass activity on to Glide,
 * logging and intents. The tab buttons use tabClickListener, not this class's onClick.
 */
public class TabBar extends RelativeLayout implements View.OnClickListener {
    public final LayoutInflater mInflater;
    public final Context mContext;
    public final View tabBarView;
    public final Button calendarButton;
    public final Button calendarItemButton;
    public final Button huntTabButton;
    public final Button chatTabButton;
    public final Button membersTabButton;
    public final Button membersTabButtonAlt;
    public final LinearLayout mSlidingPanel;
    public final RelativeLayout tabContentLayout;
    public final TextView invitesBadge;
    public final TextView chatBadge;
    public final TextView memberBadge;
    public final RelativeLayout dimOverlay;
    public final View.OnClickListener tabClickListener;
    public final ScrollView calendarPanel;
    public final RelativeLayout chatPanel;
    public final ScrollView messagesScrollView;
    public final LinearLayout messagesLayout;
    public final LinearLayout membersLayout;
    public final LinearLayout invitedLayout;
    public final LinearLayout rejectedLayout;
    public final LinearLayout leftMembersLayout;
    public final Button inviteButton;
    public final Button joinCodeButton;
    /**
     * Holds the members of currentGroup as last loaded. setMemberUsers replaces the list as a
     * whole and updateMembersPanel clears it. It drives the member rows, the member unread badge
     * and the skip check in addFoundUsers.
     */
    public final List<HCUser> memberUsers = new ArrayList<>();
    public final Button addUserButton;
    public final Button createHuntButton;
    /**
     * Filled by setInvitedUsers. addFoundUsers also skips users listed here.
     */
    public final List<HCUser> invitedUsers = new ArrayList<>();
    public final List<HCUser> rejectedUsers = new ArrayList<>();
    /**
     * Every async callback compares against this group via isCurrentGroup. Only updateActiveGroup
     * sets it, from HuntDataManager.
     */
    public HCGroup currentGroup;
    /**
     * Holds the view id of the open tab button, or 0 after closeTabContainer. onTabClicked
     * compares it with the clicked id so that pressing the open tab again closes the container.
     */
    public int selectedTabId;
    /**
     * True between openTabContainer and closeTabContainer. While it is false, updateMembersLayout
     * draws nothing and the content height is not recomputed.
     */
    public boolean tabContainerOpen;
    public HuntCalendarHelper calendarHelper;
    public TabBarCalendar calendarTab;
    public TabBarHunt huntTab;
    public ChatHelper chatHelper;
    public LinearLayout buttonsBar;
    public WehuntMapFragment mapFragment;
    public AbstractWeHuntActivity activity;
    public final ScrollView membersPanel;
    /**
     * Collects a UserWithInformation for each member row that has public data. addMemberView
     * appends to it and updateActiveGroup replaces it with an empty list.
     */
    public ArrayList<UserWithInformation> userInformation = new ArrayList<>();
    /**
     * Entity id of the group whose join code load is in flight, or null. updateJoinCode skips a
     * second load for the same id, and the load's callbacks clear it so the next call goes
     * through.
     */
    public String joinCodeGroupId;

    /**
     * Order matters here: each panel layout is inflated into tabContentLayout before its views are
     * looked up. All three panels start GONE so that selectTab decides which one shows.
     */
    public TabBar(final Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        tabBarView = mInflater.inflate(R.layout.tab_bar, this, true);

        // Each observer names a public handler method by string, so renaming a handler silently
        // stops its notification. Every handler takes one NSNotification, and cleanUp removes all
        // of them.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHunterLocationChangedNotification", new Class[]{NSNotification.class}), "HunterLocationManagerHunterLocationChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGroupInvitesChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupInvitesChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupsChanged", null);
        // HCEventsManagerGroupUpdated is registered twice with different selectors, so one group
        // update both rebuilds the calendar and reloads the members.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsChangedNotification", new Class[]{NSNotification.class}), "HCEventsManagerGroupUpdated", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupMembersChangedNotification", new Class[]{NSNotification.class}), "HCEventsManagerGroupUpdated", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupMembersChangedNotification", new Class[]{NSNotification.class}), "HCGroupMembersChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupInvitesChangedNotification", new Class[]{NSNotification.class}), "HCGroupInvitedUsersChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPictureStateChangedNotification", new Class[]{NSNotification.class}), "UserPictureStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPublicDataLoadedNotification", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleChatMessageAdded", new Class[]{NSNotification.class}), ChatThreadObserver.FIREBASE_CHATMESSAGE_ADDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleChatMessageDeleted", new Class[]{NSNotification.class}), ChatThreadObserver.FIREBASE_CHATMESSAGE_DELETED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleChatMessageRead", new Class[]{NSNotification.class}), ChatHelper.REALM_CHAT_MESSAGE_READ, null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleJoinCodeUpdated", new Class[]{NSNotification.class}), JoinCodeHandler.JOINCODE_UPDATED_NOTIFICATION, null);

        mSlidingPanel = findViewById(R.id.tab_bar);
        mSlidingPanel.setVisibility(INVISIBLE);
        buttonsBar = findViewById(R.id.tab_bar_buttons_layout);

        // A one-element array lets the layout listener lambda keep the last keyboard height
        // between callbacks. It starts at 0.
        final int[] slidingPanelHeight = {0};
        mSlidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(() -> handleKeyboardLayoutChanged(slidingPanelHeight));

        calendarButton = findViewById(R.id.tab_bar_calendar_button);
        calendarItemButton = findViewById(R.id.tab_bar_calendar2_button);
        huntTabButton = findViewById(R.id.tab_bar_hunt_report_button);
        chatTabButton = findViewById(R.id.tab_bar_messages_button);
        membersTabButton = findViewById(R.id.tab_bar_members_button);
        membersTabButtonAlt = findViewById(R.id.tab_bar_members_alt_button);

        tabContentLayout = findViewById(R.id.tab_bar_content);
        // Height is 70 percent of the visible frame, as computeContentHeight gives. The panel is
        // then moved down by that same height within 1 ms, so it starts fully below its resting
        // place; openTabContainer later slides it back to 0.
        ViewGroup.LayoutParams layoutParams = tabContentLayout.getLayoutParams();
        layoutParams.height = computeContentHeight();
        tabContentLayout.setLayoutParams(layoutParams);

        // Hide content offscreen
        mSlidingPanel.animate().setDuration(1).translationY(layoutParams.height).start();

        invitesBadge = findViewById(R.id.tab_bar_calendar_unread_badge);
        chatBadge = findViewById(R.id.tab_bar_messages_unread_badge);
        memberBadge = findViewById(R.id.tab_bar_members_unread_badge);

        dimOverlay = findViewById(R.id.tab_bar_dim);
        // Tapping the dim area behind the open panel closes the panel.
        dimOverlay.setOnClickListener(v -> closeTabContainer());

        // All six tab buttons share this listener; onTabClicked reads the view id to pick the tab.
        tabClickListener = v -> onTabClicked(v);
        calendarButton.setOnClickListener(tabClickListener);
        calendarItemButton.setOnClickListener(tabClickListener);
        huntTabButton.setOnClickListener(tabClickListener);
        chatTabButton.setOnClickListener(tabClickListener);
        membersTabButton.setOnClickListener(tabClickListener);
        membersTabButtonAlt.setOnClickListener(tabClickListener);

        // Create calendar panel
        LayoutInflater.from(context).inflate(R.layout.tab_bar_calendar, tabContentLayout);

        calendarPanel = tabBarView.findViewById(R.id.tab_bar_calendar);

        // Create chat panel
        LayoutInflater.from(context).inflate(R.layout.tab_bar_messages, tabContentLayout);

        chatPanel = tabBarView.findViewById(R.id.tab_bar_chat);
        messagesScrollView = tabBarView.findViewById(R.id.tab_bar_chat_chat_messages_scrollview);
        messagesLayout = messagesScrollView.findViewById(R.id.tab_bar_chat_message_bubbles_layout);

        // Create members panel
        LayoutInflater.from(context).inflate(R.layout.tab_bar_members, tabContentLayout);
        membersPanel = tabBarView.findViewById(R.id.tab_bar_members);

        membersLayout = tabBarView.findViewById(R.id.tab_bar_members_layout);
        invitedLayout = tabBarView.findViewById(R.id.tab_bar_invited_layout);
        rejectedLayout = tabBarView.findViewById(R.id.tab_bar_rejected_layout);
        leftMembersLayout = tabBarView.findViewById(R.id.tab_bar_left_members_layout);

        addUserButton = tabBarView.findViewById(R.id.tab_bar_members_add_user_button);
        addUserButton.setOnClickListener(v -> openFindUsers());

        inviteButton = membersPanel.findViewById(R.id.tab_bar_members_invite_button);
        joinCodeButton = membersPanel.findViewById(R.id.tab_bar_members_joincode_button);

        // The invite button creates a join code for currentGroup instead of opening the user
        // search. updateJoinCode shows this button only to the group creator, and only when no
        // code exists.
        inviteButton.setOnClickListener(v -> onCreateJoinCodeClicked(v));

        createHuntButton = tabBarView.findViewById(R.id.tab_bar_create_hunt_button);
        createHuntButton.setClickable(true);
        createHuntButton.setOnClickListener(v -> onCreateHuntClicked(v));

        // All panels start hidden; selectTab shows the one that matches the pressed button.
        calendarPanel.setVisibility(GONE);
        chatPanel.setVisibility(GONE);
        membersPanel.setVisibility(GONE);
    }

    /**
     * Read fresh from HuntDataManager on each call, unlike currentGroup, which changes only in
     * updateActiveGroup.
     */
    private HCGroup getActiveGroup() {
        return HuntDataManager.sharedInstance().getActiveGroup();
    }

    /**
     * Compares by entity id, so a reloaded instance of the same group still counts. Returns false
     * while currentGroup is null.
     */
    private boolean isCurrentGroup(HCGroup group) {
        return currentGroup != null && group.getEntityId().equals(currentGroup.getEntityId());
    }

    @Override
    public void onClick(View view) {

    }

    public final void onCloseClicked(View v) {
        closeTabContainer();
    }

    /**
     * Pressing the already selected tab while the container is open closes it. Any other press
     * opens the container if needed and switches tab, so moving between tabs never closes it.
     */
    public final void onTabClicked(final View v) {
        if (tabContainerOpen && v.getId() == selectedTabId) {
            resetTabButtonIcons();
            closeTabContainer();
            return;
        }

        if (!tabContainerOpen) {
            openTabContainer();
        }

        selectTab((Button) v);
    }

    public final void onInviteButtonClicked(View v) {
        openFindUsers();
    }

    /**
     * Shows the join code spinner and requests a new code for currentGroup, so currentGroup must
     * be set. JoinCodeProgressCallback hides the spinner and reloads the shown code.
     */
    public final void onCreateJoinCodeClicked(View v) {
        ProgressBar loadingProgressBar = membersPanel.findViewById(R.id.tab_bar_joincode_progress);
        loadingProgressBar.setVisibility(VISIBLE);

        JoinCodeHandler.createJoinCode(currentGroup.getEntityId(), null, new JoinCodeProgressCallback(this, loadingProgressBar));
    }

    /**
     * Only members of a hunt area may create hunts. For a hunt group the check moves to its parent
     * area. Nothing happens when that area is unknown, the user is not a member, or calendarHelper
     * has not been built yet.
     */
    public final void onCreateHuntClicked(View v) {
        HCGroup activeGroup = getActiveGroup();

        if (activeGroup != null) {
            if (activeGroup instanceof HuntGroup) {
                activeGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(((HuntGroup) activeGroup).getHuntAreaGroupId());
            }

            if (activeGroup != null && activeGroup instanceof HuntAreaGroup && ((HuntAreaGroup) activeGroup).isMember()) {
                if (calendarHelper != null) {
                    calendarHelper.createNewHunt(activeGroup, WeHuntApplication.getContext().getCurrentVisibleActivity());
                }
            }
        }
    }

    /**
     * Results for a group other than currentGroup, or results with an error, are dropped, so a
     * slow response cannot overwrite the rows of a newly selected group.
     */
    public final void onInvitedUsersLoaded(final HCGroup requestGroup, final HCGroup group, final List users, final Error error) {
        if (error != null || !isCurrentGroup(requestGroup)) {
            return;
        }

        setInvitedUsers(users, requestGroup);
    }

    public final void reloadMembers(final HCGroup group) {
        loadMembers(group);
    }

    /**
     * Has two guards: group must be the very instance that was requested (a reference check), and
     * it must still be current. On error, another loadMembers runs 2 s later, and this repeats for
     * as long as loads fail and the group stays current. On success, setMemberUsers redraws the
     * rows and chains the invited and rejected loads.
     */
    public final void onMembersLoaded(final HCGroup requestGroup, final HCGroup group, final List users, final Error error) {
        if (group != requestGroup) {
            return;
        }

        if (!isCurrentGroup(requestGroup)) {
            return;
        }

        if (error == null) {
            setMemberUsers(users, requestGroup);
        } else {
            new Handler().postDelayed(() -> loadMembers(requestGroup), 2000);
        }
    }

    public final void onRejectedUsersLoaded(final HCGroup requestGroup, final HCGroup group, final List users, final Error error) {
        if (error != null || !isCurrentGroup(requestGroup)) {
            return;
        }

        setRejectedUsers(users, requestGroup);
    }

    /**
     * Loads and shows the join code for group in the members panel. A call for a group whose load
     * is already in flight returns at once, so forceRefresh only takes effect when no load for
     * that group is running. The panel is reset to a spinner alone before the request is sent.
     * Errors retry after 1 s while attempt is below 3, so one call starting at 0 runs at most four
     * loads.
     */
    public final synchronized void updateJoinCode(final HCGroup group, boolean forceRefresh, final int attempt) {
        if (group == null) {
            return;
        }

        if (joinCodeGroupId != null && joinCodeGroupId.equals(group.getEntityId())) {
            return;
        }

        // Set before the request so that later callers for the same group are turned away by the
        // check above.
        joinCodeGroupId = group.getEntityId();
        final ProgressBar loadingProgressBar = membersPanel.findViewById(R.id.tab_bar_joincode_progress);
        loadingProgressBar.setVisibility(View.VISIBLE);

        final TextView joinCodeTextView = membersPanel.findViewById(R.id.tab_bar_members_joincode_joincode);
        joinCodeTextView.setVisibility(View.GONE);
        membersPanel.findViewById(R.id.tab_bar_members_joincode_error_label).setVisibility(View.GONE);
        final TextView joinCodeLabelTextView = membersPanel.findViewById(R.id.tab_bar_members_joincode_label);
        joinCodeLabelTextView.setVisibility(View.GONE);
        RelativeLayout joinCodeLayout = membersPanel.findViewById(R.id.tab_bar_members_joincode_layout);
        joinCodeLayout.setVisibility(View.VISIBLE);
        joinCodeTextView.setVisibility(View.GONE);
        final TextView joinCodeErrorTextView = membersPanel.findViewById(R.id.tab_bar_members_joincode_error_label);
        joinCodeErrorTextView.setVisibility(View.GONE);
        inviteButton.setVisibility(View.GONE);
        joinCodeButton.setVisibility(View.GONE);

        JoinCodeHandler.loadJoinCode(group.getEntityId(), forceRefresh, new JoinCodeHandler.GenerateJoinCodeCallback() {
            void retryJoinCode(final int attempt, final HCGroup group, boolean forceRefresh) {
                // A failure at attempt 0 retries as 1, and so on up to 3. After a failure at
                // attempt 3, no further call is made.
                if (attempt < 3) {
                    retryUpdateJoinCode(TabBar.this, group, forceRefresh, attempt + 1);
                }
            }

            @Override
            public void success(JSONObject response) {
                try {
                    // Cleared only if it still names this group, so a load started since for
                    // another group keeps its guard.
                    if (group.getEntityId().equals(joinCodeGroupId)) {
                        joinCodeGroupId = null;
                    }

                    // A result for a group that is no longer current leaves the views untouched.
                    // Its in-flight id was already released above.
                    if (!isCurrentGroup(group)) {
                        return;
                    }
                    User user = (User) SecurityManager.defaultSecurityManager().getUser();

                    loadingProgressBar.setVisibility(View.GONE);

                    final String joinCode = response.getString("code");

                    // A missing "code" key makes getString throw, which lands in the catch below.
                    // An empty code shows the error state instead of the code.
                    if (joinCode != null && !joinCode.isEmpty()) {
                        joinCodeLabelTextView.setVisibility(View.VISIBLE);
                        joinCodeTextView.setText(joinCode);
                        joinCodeTextView.setVisibility(View.VISIBLE);
                        joinCodeErrorTextView.setVisibility(View.GONE);
                        
                        // The SMS share button appears only when the response carries a link. Its
                        // listener captures this group, the code and the link.
                        if (response.has("link")) {
                            final String link = response.getString("link");

                            joinCodeButton.setVisibility(View.VISIBLE);
                            joinCodeButton.setClickable(true);
                            joinCodeButton.setOnClickListener(v -> {
                                try {
                                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                    // The SMS body is a formatted string resource filled with the
                                    // sender's full name, the group name, the code and the link,
                                    // in that order.
                                    String messageBody = TabBar.this.getResources().getString(R.string.joincode_sms_body, SecurityManager.defaultSecurityManager().getUser().getFullName(getActivity(TabBar.this)), group.getName(activity), joinCode, link);
                                    // ACTION_SENDTO with an smsto: URI and no recipient opens an
                                    // SMS app where the user picks the recipient. The text goes in
                                    // the sms_body extra, and resolveActivity checks that some app
                                    // can handle the intent.
                                    sendIntent.setData(Uri.parse("smsto:"));
                                    sendIntent.putExtra("sms_body", messageBody);

                                    if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                        activity.startActivity(sendIntent);
                                        EventLogManager.instance().logShare(activity, group instanceof HuntGroup ? "hunt" : "huntarea", group.getEntityId(), "SMS");
                                    } else {
                                        UIUtils.showMessage(R.string.error_generic_try_again, activity);
                                    }

                                } catch (Exception ex) {
                                    UIUtils.showMessage(R.string.error_generic_try_again, getActivity(TabBar.this));
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            });
                        }
                    } else {
                        joinCodeLabelTextView.setVisibility(View.GONE);
                        joinCodeTextView.setVisibility(View.GONE);
                        joinCodeErrorTextView.setVisibility(View.VISIBLE);
                        // The error text differs for hunt and hunt area groups. The choice reads
                        // currentGroup, which isCurrentGroup above matched to group by id.
                        joinCodeErrorTextView.setText(currentGroup instanceof HuntGroup ? R.string.joincode_error_hunt : R.string.joincode_error_area);
                        
                        // Only the creator of the group gets the invite button, which requests a
                        // new code.
                        if (user != null && currentGroup.getCreatedBy().equals(user.getEntityId())) {
                            inviteButton.setVisibility(View.VISIBLE);
                        }

                        joinCodeButton.setVisibility(View.GONE);
                        joinCodeButton.setOnClickListener(null);
                    }

                } catch (Exception ex) {
                    // Any exception on this path, such as a missing code key, shows the error text
                    // and hides the share button.
                    joinCodeTextView.setVisibility(View.GONE);
                    joinCodeErrorTextView.setVisibility(View.VISIBLE);

                    getJoinCodeButton(TabBar.this).setVisibility(View.GONE);
                    ex.printStackTrace();
                }
            }

            @Override
            public void error() {
                // Releases the in-flight id and checks currentGroup the same way the success path
                // does.
                if (group.getEntityId().equals(joinCodeGroupId)) {
                    joinCodeGroupId = null;
                }

                if (!isCurrentGroup(group)) {
                    return;
                }

                loadingProgressBar.setVisibility(View.GONE);
                joinCodeTextView.setVisibility(View.GONE);
                joinCodeErrorTextView.setVisibility(View.VISIBLE);

                getJoinCodeButton(TabBar.this).setVisibility(View.GONE);
                // Cleared here even when it held another group's id, so the delayed retry below is
                // not turned away by the in-flight check in updateJoinCode.
                joinCodeGroupId = null;

                // Retry in 1 sec, max 3 times
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The retry reuses the failed call's attempt and forceRefresh and runs on the
                    // main looper 1000 ms later.
                    retryJoinCode(attempt, group, forceRefresh);
                }, 1000);
            }
        });
    }

    /**
     * Records the tab, hides every panel and tab object, then shows the one for v and highlights
     * its icon. The members tab also redraws its rows and forces a join code reload. The chat tab
     * refreshes the chat and marks all of its messages read. A button id not listed here changes
     * selectedTabId but shows nothing.
     */
    public final void selectTab(final Button v) {
        selectedTabId = v.getId();

        if (calendarTab != null) {
            calendarTab.hide();
        }

        if (huntTab != null) {
            huntTab.hide();
        }

        if (calendarPanel != null) {
            calendarPanel.setVisibility(View.GONE);
        }

        if (chatPanel != null) {
            chatPanel.setVisibility(View.GONE);
        }

        if (membersPanel != null) {
            membersPanel.setVisibility(View.GONE);
        }

        switch (v.getId()) {
            case R.id.tab_bar_calendar_button:
                if (calendarPanel != null) {
                    calendarPanel.setVisibility(View.VISIBLE);
                }

                EventLogManager.instance().logView(activity, "tabbar", "calendar");
                EventLoggerManager.getInstance().logScreenShown(ScreenEvent.BottomTabCalendar);

                selectTabButton(v, R.drawable.ic_tab_calendar);
                break;

            case R.id.tab_bar_calendar2_button:
                if (calendarTab != null) {
                    calendarTab.show();
                }

                EventLogManager.instance().logView(activity, "tabbar", "calendar2");
                EventLoggerManager.getInstance().logScreenShown(ScreenEvent.BottomTabCalendar);

                selectTabButton(v, R.drawable.ic_tab_calendar);
                break;

            case R.id.tab_bar_members_button:
            case R.id.tab_bar_members_alt_button:
                if (membersPanel != null) {
                    membersPanel.setVisibility(View.VISIBLE);
                }

                // updateMembersLayout draws only while the container is open, so it must run after
                // openTabContainer, as it does when reached from onTabClicked.
                updateMembersLayout(currentGroup);
                updateJoinCode(currentGroup, true, 0);

                EventLogManager.instance().logView(activity, "tabbar", "members");
                EventLoggerManager.getInstance().logScreenShown(ScreenEvent.BottomTabMembers);

                selectTabButton(v, R.drawable.ic_tab_members);
                break;

            case R.id.tab_bar_hunt_report_button:
                if (huntTab != null) {
                    huntTab.show();
                }

                EventLogManager.instance().logView(activity, "tabbar", "hunt_report");
                EventLoggerManager.getInstance().logScreenShown(ScreenEvent.BottomTabHunt);

                selectTabButton(v, R.drawable.ic_tab_hunt);
                break;

            case R.id.tab_bar_messages_button:
                if (chatPanel != null) {
                    chatPanel.setVisibility(View.VISIBLE);
                }

                // Needs chatHelper, which updateActiveGroup creates for a group the user may see.
                chatHelper.updateChat(false);
                chatHelper.getChatType().markAllAsRead();

                EventLogManager.instance().logView(activity, "tabbar", "chat");
                EventLoggerManager.getInstance().logScreenShown(ScreenEvent.BottomTabMessages);

                selectTabButton(v, R.drawable.ic_tab_chat);
                break;
        }
    }

    /**
     * Reapplies thumbnails to member row pictures, found by their entity id tag. Users with no row
     * or no loaded public data are skipped.
     */
    public final void updateMemberPictures() {
        for (HCUser user : memberUsers) {
            if (user != null) {
                ImageView userPictureView = membersLayout.findViewWithTag(user.getEntityId());
                User userData = User.getPublicUserDataForUserId(user.getEntityId());

                if (userPictureView != null && userData != null) {
                    UserWithInformation userInfo = new UserWithInformation(userData);

                    if (userInfo.getPictureThumbnail() != null) {
                        RequestOptions options = new RequestOptions();
                        options.circleCrop();

                        Glide.with(activity)
                                .load(userInfo.getPictureThumbnail())
                                .apply(options)
                                .into(userPictureView);

                        userPictureView.setVisibility(VISIBLE);
                    } else {
                        userPictureView.setImageDrawable(null);
                    }
                }
            }
        }
    }

    /**
     * Each load keeps requestGroup in its lambda so that the callback can check the request
     * against currentGroup when the answer arrives.
     */
    public final void loadInvitedUsers(final HCGroup requestGroup) {
        requestGroup.loadInvitedUsersWithOptions(EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group, invitedUsers, error) -> onInvitedUsersLoaded(requestGroup, group, invitedUsers, error));
    }

    /**
     * Unlike the invited and rejected loads, this one leaves out the background-start option and
     * asks only for high network priority.
     */
    public final void loadMembers(final HCGroup requestGroup) {
        requestGroup.loadMembersWithOptions(EnumSet.of(HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group, members, error) -> onMembersLoaded(requestGroup, group, members, error));
    }

    public final void loadRejectedUsers(final HCGroup requestGroup) {
        requestGroup.loadUsersThatRejectedInviteWithOptions(EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group, users, error) -> onRejectedUsersLoaded(requestGroup, group, users, error));
    }

    /**
     * The height is recalculated only while the container is open.
     */
    public final void updateContentHeight() {
        if (tabContainerOpen) {
            ViewGroup.LayoutParams layoutParams = tabContentLayout.getLayoutParams();
            layoutParams.height = computeContentHeight();
            tabContentLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns 70 percent of the visible frame's bottom edge, rounded: a bottom of 2000 px gives
     * 1400 px. With the soft keyboard up the bottom edge moves up, so the panel gets shorter.
     */
    public final int computeContentHeight() {
        Rect visibleRect = new Rect();
        mSlidingPanel.getWindowVisibleDisplayFrame(visibleRect);
        return (int) Math.round(visibleRect.bottom * .7);
    }

    /**
     * Runs on every global layout. diff is the part of the root view below the visible frame, such
     * as the keyboard: a root of 2200 with a visible bottom of 1400 gives 800. Setting layout
     * params causes another layout pass, so the height is changed only when diff differs from the
     * stored value, and only while the container is open.
     */
    public final void handleKeyboardLayoutChanged(final int[] currentKeyboardHeight) {
        Rect visibleRect = new Rect();
        mSlidingPanel.getWindowVisibleDisplayFrame(visibleRect);
        int diff = mSlidingPanel.getRootView().getHeight() - visibleRect.bottom;

        if (diff != currentKeyboardHeight[0]) {
            currentKeyboardHeight[0] = diff;

            if (tabContainerOpen) {
                updateContentHeight();
            }
        }
    }

    /**
     * Sets every tab button to its unselected icon; selectTabButton then highlights one of them.
     */
    public final void resetTabButtonIcons() {
        if (calendarButton != null) {
            setTabButtonIcon(calendarButton, R.drawable.ic_tab_calendar, false);
        }

        if (calendarItemButton != null) {
            setTabButtonIcon(calendarItemButton, R.drawable.ic_tab_calendar, false);
        }

        if (huntTabButton != null) {
            setTabButtonIcon(huntTabButton, R.drawable.ic_tab_hunt, false);
        }

        if (chatTabButton != null) {
            setTabButtonIcon(chatTabButton, R.drawable.ic_tab_chat, false);
        }

        if (membersTabButton != null) {
            setTabButtonIcon(membersTabButton, R.drawable.ic_tab_members, false);
        }

        if (membersTabButtonAlt != null) {
            setTabButtonIcon(membersTabButtonAlt, R.drawable.ic_tab_members, false);
        }
    }

    public final void selectTabButton(final Button btn, int resId) {
        resetTabButtonIcons();
        setTabButtonIcon(btn, resId, true);
    }

    /**
     * Hunt groups show the alternative members button, and offer hunt creation only to members of
     * the parent area. Other groups show the regular members button and always show the create
     * button. The calendar layout is rebuilt every time, so calendarHelper must already be set.
     */
    public final void updateTabButtons(final HCGroup group, User user) {
        if (group instanceof HuntGroup) {
            membersTabButton.setVisibility(GONE);
            membersTabButtonAlt.setVisibility(VISIBLE);

            HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(((HuntGroup) group).getHuntAreaGroupId());

            if (huntAreaGroup != null && huntAreaGroup.isMember()) {
                createHuntButton.setVisibility(VISIBLE);
            } else {
                createHuntButton.setVisibility(GONE);
            }
        } else {
            membersTabButton.setVisibility(VISIBLE);
            membersTabButtonAlt.setVisibility(GONE);
            createHuntButton.setVisibility(VISIBLE);
        }

        calendarHelper.createCalendarLayout(group);
    }

    /**
     * Clears the old bubbles on each call, but reloads the chat only when the chat panel is
     * showing. Otherwise the chat loads when its tab is selected later.
     */
    public final void updateChatPanel(final HCGroup group, User user) {
        messagesLayout.removeAllViews();

        if (tabContainerOpen && chatPanel != null && chatPanel.getVisibility() == VISIBLE) {
            chatHelper.updateChat(false);
        }
    }

    /**
     * Re-reads the active group and rebuilds the panel for it. A hunt area the user is not a
     * member of hides the panel, and so does having no group or no logged-in user. The calendar
     * helper is rebuilt on each call, the calendar and hunt tab objects are built only once, and
     * the chat helper is rebuilt only when its chat id differs from the group id. A new chat
     * helper with unread messages opens the container on the chat tab.
     */
    public final void updateActiveGroup() {
        User user = (User) SecurityManager.defaultSecurityManager().getUser();

        currentGroup = getActiveGroup();

        if (currentGroup != null && user != null) {
            if (currentGroup instanceof HuntAreaGroup && !((HuntAreaGroup) currentGroup).isMember()) {
                mSlidingPanel.setVisibility(GONE);
                return;
            }

            userInformation = new ArrayList<>();
            calendarHelper = new HuntCalendarHelper(currentGroup, mContext, activity, calendarPanel);

            updateTabButtons(currentGroup, user);

            if (calendarTab == null) {
                TextView tabBadge = findViewById(R.id.tab_bar_calendar2_unread_badge);
                TabBarItem calendarTabItem = new TabBarItem(calendarItemButton, tabBadge);
                calendarTab = new TabBarCalendar(tabContentLayout, calendarTabItem);
            }

            if (huntTab == null) {
                TextView tabBadge = findViewById(R.id.tab_bar_hunt_report_unread_badge);
                TabBarItem huntTabItem = new TabBarItem(huntTabButton, tabBadge);
                huntTab = new TabBarHunt(tabContentLayout, huntTabItem);
            }

            // Create chat helper
            if (chatHelper == null || chatHelper.getChatType() == null || chatHelper.getChatType().getChatId() == null || !chatHelper.getChatType().getChatId().equals(currentGroup.getEntityId())) {
                // Group chats use the group's entity id as the chat id, which is why the check
                // above compares the two.
                ChatType chatType = new GroupChatType(currentGroup.getEntityId());

                // The old helper is destroyed before its replacement is built on the same
                // chatPanel.
                if (chatHelper != null) {
                    chatHelper.destroy();
                    chatHelper = null;
                }
                chatHelper = new ChatHelper(chatType, mContext, activity, chatPanel);
                chatHelper.setGroup(currentGroup);

                updateChatPanel(currentGroup, user);

                // Open chat panel if unread messages exist
                if (chatType.getUnreadMessagesCount() > 0) {
                    // Open tab container
                    if (!tabContainerOpen) {
                        openTabContainer();
                    }

                    selectTab(chatTabButton);
                }
            }


            // Starts the member and join code loads for this group; the results arrive through the
            // callbacks above.
            updateMembersPanel(currentGroup, user);

            mSlidingPanel.setVisibility(VISIBLE);

            updateInvitesBadge();
            updateUnreadBadges();
        } else {
            // No group selected
            mSlidingPanel.setVisibility(GONE);
        }
    }

    /**
     * Clears the member list at once, so stale members do not feed the badges before loadMembers
     * answers. The add user button is shown to members of a hunt area and to the creator of a
     * hunt. Nothing is loaded without a logged-in user.
     */
    public final void updateMembersPanel(final HCGroup group, User user) {
        memberUsers.clear();
        addUserButton.setVisibility(GONE);

        User loggedInUser = (User) SecurityManager.defaultSecurityManager().getUser();

        if (loggedInUser != null && group != null) {
            if ((group instanceof HuntAreaGroup && ((HuntAreaGroup) group).isMember()) || (group instanceof HuntGroup && group.getCreatedBy().equals(loggedInUser.getEntityId()))) {
                addUserButton.setVisibility(VISIBLE);
            }

            loadMembers(group);
            // This load is not forced, and it is skipped if this group's code is already loading.
            updateJoinCode(group, false, 0);
        }
    }

    /**
     * Hands the current members and, for a hunt, its parent area to FindUsersFragment through
     * static state before launching. onActivityResult matches request code 11 and then calls
     * addFoundUsers.
     */
    public final void openFindUsers() {
        Intent findUsersIntent = new Intent(activity, FindUsersActivity.class);
        findUsersIntent.putExtra("title", activity.getString(R.string.members_find_users_title));

        FindUsersFragment.FindUsersState.setExistingUsers(memberUsers);
        FindUsersFragment.FindUsersState.setHuntAreaGroup(currentGroup instanceof HuntGroup
                ? HuntDataManager.sharedInstance().getHuntAreaGroupWithId(((HuntGroup) currentGroup).getHuntAreaGroupId()) : null);

        activity.startActivityForResult(findUsersIntent, 11);
    }

    /**
     * Counts the pending hunt invites that belong to the current hunt area, or to the parent area
     * when the current group is a hunt. For example, three invites of which two are in that area
     * show 2; a count of zero hides the badge.
     */
    public final void updateInvitesBadge() {
        if (currentGroup == null) {
            return;
        }

        long invitesCount = 0;
        List<HuntGroup> huntInvites = HuntDataManager.sharedInstance().getHuntGroupInvites();

        for (HuntGroup huntGroup : huntInvites) {
            String groupId = currentGroup.getEntityId();

            if (currentGroup instanceof HuntGroup) {
                groupId = ((HuntGroup) currentGroup).getHuntAreaGroupId();
            }

            if (huntGroup.getHuntAreaGroupId().equals(groupId)) {
                invitesCount++;
            }
        }


        if (invitesCount > 0) {
            invitesBadge.setText(String.valueOf(invitesCount));
            invitesBadge.setVisibility(VISIBLE);
        } else {
            invitesBadge.setVisibility(GONE);
        }
    }

    /**
     * The chat badge shows the group chat's unread count. The member badge shows the sum of unread
     * direct messages across all loaded members, such as 2 + 3 = 5. Nothing updates until a chat
     * helper exists.
     */
    public final void updateUnreadBadges() {
        if (chatHelper != null) {
            long unreadMessages = chatHelper.getChatType().getUnreadMessagesCount();

            if (unreadMessages > 0) {
                chatBadge.setText(String.valueOf(unreadMessages));
                chatBadge.setVisibility(VISIBLE);
            } else {
                chatBadge.setVisibility(GONE);
            }

            long totalUnreadChatMessages = 0;

            if (memberUsers != null) {
                for (HCEntity user : memberUsers) {
                    UserChatType chatType = new UserChatType(user.getEntityId());
                    totalUnreadChatMessages += chatType.getUnreadMessagesCount();
                }
            }

            if (totalUnreadChatMessages > 0) {
                memberBadge.setText(String.valueOf(totalUnreadChatMessages));
                memberBadge.setVisibility(VISIBLE);
            } else {
                memberBadge.setVisibility(GONE);
            }
        }
    }

    /**
     * The icon is resolved against a ContextThemeWrapper built from one of two theme resources, so
     * theme attributes inside the drawable resolve differently for the selected and unselected
     * states.
     */
    public final void setTabButtonIcon(Button button, int resId, boolean selected) {
        int theme;
        if (selected) {
            theme = 2131951901;
        } else {
            theme = 2131951900;
        }

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mContext, theme);
        button.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(mContext.getResources(), resId, contextThemeWrapper.getTheme()), null, null);
    }

    /**
     * Removes every observer the constructor registered.
     */
    public void cleanUp() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Reverses openTabContainer: slides the panel down by the content height over 250 ms, hides
     * the dim overlay and gives the map its menu slider back. It also resets the selection and all
     * panels, so the next open starts with no tab shown.
     */
    public void closeTabContainer() {
        resetTabButtonIcons();

        if (dimOverlay != null) {
            dimOverlay.setVisibility(GONE);
        }

        if (mapFragment != null) {
            mapFragment.displayMenuSlider();
        }

        if (mSlidingPanel != null) {
            mSlidingPanel.animate().setDuration(250).translationY(tabContentLayout.getHeight()).start();
        }

        tabContainerOpen = false;
        selectedTabId = 0;

        if (calendarPanel != null) {
            calendarPanel.setVisibility(View.GONE);
        }

        if (chatPanel != null) {
            chatPanel.setVisibility(View.GONE);
        }

        if (membersPanel != null) {
            membersPanel.setVisibility(View.GONE);
        }

        if (calendarTab != null) {
            calendarTab.hide();
        }

        if (huntTab != null) {
            huntTab.hide();
        }

        if (chatHelper != null) {
            chatHelper.hideTextToSpeechSettings();
        }
    }

    /**
     * Rebuilds the invited rows from invitedUsers and hides their surrounding container when the
     * list is empty.
     */
    public final void updateInvitedUsersLayout(final HCGroup group) {
        LinearLayout usersScrollView = membersPanel.findViewById(R.id.tab_bar_invited_scroll_view);
        invitedLayout.removeAllViews();

        if (invitedUsers.size() > 0) {
            for (HCUser user : invitedUsers) {
                if (user != null) {
                    addMemberView(invitedLayout, group, user, 0);
                }
            }

            usersScrollView.setVisibility(VISIBLE);
        } else {
            usersScrollView.setVisibility(GONE);
        }
    }

    /**
     * Builds member rows in a fixed order: hunt leader, after tracker, creator, then everyone
     * else; members who left a hunt go to a separate list. For example, a hunt where A is leader
     * and creator, B is after tracker, C is active and D has left gives A (leader), B (after
     * tracker), C, and D under the left heading. Old rows are removed even when the container is
     * closed or the group is not current, so the lists then stay empty until the next call.
     */
    public final void updateMembersLayout(final HCGroup group) {
        membersLayout.removeAllViews();
        leftMembersLayout.removeAllViews();

        if (!tabContainerOpen || group == null || !isCurrentGroup(group)) {
            return;
        }

        List<HCUser> activeMembers = new ArrayList<>();
        List<HCUser> inactiveMembers = new ArrayList<>();

        // Only hunt groups track members who left; in other groups every member counts as active.
        for (HCUser user : memberUsers) {
            if (group instanceof HuntGroup && ((HuntGroup) group).memberHasLeft(user.getEntityId())) {
                inactiveMembers.add(user);
            } else {
                activeMembers.add(user);
            }
        }
        
        String huntLeaderUserId = null;

        if (group instanceof HuntGroup) {
            HuntGroup huntGroup = (HuntGroup) group;

            huntLeaderUserId = huntGroup.getHuntLeaderUserId();

            // Find hunt leader
            for (HCUser user : memberUsers) {
                // Each role search stops at its first match, and activeMembers.remove keeps that
                // user out of the plain list further down.
                if (user != null && !inactiveMembers.contains(user) && user.getEntityId().equals(huntLeaderUserId)) {
                    addMemberView(membersLayout, group, user, R.string.members_role_hunt_leader);
                    activeMembers.remove(user);
                    break;
                }
            }

            // Find after tracker
            for (HCUser user : memberUsers) {
                if (user != null && !inactiveMembers.contains(user) && user.getEntityId().equals(huntGroup.getAfterSearchUserId())) {
                    addMemberView(membersLayout, group, user, R.string.members_role_after_tracker);
                    activeMembers.remove(user);
                    break;
                }
            }
        }

        // Find group creator
        for (HCUser user : memberUsers) {
            if (user != null && !inactiveMembers.contains(user) && user.getEntityId().equals(group.getCreatedBy())) {
                // A creator who is also the hunt leader already has the leader row, so no creator
                // row is added.
                if (huntLeaderUserId == null || !huntLeaderUserId.equals(group.getCreatedBy())) {
                    addMemberView(membersLayout, group, user, R.string.members_role_creator);
                    activeMembers.remove(user);
                    break;
                }
            }
        }
        
        HCGroup huntAreaGroup = null;
        
        if (group instanceof HuntGroup) {
            huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(((HuntGroup) group).getHuntAreaGroupId());
        }

        for (HCUser user : activeMembers) {
            if (user != null) {
                // The not-in-area label appears only after the parent area's members have loaded,
                // so no one is marked while that list is unknown.
                addMemberView(membersLayout, group, user, huntAreaGroup != null && huntAreaGroup.membersLoaded() && !huntAreaGroup.isMember(user.getEntityId()) ? R.string.members_role_not_in_area : 0);
            }
        }

        // The heading for members who left is shown only when there are such members.
        LinearLayout leftMembersPanel = membersPanel.findViewById(R.id.tab_bar_members_left_heading);

        if (inactiveMembers.size() > 0) {
            for (HCUser user : inactiveMembers) {
                if (user != null) {
                    addMemberView(leftMembersLayout, group, user, huntAreaGroup != null && huntAreaGroup.membersLoaded() && !huntAreaGroup.isMember(user.getEntityId()) ? R.string.members_role_not_in_area : 0);
                }
            }

            leftMembersPanel.setVisibility(VISIBLE);
        } else {
            leftMembersPanel.setVisibility(GONE);
        }
    }

    /**
     * Inflates one member row under parent and wires it up. A roleTextResId of 0 hides the role
     * label, and tapping the name pans the map. The picture is tagged with the user's entity id so
     * that later picture and name notifications can find it. Rows for anyone but the logged-in
     * user get a chat button, the unread count for that direct chat and, when a phone number
     * exists, a call button.
     */
    public final void addMemberView(final LinearLayout parent, final HCGroup group, final HCUser user, int roleTextResId) {
        // Inflating with a null root ignores the layout attributes on the row's root, so the
        // parent's default layout params apply when the row is added.
        LinearLayout memberLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tab_bar_members_row, null);
        TextView memberRole = memberLayout.findViewById(R.id.tab_bar_members_member_role);

        if (roleTextResId != 0) {
            memberRole.setText(roleTextResId);
            memberRole.setVisibility(VISIBLE);
        } else {
            memberRole.setVisibility(GONE);
        }

        TextView memberName = memberLayout.findViewById(R.id.tab_bar_members_member_name);
        memberName.setText(user.getFullName(WeHuntApplication.getContext()));
        memberName.setOnClickListener(v -> panMapToUser(user, v));
        memberName.setClickable(true);

        ImageView memberPicture = memberLayout.findViewById(R.id.tab_bar_members_member_picture);
        if (memberPicture != null) {
            memberPicture.setTag(user.getEntityId());
            User userData = User.getPublicUserDataForUserId(user.getEntityId());

            if (userData != null) {
                UserWithInformation userInformation = new UserWithInformation(userData);

                if (userInformation.getPictureThumbnail() != null) {
                    RequestOptions options = new RequestOptions();
                    options.circleCrop();

                    Glide.with(activity)
                            .load(userInformation.getPictureThumbnail())
                            .apply(options)
                            .into(memberPicture);

                    memberPicture.setVisibility(VISIBLE);
                } else {
                    memberPicture.setImageDrawable(null);
                }

                // Adds to the field, not to the local variable of the same name.
                this.userInformation.add(userInformation);
            } else {
                memberPicture.setImageDrawable(null);
            }
        }

        ImageView messageIcon = memberLayout.findViewById(R.id.tab_bar_members_message_button);
        TextView messageText = memberLayout.findViewById(R.id.tab_bar_members_member_chat_icon_text_label);

        // The separate message icon and its text stay hidden on every row.
        messageIcon.setVisibility(GONE);
        messageText.setVisibility(GONE);

        User loggedInUser = (User) SecurityManager.defaultSecurityManager().getUser();
        if (!user.getEntityId().equals(loggedInUser.getEntityId())) {
            ImageView memberCall = memberLayout.findViewById(R.id.tab_bar_members_member_call_button);

            if (user.getPhoneNumber() != null && !user.getPhoneNumber().equals("")) {
                if (memberCall != null) {
                    memberCall.setOnClickListener(v -> callUser(user, v));
                    memberCall.setClickable(true);
                    memberCall.setVisibility(VISIBLE);
                }
            } else {
                memberCall.setImageBitmap(null);
                memberCall.setClickable(false);
            }

            RelativeLayout messagesButtonLayout = memberLayout.findViewById(R.id.tab_bar_members_member_message_button_layout);
            messagesButtonLayout.setVisibility(VISIBLE);

            ImageView chatButton = memberLayout.findViewById(R.id.tab_bar_members_member_chat_button);
            chatButton.setClickable(true);
            chatButton.setOnClickListener(v -> openChatWithUser(user, v));

            TextView memberUnreadMessages = memberLayout.findViewById(R.id.tab_bar_members_member_chat_unread_chat_messages_label);
            memberUnreadMessages.setClickable(true);
            // Tapping the unread count acts like tapping the chat button.
            memberUnreadMessages.setOnClickListener(v -> chatButton.callOnClick());

            ChatType chatType = new UserChatType(user.getEntityId());
            long unreadMessages = chatType.getUnreadMessagesCount();

            if (unreadMessages > 0) {
                memberUnreadMessages.setVisibility(VISIBLE);
                memberUnreadMessages.setText(String.valueOf(unreadMessages));
            } else {
                memberUnreadMessages.setVisibility(GONE);
            }
        }

        parent.addView(memberLayout);
        parent.setVisibility(VISIBLE);
    }

    /**
     * Opens the one-to-one chat, keyed by the member's entity id.
     */
    public final void openChatWithUser(final HCUser user, View v) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("userId", user.getEntityId());

        activity.startActivity(intent);
    }

    /**
     * Numbers starting with "+" or "0" are dialled as given. Any other number gets a "+" prefix,
     * so "123" becomes "+123". Without CALL_PHONE permission the number is queued on the map
     * fragment and permission is requested with PERMISSION_PHONE.
     */
    public final void callUser(HCUser user, View v) {
        // Any exception while building or starting the call shows the network error message and is
        // recorded to Crashlytics.
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            String phone;

            if (user.getPhoneNumber().startsWith("+") || user.getPhoneNumber().startsWith("0")) {
                phone = user.getPhoneNumber();
            } else {
                phone = "+" + user.getPhoneNumber();
            }

            intent.setData(Uri.parse("tel:" + phone));

            // The call is started through the map fragment, which also keeps the queued number
            // until the permission result arrives.
            if (Permissions.checkPermission(activity, Manifest.permission.CALL_PHONE)) {
                mapFragment.startActivity(intent);
            } else {
                mapFragment.enqueueCall(phone);

                Permissions.askPermission(activity, Manifest.permission.CALL_PHONE, Permissions.PERMISSION_PHONE);
            }
        } catch (final Exception ex) {
            UIUtils.showMessage(R.string.error_network, activity);

            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Closes the container when the map could pan to the member's device. Otherwise a short toast
     * reports that the member has no position. Exceptions are only printed.
     */
    public final void panMapToUser(final HCUser user, View v) {
        try {
            if (mapFragment.panMapToDeviceWithId(user.getEntityId())) {
                closeTabContainer();
            } else {
                Toast.makeText(mapFragment.getActivity(), getResources().getString(R.string.members_no_position, user.getFullName(WeHuntApplication.getContext())), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the rejected rows from rejectedUsers and hides their surrounding container when the
     * list is empty.
     */
    public final void updateRejectedUsersLayout(final HCGroup group) {
        LinearLayout usersScrollView = membersPanel.findViewById(R.id.tab_bar_rejected_scroll_view);
        rejectedLayout.removeAllViews();

        if (rejectedUsers.size() > 0) {
            for (HCUser user : rejectedUsers) {
                if (user != null) {
                    addMemberView(rejectedLayout, group, user, 0);
                }
            }

            usersScrollView.setVisibility(VISIBLE);
        } else {
            usersScrollView.setVisibility(GONE);
        }
    }

    /**
     * Copies users into invitedUsers, then redraws the invited rows.
     */
    public final void setInvitedUsers(List<HCUser> users, final HCGroup group) {
        this.invitedUsers.clear();
        this.invitedUsers.addAll(users);

        updateInvitedUsersLayout(group);
    }

    /**
     * The step after a successful member load: store the members, redraw the rows, refresh the
     * badges, then load the invited and rejected users for the same group.
     */
    public final void setMemberUsers(final List<HCUser> users, final HCGroup group) {
        this.memberUsers.clear();
        this.memberUsers.addAll(users);

        updateMembersLayout(group);
        updateUnreadBadges();
        loadInvitedUsers(group);
        loadRejectedUsers(group);
    }

    public final void setRejectedUsers(final List<HCUser> users, final HCGroup group) {
        this.rejectedUsers.clear();
        this.rejectedUsers.addAll(users);

        updateRejectedUsersLayout(group);
    }

    /**
     * Returns 0 until the buttons bar has been laid out.
     */
    public int getButtonsHeight() {
        return buttonsBar.getHeight();
    }

    /**
     * Loads the thumbnail into every ImageView under tabContentLayout that is tagged with this
     * user's entity id. Other views with that tag are ignored.
     */
    public final void updateUserPicture(UserWithInformation userInformation) {
        ArrayList<View> pictures = findViewsByTag(tabContentLayout, userInformation.getEntityId());

        for (View view : pictures) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;

                RequestOptions options = new RequestOptions();
                options.circleCrop();

                Glide.with(activity)
                        .load(userInformation.getPictureThumbnail())
                        .apply(options)
                        .into(imageView);

                imageView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Closes an open container when the active group changed, then rebuilds the panel for the new
     * group. The rebuild waits until setWeHuntMapFragment has supplied an activity.
     */
    public void handleActiveGroupChangedNotification(NSNotification notification) {
        if (tabContainerOpen && (currentGroup == null || !currentGroup.equals(HuntDataManager.sharedInstance().getActiveGroup()))) {
            closeTabContainer();
        }

        if (activity != null) {
            updateActiveGroup();
        }
    }

    /**
     * Reloads the members only when the notification concerns the active group, matched by entity
     * id. Any other object is ignored.
     */
    public void handleGroupMembersChangedNotification(NSNotification notification) {
        if (notification.object() instanceof HCGroup) {
            final HCGroup group = (HCGroup) notification.object();

            if (getActiveGroup() != null && getActiveGroup().getEntityId().equals(group.getEntityId())) {
                loadMembers(getActiveGroup());
            }
        }
    }

    public void handleCheckInStatusChangedNotification(NSNotification notification) {

    }

    /**
     * For the active group's chat, the message becomes a bubble when the chat panel is open and
     * showing, or always for a hunt group. It is marked read only when the panel is visibly open.
     * Badges and member rows refresh for every message, because direct messages change the
     * per-member counts.
     */
    public void handleChatMessageAdded(NSNotification notification) {
        if (chatHelper == null) {
            return;
        }

        ChatMessageRO message = (ChatMessageRO) notification.object();

        if (message != null && message.getChatId() != null && getActiveGroup() != null && message.getChatId().equals(getActiveGroup().getEntityId()) && (tabContainerOpen || getActiveGroup() instanceof HuntGroup) && (chatPanel.getVisibility() == VISIBLE || getActiveGroup() instanceof HuntGroup)) {
            chatHelper.processChatMessage(false, message);

            if (tabContainerOpen && chatPanel.getVisibility() == VISIBLE) {
                chatHelper.getChatType().markAllAsRead();
            }
        }

        updateUnreadBadges();
        updateMembersLayout(currentGroup);
    }

    /**
     * Removes the bubble for the message, then refreshes the counts, which may involve any chat.
     */
    public void handleChatMessageDeleted(NSNotification notification) {
        if (chatHelper == null) {
            return;
        }

        ChatMessageRO message = (ChatMessageRO) notification.object();

        if (message != null) {
            chatHelper.deleteChatBubble(message);
        }

        updateUnreadBadges();
        updateMembersLayout(currentGroup);
    }

    /**
     * A read changes the unread counts, so the member rows and badges are rebuilt.
     */
    public void handleChatMessageRead(NSNotification notification) {
        updateMembersLayout(currentGroup);
        updateUnreadBadges();
    }

    public void handleEntitySavedNotification(NSNotification notification) {

    }

    public void handleHunterLocationChangedNotification(NSNotification notification) {

    }

    /**
     * Invite changes affect both the calendar layout and the invites badge.
     */
    public void handleHuntGroupInvitesChangedNotification(NSNotification notification) {
        if (calendarHelper != null && HuntDataManager.sharedInstance().getActiveGroup() != null) {
            calendarHelper.createCalendarLayout(HuntDataManager.sharedInstance().getActiveGroup());
        }

        updateInvitesBadge();
    }

    /**
     * Rebuilds the calendar for the active group, read fresh from HuntDataManager.
     */
    public void handleHuntsChangedNotification(NSNotification notification) {
        if (calendarHelper != null && HuntDataManager.sharedInstance().getActiveGroup() != null) {
            calendarHelper.createCalendarLayout(HuntDataManager.sharedInstance().getActiveGroup());
        }
    }

    /**
     * Invite changes also reload the members, because setMemberUsers chains the invited and
     * rejected loads.
     */
    public void handleGroupInvitesChangedNotification(NSNotification notification) {
        if (notification.object() instanceof HCGroup) {
            HCGroup group = (HCGroup) notification.object();

            if (getActiveGroup() != null && getActiveGroup().getEntityId().equals(group.getEntityId())) {
                loadMembers(getActiveGroup());
            }
        }
    }

    /**
     * Forces a reload for the current group, unless that group's load is already in flight.
     */
    public void handleJoinCodeUpdated(NSNotification notification) {
        if (currentGroup != null) {
            updateJoinCode(currentGroup, true, 0);
        }
    }

    /**
     * Only HuntMemberState changes that the store reports for the current group rebuild the member
     * rows.
     */
    public void handleObjectsStoreUpdated(NSNotification notification) {
        if (currentGroup != null) {
            ObjectsStore.ObjectsStoreNotification objectsStoreNotification = ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, currentGroup.getEntityId());

            if (objectsStoreNotification != null) {
                String objectType = objectsStoreNotification.getObjectType();

                if (objectType.equals("HuntMemberState")) {
                    updateMembersLayout(currentGroup);
                }
            }
        }
    }

    public void handlePoIsChangedNotification(NSNotification notification) {

    }

    /**
     * Ignores any notification object that is not a UserWithInformation.
     */
    public void handleUserPictureStateChangedNotification(NSNotification notification) {
        if (notification.object() != null && notification.object() instanceof  UserWithInformation) {
            UserWithInformation userWithInformation = (UserWithInformation) notification.object();

            updateUserPicture(userWithInformation);
        }
    }

    /**
     * Sets the full name on every TextView under tabContentLayout that is tagged with the user's
     * id. It then reloads the picture from the cached public data when that data has a thumbnail.
     */
    public void handleUserPublicDataLoadedNotification(NSNotification notification) {
        if (notification.object() != null && notification.object() instanceof User) {
            User user = (User) notification.object();

            ArrayList<View> views = findViewsByTag(tabContentLayout, user.getEntityId());

            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);

                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setText(user.getFullName(activity));
                }
            }

            User loadedUser = User.getPublicUserDataForUserId(user.getEntityId());
            UserWithInformation userWithInformation = new UserWithInformation(loadedUser);

            if (userWithInformation.getPictureThumbnail() != null) {
                updateUserPicture(userWithInformation);
            }
        }
    }

    public boolean isTabContainerOpen() {
        return tabContainerOpen;
    }

    /**
     * The chat helper sees every result first, for image selection. Request code 11 with RESULT_OK
     * then adds the found users to currentGroup.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (chatHelper != null) {
            chatHelper.handleImageSelectionResult(requestCode, resultCode, intent);
        }
        if (requestCode == 11 && resultCode == Activity.RESULT_OK && currentGroup != null) {
            addFoundUsers(currentGroup);
        }
    }

    /**
     * The users chosen in FindUsersActivity (openFindUsers) are invited to a hunt, as
     * EditHuntActivity does, and added to a hunt area, as EditHuntAreaActivity does. The lists
     * follow through the group's members and invited users notifications.
     */
    public final void addFoundUsers(final HCGroup group) {
        // Reads the selection that FindUsersFragment left in HCEntityCache; null means there is
        // nothing to add. Users already in the member or invited lists are skipped, as decided by
        // equals-based contains. Additions to groups other than hunts use a callback that does
        // nothing.
        ArrayList<HCEntity> foundUsers = HCEntityCache.instance().getCachedEntitesForKey(FindUsersFragment.CACHE_KEY_FINDUSERS);
        if (foundUsers == null) {
            return;
        }
        EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY);
        for (HCEntity user : foundUsers) {
            if (memberUsers.contains(user) || invitedUsers.contains(user)) {
                continue;
            }
            if (group instanceof HuntGroup) {
                group.inviteMember((HCUser) user, options, this::onFoundUserInvited);
            } else {
                group.addMember((HCUser) user, options, (addedTo, addedUser, error) -> { });
            }
        }
    }

    /**
     * An invited user also gets the system message of the hunt invite, as from EditHuntActivity.
     */
    public final void onFoundUserInvited(HCGroup group, HCUser user, Error error) {
        // A failed invite sends no message. The message text comes from the notification's string
        // resource, and the payload names the hunt.
        if (error == null) {
            RemoteNotificationHandler.InvitedToHuntNotification invite = new RemoteNotificationHandler.InvitedToHuntNotification(group.getEntityId());
            Message.sendMessageToUser(user.getEntityId(), mContext.getString(invite.getNotificationMessage()), null, invite.getPayload(), "SYSTEM", null);
        }
    }

    /**
     * bringToFront keeps the panel above sibling views such as the map, and the dim overlay
     * catches taps outside the panel to close it. tabContainerOpen is set here, and member drawing
     * and chat handling depend on it.
     */
    public void openTabContainer() {
        tabBarView.bringToFront();

        if (mapFragment != null) {
            mapFragment.hideMenuSlider();
        }

        dimOverlay.setVisibility(VISIBLE);
        mSlidingPanel.animate().setDuration(250).translationY(0).start();
        tabContainerOpen = true;

        if (chatHelper != null) {
            chatHelper.hideTextToSpeechSettings();
        }

        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.BottomTabShown);
    }

    /**
     * Must run before the tabs can work: it takes activity from the fragment and builds the panel
     * for the active group.
     */
    public void setWeHuntMapFragment(WehuntMapFragment weHuntMapFragment) {
        mapFragment = weHuntMapFragment;
        activity = (AbstractWeHuntActivity) mapFragment.getActivity();

        updateActiveGroup();
    }


    /**
     * These static helpers give the join code callbacks access to the bar. Each one only reads or
     * writes a field, or forwards the call.
     */
    public static HCGroup getCurrentGroup(TabBar tabBar) {
        return tabBar.currentGroup;
    }

    public static Button getInviteButton(TabBar tabBar) {
        return tabBar.inviteButton;
    }

    public static AbstractWeHuntActivity getActivity(TabBar tabBar) {
        return tabBar.activity;
    }

    public static Button getJoinCodeButton(TabBar tabBar) {
        return tabBar.joinCodeButton;
    }

    public static void setJoinCodeGroupId(TabBar tabBar, String id) {
        tabBar.joinCodeGroupId = id;
    }

    /**
     * Forwards to updateJoinCode, so retries pass through the same in-flight check.
     */
    public static void retryUpdateJoinCode(TabBar tabBar, HCGroup group, boolean forceRefresh, int attempt) {
        tabBar.updateJoinCode(group, forceRefresh, attempt);
    }

    /**
     * Searches depth-first through every descendant of root for a tag equal to the string. A
     * group's matching descendants are added before the group itself, and root itself is not
     * checked.
     */
    public static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> resultList = new ArrayList<>();

        final int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);

            if (child instanceof ViewGroup) {
                resultList.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObject = child.getTag();

            if (tagObject != null && tagObject.equals(tag)) {
                resultList.add(child);
            }
        }

        return resultList;
    }
}
