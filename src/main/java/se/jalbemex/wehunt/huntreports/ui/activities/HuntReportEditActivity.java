/*
 * Shows one hunt report for editing and removal. It has text fields, three event lists and a
 * member list, all filled from LiveData on a HuntReportViewModel. The intent extras pick the view
 * model's hunt area and the report to load. Observers then push title, comment, hours, events and
 * members into the views; most of these are shown only once the view model says the report is
 * finished, and are editable only for admins. Saving copies the fields back into the view model
 * and closes on success. Deleting may first ask the view model whether reports went to
 * Viltrapport, to choose the warning text. Adding events and members hands off to other
 * activities, and picked users come back through HCEntityCache.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.ui.HuntReportMemberAdapter;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListCardItem;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;
import se.jalbemex.wehunt.users.FindUsersActivity;
import se.jalbemex.wehunt.utils.HCEntityCache;

/**
 * Implements HuntReportEventList.Factory so that each of the three event lists asks this activity
 * to build its rows through createListItem.
 */
public class HuntReportEditActivity extends AbstractWeHuntActivity implements HuntReportEventList.Factory {
    public TextInputLayout titleLayout;
    public TextInputEditText titleEdit;
    public TextInputLayout commentLayout;
    public TextInputEditText commentEdit;

    public TextInputLayout hoursLayout;
    public TextInputEditText hoursEdit;
    public MaterialButton removeButton;

    public MaterialButton addMemberButton;
    public HuntReportEventList killList;
    public HuntReportEventList observationList;
    public HuntReportEventList afterSearchList;

    public ViewGroup membersContainer;
    public HuntReportMemberAdapter memberAdapter;
    /**
     * Request code passed to FindUsersActivity; onActivityResult checks it to know that the result
     * holds picked members.
     */
    public static final int ADD_MEMBER_REQUEST_CODE = 1;
    public HuntReportViewModel viewModel;

