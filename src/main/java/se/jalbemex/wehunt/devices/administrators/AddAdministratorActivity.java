/*
 * Lets the user search other users by e-mail or name and add the chosen ones as administrators of
 * the GPS device whose id arrives in the "entityId" intent extra. A text watcher enables the
 * search button only while the trimmed input passes isSearchTextValid. The button or the keyboard
 * search action runs performSearch, which clears the list and starts an asynchronous HCUserQuery
 * with this activity as its delegate. userQueryCompleted then fills the shared users list and
 * marks users who are already admins. The done menu item merges the newly picked ids into the
 * device's admin list and saves it, finishing with RESULT_OK on success.
 */
package se.jalbemex.wehunt.devices.administrators;

import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND;
import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.ui.EditTextUtils;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCQuery.LoadMoreResults;
import com.briririx.connect.v2.HCUser;
import com.briririx.connect.v2.HCUser.HCUserQuery;
import com.briririx.connect.v2.HCUser.UserQueryCompletionDelegate;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.adapters.UserAdapter;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

public class AddAdministratorActivity extends AbstractWeHuntActivity implements UserQueryCompletionDelegate {
    public HCUserQuery userQuery;
    /**
     * True from the start of performSearch until userQueryCompleted runs; addFoundUsers refreshes
     * the list and reports an empty result only while it is false.
     */
    public boolean searching;
    public UserAdapter adapter;
    public ListView userList;
    /**
     * Handed to the adapter at creation and afterwards only cleared and appended to in place,
     * never reassigned.
     */
    public ArrayList<HCUser> users;
    public String deviceId;
    public List<HCUser> pendingUsers;

    public MenuItem doneMenuItem;

    public EditText emailInput;
    public Button submitButton;

    /**
     * Holds the last trimmed input; every isSearchTextValid call rewrites it, including the calls
     * the text watcher makes on each edit.
     */
    public String searchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        submitButton = (Button) findViewById(R.id.button_search);
        submitButton.setOnClickListener(v -> {
            AddAdministratorActivity.this.onSearchClicked(v);
        });
        // Starts disabled because an empty field cannot pass isSearchTextValid.
        submitButton.setEnabled(false);

        userList = (ListView) findViewById(R.id.list_users);

        users = new ArrayList<HCUser>();
        pendingUsers = new ArrayList<HCUser>();

        // Id of the device being edited; both marking existing admins and saving look the device
        // up in DevicesManager by this id.
        deviceId = getIntent().getStringExtra("entityId");

