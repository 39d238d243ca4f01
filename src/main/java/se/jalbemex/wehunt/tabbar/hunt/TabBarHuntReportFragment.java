/*
 * Drives the Hunt tab. It resolves the active group from the hunt data manager into a hunt and its
 * hunt area group, subscribes to that area's report manager, and shows the active report through a
 * freshly built view model, or a no-report card when there is none. Refreshes come from report
 * manager callbacks, from notification-center posts for active-group changes and object store
 * updates, and from onResume, and all of them lead to update() or the card refreshers. Starting a
 * hunt first checks the subscription, then offers today's planned hunt in this area or opens the
 * hunt editor. refreshActiveGroup must run before update because update reads the fields it sets.
 */
package se.jalbemex.wehunt.tabbar.hunt;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntData;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntDrive;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.HuntMemberAssignment;
import se.jalbemex.wehunt.datahandling.HuntState;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.handlehunt.EditHuntActivity;
import se.jalbemex.wehunt.huntdetails.ui.HuntDetailsDrivesActivity;
import se.jalbemex.wehunt.huntdetails.ui.HuntDetailsNoteActivity;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.HuntReportManagerObserver;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportCompleteRequestActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEditActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportFinishActivity;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.users.UserWithInformation;

/**
 * The fragment shown in the <b>Hunt</b> tab.
 */
public class TabBarHuntReportFragment extends Fragment implements HuntReportManagerObserver, HuntReportEventList.Factory {

    // Report
    public HuntReportViewModel reportViewModel;
    /**
     * Report found by findActiveReport on the last update. When it is null, the add-kill and
     * add-observation actions create events against the hunt area group instead of a report.
     */
    public HuntReport report;
    public TextView titleText;
    public MaterialCardView reportCard;
    public MaterialCardView noReportCard;
    /**
     * Its text switches between finish hunt, leave hunt and create report; updateActionButton
     * picks the text and the visibility.
     */
    public Button actionButton;
    public Button manageMembersButton;
    public Button addKillButton;
    public Button addObservationButton;

    // Event lists
    public HuntReportEventList killEventList;
    public HuntReportEventList observationEventList;
    public HuntReportEventList afterSearchEventList;

    // Managers
    public HuntReportManager reportManager;

    /**
     * Set by refreshActiveGroup. While it is null, update() returns at once and the tab keeps
     * whatever it last drew.
     */
    public HuntAreaGroup huntAreaGroup;
    /**
     * Non-null only when the active group is itself a hunt; a bare hunt area group leaves it null.
     */
    public HuntGroup hunt;

    public TextView notStartedText;
    public MaterialCardView drivesCard;
    public MaterialCardView noteCard;
    public CircularProgressIndicator progressIndicator;
    public MaterialButton createHuntButton;

    /**
     * The base constructor inflates this layout; views are looked up later in onViewCreated.
     */
    public TabBarHuntReportFragment() {
        super(R.layout.tab_bar_hunt_report);
    }

    private void onNoteCardClicked(View view) {
        Intent intent = new Intent(getActivity(), HuntDetailsNoteActivity.class);
        getActivity().startActivity(intent);
    }

    private void onDrivesCardClicked(View view) {
        Intent intent = new Intent(getActivity(), HuntDetailsDrivesActivity.class);
        getActivity().startActivity(intent);
    }

    private void onStartHuntClicked(View view) {
        // The check is asynchronous; onSubscriptionChecked decides what happens once the result
        // arrives.
        checkSubscriptionForHunt();
    }

    private void launchPurchaseSubscription() {
        SubscriptionManager.instance().launchPurchaseSubscriptionActivity(requireActivity());
    }

    public final void checkSubscriptionForHunt() {
        SubscriptionManager.instance().getCurrentSubscription(this::onSubscriptionChecked);
    }

    private void onCreateHuntConfirmed(boolean userIsEditor, HuntGroup plannedHunt, DialogInterface dialog, int which) {
        // Editors (the creator or hunt leader, see showCreateHuntDialog) start the planned hunt on
        // the server; other members only make it the active group locally.
        if (userIsEditor) {
            startHunt(plannedHunt);
        } else {
            setActiveGroup(plannedHunt);
        }
    }

