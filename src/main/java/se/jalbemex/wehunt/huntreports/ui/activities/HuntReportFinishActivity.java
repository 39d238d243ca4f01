/*
 * Opens a hunt report, calls finish on its HuntReportViewModel, and lets the user fill in title,
 * comment and hours before saving. The intent extras choose the hunt area for the view model and
 * the report to load. LiveData observers mirror the title, comment and hours into the edit fields.
 * Save copies the fields back, shows a progress dialog, and closes the screen only when the view
 * model reports success.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;

public class HuntReportFinishActivity extends AbstractWeHuntActivity {
    public HuntReportViewModel viewModel;

    public TextInputEditText titleEdit;
    public TextInputEditText commentEdit;
    public TextInputEditText hoursEdit;

    /**
     * Uses the same extra keys as HuntReportEditActivity; initViewModel reads them back.
     */
    public static void startActivity(Context context, HuntReport huntReport) {
        Intent intent = new Intent(context, HuntReportFinishActivity.class);
        intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntReport.getHuntAreaId());
        intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID", huntReport.getId());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are created first because the observers registered in initViewModel write straight
        // into the edit fields.
        initViews();
        setupActionBar();
        initViewModel();
    }

    private void initViews() {
        setContentView(R.layout.activity_hunt_report_finish);
        titleEdit = findViewById(R.id.rpe_title);
        commentEdit = findViewById(R.id.rpe_comment_edit);
        hoursEdit = findViewById(R.id.rpe_hours_edit);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViewModel() {
        String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
        String huntReportId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID");

        HuntReportViewModel.Factory factory = new HuntReportViewModel.Factory(getApplication(), huntAreaId);
        try {
            viewModel = new ViewModelProvider(this, factory).get(HuntReportViewModel.class);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
            return;
        }
        viewModel.getTitle().observe(this, this::setTitleText);
        viewModel.getComment().observe(this, this::setCommentText);
        viewModel.getHours().observe(this, this::setHoursText);

        // Observers are attached before load so that whatever load publishes reaches the fields.
        // viewModel.finish() follows on every creation of this screen, before the user has saved
        // anything.
        viewModel.load(huntReportId);
        viewModel.finish();
    }

    private void setTitleText(String title) {
        titleEdit.setText(title);
    }

    private void setCommentText(String comment) {
        commentEdit.setText(comment);
    }

    private void setHoursText(Long hours) {
        // Hours are formatted in the default locale, so 5 becomes "5", and null leaves the field
        // empty.
        String newValue = hours != null ? String.format(Locale.getDefault(), "%d", hours) : "";
        hoursEdit.setText(newValue);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hunt_report_edit, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuitem_report_edit_save:
                saveAndClose();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAndClose() {
        updateModelFromFields();
        save();
    }

    public final void updateModelFromFields() {
        String title = titleEdit.getText() != null ? titleEdit.getText().toString() : null;
        String comment = commentEdit.getText() != null ? commentEdit.getText().toString() : null;
        String hoursStr = hoursEdit.getText() != null ? hoursEdit.getText().toString() : "";
        viewModel.setTitle(title);
        viewModel.setComment(comment);
        // An empty hours field becomes null rather than zero: "" gives null, while "12" gives 12.
        Long hoursValue = hoursStr.length() > 0 ? Long.valueOf(Long.parseLong(hoursStr)) : null;
        viewModel.setHours(hoursValue);
    }

    private void save() {
        startProgressDialog(null, getString(R.string.saving_please_wait), null);
        viewModel.save(this::onSaveResult);
    }

    /**
     * The progress dialog started by save is dismissed on both outcomes. On failure the screen
     * stays open with its fields intact, so saving can be retried.
     */
    public final void onSaveResult(boolean success) {
        dismissProgressDialog();
        if (success) {
            showSavedToast();
            finish();
        } else {
            showSaveFailedToast();
        }
    }

    public final void showSavedToast() {
        Toast.makeText(this, R.string.hunt_report_finished, Toast.LENGTH_SHORT).show();
    }

    public final void showSaveFailedToast() {
        Toast.makeText(this, R.string.error_generic_try_again, Toast.LENGTH_SHORT).show();
    }
}
