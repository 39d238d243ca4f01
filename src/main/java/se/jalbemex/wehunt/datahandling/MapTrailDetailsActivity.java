/*
 * Screen for naming a map trail, picking its color and choosing whether it belongs to the
 * signed-in user or to a hunt-area group. It works either on a trail handed over through
 * HuntMapTransferState or on a new trail built from the recorded points. onCreate fills the fields
 * from that trail or, without one, takes the hunt area from the active group. On save, a
 * handed-over trail is saved directly. A new trail goes through uploadTrail, which turns the
 * points into a text file and uploads it, and TrailUploadDelegate then attaches the file and saves
 * the trail.
 */
package se.jalbemex.wehunt.datahandling;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;
import com.kizitonwose.colorpreference.ColorDialog;
import com.kizitonwose.colorpreference.ColorShape;

import io.realm.Realm;
import io.realm.RealmResults;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.wotonomy.foundation.NSData;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.map.HuntMapTransferState;
import se.jalbemex.wehunt.realm.RecordedTrailRO;
import se.jalbemex.wehunt.uicomponents.EditTextActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;

import AccessChecks.StringUtils;

/**
 * Activity for managing map trail details.
 * This activity handles the creation and editing of trails on the map.
 * It allows users to save the name of the trail, choose a color and assign
 * it to either a user or a hunt area group
 */

public class MapTrailDetailsActivity extends AbstractWeHuntActivity implements ColorDialog.OnColorSelectedListener {
    /**
     * Shows the trail name; it is filled from the trail or from EditTextActivity's result, and it
     * must be non-empty before a save is attempted.
     */
    public TextView nameText;
    public Button colorButton;
    public RadioGroup parentGroup;
    public RadioButton userRadio;
    public RadioButton groupRadio;
    public TextView huntAreaText;
    /**
     * Color as an ARGB int; the default parses to 0xFF795548, and saving masks off the alpha byte
     * so it is stored as "#795548".
     */
    public int color = Color.parseColor("#795548");
    /**
     * Null means there is no trail yet, so saving builds and uploads a new one; uploadTrail and
     * TrailUploadDelegate set it back to null when that attempt fails.
     */
    public Trail trail = null;
    /**
     * Entity id of the hunt-area group chosen as parent; while it is null, saving with the group
     * radio checked is refused.
     */
    public String huntAreaId;

    /**
     * Request codes that onActivityResult uses to tell the name editor's result from the hunt-area
     * picker's.
     */
    public static final int REQUEST_NAME = 12;
    public static final int REQUEST_HUNT_AREA = 14;

    public MenuItem cancelMenuItem;
    public MenuItem saveMenuItem;

    /**
     * Static accessors that let TrailUploadDelegate read and replace the trail once the upload
     * finishes.
     */
    public static Trail getTrail(MapTrailDetailsActivity activity) {
        return activity.trail;
    }

    public static void setTrail(MapTrailDetailsActivity activity, Trail trail) {
        activity.trail = trail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_map_trail);

        nameText = findViewById(R.id.editMapTrailNameText);
        colorButton = findViewById(R.id.editMapTrailColorButton);
        parentGroup = findViewById(R.id.editMapTrailRadioGroup);
        userRadio = findViewById(R.id.editMapTrailRadioUser);
        groupRadio = findViewById(R.id.editMapTrailRadioHuntArea);
        huntAreaText = findViewById(R.id.editMapTrailHuntAreaText);

        // The chosen color comes back through onColorSelected.
        colorButton.setOnClickListener((view) -> {
            showColorDialog(MapTrailDetailsActivity.this, view);
        });