    private void onEditHuntConfirmed(DialogInterface dialog, int which) {
        openEditHunt();
    }

    private void onDismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onLeaveHuntConfirmed(DialogInterface dialog, int which) {
        leaveHunt();
    }

    private void onHuntSaved(AbstractWeHuntActivity activity, HuntGroup plannedHunt, HCEntity result, boolean error) {
        // Success callback for startHunt's save: it closes the progress dialog, then posts the
        // hunt-started system message using the original planned hunt's id.
        activity.dismissProgressDialog();
        sendHuntStateMessage(plannedHunt);
    }

    private void onLeaveHuntError(AbstractWeHuntActivity activity, HCEntity result, com.briririx.connect.errorhandling.Error error) {
        // Failure callback passed to startHunt's save; it closes the progress dialog and shows a
        // network error.
        activity.dismissProgressDialog();
        UIUtils.showMessage(R.string.error_network, requireContext());
    }

    /**
     * To fulfill the interface.
     *
     * @param info The HuntReportEvent being loaded.
     * @return the created list item view.
     */
    @Override
    public HuntReportEventListItem createListItem(HuntReportEvent info) {
        HuntReportEventListItem item = new HuntReportEventListItem(R.layout.huntreport_event_list_item, getContext());
        HuntReport report = reportViewModel.getHuntReport();
        // The user column is shown only when the report has more than one member or is tied to a
        // hunt, so a solo report without a hunt hides it.
        item.setUserVisible(report.getMembers().size() > 1 || report.getHuntId() != null);
        item.setLocationClickable(true);
        // Post map set center notification so user can view location on map
        item.setOnLocationClickedListener(location -> postMapSetCenter(location));
        return item;
    }

