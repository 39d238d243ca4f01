/*
 * Shows three device-type cards and opens WizardScreenSliderPagerActivity for the one tapped,
 * passing a "brand" extra of "tracker", "wehunt" or "garmin". The tracker and WeHunt paths also
 * forward the dogProfileEntityId string from this activity's own intent; the Garmin path does not.
 * The options menu is inflated only so that its add item can be hidden. The Up button cancels the
 * screen.
 */
package se.jalbemex.wehunt.devices;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.android.material.card.MaterialCardView;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.devices.wizard.WizardScreenSliderPagerActivity;

public class SelectDeviceToAddActivity extends AbstractWeHuntActivity {
    public MenuItem addDeviceMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device_to_add);
        ActionBar ab = getSupportActionBar();
        // Shows the Up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);

        // Tracker
        ((MaterialCardView) findViewById(R.id.cardViewStarTrackerBrand)).setOnClickListener(this::startTrackerWizard);

        // Wehunt
        ((MaterialCardView) findViewById(R.id.cardViewWeHunt)).setOnClickListener(this::startWeHuntWizard);

        // Garmin
        ((MaterialCardView) findViewById(R.id.cardViewGarmin)).setOnClickListener(this::startGarminWizard);
    }

    private void startTrackerWizard(View view) {
        Intent intent = new Intent(SelectDeviceToAddActivity.this, WizardScreenSliderPagerActivity.class);
        intent.putExtra("brand", "tracker");
        // Forwards the value this screen was started with, which is null if the launching intent
        // had no such extra.
        intent.putExtra("dogProfileEntityId", getDogProfileEntityId());
        startActivity(intent);
    }

    private void startWeHuntWizard(View view) {
        Intent intent = new Intent(SelectDeviceToAddActivity.this, WizardScreenSliderPagerActivity.class);
        intent.putExtra("brand", "wehunt");
        intent.putExtra("dogProfileEntityId", getDogProfileEntityId());
        startActivity(intent);
    }

    private void startGarminWizard(View view) {
        Intent intent = new Intent(SelectDeviceToAddActivity.this, WizardScreenSliderPagerActivity.class);
        // Unlike the other two paths, no dogProfileEntityId is added here.
        intent.putExtra("brand", "garmin");
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_device_category_menu, menu);
        // Kept in a field so that onPrepareOptionsMenu, which Android calls after this method, can
        // hide it.
        addDeviceMenuItem = menu.findItem(R.id.action_add_post);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Reports cancellation to a caller that started this screen for a result, then
                // closes it.
                setResult(RESULT_CANCELED);
                finish();
        }
        // True is returned for every item, including ones the switch does not handle.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        addDeviceMenuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title is reapplied whenever the screen comes back to the
        // front.
        setTitle(R.string.action_add_device);

    }

    private String getDogProfileEntityId() {
        return getIntent().getStringExtra("dogProfileEntityId");
    }
}
