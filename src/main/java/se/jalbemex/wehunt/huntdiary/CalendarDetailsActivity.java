/*
 * Shows one hunt group, chosen by the "huntGroupId" intent extra, under two action-bar tabs:
 * participants and quarry. onCreate resolves the group through HuntDataManager and finishes at
 * once if it is not found. Otherwise it starts asynchronous loads of huntable animals and members,
 * whose callbacks fill the prey adapter and the member rows. When members load for an unfinished
 * hunt, invited and rejected users are loaded as well. Notification handlers refresh animal icons,
 * user names and pictures later. They find member views through tags equal to the user's entity
 * ID. Observers are removed when going home and in onDestroy.
 */
package se.jalbemex.wehunt.huntdiary;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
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

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.AnimalDetailsActivity;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.firebase.UserChatType;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.Permissions;

public class CalendarDetailsActivity extends AbstractWeHuntActivity implements ActionBar.TabListener
{
    public RelativeLayout rootLayout;
    public RelativeLayout detailsContainer;
    public ProgressBar progressBar;
    public HuntGroup huntGroup;
    public ListView preyListView;

    public ScrollView membersScrollView;
    public LinearLayout membersLayout;
    public LinearLayout invitedLayout;
    public LinearLayout rejectedLayout;

    public final List<HCUser> members = new ArrayList<>();
    public final List<HCUser> invitedUsers = new ArrayList<>();
    public final List<HCUser> rejectedUsers = new ArrayList<>();

    public ActionBar.Tab membersTab, preyTab;

    public UIUtils.BaseDetailsListAdapter preyAdapter;

    /**
     * Only the group's entity ID travels in the intent. onCreate looks the group up again, so it
     * must be known to HuntDataManager or the activity finishes.
     */
    public static void startActivity(Context context, HuntGroup huntGroup)
    {
        Intent intent = new Intent(context, CalendarDetailsActivity.class);
        intent.putExtra("huntGroupId", huntGroup.getEntityId());
        context.startActivity(intent);
    }