    private static void postMapSetCenter(@NonNull Location location) {
        // Observers registered for this notification name receive the tapped location as the
        // notification object.
        NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", location);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is by method name, so the notification center calls the public methods
        // onActiveGroupChanged and handleObjectsStoreUpdated reflectively. Each must stay public
        // with exactly one NSNotification parameter. These observers live from onCreate to
        // onDestroy, longer than the pause/resume cycle that manages the report manager observer.
        NSNotificationCenter.defaultCenter()
            .addObserver(this, new NSSelector("onActiveGroupChanged", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
        NSNotificationCenter.defaultCenter()
            .addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // reportManager stays null if no hunt area group was ever active.
        if (reportManager != null) {
            reportManager.removeObserver(this);
        }
        // Drops every registration this fragment made on the default center, including both made
        // in onCreate.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public void onHuntReportAdded(HuntReport report) {
        // All three report callbacks rebuild the whole tab through update(), whichever report
        // changed.
        update();
    }

    @Override
    public void onHuntReportRemoved(HuntReport report) {
        update();
    }

    @Override
    public void onHuntReportUpdated(HuntReport report) {
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches while the fragment is not visible; onResume re-attaches through
        // refreshActiveGroup. The view model is cleared here and rebuilt by the next update().
        if (reportManager != null) {
            reportManager.removeObserver(this);
        }
        if (reportViewModel != null) {
            reportViewModel.onCleared();
            reportViewModel = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must come before update(), which reads huntAreaGroup and reportManager as set here.
        refreshActiveGroup();

        update();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        progressIndicator = view.findViewById(R.id.hunt_report_progress_indicator);
        notStartedText = view.findViewById(R.id.hunt_report_current_summary);

        reportCard = view.findViewById(R.id.hunt_report_card_report);
        noReportCard = view.findViewById(R.id.hunt_report_card_no_report);

        addKillButton = view.findViewById(R.id.hunt_report_event_button_add_kill);
        addKillButton.setOnClickListener(this::onAddKillClick);
        addObservationButton = view.findViewById(R.id.hunt_report_event_button_add_observation);
        addObservationButton.setOnClickListener(this::onAddObservationClick);

        createHuntButton = view.findViewById(R.id.hunt_report_start_planned_hunt_button);
        // The subscription is fetched asynchronously; onSubscriptionChanged later sets the
        // create-hunt button's listener and enabled state.
        SubscriptionManager.instance().getCurrentSubscription(this::onSubscriptionChanged);

        titleText = view.findViewById(R.id.hunt_report_title);

        Button reportEditButton = view.findViewById(R.id.hunt_report_report_edit_button);
        reportEditButton.setOnClickListener(this::onReportEditClick);
        actionButton = view.findViewById(R.id.hunt_report_action_button);
        actionButton.setOnClickListener(this::onReportActionClick);
        manageMembersButton = view.findViewById(R.id.hunt_report_manage_members_button);
        manageMembersButton.setOnClickListener(this::onRequestReportClick);

        killEventList = view.findViewById(R.id.hunt_report_kill_list);
        // The fragment is the item factory for all three lists, so createListItem styles every
        // event row.
        killEventList.setFactory(this);
        observationEventList = view.findViewById(R.id.hunt_report_observation_list);
        observationEventList.setFactory(this);
        afterSearchEventList = view.findViewById(R.id.hunt_report_after_search_list);
        afterSearchEventList.setFactory(this);

        drivesCard = view.findViewById(R.id.hunt_report_drives_card);
        drivesCard.setOnClickListener(this::onDrivesCardClicked);
        noteCard = view.findViewById(R.id.hunt_report_note_card);
        noteCard.setOnClickListener(this::onNoteCardClicked);
    }

    // region View/Model updating

    public final void refreshActiveGroup() {
        // The active group can be a hunt, a hunt area group or null; any other HCGroup subtype
        // leaves both fields unchanged. For example, a hunt whose area id is X sets hunt and looks
        // up area X. If that area is not loaded, huntAreaGroup becomes null and no report manager
        // is attached.
        HCGroup group = HuntDataManager.sharedInstance().getActiveGroup();
        if (group == null) {
            hunt = null;
            huntAreaGroup = null;
        }else if (group instanceof HuntGroup) {
            hunt = (HuntGroup) group;
            huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(hunt.getHuntAreaGroupId());
        } else if (group instanceof HuntAreaGroup) {
            huntAreaGroup = (HuntAreaGroup) group;
            hunt = null;
        }

        // Re-register with the report manager of the active hunt area
        if (reportManager != null) {
            // The observer is removed from the previous manager before subscribing to the new one,
            // so switching areas leaves no stale registration. If huntAreaGroup turns null, the
            // field keeps the old manager, which no longer has this observer.
            reportManager.removeObserver(this);
        }
        if (huntAreaGroup != null) {
            reportManager = HuntReportManager.getInstance(huntAreaGroup);
            reportManager.addObserver(this);
        }

        // Cache hunt objects
        if (hunt != null) {
            // Asks the store to cache the hunt's state, data, drives and member assignments by
            // entity id. updateDrivesCard and updateNoteCard read drives and data from the store,
            // and handleObjectsStoreUpdated refreshes them when the store reports changes for this
            // hunt.
            ObjectsStore.getInstance().cacheObjects(hunt.getEntityId(), HuntState.class, null);
            ObjectsStore.getInstance().cacheObjects(hunt.getEntityId(), HuntData.class, null);
            ObjectsStore.getInstance().cacheObjects(hunt.getEntityId(), HuntDrive.class, null);
            ObjectsStore.getInstance().cacheObjects(hunt.getEntityId(), HuntMemberAssignment.class, null);
        }
    }

    public final void refreshViews() {
        // Needs a non-null reportViewModel, because updateManageMembersButton, updateActionButton
        // and setEventList dereference it directly. It is called only from update right after the
        // model is built.
        updateTitle();
        updateManageMembersButton();
        updateActionButton();
        showKillEvents();
        showObservationEvents();
        showAfterSearchEvents();
    }

    public final void updateNotStartedText() {
        // Shown only for a hunt that has not started yet; with no active hunt it is hidden.
        boolean showText = hunt != null && !hunt.isStarted();
        notStartedText.setVisibility(showText ? View.VISIBLE : View.GONE);
    }

    private void update() {
        if (huntAreaGroup == null) {
            return;
        }

        // Find a report
        report = findActiveReport();
        // Update the view
        updateNotStartedText();

        // The previous model is cleared before it is replaced, so only one is live at a time. The
        // title observer added below is bound to this fragment's lifecycle.
        if (reportViewModel != null) {
            reportViewModel.onCleared();
            reportViewModel = null;
        }
        if (report != null) {
            // View the supplied report
            reportViewModel = new HuntReportViewModel(requireActivity().getApplication(), huntAreaGroup.getEntityId());
            reportViewModel.load(report.getId());

            // Title values can arrive after load() returns; onTitleChange then rereads the current
            // model's title.
            reportViewModel.getTitle().observe(this, this::onTitleChange);

            refreshViews();

            reportCard.setVisibility(View.VISIBLE);
            noReportCard.setVisibility(View.GONE);
            addKillButton.setVisibility(View.VISIBLE);
            addObservationButton.setVisibility(View.VISIBLE);
        } else {
            // Without a report, the no-report card and both add buttons appear only for members of
            // the area.
            noReportCard.setVisibility(huntAreaGroup.isMember() ? View.VISIBLE : View.GONE);
            addKillButton.setVisibility(huntAreaGroup.isMember() ? View.VISIBLE : View.GONE);
            addObservationButton.setVisibility(huntAreaGroup.isMember() ? View.VISIBLE : View.GONE);
            reportCard.setVisibility(View.GONE);
        }

        // The create-hunt button's visibility depends only on area membership, whether or not
        // there is a report.
        createHuntButton.setVisibility(huntAreaGroup.isMember() ? View.VISIBLE : View.GONE);

        updateDrivesCard();
        updateNoteCard();
    }

    public void handleObjectsStoreUpdated(NSNotification notification) {
        // Only store notifications that concern the current hunt's id refresh the two cards; with
        // no active hunt, every store update is ignored.
        if (hunt != null && ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, hunt.getEntityId()) != null) {
            updateDrivesCard();
            updateNoteCard();
        }
    }

    public final void updateDrivesCard() {
        String huntId = hunt != null ? hunt.getEntityId() : null;
        // The drives card is shown only when the active hunt has at least one drive in the store;
        // without a hunt it is hidden.
        Collection<HuntDrive> drives = huntId != null ? ObjectsStore.getInstance().getObjects(huntId, HuntDrive.class) : null;
        drivesCard.setVisibility(drives != null && !drives.isEmpty() ? View.VISIBLE : View.GONE);
    }
    public final void updateNoteCard() {
        String huntId = hunt != null ? hunt.getEntityId() : null;
        Collection<HuntData> huntDatas = huntId != null ? ObjectsStore.getInstance().getObjects(huntId, HuntData.class) : null;
        // Only the first HuntData in the collection is consulted, and the note card is shown when
        // that object's note is non-empty.
        HuntData huntData = huntDatas != null && !huntDatas.isEmpty() ? huntDatas.iterator().next() : null;
        noteCard.setVisibility(huntData != null && huntData.getNote() != null && !huntData.getNote().isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onTitleChange(String title) {
        updateTitle();
    }

    public final void updateTitle() {
        if (reportViewModel != null) {
            titleText.setText(reportViewModel.getTitle().getValue());
        }
    }

    public final void updateActionButton() {
        // This local hunt is the report's hunt from the view model and shadows the field
        // this.hunt, which is the active group. The outcomes are: a report with a hunt and an
        // admin shows finish hunt, hidden while the active hunt is planned but not started. A
        // report with a hunt and a non-admin shows leave. No hunt with an admin shows create
        // report. Any other case hides the button.
        HuntGroup hunt = reportViewModel.getHunt();
        boolean hasHunt = hunt != null;
        boolean huntIsPlanned = this.hunt != null && !this.hunt.isStarted();
        boolean hideActionButton = hasHunt && reportViewModel.isAdmin() && huntIsPlanned;

        if (hasHunt) {
            actionButton.setText(reportViewModel.isAdmin() ? R.string.hunt_report_finish_hunt : R.string.hunt_leave);
            actionButton.setVisibility(hideActionButton ? View.GONE : View.VISIBLE);
        } else if (reportViewModel.isAdmin()) {
            actionButton.setText(R.string.hunt_report_create);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    public final void updateManageMembersButton() {
        boolean isAdmin = reportViewModel.isAdmin();

        HuntGroup hunt = reportViewModel.getHunt();
        // Visible only to admins of a report that has a hunt and more than one member. With a hunt
        // present, getMembers().getValue() must already hold a list.
        boolean hasMembers = hunt != null && reportViewModel.getMembers().getValue().size() > 1;

        boolean hideManageMembersButton = !isAdmin || !hasMembers;
        manageMembersButton.setVisibility(hideManageMembersButton ? View.GONE : View.VISIBLE);
    }

    private void onAddKillClick(View view) {
        openKillEvent();
    }

    private void onAddObservationClick(View view) {
        openObservationEvent();
    }

    private void onSubscriptionChanged(Subscription subscription) {

        // The decision reads the feature flag from the manager, not the subscription argument.
        // When the feature is absent, the button is disabled and no click listener is set here.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.createHunt)) {
            createHuntButton.setIcon(null);
            createHuntButton.setOnClickListener(this::onStartHuntClicked);
            createHuntButton.setEnabled(true);
        } else {
            createHuntButton.setIconResource(2131231242);
            createHuntButton.setEnabled(false);
        }

    }

    private void onReportEditClick(View view) {
        openReportEditor();
    }

    private void onReportActionClick(View view) {
        finishOrEditReport();
    }

    private void onRequestReportClick(View view) {
        requestReport();
    }

    // endregion

    // region Action dialogs

    public final void confirmLeaveHunt() {
        // Uses the active hunt, or failing that the report's hunt, to look up the area group's
        // name for the dialog text. One of the two must be non-null. If the area group is not
        // loaded, the user leaves without being asked.
        HCGroup latestVersion = HuntDataManager.sharedInstance().getHuntAreaGroupWithId((hunt != null ? hunt : reportViewModel.getHunt()).getHuntAreaGroupId());
        if (latestVersion != null) {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(requireContext());
            alert.setTitle(R.string.hunt_leave);
            alert.setMessage(getActivity().getResources().getString(R.string.hunt_leave_message, latestVersion.getName(getContext())));
            alert.setPositiveButton(R.string.hunt_leave, this::onLeaveHuntConfirmed);
            alert.setNegativeButton(R.string.dialog_cancel, this::onDismissDialog);
            alert.show();
        } else {
            leaveHunt();
        }
    }

    public final void finishOrEditReport() {
        if (reportViewModel == null) {
            return;
        }
        // Admins go to the finish screen; everyone else is asked whether to leave the hunt.
        if (reportViewModel.isAdmin()) {
            openReportFinish();
        } else {
            confirmLeaveHunt();
        }
    }

    public final void leaveHunt() {

        // Acts only on the active hunt field, not the report's hunt; with no active hunt it
        // returns without showing a dialog.
        if (hunt == null) {
            return;
        }

        // The host must be a WeHuntActivity or the cast throws. Both leave callbacks close the
        // progress dialog opened here.
        WeHuntActivity activity = (WeHuntActivity) getActivity();
        activity.startProgressDialog(null, getString(R.string.hunt_leaving), null);

        UserWithInformation.createUserWithInformationFromOldUser(SecurityManager.defaultSecurityManager().getUser());
        EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
        hunt.leave((result, error) -> {
            activity.dismissProgressDialog();
            UIUtils.showMessage(R.string.hunt_left, activity);
        }, (result, error) -> {
            activity.dismissProgressDialog();
            UIUtils.showMessage(R.string.error_network, activity);
        });
    }

    public final void showCreateHuntDialog(HuntGroup plannedHunt) {
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        // The user counts as an editor when their entity id equals the hunt's creator or its hunt
        // leader id. For example, if the creator is user U and U is logged in, the positive button
        // reads start; otherwise it reads activate. Both ids must be non-null, since equals is
        // called on them.
        boolean userIsEditor = plannedHunt.getCreatedBy().equals(user.getEntityId()) || plannedHunt.getHuntLeaderUserId().equals(user.getEntityId());
        int message = userIsEditor ? R.string.hunt_report_planned_message_editor : R.string.hunt_report_planned_message_member;
        int buttonText = userIsEditor ? R.string.hunt_report_planned_start : R.string.hunt_report_planned_activate;

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(requireContext());
        alert.setTitle(R.string.hunt_report_start_planned_title);
        alert.setMessage(message);
        alert.setPositiveButton(buttonText, (d,w) -> onCreateHuntConfirmed(userIsEditor, plannedHunt, d,w));
        // The negative button opens the hunt editor instead of cancelling.
        alert.setNegativeButton(R.string.hunt_report_planned_edit, this::onEditHuntConfirmed);
        alert.show();
    }

    // endregion

    // region Navigation

    private void openReportEditor() {
        // Guards taps that arrive after onPause cleared the model.
        if (reportViewModel == null) {
            return;
        }
        HuntReportEditActivity.startActivity(getContext(), reportViewModel.getHuntReport());
    }

    public final void openReportFinish() {
        // Assumes a non-null model; finishOrEditReport checks for that before calling here.
        HuntReportFinishActivity.startActivity(getContext(), reportViewModel.getHuntReport());
    }

    public final void openKillEvent() {
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.AddDownedGame);
        // With an active report, the new event goes into that report; otherwise the event screen
        // receives the hunt area group.
        if (report != null) {
            HuntReportEventActivity.startActivity(requireContext(), report, HuntReportEventType.KILL);
        } else {
            HuntReportEventActivity.startActivity(requireContext(), huntAreaGroup, HuntReportEventType.KILL);
        }
    }

    public final void openObservationEvent() {
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.AddObservationBottomBar);
        if (report != null) {
            HuntReportEventActivity.startActivity(requireContext(), report, HuntReportEventType.OBSERVATION);
        } else {
            HuntReportEventActivity.startActivity(requireContext(), huntAreaGroup, HuntReportEventType.OBSERVATION);
        }
    }

    public final void openEditHunt() {
        // Opens the editor for the current active hunt area group, with the current time as the
        // date.
        EditHuntActivity.startActivity(requireContext(), HuntDataManager.sharedInstance().getActiveHuntAreaGroup(), Calendar.getInstance().getTime());
    }

    // endregion

    public final void requestReport() {
        WeHuntActivity activity = (WeHuntActivity) getActivity();
        activity.startProgressDialog(null, getString(R.string.hunt_report_requesting), null);
        // The progress dialog is shown before the request is sent. onReportRequested reads
        // reportViewModel again when the callback fires, not at request time.
        reportViewModel.requestReport(value -> onReportRequested(activity, value));
    }

    private void onReportRequested(WeHuntActivity activity, Boolean success) {
        activity.dismissProgressDialog();
        if (success) {
            HuntReport report = reportViewModel.getHuntReport();
            HuntReportCompleteRequestActivity.startActivity(getContext(), report, 0);
        } else {
            Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void setEventList(HuntReportEventList list, HuntReportEventType type) {
        // Each list receives only the events of one type from the view model's report.
        list.setEvents(reportViewModel.getHuntReport().getEvents(type));
    }

    private void showKillEvents() {
        setEventList(killEventList, HuntReportEventType.KILL);
    }

    private void showObservationEvents() {
        setEventList(observationEventList, HuntReportEventType.OBSERVATION);
    }

    private void showAfterSearchEvents() {
        setEventList(afterSearchEventList, HuntReportEventType.AFTER_SEARCH);
    }

    public final HuntReport findActiveReport() {
        // An active hunt takes priority, and its report is looked up by hunt id; otherwise the
        // lookup uses the logged-in user's id; with neither, the result is null. reportManager is
        // non-null here because update() returns early without huntAreaGroup, and
        // refreshActiveGroup sets a manager whenever that field is set.
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        if (hunt != null) {
            return reportManager.getActiveReportForHunt(hunt.getEntityId());
        }
        if (user != null) {
            return reportManager.getActiveReportForUser(user.getEntityId());
        }
        return null;
    }

    // region Planned hunts

    public void onActiveGroupChanged(NSNotification notification) {
        // Update views
        refreshActiveGroup();
        // Reached reflectively through the selector registered in onCreate; it runs the same
        // refresh sequence as onResume.
        update();
    }

    private void onSubscriptionChecked(Subscription subscription) {
        // With the create-hunt feature, today's planned hunt in this area gets the start dialog,
        // and without one the hunt editor opens; without the feature, the purchase screen opens.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.createHunt)) {
            HuntGroup plannedHunt = findTodaysPlannedHunt();
            if (plannedHunt != null) {
                showCreateHuntDialog(plannedHunt);
            } else {
                openEditHunt();
            }
        } else {
            launchPurchaseSubscription();
        }
    }

    public final HuntGroup findTodaysPlannedHunt() {
        // Only hunts in the current huntAreaGroup are checked, so that field must be non-null. The
        // first match in iteration order wins. Year, month and day are compared in the default
        // calendar, so a hunt planned for late yesterday does not match even if its start was
        // under an hour ago.
        Collection<HuntGroup> plannedHunts = HuntDataManager.sharedInstance().getMyPlannedHuntGroups();

        for (HuntGroup plannedHunt : plannedHunts) {
            if (plannedHunt.getHuntAreaGroupId().equals(huntAreaGroup.getEntityId())) {
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                cal.setTime(plannedHunt.getStartDate());
                int plannedDay = cal.get(Calendar.DAY_OF_MONTH);
                int plannedMonth = cal.get(Calendar.MONTH);
                int plannedYear = cal.get(Calendar.YEAR);
                boolean sameYear = plannedYear == now.get(Calendar.YEAR);
                boolean sameMonth = plannedMonth == now.get(Calendar.MONTH);
                boolean sameDay = plannedDay == now.get(Calendar.DAY_OF_MONTH);
                if (sameYear && sameMonth && sameDay) {
                    return plannedHunt;
                }
            }
        }
        return null;
    }

    public final void startHunt(HuntGroup plannedHunt) {
        // A copy marked as started is saved, not the passed object. The original plannedHunt is
        // what onHuntSaved uses for the group message. The progress dialog is opened after the
        // save call is issued.
        HuntGroup newPlannedHunt = new HuntGroup(plannedHunt.getJSONData());
        newPlannedHunt.copyDataFrom(plannedHunt);
        newPlannedHunt.setStarted(true);
        EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(
                HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
                HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE);

        AbstractWeHuntActivity activity = (AbstractWeHuntActivity) requireActivity();
        newPlannedHunt.saveWithOptions(options, (result, error) -> onHuntSaved(activity, plannedHunt, result, error),  (result, error) -> onLeaveHuntError(activity, result, error));
        activity.startProgressDialog(null, getString(R.string.hunt_starting));
    }

    public final void setActiveGroup(HuntGroup plannedHunt) {
        HuntDataManager.sharedInstance().setActiveGroup(plannedHunt);
    }

    public final void sendHuntStateMessage(HuntGroup plannedHunt) {
        // Builds a message addressed to the hunt's group, carrying a hunt-state-changed payload
        // with the hunt id and the SYSTEM type; nothing leaves the device until save() is called.
        String messageText = getString(R.string.hunt_message_started);
        Message message = new Message();
        message.addGroupId(plannedHunt.getEntityId());
        message.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(plannedHunt.getEntityId()).getPayload());
        message.setMessageText(messageText);
        message.setMessageType("SYSTEM");
        message.save();
    }

    // endregion

}
