/*
 * Lists the names of the weapon license forms held by ProfileManager. A tapped row or the add menu
 * item opens WeaponLicenseActivity. Every onResume runs refreshFromForms. While the form list is
 * not completely loaded, it subscribes to the list's loaded and failed notifications, starts a
 * load if none is running, shows the spinner and disables the add item, and each notification runs
 * it again. Once the list is loaded, it drops those observers, enables the item and rebuilds the
 * rows through populateRows.
 */
package se.jalbemex.wehunt.users;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.utils.UIUtils;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class WeaponLicensesActivity extends AbstractWeHuntActivity {

    public MenuItem licensesMenuItem;
    /**
     * Set by refreshFromForms so that onCreateOptionsMenu, which can run after a refresh, still
     * creates the add item disabled while forms are loading.
     */
    public boolean menuItemDisabled;
    public ListView listView;
    public ProgressBar progressBar;

    public UIUtils.BaseDetailsListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weapon_list_layout);

        getSupportActionBar().setTitle(R.string.weapon_licenses_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new UIUtils.BaseDetailsListAdapter(this);

        listView = findViewById(R.id.weapon_list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> onWeaponLicenseClicked(parent, view, position, id));

        progressBar = findViewById(R.id.loading_progress_bar);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weapon_licenses, menu);

        licensesMenuItem = menu.findItem(R.id.menu_add_item);
        if(menuItemDisabled) licensesMenuItem.setEnabled(false);

        return true;
    }

    private void onWeaponLicenseClicked(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WeaponLicenseActivity.class);
        // The position also serves as the form index, because populateRows adds one row per form
        // in getAllForms order.
        intent.putExtra("row", position);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // There is no return here, so the home item also reaches the licensesMenuItem check, and
        // every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if(item.getItemId() == licensesMenuItem.getItemId()) {
            // Unlike a row tap, this start carries no "row" extra.
            startActivity(new Intent(this, WeaponLicenseActivity.class));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFromForms();
    }

    @Override
    public void onDestroy() {
        // Drops every registration of this activity, so pending form notifications cannot call
        // back into it after it is destroyed.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    public final void refreshFromForms() {
        menuItemDisabled = true;

        Entity.FormList weaponForms = ProfileManager.instance().getWeaponLicenseForms();
        if(!weaponForms.isCompletelyLoaded()) {
            // Observers are tied to this list object. NSSelector finds the handlers by name and
            // NSNotification parameter, so renaming them or changing their signature stops the
            // callbacks.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormsLoadedNotification", new Class[]{NSNotification.class}), "FormListFormsLoadedNotification", weaponForms);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormsLoadFailedNotification", new Class[]{NSNotification.class}), "FormListFormsLoadFailed", weaponForms);
            // Avoids starting a second load while one is already running.
            if(!weaponForms.isLoadingMoreData()) {
                weaponForms.loadMore();
            }
            progressBar.setVisibility(View.VISIBLE);

            if(licensesMenuItem != null) licensesMenuItem.setEnabled(false);
            return;
        }

        // A null name removes both registrations made above for this list.
        NSNotificationCenter.defaultCenter().removeObserver(this, null, weaponForms);

        menuItemDisabled = false;
        progressBar.setVisibility(View.GONE);
        if(licensesMenuItem != null) licensesMenuItem.setEnabled(true);
        populateRows();
    }

    public final void populateRows() {
        Entity.FormList weaponForms = ProfileManager.instance().getWeaponLicenseForms();

        adapter.clearRows();
        for(Form f : weaponForms.getAllForms()) {
            // The "name" field is cast to String, and populateDataView shows a null value as empty
            // text.
            adapter.addRow(new WeaponDetailsRow(this, (String)f.getFieldDataForFieldWithName("name")));
        }
        adapter.notifyDataSetChanged();
    }

    public void handleFormsLoadedNotification(NSNotification notif) {
        refreshFromForms();
    }

    /**
     * The list is still not completely loaded after a failure, so the refresh subscribes again and
     * calls loadMore if nothing is loading.
     */
    public void handleFormsLoadFailedNotification(NSNotification notif) {
        refreshFromForms();
    }

    /**
     * One list row showing a weapon name; the activity argument is not kept.
     */
    public static class WeaponDetailsRow implements UIUtils.BaseDetailsRow {

        public final String weaponName;

        public WeaponDetailsRow(AppCompatActivity activity, String weaponName) {
            this.weaponName = weaponName;
        }

        @Override
        public boolean isSelectable() { return true; }

        @Override
        public boolean isCorrectViewType(View view) {
            // A recycled view is reused only if it holds this text view, which
            // weapon_details_layout provides.
            return view.findViewById(R.id.details_weapon_text) != null;
        }

        @Override
        public View createDataView(LayoutInflater layoutInflater, ViewGroup parent) {
            return layoutInflater.inflate(R.layout.weapon_details_layout, parent, false);
        }

        @Override
        public void populateDataView(View view) {
            final TextView nameView = view.findViewById(R.id.details_weapon_text);
            nameView.setText(weaponName == null ? "" : weaponName);
        }

        @Override
        public int getViewType() { return 0; }

        @Override
        public void handleSelection() {

        }
    }
}