        // Get the trail from HuntMapTransferState, if any
        HashMap<String, Object> contextData = HuntMapTransferState.instance().getContextValues();
        // A trail stored under "mapTrail" in the transfer state means editing that trail;
        // otherwise the screen prepares a new trail from the recorded points.
        if (contextData.get("mapTrail") != null) {
            LinearLayout huntAreaLayout = findViewById(R.id.editMapTrailHuntAreaLayout);
            this.trail = (Trail) contextData.get("mapTrail");

            this.getSupportActionBar().setTitle(trail.getName());

            // New trail or not
            if (!StringUtils.isNullOrEmpty(trail.getCreatedBy())) {
                // An empty createdBy marks a trail that has not been saved yet; once it has a
                // creator its parent is fixed, so the parent radios and the area row are hidden
                // and only the matching radio is checked.
                parentGroup.setVisibility(View.GONE);
                huntAreaLayout.setVisibility(View.GONE);

                // We already know the group
                if (trail.getParentId().contains("_LLGroup")) {
                    // Parent ids containing "_LLGroup" are treated as hunt-area groups; any other
                    // id is taken to be the user.
                    this.huntAreaId = trail.getParentId();
                    groupRadio.setChecked(true);
                }
                // It is assigned to the user
                else {
                    userRadio.setChecked(true);
                }
            }
            else {
                // For an unsaved trail the parent is still open, so the area row follows the
                // checked radio, now and on every later change through updateGroupVisibility.
                groupRadio.setVisibility(View.VISIBLE);

                if (trail.getParentId().contains("_LLGroup")) {
                    groupRadio.setChecked(true);
                    this.huntAreaId = trail.getParentId();
                    huntAreaLayout.setVisibility(View.VISIBLE);
                }
                else {
                    userRadio.setChecked(true);
                    huntAreaLayout.setVisibility(View.GONE);
                }

                parentGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    updateGroupVisibility(huntAreaLayout, group, checkedId);
                });
            }

            nameText.setText(trail.getName());
            // The trail's stored color string, such as "#795548", replaces the default color.
            color = Color.parseColor(trail.getColor());
        }
        else {
            this.getSupportActionBar().setTitle(R.string.new_trail);

            // Figure out the hunt area id from the active group, or if it is null
            // hide the area choice
            HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();

            // A hunt-area group is its own area; any other active group is cast to HuntGroup and
            // supplies its hunt area group id. With no active group there is no area to offer, so
            // the group radio is hidden.
            if (activeGroup != null) {
                if (activeGroup instanceof HuntAreaGroup) {
                    this.huntAreaId = activeGroup.getEntityId();
                }
                else {
                    HuntGroup huntGroup = (HuntGroup) activeGroup;
                    this.huntAreaId = huntGroup.getHuntAreaGroupId();
                }
            }
            else {
                groupRadio.setVisibility(View.GONE);
            }
        }

        // Update the color for the button
        ViewCompat.setBackgroundTintList(this.colorButton, ColorStateList.valueOf(this.color));

        // Update hunt area text
        HCGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaId);
        // The area name is shown only when the lookup finds a group; otherwise the text keeps its
        // layout value.
        if (huntAreaGroup != null) {
            huntAreaText.setText(huntAreaGroup.getName(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_cancel, menu);

        // The items are kept so onOptionsItemSelected can tell them apart by identity.
        this.cancelMenuItem = menu.findItem(R.id.menu_action_cancel);
        this.saveMenuItem = menu.findItem(R.id.menu_action_save);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HLog.d("MapTrailDetailsActivity", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == this.cancelMenuItem) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (item == this.saveMenuItem) {
            // An empty name stops the save with a message and keeps the screen open.
            if (this.nameText.getText().length() == 0) {
                UIUtils.showMessage(R.string.enter_name, this);
                return true;
            }

            // Save or upload directly depending on if we have a trail or not
            if (this.trail == null) {
                // Without a trail, uploadTrail runs inside a Realm write transaction because it
                // deletes the recorded points; try-with-resources closes the Realm instance
                // afterwards.
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction((realm2) -> {
                        this.uploadTrail(realm2);
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.showMessage(R.string.failed_to_save_with_retry, this);
                }
            }
            else {
                // An existing trail is saved without a new upload; masking off alpha keeps the
                // color at six hex digits, e.g. opaque red 0xFFFF0000 becomes "#FF0000".
                this.trail.setName(this.nameText.getText().toString());
                this.trail.setColor(String.format("#%06X", (0xFFFFFF & color)));

                // The parent is reassigned only for a trail with no creator yet, matching
                // onCreate, which hides the parent choice for saved trails.
                if (StringUtils.isNullOrEmpty(this.trail.getCreatedBy())) {
                    if (this.parentGroup.getCheckedRadioButtonId() == this.userRadio.getId()) {
                        this.trail.setParentId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
                    }
                    else {
                        // With the group radio checked but no area known, the save is refused
                        // before the progress dialog opens.
                        if (this.huntAreaId == null) {
                            // No hunt area has been chosen
                            UIUtils.showMessage(R.string.hunt_area_not_chosen, this);
                            return true;
                        }
                        else {
                            this.trail.setParentId(this.huntAreaId);
                        }
                    }
                }

                // The dialog is closed by onSaveSuccess or onSaveError, whichever the save calls
                // back.
                this.startProgressDialog(null, this.getResources().getString(R.string.save_progress));

                this.trail.save(/* successCallback: */ ((savedEntity, success) -> {
                    this.onSaveSuccess(savedEntity, success);
                }), /* errorCallback: */ ((savedEntity, error) -> {
                    this.onSaveError(savedEntity, error);
                }));
            }
        }
        // Every path returns true, so any menu item is reported as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        HLog.d("MapTrailDetailsActivity", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        HLog.d("MapTrailDetailsActivity", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        HLog.d("MapTrailDetailsActivity", "onStop");
    }

    // Show select object activity with all the different areas
    public void selectHuntArea(View view) {
        // The list and the preselection travel through the SelectObjectState singleton rather than
        // the intent; onActivityResult reads the chosen area back from the same singleton.
        Intent intent = new Intent(this, SelectObjectActivity.class);
        intent.putExtra("title", getResources().getString(R.string.choose_hunt_area));

        SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();
        List<HuntAreaGroup> areas = HuntDataManager.sharedInstance().getHuntAreaGroups();

        ArrayList<Object> items = new ArrayList<>();

        for (HuntAreaGroup area : areas) {
            // Only areas the user is a member of are offered; the current huntAreaId, when it is
            // among them, is preselected.
            if (!area.isMember()) {
                continue;
            }

            items.add(area);

            if (this.huntAreaId != null && this.huntAreaId.equals(area.getEntityId())) {
                state.setSelectedObject(area);
            }
        }

        state.setObjects(items);
        startActivityForResult(intent, REQUEST_HUNT_AREA);
    }

    // Open up a separate activity to update name
    public void selectName(View view) {
        Intent intent = new Intent(this, EditTextActivity.class);
        intent.putExtra("hint", getResources().getString(R.string.hint_enter_trail_name));
        intent.putExtra("title", getResources().getString(R.string.hint_enter_trail_name));
        // The current text is passed as "value", and the editor's result comes back under the same
        // key.
        intent.putExtra("value", nameText.getText());
        startActivityForResult(intent, REQUEST_NAME);
    }

    // Handle results from EditTextActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NAME) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("value");
                // A missing result becomes an empty name, which the save button then rejects.
                nameText.setText(name == null ? "" : name);
            }
        }
        // Handle result from select object activity
        else if (requestCode == REQUEST_HUNT_AREA) {
            if (resultCode == RESULT_OK) {
                // selectHuntArea only lists HuntAreaGroup objects, so the selection is cast back
                // to that type.
                HuntAreaGroup group = (HuntAreaGroup) SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
                this.huntAreaId = group.getEntityId();
                this.huntAreaText.setText(group.getName(this));
            }
        }
    }

    public final void showColorDialog(MapTrailDetailsActivity activity, View view) {
        // The current field color is preselected; the tag is not checked in onColorSelected.
        new ColorDialog.Builder(activity)
                .setColorShape(ColorShape.CIRCLE)
                .setColorChoices(R.array.mycolors)
                .setSelectedColor(color)
                .setTag("TAG")
                .setNumColumns(4)
                .show();
    }

    @Override
    public void onColorSelected(int color, String tag) {
        // Kept for the next save; the button shows the choice at once.
        this.color = color;
        this.colorButton.setBackgroundColor(color);
    }

    /**
     * Reads the checked id from parentGroup rather than from the arguments; the area row is shown
     * only while the group radio is checked.
     */
    public final void updateGroupVisibility(LinearLayout huntAreaLayout, RadioGroup group, int checkedId) {
        if (parentGroup.getCheckedRadioButtonId() == groupRadio.getId()) {
            huntAreaLayout.setVisibility(View.VISIBLE);
        } else {
            huntAreaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must run inside a Realm write transaction, since it deletes the recorded points;
     * onOptionsItemSelected calls it from executeTransaction.
     */
    public final void uploadTrail(Realm realm) {
        // Fetch the recorded trail points in time order
        RealmResults<RecordedTrailRO> trailPoints = realm.where(RecordedTrailRO.class).findAll().sort("time");

        // Create comma-separated string with the points' coordinates
        try {
            // Points are joined as lat,lng pairs separated by commas, e.g. two points give
            // "59.300000,18.100000,59.400000,18.200000"; Locale.ROOT keeps the decimal separator a
            // dot so it cannot clash with the commas.
            String trailPointsJson = "";
            for (int i = 0; i < trailPoints.size(); ++i) {
                String point = String.format(Locale.ROOT, "%f,%f", trailPoints.get(i).getLatLng().latitude, trailPoints.get(i).getLatLng().longitude);
                if (i > 0) {
                    point = "," + point;
                }
                trailPointsJson += point;
            }

            // Create the trail object
            this.trail = new Trail();
            // The trail is assigned to the field before the upload so that TrailUploadDelegate can
            // attach the file to it.
            this.trail.setName(this.nameText.getText().toString());
            this.trail.setColor(String.format("#%06X", (0xFFFFFF & color)));

            // If parent group is the user we set that, if it is a group, get that
            if (this.parentGroup.getCheckedRadioButtonId() == this.userRadio.getId()) {
                this.trail.setParentId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
            }
            else {
                // A group parent with no chosen area throws into the catch below, which resets the
                // trail; this happens before the points are deleted, so they remain for another
                // attempt.
                if (this.huntAreaId == null) {
                    throw new Exception();
                }
                this.trail.setParentId(this.huntAreaId);
            }

            // Delete all trail points
            trailPoints.deleteAllFromRealm();

            // The coordinate text is uploaded as a UTF-8 "text/plain" file, and
            // TrailUploadDelegate receives the outcome.
            NetworkRequestHandler trailHandler = new HCFile.UploadFileRequestHandler(new NSData(trailPointsJson.getBytes(StandardCharsets.UTF_8)),
                    "MapTrail", "text/plain", new TrailUploadDelegate(this));

            startProgressDialog(null, this.getResources().getString(R.string.save_progress));

            // Runs asynchronously, so this method returns before the trail is saved; the progress
            // dialog stays open until the delegate closes it.
            trailHandler.asyncExecute();
        }
        catch (Exception e) {
            // Clearing the trail keeps the next save on the new-trail path.
            this.trail = null;
            UIUtils.showMessage(R.string.failed_to_save_with_retry, this);
            e.printStackTrace();
        }
    }

    /**
     * The success flag is ignored; any success closes the screen.
     */
    public final void onSaveSuccess(HCEntity savedEntity, boolean success) {
        this.dismissProgressDialog();
        this.finish();
    }

    /**
     * The screen stays open and shows the error's localized description.
     */
    public final void onSaveError(HCEntity savedEntity, Error error) {
        this.dismissProgressDialog();
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
    }
}