        emailInput = (EditText) findViewById(R.id.edit_text_email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (checkSearchTextValid(AddAdministratorActivity.this)) submitButton.setEnabled(true);
                else submitButton.setEnabled(false);
            }
        });

        emailInput.setOnEditorActionListener((v, actionId, event) -> AddAdministratorActivity.this.onEditorAction(v, actionId, event));

        adapter = new UserAdapter(this.users, this, true);
        this.userList.setAdapter(adapter);
    }

    public static Button getSubmitButton(AddAdministratorActivity activity) {
        return activity.submitButton;
    }

    /**
     * Called by the text watcher after every edit, so validation and the button state follow each
     * keystroke.
     */
    public static boolean checkSearchTextValid(AddAdministratorActivity activity) {
        return activity.isSearchTextValid();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        doneMenuItem = menu.findItem(R.id.action_done);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item other than Up is treated as the done action, while Up leaves with
        // RESULT_CANCELED.
        if (item.getItemId() != android.R.id.home) {
            //Save
            GPSDevice device = DevicesManager.instance().getDeviceById(deviceId);
            saveAdministrators(device);
        } else {
            setResult(RESULT_CANCELED);
            finish();

        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (doneMenuItem != null)
            doneMenuItem.setTitle(getString(R.string.done_item_title));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.title_add_administrator);
    }

    @Override
    public void userQueryCompleted(HCUserQuery query, List<HCUser> result, boolean final_, LoadMoreResults loadResult, Error err) {
        // Cleared before addFoundUsers runs, so that method refreshes the list and can report an
        // empty result.
        searching = false;
        // Any exception from dismissing the dialog is ignored, so the result or the error message
        // is still handled.
        try {
            dismissProgressDialog();
        } catch (Exception ignore) {
        }

        if (err != null) {
            UIUtils.showMessage(R.string.generic_error, this);
        } else {
            addFoundUsers(result);
        }
    }

    /**
     * Appends each result to users and asks the adapter to mark it when its entity id is already
     * among the device's admin ids. A JSONException from reading those ids is only printed, and
     * the user stays listed but unmarked.
     */
    public final void addFoundUsers(List<HCUser> usrs) {
        if (usrs.size() > 0) {
            for (HCUser user : usrs) {
                users.add(user);

                try {
                    // The device is fetched again for every user; if it cannot be found, no user
                    // is marked.
                    GPSDevice device = DevicesManager.instance().getDeviceById(deviceId);
                    if (device != null && device.getAdminUserIds() != null) {
                        if (device.getAdminUserIds().contains(user.getEntityId())) {
                            adapter.setAdmin(user.getEntityId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!searching) {
            adapter.notifyDataSetChanged();
            // The message appears only when the finished search left the list empty, for example
            // when a query returns zero users.
            if (users.size()==0) UIUtils.showMessage(R.string.no_user_found, this);

        }
    }

    /**
     * Returning true consumes the keyboard search action; any other action returns false and gets
     * the default handling.
     */
    public final boolean onEditorAction(TextView v, int actionId,
                                   KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            return true;
        }

        return false;
    }

    private void onSearchClicked(View view) {
        performSearch();
    }

    private void performSearch() {
        searchText = EditTextUtils.getTrimmedText(emailInput);
        if (isSearchTextValid()) {
            startProgressDialog(getString(R.string.searching), null);
            searching = true;

            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

            // Clearing before the query makes a new search replace the previous results instead of
            // adding to them.
            users.clear();
            adapter.notifyDataSetChanged();

            userQuery = new HCUserQuery(searchText);
            userQuery.executeSearchByEmailOrName(EnumSet.of(HC_ENTITY_HIGH_NETWORK_PRIORITY, HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND), this);
        }
    }

    public final boolean isSearchTextValid() {
        searchText = EditTextUtils.getTrimmedText(emailInput);

        // Two non-blank parts separated by '@' or whitespace (e-mail or full name)
        return searchText.matches("[^\\s]+[@\\s]+[^\\s]+");
    }

    /**
     * Collects only the ids from the adapter that are not already admins. Example: existing admins
     * [u1] and adapter ids [u1, u2] give [u2], and then the saved list is [u2, u1]. If the
     * device's admin ids are null, nothing is collected, so the method just finishes. A null
     * device or a failure while reading the ids ends in the catch block, which shows a generic
     * error.
     */
    public final void saveAdministrators(GPSDevice device) {
        boolean dialogStarted = false;
        try {
            ArrayList<String> usersToSave = new ArrayList<>();

            if (adapter != null) {
                if (device.getAdminUserIds() != null) {
                    for (String id : adapter.getUsersToSave()) {
                        if (!device.getAdminUserIds().contains(id)) {
                            usersToSave.add(id);
                        }
                    }
                }

                if (!usersToSave.isEmpty()) {
                    startProgressDialog(getString(R.string.loading_hunt_circle), null);
                    dialogStarted = true;

                    // The new ids come first and the existing admins are appended after them, so
                    // the save keeps every earlier admin.
                    usersToSave.addAll(device.getAdminUserIds());
                    device.setAdminUserIds(usersToSave);
                    device.saveWithOptions(EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY),
                            (entity, wasChanged) -> AddAdministratorActivity.this.onSaveSuccess(entity, wasChanged),
                            (entity, error) -> AddAdministratorActivity.this.onSaveError(entity, error));
                } else {
                    // Nothing new was picked, so the activity closes without setting a result and
                    // the caller gets the default RESULT_CANCELED.
                    finish();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            // The dialog is dismissed only if this call started it, which keeps it from closing a
            // dialog it never opened.
            if (dialogStarted) {
                dismissProgressDialog();
            }
            UIUtils.showMessage(R.string.generic_error, this);
        }
    }

    /**
     * Returns the launching intent as result data, so the caller gets back the entityId extra it
     * passed in.
     */
    public final void onSaveSuccess(HCEntity entity, boolean wasChanged) {
        dismissProgressDialog();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * The activity stays open after the error message, so the user can try the done action again.
     */
    public final void onSaveError(HCEntity entity, Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
    }
}