    /**
     * The two extras written here are the ones initViewModel reads back, so the keys must stay in
     * step. Any exception, such as one from a null huntReport, is printed and the activity is
     * simply not started.
     */
    public static void startActivity(Context context, HuntReport huntReport) {
        try {
            Intent intent = new Intent(context, HuntReportEditActivity.class);
            intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntReport.getHuntAreaId());
            intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID", huntReport.getId());
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the view model must exist before setupMemberAdapter reads it, and the
        // adapter must exist before initViews attaches it to the RecyclerView. An
        // IllegalStateException from any of these steps closes the screen.
        try {
            setupActionBar();
            initViewModel();
            setupMemberAdapter();
            initViews();
        } catch (IllegalStateException ignored) {
            finish();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViewModel() {
        String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
        HuntReportViewModel.Factory factory = new HuntReportViewModel.Factory(getApplication(), huntAreaId);
        viewModel = new ViewModelProvider(this, factory).get(HuntReportViewModel.class);
        String huntReportId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID");
        viewModel.load(huntReportId);

        // LiveData delivers only to observers whose lifecycle has started, so the views created
        // later in onCreate exist before the first of these callbacks runs.
        viewModel.getTitle().observe(this, this::updateTitle);
        viewModel.getComment().observe(this, this::updateComment);
        viewModel.getHours().observe(this, this::updateHours);
        // The three event observers ignore the value they receive and re-read the events from the
        // view model by type.
        viewModel.getDownedGame().observe(this, downed -> refreshKillList());
        viewModel.getObservedGame().observe(this, observed -> refreshObservationList());
        viewModel.getAfterSearchGame().observe(this, afterSearch -> refreshAfterSearchList());
        viewModel.getMembers().observe(this, this::updateMembers);
    }

    private void initViews() {
        setContentView(R.layout.activity_hunt_report_edit);
        titleLayout = findViewById(R.id.rpe_title_layout);
        titleEdit = findViewById(R.id.rpe_title);
        commentLayout = findViewById(R.id.rpe_comment_layout);
        commentEdit = findViewById(R.id.rpe_comment_edit);
        hoursLayout = findViewById(R.id.rpe_hours_layout);
        hoursEdit = findViewById(R.id.rpe_hours_edit);
        addMemberButton = findViewById(R.id.rpe_add_member_button);
        removeButton = findViewById(R.id.rpe_remove_button);
        killList = findViewById(R.id.rpe_kill_list);
        killList.setFactory(this);
        observationList = findViewById(R.id.rpe_observation_list);
        observationList.setFactory(this);
        afterSearchList = findViewById(R.id.rpe_aftersearch_list);
        afterSearchList.setFactory(this);
        membersContainer = findViewById(R.id.rpe_members_container);
        RecyclerView memberRecycler = findViewById(R.id.rpe_members_recycler);
        memberRecycler.setAdapter(memberAdapter);
        memberRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The remove and add-member buttons are set once here from the view model's state at
        // creation; no observer updates them afterwards.
        updateRemoveButton();
        updateAddMemberButton();
    }

    /**
     * Removals made in the adapter go to onMemberRemoved and from there to the view model. Chat
     * and call buttons are hidden on this editing screen.
     */
    public final void setupMemberAdapter() {
        memberAdapter = new HuntReportMemberAdapter(this, viewModel);
        memberAdapter.setHuntReport(viewModel.getHuntReport());
        memberAdapter.setRemoveObserver(this::onMemberRemoved);
        memberAdapter.setRemovable(true);
        memberAdapter.setChatButtonVisible(false);
        memberAdapter.setCallButtonVisible(false);
    }

    /**
     * Title, comment and hours follow one rule: shown only when the report is finished, editable
     * only for admins, and a null title or comment shows as empty text.
     */
    private void updateTitle(String title) {
        if (viewModel.isFinished()) {
            titleLayout.setVisibility(View.VISIBLE);
            titleEdit.setEnabled(viewModel.isAdmin());
            titleEdit.setText(title != null ? title : "");
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    private void updateComment(String comment) {
        if (viewModel.isFinished()) {
            commentLayout.setVisibility(View.VISIBLE);
            commentEdit.setEnabled(viewModel.isAdmin());
            commentEdit.setText(comment != null ? comment : "");
        } else {
            commentLayout.setVisibility(View.GONE);
        }
    }

    public final void updateHours(Long hours) {
        if (viewModel.isFinished()) {
            hoursLayout.setVisibility(View.VISIBLE);
            hoursEdit.setEnabled(viewModel.isAdmin());
            // A null hours value shows as "0", not as empty text like the title and comment.
            hoursEdit.setText(hours != null ? String.valueOf(hours) : String.valueOf(0));
        } else {
            hoursLayout.setVisibility(View.GONE);
        }
    }

    // Admins may remove the report unless its hunt is still ongoing.
    public final void updateRemoveButton() {
        // Non-admins never see the button. For an admin with no hunt attached it is shown; with a
        // hunt attached it follows the hunt's finished flag.
        boolean removable = false;
        if (viewModel.isAdmin()) {
            if (viewModel.getHunt() != null) {
                removable = viewModel.getHunt().isFinished();
            } else {
                removable = true;
            }
        }
        removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
    }

    /**
     * Adding members is offered only to admins, and only on finished reports, which is when the
     * member list itself is visible.
     */
    public final void updateAddMemberButton() {
        if (viewModel.isFinished()) {
            addMemberButton.setVisibility(viewModel.isAdmin() ? View.VISIBLE : View.GONE);
        } else {
            addMemberButton.setVisibility(View.GONE);
        }
    }

    /**
     * While the report is unfinished, the adapter is left untouched and the whole member section
     * is hidden.
     */
    private void updateMembers(List<HuntReportMember> members) {
        if (viewModel.isFinished()) {
            memberAdapter.setMembers(members);
            membersContainer.setVisibility(View.VISIBLE);
        } else {
            membersContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so it also runs after returning from the event editor or the user
        // picker.
        viewModel.update();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_hunt_report_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // After onBackPressed the case breaks, so the item still reaches the superclass
            // handler below.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuitem_report_edit_save:
                saveReport();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the view model reports a Viltrapport connection, a progress dialog covers the
     * asynchronous check for already sent reports, and onViltrapportCheckDone picks the dialog
     * text from the answer. Otherwise the standard confirmation opens at once.
     */
    public void onRemove(View view) {
        if (viewModel.isConnectedToViltrapport()) {
            startProgressDialog(null, getString(R.string.please_wait));
            viewModel.hasReportsSentToViltrapport(hasSentReports -> {
                onViltrapportCheckDone(hasSentReports);
            });
        } else {
            showDeleteConfirmation(R.string.hunt_report_delete_message);
        }
    }

    /**
     * hasSentReports is unboxed for the ternary, so the callback must deliver a non-null Boolean.
     */
    public final void onViltrapportCheckDone(Boolean hasSentReports) {
        dismissProgressDialog();
        int messageId = hasSentReports ? R.string.hunt_report_delete_message_viltrapport : R.string.hunt_report_delete_message;
        showDeleteConfirmation(messageId);
    }

    public final void showDeleteConfirmation(int message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.hunt_report_delete);
        builder.setMessage(message);
        // Only the positive button deletes; the cancel button's no-op handler lets the dialog
        // close with no action.
        builder.setPositiveButton(R.string.hunt_report_delete, (dialog, which) -> {
            deleteReport();
        });
        builder.setNegativeButton(R.string.dialog_cancel, HuntReportEditActivity::onDialogDoNothing);
        builder.show();
    }

    public static void onDialogDoNothing(DialogInterface dialogInterface, int i) {
    }


    /**
     * The progress dialog stays up until onReportDeleted runs with the view model's result.
     */
    private void deleteReport() {
        startProgressDialog(null, getString(R.string.hunt_report_deleting), null);
        viewModel.remove(this::onReportDeleted);
    }

    /**
     * Success shows a short toast and closes the screen; failure reuses the save-failed message
     * and keeps the screen open.
     */
    public final void onReportDeleted(boolean success) {
        dismissProgressDialog();
        if (success) {
            Toast.makeText(this, R.string.hunt_report_deleted, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            UIUtils.showMessage(R.string.hunt_report_save_failed, this);
        }
    }

    /**
     * Non-admins and unfinished reports leave without saving anything. For admins, each text field
     * is copied into the view model before saving. Any exception in that sequence shows the
     * save-failed message and keeps the screen open.
     */
    private void saveReport() {
        try {
            if (viewModel.isAdmin() && viewModel.isFinished()) {
                if (titleEdit.getText() != null) {
                    viewModel.setTitle(titleEdit.getText().toString());
                }
                if (commentEdit.getText() != null) {
                    viewModel.setComment(commentEdit.getText().toString());
                }
                if (hoursEdit.getText() != null) {
                    // An empty hours field throws NumberFormatException here. The
                    // catch below reports it, and nothing is saved.
                    viewModel.setHours(Long.valueOf(hoursEdit.getText().toString()));
                }
                // The screen closes only when the save callback reports success, through
                // onReportSaved.
                viewModel.save(this::onReportSaved);
            } else {
                finish();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            UIUtils.showMessage(R.string.hunt_report_save_failed, this);
        }
    }

    public final void onReportSaved(boolean success) {
        if (success) {
            onSaveSucceeded();
        } else {
            UIUtils.showMessage(R.string.hunt_report_save_failed, this);
        }
    }

    public final void onSaveSucceeded() {
        Toast.makeText(this, R.string.hunt_report_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    public final void refreshKillList() {
        refreshEventList(killList, HuntReportEventType.KILL);
    }

    public final void refreshObservationList() {
        refreshEventList(observationList, HuntReportEventType.OBSERVATION);
    }

    public final void refreshAfterSearchList() {
        refreshEventList(afterSearchList, HuntReportEventType.AFTER_SEARCH);
    }

    /**
     * Each refresh replaces the whole list and reapplies whether user profiles are shown.
     */
    public final void refreshEventList(HuntReportEventList eventList, HuntReportEventType type) {
        eventList.setEvents(viewModel.getEventsOfType(type, false));
        eventList.setUserVisible(viewModel.showUserProfile());
    }

    @Override
    public HuntReportEventListItem createListItem(final HuntReportEvent event) {
        HuntReportEventListCardItem listItem = new HuntReportEventListCardItem(this);
        if (viewModel.canEditEvent(event)) {
            listItem.setEditable(true);
            listItem.setOnClickListener(view -> openEventEditor(event, view));
        } else {
            listItem.setEditable(false);
        }
        return listItem;
    }

    public final void openEventEditor(HuntReportEvent event, View view) {
        HuntReportEventActivity.startActivity(this, viewModel.getHuntReport(), event);
    }

    /**
     * The current members are sent to FindUsersActivity together with the hunt area group, and the
     * result comes back through onActivityResult.
     */
    public void onAddMember(View view) {
        String title = getString(R.string.hunt_report_add_member_title);
        HuntAreaGroup huntAreaGroup = viewModel.getHuntAreaGroup();
        FindUsersActivity.startActivityForResult(this, title, ADD_MEMBER_REQUEST_CODE, true, null, getMemberUsers(), huntAreaGroup);
    }

    /**
     * Each member with a user id becomes a bare HCUser carrying only that id, and members without
     * one are skipped; three members with one null id give two users. An empty list is used while
     * the LiveData has no value yet.
     */
    public final List<HCUser> getMemberUsers() {
        List<HuntReportMember> members = viewModel.getMembers().getValue() != null ? viewModel.getMembers().getValue() : new ArrayList<>();
        List<HCUser> memberUsers = new ArrayList<>();
        for (HuntReportMember member : members) {
            if (member.getUserId() != null) {
                HCUser user = new HCUser();
                user.setEntityId(member.getUserId());
                memberUsers.add(user);
            }
        }
        return memberUsers;
    }

    /**
     * The downed and observed buttons open the event editor for a new event of the matching type,
     * tied to this report.
     */
    public void onAddDownedGame(View view) {
        HuntReportEventActivity.startActivity(this, viewModel.getHuntReport(), HuntReportEventType.KILL);
    }

    public void onAddObservedGame(View view) {
        HuntReportEventActivity.startActivity(this, viewModel.getHuntReport(), HuntReportEventType.OBSERVATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (requestCode == ADD_MEMBER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            addFoundMembers();
        }
    }

    // Users picked in FindUsersActivity are handed back through the entity cache.
    public final void addFoundMembers() {
        // The cache key must match the one FindUsersActivity stores its results under. Each entity
        // is cast to HCUser. A missing entry gives an empty list, which is still passed to
        // addMembers.
        ArrayList<HCEntity> entities = HCEntityCache.instance().getCachedEntitesForKey("findusers_searchresult");
        ArrayList<HCUser> huntingLeaders = new ArrayList<HCUser>();
        if (entities != null) {
            for (HCEntity entity : entities) {
                huntingLeaders.add((HCUser) entity);
            }
        }
        viewModel.addMembers(huntingLeaders);
    }


    /**
     * Removal is left to the view model; the adapter gets a new list only when the members
     * LiveData emits again.
     */
    public final void onMemberRemoved(HuntReportMember member) {
        viewModel.removeMember(member);
    }
}
