package se.jalbemex.wehunt.handlehunt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;

/**
 * Lets the user pick one hunt area group and returns its entity id as "selectedHuntAreaId".
 */
public class SelectHuntAreaActivity extends AbstractWeHuntActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    public GroupListAdapter adapter;
    public MenuItem cancelItem, confirmItem;
    public List<HuntAreaGroup> huntAreaGroups;
    public String selectedGroupId;
    public static final int COLOR_ORANGE = 0xFFA500;
    public ListView listView;
    public boolean loadingShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_hunt_area);
        getSupportActionBar().setTitle(R.string.select_hunt_area_title);

        // Set up the list where all available groups are rendered
        listView = (ListView) findViewById(R.id.select_hunt_area_listview);
        listView.setFocusableInTouchMode(true);
        listView.setOnItemClickListener(this);

        // Rebuild the rows whenever the hunt area groups change
        NSSelector selector = new NSSelector("handleHuntDataLoadedNotification", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, selector, "HuntDataManagerHuntAreaGroupsChanged", null);

        HuntDataManager dataManager = HuntDataManager.sharedInstance();

        huntAreaGroups = dataManager.getHuntAreaGroups();

        // Preselected group passed by the caller
        selectedGroupId = getIntent().getStringExtra("selectedGroupId");

        // We use an adapter and rows (HuntAreaDetailsRow) for data.
        adapter = new GroupListAdapter(this);

        for (HuntAreaGroup huntAreaGroup : huntAreaGroups) {
            // Only show groups that the user is a member of
            if (huntAreaGroup.isMember()) {
                adapter.addRow(new HuntAreaDetailsRow(this, huntAreaGroup));
            }
        }


        listView.setAdapter(adapter);

        listView.setOnItemSelectedListener(this);

        refreshState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu variant starts with the confirm item disabled. refreshState enables it once
        // groups are available.
        getMenuInflater().inflate(R.menu.menu_cancel_done_disabled, menu);

        cancelItem = menu.findItem(R.id.menu_item_cancel);
        confirmItem = menu.findItem(R.id.menu_item_done);
        refreshState();

        return true;
    }

    @Override
    public void onDestroy() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle the checkmark in the actionbar
        if (menuItem == cancelItem) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (menuItem == confirmItem) {
            Intent intent = new Intent();
            // This can be null if no group exists and none was preselected.
            intent.putExtra("selectedHuntAreaId", selectedGroupId);
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    // HuntDataManager notifies this method every time the hunt data is updated (i.e. list of available groups)
    public void handleHuntDataLoadedNotification(NSNotification notification) {
        HuntDataManager dataManager = HuntDataManager.sharedInstance();
        huntAreaGroups = dataManager.getHuntAreaGroups();
        refreshState();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Assumes every adapter row is a HuntAreaDetailsRow.
        HuntAreaDetailsRow selectedRow = (HuntAreaDetailsRow) adapter.getRow(position);

        selectedGroupId = selectedRow.huntAreaGroup.getEntityId();

        // Mark all rows unselected, except the selected one.
        for (HuntAreaDetailsRow row : (List<HuntAreaDetailsRow>) (List) adapter.getRows()) {
            row.setSelected(selectedRow == row);
        }

        // The adapter will change background colour for the selected row
        selectedRow.handleSelection();

        adapter.notifyDataSetChanged();
    }

    /**
     * While a load is in progress, loadingShown makes the checkmark disable only once per loading
     * phase. Once loading has finished, the checkmark is enabled only if at least one group
     * exists.
     */
    public final void refreshState() {
        HuntDataManager dataManager = HuntDataManager.sharedInstance();

        if (dataManager.loadInProgress()) {
            // Hunt data manager is loading data. Disable the checkmark
            if (!loadingShown) {
                loadingShown = true;

                // confirmItem is null until the options menu has been created, so a call made
                // during onCreate leaves the item untouched.
                if (confirmItem != null) {
                    confirmItem.setEnabled(false);
                }
            }
            return;
        }

        loadingShown = false;
        huntAreaGroups = dataManager.getHuntAreaGroups();

        // We also enable the checkmark to confirm the user's choice (i.e. select hunt area group)
        if (huntAreaGroups.size() > 0) {
            if (confirmItem != null) {
                confirmItem.setEnabled(true);
            }
            // A preselected id from the intent takes priority. Otherwise the first group the user
            // is a member of becomes the default.
            for (int i = 0; selectedGroupId == null && i < huntAreaGroups.size(); i++) {
                // No group selected, select first member group
                if (huntAreaGroups.get(i).isMember()) {
                    selectedGroupId = huntAreaGroups.get(i).getEntityId();
                }
            }
        }
        else {
            if (confirmItem != null) {
                confirmItem.setEnabled(false);
            }
        }

        rebuildRows();
    }

    /**
     * Replaces every row with one per group from huntAreaGroups that the user is a member of. The
     * row whose entity id equals selectedGroupId is marked. A null selectedGroupId marks none.
     */
    public final void rebuildRows() {
        adapter.clearRows();
        // Add the rows again
        for (HuntAreaGroup huntAreaGroup : huntAreaGroups) {
            if (!huntAreaGroup.isMember()) {
                continue;
            }
            HuntAreaDetailsRow huntAreaRow = new HuntAreaDetailsRow(this, huntAreaGroup);
            if (huntAreaGroup.getEntityId().equals(selectedGroupId)) {
                huntAreaRow.setSelected(true);
            }
            adapter.addRow(huntAreaRow);
        }

        // Setting the adapter again makes the list redraw from the rebuilt rows.
        listView.setAdapter(adapter);
    }

    /*
     * Row representing a hunt area group.
     */
    public static class HuntAreaDetailsRow implements UIUtils.BaseDetailsRow {

        public final HuntAreaGroup huntAreaGroup;
        public final WeakReference<AppCompatActivity> activityRef;
        public boolean selected;

        public HuntAreaDetailsRow(AppCompatActivity activity, HuntAreaGroup huntAreaGroup) {
            this.activityRef = new WeakReference<AppCompatActivity>(activity);
            this.huntAreaGroup = huntAreaGroup;
        }

        @Override
        public View createDataView(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.deleted_group_list_row, parent, false);
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isCorrectViewType(View view) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                return true;
            }
            return false;
        }

        // Selection is handled by the list's item click listener.
        @Override
        public boolean isSelectable() {
            return true;
        }

        public boolean isSelected() {
            return selected;
        }

        @Override
        public void handleSelection() {
        }

        @Override
        public void populateDataView(View view) {
            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            titleTextView.setText(huntAreaGroup.getName(WeHuntApplication.getContext()));

            // Set the text color to #0058bb
            titleTextView.setTextColor(Color.parseColor("#0058bb"));

            titleTextView.setTextSize(14);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public static class GroupListAdapter extends UIUtils.BaseDetailsListAdapter {

        public GroupListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A convertView is reused only if the row accepts it. For these rows, any view with a
            // title view qualifies.
            View view = super.getView(position, convertView, parent);

            // Highlight the selected row
            if (((HuntAreaDetailsRow)mRows.get(position)).isSelected()) {
                // The highlight comes from the row's selected flag, set in onItemClick or
                // rebuildRows.
                view.setBackgroundDrawable(((HuntAreaDetailsRow)mRows.get(position)).activityRef.get().getResources().getDrawable(R.drawable.selected_selector));
            }
            else {
                view.setBackgroundDrawable(null);
            }

            return view;
        }
    }
}
