/*
 * Lets the user search other users by e-mail or name and add the chosen ones as handlers of the
 * dog profile whose id arrives in the "entityId" intent extra. On creation it asks ObjectsStore to
 * cache the current user's DogProfile objects and picks out the matching profile. That profile is
 * used to mark users who are already handlers in the search results. Search works as follows: a
 * text watcher gates the search button, performSearch starts an asynchronous HCUserQuery, and
 * userQueryCompleted fills the shared users list. The save menu item stays disabled until a search
 * returns users. Saving looks the profile up again and merges the newly picked ids into its
 * handler list.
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
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.EditTextUtils;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCQuery.LoadMoreResults;
import com.briririx.connect.v2.HCUser;
import com.briririx.connect.v2.HCUser.HCUserQuery;
import com.briririx.connect.v2.HCUser.UserQueryCompletionDelegate;
import com.briririx.lmmap.CurrentUserIds;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.adapters.UserAdapter;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;

import timber.log.Timber;

public class AddHandlerActivity extends AbstractWeHuntActivity implements UserQueryCompletionDelegate {
    public HCUserQuery userQuery;
    /**
     * True while a query is running; addFoundUsers refreshes the list and reports an empty result
     * only once it is false again.
     */
    public boolean searching;
    public UserAdapter adapter;
    public ListView userList;
    public ArrayList<HCUser> users;
    public String profileId;
    public List<HCUser> pendingUsers;

    public MenuItem saveMenuItem;

    public EditText emailInput;
    public Button submitButton;

    public String searchText;
    /**
     * Result of the cache request made in onCreate; the save action does nothing unless it is
     * true.
     */
    public boolean profilesCached = false;

    /**
     * Profile found at creation and used only for marking existing handlers. It stays null if the
     * store held no profile with profileId at that moment, and saving looks the profile up again.
     */
    public DogProfile dogProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        submitButton = (Button) findViewById(R.id.button_search);
        submitButton.setOnClickListener(v -> {
            AddHandlerActivity.this.onSearchClicked(v);
        });
        submitButton.setEnabled(false);

        userList = (ListView) findViewById(R.id.list_users);

        users = new ArrayList<HCUser>();
        pendingUsers = new ArrayList<HCUser>();

        // The cache is keyed by CurrentUserIds.currentUserEntityId(), while both lookups below
        // read by the SecurityManager user's entity id.
        profilesCached = ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class,
                EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY));
        profileId = getIntent().getStringExtra("entityId");
        // Takes the first stored DogProfile whose entity id equals profileId, or null if none
        // matches. The list is copied before streaming.
        dogProfile = (DogProfile) (new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class))
                .stream()
                .filter((o) -> matchesProfileId(o))
                .findFirst()
                .orElse(null));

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
                // Runs after every edit, so the search button follows the validity of the trimmed
                // text keystroke by keystroke.
                if (checkSearchTextValid(AddHandlerActivity.this)) submitButton.setEnabled(true);
                else submitButton.setEnabled(false);
            }
        });

        emailInput.setOnEditorActionListener((v, actionId, event) -> AddHandlerActivity.this.onEditorAction(v, actionId, event));

        adapter = new UserAdapter(this.users, this, false);
        this.userList.setAdapter(adapter);
    }

    public final boolean matchesProfileId(DogProfile o) {
        return o.getEntityId().equals(profileId);
    }

    public static Button getSubmitButton(AddHandlerActivity activity) {
        return activity.submitButton;
    }

    public static boolean checkSearchTextValid(AddHandlerActivity activity) {
        return activity.isSearchTextValid();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        saveMenuItem = menu.findItem(R.id.action_done);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any item other than Up counts as save, and Up cancels with RESULT_CANCELED.
        if (item.getItemId() != android.R.id.home) {
            //Save
            if (profilesCached) {
                // Fetches the profile again instead of using dogProfile, so the save works on
                // whatever the store holds at the moment of the tap.
                DogProfile match = (DogProfile) (new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class))
                        .stream()
                        .filter((o) -> matchesCurrentProfileId(o))
                        .findFirst()
                        .orElse(null));
                saveHandlers(match);
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();

        }

        return true;
    }

    public final boolean matchesCurrentProfileId(DogProfile o) {
        return o.getEntityId().equals(profileId);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save item is disabled each time the menu is prepared. addFoundUsers turns it back on
        // once a search returns at least one user.
        if (saveMenuItem != null) {
            saveMenuItem.setTitle(getString(R.string.done_item_title));
            saveMenuItem.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.title_add_handler);
    }

    @Override
    public void userQueryCompleted(HCUserQuery query, List<HCUser> result, boolean final_, LoadMoreResults loadResult, Error err) {
        // Cleared before addFoundUsers, so that method refreshes the adapter and shows the
        // no-users message when appropriate.
        searching = false;
        // An exception from dismissing the dialog is ignored, so the search result is still
        // handled.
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
     * Adds each found user and asks the adapter to mark those already in the profile's handler
     * ids. Nothing is marked if dogProfile is null, and a JSONException is only printed. Any
     * non-empty result enables saving.
     */
    private void addFoundUsers(List<HCUser> usrs) {
        if (usrs.size() > 0) {
            for (HCUser user : usrs) {
                users.add(user);

                try {
                    if (dogProfile != null && dogProfile.getHandlerUserIds() != null) {
                        if (dogProfile.getHandlerUserIds().contains(user.getEntityId())) {
                            adapter.setAdmin(user.getEntityId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveMenuItem.setEnabled(true);
        }

        if (!searching) {
            adapter.notifyDataSetChanged();
            // Example: a query that returns zero users leaves the list empty, so the message
            // appears and the save item stays disabled.
            if (users.size()==0) UIUtils.showMessage(R.string.no_user_found, this);

        }
    }

    /**
     * Returning true consumes the keyboard search action; other actions return false and get the
     * default handling.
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

            // Clearing first makes each new search replace the previous results.
            users.clear();
            adapter.notifyDataSetChanged();

            userQuery = new HCUserQuery(searchText);
            userQuery.executeSearchByEmailOrName(EnumSet.of(HC_ENTITY_HIGH_NETWORK_PRIORITY, HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND), this);
        }
    }

    private boolean isSearchTextValid() {
        searchText = EditTextUtils.getTrimmedText(emailInput);

        // Two non-blank parts separated by '@' or whitespace (e-mail or full name)
        return searchText.matches("[^\\s]+[@\\s]+[^\\s]+");
    }

    /**
     * A missing profile shows a generic error before any work starts. Only adapter ids that are
     * not already handlers are collected. With handlers [h1] and adapter ids [h1, h2], the saved
     * list becomes [h2, h1]. If the profile's handler ids are null, nothing is collected and the
     * activity just finishes.
     */
    public final void saveHandlers(DogProfile profile) {
        if (profile == null) {
            UIUtils.showMessage(R.string.generic_error, this);
            return;
        }
        try {
            ArrayList<String> usersToSave = new ArrayList<>();

            if (adapter != null) {
                if (profile.getHandlerUserIds() != null) {
                    for (String id : adapter.getUsersToSave()) {
                        if (!profile.getHandlerUserIds().contains(id)) {
                            usersToSave.add(id);
                        }
                    }
                }

                if (!usersToSave.isEmpty()) {
                    startProgressDialog(getString(R.string.loading_hunt_circle), null);

                    // The new ids go first and every existing handler id is appended after them,
                    // so no earlier handler is lost.
                    usersToSave.addAll(profile.getHandlerUserIds());
                    profile.setHandlerUserIds(usersToSave);
                    profile.saveWithOptions(EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY),
                            (entity, wasChanged) -> AddHandlerActivity.this.onSaveSuccess(entity, wasChanged),
                            (entity, error) -> AddHandlerActivity.this.onSaveError(entity, error));
                } else {
                    // Nothing new was picked, so the activity finishes without setting a result
                    // and the caller gets the default RESULT_CANCELED.
                    finish();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Returns the launching intent, with its entityId extra, as result data.
     */
    public final void onSaveSuccess(HCEntity entity, boolean wasChanged) {
        dismissProgressDialog();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * The activity stays open, so after the message the user can press save again.
     */
    public final void onSaveError(HCEntity entity, Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
    }
}