    /**
     * Recursive method for finding all views with a specific tag.
     * 
     * @param root The root view in which to look
     * @param tag The tag to look for
     * @return The list of views with a specific tag
     */
    private static ArrayList<View> findViewsWithTag(ViewGroup root, String tag)
    {
        // Searches depth-first. Each child's descendants are added before the child itself, and
        // root's own tag is never checked. Matching uses equals on the view's tag, so views with a
        // null tag are skipped.
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            final View child = root.getChildAt(i);

            if (child instanceof ViewGroup)
            {
                views.addAll(findViewsWithTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();

            if (tagObj != null && tagObj.equals(tag))
            {
                views.add(child);
            }
        }

        return views;
    }

    private void showPreyRows(List<HuntableAnimal> animals)
    {
        // Rows are cleared first so that a repeated call does not duplicate entries.
        preyAdapter.clearRows();

        // Divide mammals and birds
        ArrayList<HuntableAnimal> mammals = new ArrayList<HuntableAnimal>();
        ArrayList<HuntableAnimal> birds = new ArrayList<HuntableAnimal>();

        // An animal whose category is neither "mammal" nor "bird" gets no row. Input order [bird,
        // mammal] produces rows in the order mammal, bird.
        for (HuntableAnimal preyAnimal : animals)
        {
            Animal animal = Animal.animalFromHuntableAnimal(preyAnimal);

            if (animal.getCategory().equals("mammal"))
                mammals.add(preyAnimal);
            else if (animal.getCategory().equals("bird"))
                birds.add(preyAnimal);
        }

        if (mammals.size() > 0)
        {
            for (HuntableAnimal preyAnimal : mammals)
            {
                Animal animal = Animal.animalFromHuntableAnimal(preyAnimal);
                String note = preyAnimal.getNote();
                preyAdapter.addRow(new PreyDetailsRow(this, animal, note));
            }
        }

        if (birds.size() > 0)
        {
            for (HuntableAnimal preyAnimal : birds)
            {
                Animal animal = Animal.animalFromHuntableAnimal(preyAnimal);
                String note = preyAnimal.getNote();
                preyAdapter.addRow(new PreyDetailsRow(this, animal, note));
            }
        }

        // The spinner is hidden only here. If the huntables load reports an error,
        // onHuntablesLoaded returns before this point and the spinner stays visible.
        progressBar.setVisibility(View.GONE);
        preyAdapter.notifyDataSetChanged();
    }

    private void loadUserPicture(UserWithInformation user)
    {
        // Both the name TextView and the picture ImageView carry the user's ID tag, and only the
        // ImageViews are updated. Only membersLayout is searched, so invited and rejected rows are
        // not touched.
        ArrayList<View> memberViews = findViewsWithTag(membersLayout, user.getEntityId());

        for (View view : memberViews)
        {
            if (view instanceof ImageView)
            {
                ImageView userImageView = (ImageView) view;
                RequestOptions options = new RequestOptions();
                options.circleCrop();
                Glide.with(CalendarDetailsActivity.this).load(user.getPictureThumbnail()).apply(options).into(userImageView);
                userImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one participant row and appends it to root. A roleResourceId of 0 hides the role
     * label. The name and picture views are tagged with the user's entity ID so notification
     * handlers can find them later. Call and chat controls are set up only for users other than
     * the signed-in user.
     */
    public final void addMemberRow(LinearLayout root, final HCUser user, int roleResourceId)
    {
        final CalendarDetailsActivity activity = this;
        // Inflated without a parent. The row is attached to root at the end with addView.
        LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.calendar_details_member_row, null);

        TextView roleLabel = (TextView) row.findViewById(R.id.memberRoleText);

        if (roleResourceId != 0)
        {
            roleLabel.setText(roleResourceId);
            roleLabel.setVisibility(View.VISIBLE);
        }
        else
            roleLabel.setVisibility(View.GONE);

        TextView nameLabel = (TextView) row.findViewById(R.id.memberNameText);
        nameLabel.setText(user.getFullName(WeHuntApplication.getContext()));
        nameLabel.setTag(user.getEntityId());

        final ImageView userImageView = (ImageView) row.findViewById(R.id.userPictureImageView);
        if (userImageView != null)
        {
            userImageView.setTag(user.getEntityId());
            // The picture comes from already cached public user data. If there is none, the image
            // is cleared here and may be filled in later by the picture or public-data
            // notification handlers.
            User publicUserData = User.getPublicUserDataForUserId(user.getEntityId());
            if (publicUserData != null)
            {
                UserWithInformation uwi = new UserWithInformation(publicUserData);

                if (uwi.getPictureThumbnail() != null)
                {
                    RequestOptions options = new RequestOptions();
                    options.circleCrop();
                    Glide.with(this).load(uwi.getPictureThumbnail()).apply(options).into(userImageView);
                    userImageView.setVisibility(View.VISIBLE);
                }
                else
                    userImageView.setImageDrawable(null);
            }
            else
                userImageView.setImageDrawable(null);
        }

        // The signed-in user's own row gets no call, chat or badge setup.
        Entity signedInUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (!user.getEntityId().equals(signedInUser.getEntityId()))
        {
            ImageView userCallImageView = (ImageView) row.findViewById(R.id.userCallImageView);
            // When the phone number is missing or empty, the call icon is cleared and made
            // unclickable.
            if (user.getPhoneNumber() == null || user.getPhoneNumber().equals(""))
            {
                userCallImageView.setImageBitmap(null);
                userCallImageView.setClickable(false);
            }
            else
            {
                if (userCallImageView != null)
                {
                    userCallImageView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            callUser(user, activity, v);
                        };
                    });

                    userCallImageView.setClickable(true);
                    userCallImageView.setVisibility(View.VISIBLE);
                }
            }

            RelativeLayout chatLayout = (RelativeLayout) row.findViewById(R.id.chatLayout);
            chatLayout.setVisibility(View.VISIBLE);

            ImageView userChatImageView = (ImageView) row.findViewById(R.id.userChatImageView);
            userChatImageView.setClickable(true);
            userChatImageView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, ChatActivity.class);
                    // ChatActivity receives the other user's entity ID under "userId".
                    intent.putExtra("userId", user.getEntityId());
                    startActivity(intent);
                }
            });

            TextView badgeTextView = (TextView) row.findViewById(R.id.chatBadgeTextView);
            badgeTextView.setClickable(true);
            badgeTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on the badge runs the chat icon's listener, so both open the same
                    // chat.
                    userChatImageView.callOnClick();
                }
            });
            
            // The unread count decides the badge. For example, 3 unread messages shows "3", and 0
            // hides the badge.
            UserChatType userChat = new UserChatType(user.getEntityId());
            long unreadMessages = userChat.getUnreadMessagesCount();
            if (unreadMessages > 0)
            {
                badgeTextView.setVisibility(View.VISIBLE);
                badgeTextView.setText(String.valueOf(unreadMessages));
            }
            else
                badgeTextView.setVisibility(View.GONE);
        }

        root.addView(row);
        // The container is made visible once it holds at least this row.
        root.setVisibility(View.VISIBLE);
    }

    public final void setInvitedUsers(final List<HCUser> invitedUsers, final HCGroup group)
    {
        // The field is replaced rather than appended to, because showInvitedUsers renders from the
        // field and not from the argument.
        this.invitedUsers.clear();
        this.invitedUsers.addAll(invitedUsers);

        showInvitedUsers(group);
    }

    /**
     * Replaces the stored members and renders them. Invited and rejected users are loaded only for
     * a HuntGroup that is not finished. Other groups and finished hunts show members only.
     */
    public final void setMembers(final List<HCUser> members, final HCGroup group)
    {
        this.members.clear();
        this.members.addAll(members);

        showMembers(group);

        if (group instanceof HuntGroup)
        {
            if (!((HuntGroup) group).isFinished())
            {
                // Load invited and rejected members
                loadInvitedUsers(group);
                loadRejectedUsers(group);
            }
        }
    }

    public final void setRejectedUsers(final List<HCUser> rejectedUsers, final HCGroup group)
    {
        this.rejectedUsers.clear();
        this.rejectedUsers.addAll(rejectedUsers);

        showRejectedUsers(group);
    }

    public final void callUser(HCUser user, AppCompatActivity activity, View v)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // A number starting with "+" or "0" is used as is. Any other number gets "+"
            // prepended, so "12345" dials "+12345" while "0123" stays "0123".
            String phoneNumber = user.getPhoneNumber().startsWith("+") || user.getPhoneNumber().startsWith("0") ? user.getPhoneNumber() : "+" + user.getPhoneNumber();
            intent.setData(Uri.parse("tel:" + phoneNumber));

            // ACTION_CALL needs CALL_PHONE. Without it, only the permission request (code PERMISSION_PHONE)
            // happens, and no call is placed on this tap.
            if (Permissions.checkPermission(activity, Manifest.permission.CALL_PHONE))
            {
                startActivity(intent);
            } else
            {
                Permissions.askPermission(activity, Manifest.permission.CALL_PHONE, Permissions.PERMISSION_PHONE);
            }
        } catch (Exception ex)
        {
            UIUtils.showMessage(R.string.error_occured, activity);
            ex.printStackTrace();
        }
    }

    /**
     * The raw prey list is handed to showPreyRows, which treats its elements as HuntableAnimal. On
     * error only a message is shown.
     */
    public final void onHuntablesLoaded(CalendarDetailsActivity activity, HuntGroup group, final List prey, com.briririx.connect.errorhandling.Error error)
    {
        if (error != null)
        {
            UIUtils.showMessage(R.string.error_occured, activity);
            return;
        }

        showPreyRows(prey);
    }

    public final void onMembersLoaded(final HCGroup group, final List users, final com.briririx.connect.errorhandling.Error error)
    {
        // The callback is ignored unless it refers to the same group instance held in huntGroup. A
        // load error is dropped without any message.
        if (group != null && group == huntGroup)
        {
            if (error == null)
            {
                setMembers(users, huntGroup);
            }
        }
    }

    /**
     * Rendering uses originalGroup, the group the load was started on, rather than the group
     * passed back by the callback.
     */
    public final void onInvitedUsersLoaded(final HCGroup originalGroup, final HCGroup group, final List invitedUsers, final com.briririx.connect.errorhandling.Error error)
    {
        if (error != null)
            return;
        else
            setInvitedUsers(invitedUsers, originalGroup);
    }

    public final void onRejectedUsersLoaded(final HCGroup originalGroup, final HCGroup group, final List rejectedUsers, final com.briririx.connect.errorhandling.Error error)
    {
        if (error != null)
            return;
        else
            setRejectedUsers(rejectedUsers, originalGroup);
    }

    public final void loadInvitedUsers(HCGroup group)
    {
        // The lambda captures the requesting group so the callback receives it as originalGroup.
        group.loadInvitedUsersWithOptions(
                EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group1, invitedUsers, error) -> onInvitedUsersLoaded(group, group1, invitedUsers, error));
    }

    public final void loadRejectedUsers(HCGroup group)
    {
        group.loadUsersThatRejectedInviteWithOptions(
                EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group1, rejectedUsers, error) -> onRejectedUsersLoaded(group, group1, rejectedUsers, error));
    }

    /**
     * The invited section is rebuilt from scratch and null entries are skipped. Its header is
     * shown only when at least one invited user exists.
     */
    public final void showInvitedUsers(final HCGroup group)
    {
        LinearLayout membersSectionHeader = (LinearLayout) membersScrollView.findViewById(R.id.invitedMembersHeader);
        invitedLayout.removeAllViews();

        if (invitedUsers.size() > 0)
        {
            for (HCUser user : invitedUsers)
            {
                if (user != null)
                    addMemberRow(invitedLayout, user, 0);
            }

            membersSectionHeader.setVisibility(View.VISIBLE);
        }
        else
            membersSectionHeader.setVisibility(View.GONE);
    }

    /**
     * Orders the rows: hunt leader, then after-search user (hunts only), then the group creator as
     * admin, then everyone else without a role label. Example: members [A, B, C], leader B,
     * after-search C, creator A gives rows B (leader), C (after search), A (admin). If the creator
     * is also the leader, the admin pass adds nothing, so that user appears once.
     */
    public final void showMembers(final HCGroup group)
    {
        membersLayout.removeAllViews();
        String leaderUserId;
        int roleResourceId = 0;

        // Shown users are removed from this copy while the loops iterate over members, so members
        // itself is never modified during iteration.
        ArrayList<HCUser> users = new ArrayList<HCUser>();
        users.addAll(members);

        // If the group is a hunt, show the leader first, followed by the after-search user
        if (group instanceof HuntGroup)
        {
            leaderUserId = ((HuntGroup) group).getHuntLeaderUserId();
            for (HCUser user : members)
            {
                if (user != null)
                {
                    if (user.getEntityId().equals(leaderUserId))
                    {

                        addMemberRow(membersLayout, user, R.string.leader);
                        // Only the first match is taken. remove drops that user from the final
                        // pass.
                        users.remove(user);
                        break;
                    }
                }
            }

            String afterSearchUser = ((HuntGroup) group).getAfterSearchUserId();
            for (HCUser user : members)
            {
                if (user != null)
                {
                    if (user.getEntityId().equals(afterSearchUser))
                    {
                        addMemberRow(membersLayout, user, R.string.after_search);
                        users.remove(user);
                        break;
                    }
                }
            }
        }
        else
            leaderUserId = null;

        // Show admin next, skip if the admin is already shown as leader
        for (HCUser user : members)
        {
            if (user != null)
            {
                // The creator is skipped here when they are also the leader, since they were
                // already shown with the leader label.
                if (user.getEntityId().equals(group.getCreatedBy()) && (leaderUserId == null || !leaderUserId.equals(group.getCreatedBy())))
                {
                    addMemberRow(membersLayout, user, R.string.admin);
                    users.remove(user);
                    break;
                }
            }
        }

        // Show the rest of the participants
        for (HCUser user : users)
        {
            if (user != null)
                addMemberRow(membersLayout, user, roleResourceId);
        }
    }

    public final void showRejectedUsers(final HCGroup group)
    {
        // The header is looked up by settingsMembersHeader and shown only when at least one
        // rejected user exists.
        LinearLayout membersSectionHeader = (LinearLayout) membersScrollView.findViewById(R.id.settingsMembersHeader);
        rejectedLayout.removeAllViews();

        if (rejectedUsers.size() > 0)
        {
            for (HCUser user : rejectedUsers)
            {
                if (user != null)
                    addMemberRow(rejectedLayout, user, 0);
            }

            membersSectionHeader.setVisibility(View.VISIBLE);
        }
        else
            membersSectionHeader.setVisibility(View.GONE);
    }

    /**
     * Static accessor used by PreyDetailsRow to reach the activity's group.
     */
    public static HuntGroup getHuntGroup(CalendarDetailsActivity activity)
    {
        return activity.huntGroup;
    }

    public void handleAnimalIconLoaded(NSNotification notification)
    {
        // Icons load asynchronously. Redrawing the list lets rows pick up animal.getIcon once it
        // becomes available.
        preyAdapter.notifyDataSetChanged();
    }

    public void handlePoILoadStatusChangedNotification(NSNotification notification)
    {
        PoIManager manager = (PoIManager)notification.object();
    }

    public void handleUserPictureStateChangedNotification(NSNotification notification)
    {
        // Only notifications whose object is a UserWithInformation reload a picture.
        if (notification.object() != null && notification.object() instanceof UserWithInformation)
        {
            UserWithInformation user = (UserWithInformation) notification.object();
            loadUserPicture(user);
        }
    }

    public void handleUserPublicDataLoadedNotification(NSNotification notification)
    {
        if (notification.object() != null && notification.object() instanceof User)
        {
            User user = (User) notification.object();
            // The name TextViews tagged with this user's ID get the full name from the newly
            // loaded public data. The thumbnail is then reloaded from the cache if one exists.
            ArrayList<View> memberViews = findViewsWithTag((ViewGroup) membersLayout, user.getEntityId());

            for (int n = 0; n < memberViews.size(); n++)
            {
                View view = memberViews.get(n);
                if (view instanceof TextView)
                {
                    TextView textView = (TextView) view;
                    textView.setText(user.getFullName(this));
                }
            }

            User publicUserData = User.getPublicUserDataForUserId(user.getEntityId());

            UserWithInformation uwi = new UserWithInformation(publicUserData);

            if (uwi.getPictureThumbnail() != null)
                loadUserPicture(uwi);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final CalendarDetailsActivity activity = this;
        setContentView(R.layout.activity_calendar_details);

        // Setup the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.calendar);

        // Layouts
        rootLayout = (RelativeLayout) findViewById(R.id.calendarDetailsRootLayout);
        detailsContainer = (RelativeLayout) findViewById(R.id.detailsContainer);
        // The spinner layout is attached into detailsContainer. progressBar and preyListView are
        // then found through rootLayout, which contains detailsContainer.
        View.inflate(this, R.layout.calendar_details_loading_spinner_view, detailsContainer);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.loadingSpinnerProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        preyListView = (ListView) rootLayout.findViewById(R.id.preyListView);

        // The adapter must exist before the huntables load starts, because its callback writes
        // rows into it.
        preyAdapter = new UIUtils.BaseDetailsListAdapter(this);
        preyListView.setAdapter(preyAdapter);

        // Extract data member variables
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String groupId = extras.getString("huntGroupId");
            if (groupId != null)
            {
                huntGroup = HuntDataManager.sharedInstance().getHuntGroupWithId(groupId);
            }
        }

        // If the extra is missing or the group is unknown, the activity finishes before any load
        // or observer registration happens.
        if (huntGroup != null)
        {
            // The title is the name, then the start date as weekday, day of month, month and time,
            // then " - " and the end date with written month, year and time.
            String headerText = huntGroup.getName(this).concat(" ")
                    .concat(
                            DateUtils.getWeekDayDateFormat().format(huntGroup.getStartDate()).concat(" ").concat(
                                    DateUtils.getDayInMonthFormat().format(huntGroup.getStartDate())).concat(" ")
                                    .concat(DateUtils.getMonthFormat().format(huntGroup.getStartDate())).concat(" ")
                                    .concat(DateUtils.getOnlyTimeDateFormat().format(huntGroup.getStartDate())).concat(" - ").concat((DateUtils.getDayAndWrittenMonthAndYearAndTime().format(huntGroup.getEndDate()))));
            getSupportActionBar().setTitle(headerText);
        }
        else
        {
            finish();
            return;
        }

        huntGroup.loadHuntableAnimalsWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group, huntablesAnimal, error) -> onHuntablesLoaded(activity, group, huntablesAnimal, error));

        // Inflate the members part of the layout.
        View.inflate(this, R.layout.calendar_details_members_view, detailsContainer);
        membersScrollView = (ScrollView) rootLayout.findViewById(R.id.membersScrollView);
        membersLayout = (LinearLayout) rootLayout.findViewById(R.id.members_layout);
        invitedLayout = (LinearLayout) rootLayout.findViewById(R.id.invited_layout);
        rejectedLayout = (LinearLayout) rootLayout.findViewById(R.id.rejected_layout);
        huntGroup.loadMembersWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (group, members, error) -> onMembersLoaded(group, members, error));

        PoIManager manager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getEntityId());

        // This observer receives only posts whose object is this group's PoIManager.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoILoadStatusChangedNotification", new Class[]{NSNotification.class}), "PoIManagerPoILoadFinished", manager);

        // Both views are set before the tabs are added, because onTabSelected touches preyListView
        // and membersScrollView.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        membersTab = getSupportActionBar().newTab();
        membersTab.setText(R.string.participants);
        membersTab.setTabListener(this);
        getSupportActionBar().addTab(membersTab);

        preyTab = getSupportActionBar().newTab();
        preyTab.setText(R.string.quarry);
        preyTab.setTabListener(this);
        getSupportActionBar().addTab(preyTab);

        // These three observers pass a null object, so posts with these names from any sender
        // reach the activity.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAnimalIconLoaded", new Class[] { NSNotification.class }), "AnimalIconChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPictureStateChangedNotification", new Class[] { NSNotification.class }), "UserPictureStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPublicDataLoadedNotification", new Class[] { NSNotification.class }), "PublicUserDataLoaded", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                // The observer is removed here as well as in onDestroy. Removing it twice is
                // harmless.
                NSNotificationCenter.defaultCenter().removeObserver(this);
                setResult(RESULT_OK);
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Both views are hidden first, then only the one matching the selected tab is shown. Any
        // other tab leaves both hidden.
        preyListView.setVisibility(View.GONE);
        membersScrollView.setVisibility(View.GONE);

        if (tab.equals(preyTab))
            preyListView.setVisibility(View.VISIBLE);
        else if (tab.equals(membersTab))
            membersScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    /**
     * Adapter row for one huntable animal and its note in the quarry list. A tap fills the shared
     * AnimalDetailsState and opens AnimalDetailsActivity.
     */
    public static class PreyDetailsRow implements UIUtils.BaseDetailsRow
    {
        public final CalendarDetailsActivity activity;
        public final Animal animal;
        public final String note;

        public PreyDetailsRow(CalendarDetailsActivity activity, Animal animal, String note)
        {
            this.activity = activity;
            this.animal = animal;
            this.note = note;
        }

        @Override
        public View createDataView(LayoutInflater layoutInflater, ViewGroup root)
        {
            return layoutInflater.inflate(R.layout.huntable_animal_view, root, false);
        }

        @Override
        public void handleSelection()
        {
            // AnimalDetailsState is a shared instance. Its fields are set before the activity
            // starts so the opened screen can read them.
            AnimalDetailsActivity.AnimalDetailsState poiDetailsState = AnimalDetailsActivity.AnimalDetailsState.instance();
            poiDetailsState.setAnimalId(animal.getAnimalId());
            poiDetailsState.setAnimalName(animal.getName());

            // The hunt area group is resolved from the hunt group's hunt area group ID through
            // HuntDataManager.
            poiDetailsState.setHuntAreaGroup(HuntDataManager.sharedInstance().getHuntAreaGroupWithId(getHuntGroup(activity).getHuntAreaGroupId()));

            poiDetailsState.setNote(note);

            Intent intent = new Intent(activity, AnimalDetailsActivity.class);
            activity.startActivity(intent);
        }

        @Override
        public boolean isSelectable()
        {
            return true;
        }

        @Override
        public boolean isCorrectViewType(View view)
        {
            // A recycled view counts as this row type when it contains the animal_row_name view.
            return (TextView) view.findViewById(R.id.animal_row_name) != null;
        }

        @Override
        public void populateDataView(View view)
        {
            TextView nameText = (TextView) view.findViewById(R.id.nameTextView);
            TextView noteText = (TextView) view.findViewById(R.id.noteTextView);
            nameText.setText(animal.getName());
            // A null note shows empty text and hides the note view. An empty but non-null note
            // keeps the view visible.
            noteText.setText(note != null ? note : "");

            if (note != null)
                noteText.setVisibility(View.VISIBLE);
            else
                noteText.setVisibility(View.GONE);

            ImageView imageView = (ImageView) view.findViewById(R.id.animal_icon_image_view);

            // While the icon is not yet loaded, the image is hidden and cleared.
            // handleAnimalIconLoaded refreshes the list when icons arrive.
            if (animal.getIcon() != null) {
                imageView.setImageBitmap(animal.getIcon());
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                imageView.setVisibility(View.GONE);
                imageView.setImageBitmap(null);
            }
        }

        @Override
        public int getViewType()
        {
            // Every prey row reports the same view type, 1.
            return 1;
        }
    }
}
