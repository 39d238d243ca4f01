/*
 * Lets the user manage the list of weather pages: reorder them by dragging, delete place pages,
 * and add new ones by picking a place from a search field. The page list is copied from
 * WeatherPageManager into pageHolders and mirrored row for row in a BaseDetailsListAdapter shown
 * by a dragging list view. Each drop, delete or add changes both the list and the adapter, then
 * writes the whole list back with setPageData. The places offered in the search are parsed from a
 * bundled raw resource on a background task, and the search field is wired up and the add menu
 * item enabled only once that finishes. Subscription and purchase notifications, observed from
 * onCreate until onDestroy, close the subscription pop-up.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.TouchInterceptor;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.newweather.data.ForecaPlaceParser;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;

public class WeatherSettingsActivity extends AbstractWeHuntActivity {

    public TouchInterceptor listView;
    /**
     * The add-place item, null until onCreateOptionsMenu runs, which is why the methods that
     * toggle it check for null first.
     */
    public MenuItem menuItem;

    /**
     * Places parsed from the bundled resource; null until loading finishes, and still null if
     * parsing fails, in which case the search field is never set up.
     */
    public List<WeatherPlace> searchResults;
    /**
     * Assigned only in setupSearchField, so it is null until the place list has loaded;
     * onCreateOptionsMenu tests it to decide whether the add item starts enabled.
     */
    public AutoCompleteTextView searchField;
    public View searchContainer;
    public RelativeLayout subscriptionPopUp;
    public Button hideSearchButton, subscribeButton;
    public LinearLayout placeSearchPanel;
    public UIUtils.BaseDetailsListAdapter adapter;
    /**
     * Local copy of the manager's page list, in the same order as the adapter's rows; drop and
     * delete use one index for both, so the two must stay aligned.
     */
    public ArrayList<WeatherPageManager.PageDataHolder> pageHolders;

    /**
     * Called by the list view when a dragged row is dropped, with from and to as row positions. It
     * takes the holder and the row out at from and puts them back at to, in both pageHolders and
     * the adapter, then saves the new order.
     */
    public final TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
        public void drop(final int from, final int to) {
            // get source page data holder
            final ArrayList<WeatherPageManager.PageDataHolder> holders = WeatherSettingsActivity.this.getPageHolders(WeatherSettingsActivity.this);
            final int direction = from < to ? 1 : -1;
            final WeatherPageManager.PageDataHolder holder = holders.get(from);
            final UIUtils.BaseDetailsRow row = getDetailsAdapter(WeatherSettingsActivity.this).getRow(from);

            // move holder
            if (direction == -1) {
                // Removing before inserting means to is read against the shortened list: with
                // pages [A, B, C, D], from 0 and to 2 first gives [B, C, D] and then [B, C, A, D];
                // from 3 to 1 gives [A, B, C] and then [A, D, B, C].
                WeatherSettingsActivity.this.pageHolders.remove(from);
                getDetailsAdapter(WeatherSettingsActivity.this).removeRow(from);
                getDetailsAdapter(WeatherSettingsActivity.this).insertRow(row, to);
                WeatherSettingsActivity.this.pageHolders.add(to, holder);
            } else {
                WeatherSettingsActivity.this.pageHolders.remove(from);
                getDetailsAdapter(WeatherSettingsActivity.this).removeRow(from);
                getDetailsAdapter(WeatherSettingsActivity.this).insertRow(row, to);
                WeatherSettingsActivity.this.pageHolders.add(to, holder);
            }

                // repopulate weather adapter
                WeatherPageManager.instance().setPageData(WeatherSettingsActivity.this.pageHolders);

                // notify the adapter
                getDetailsAdapter(WeatherSettingsActivity.this).notifyDataSetChanged();
        }
    };

    public static UIUtils.BaseDetailsListAdapter getDetailsAdapter(WeatherSettingsActivity activity) {
        return activity.adapter;
    }

    public static ArrayList<WeatherPageManager.PageDataHolder> getPageHolders(WeatherSettingsActivity activity) {
        return activity.pageHolders;
    }

    public static void setSearchResults(WeatherSettingsActivity activity, List<WeatherPlace> searchResults) {
        activity.searchResults = searchResults;
    }

    /**
     * Called by the loader task right after setSearchResults, because setupSearchField reads
     * searchResults.
     */
    public static void initSearchField(WeatherSettingsActivity activity) {
        activity.setupSearchField();
    }

    public static class WeatherSettingViewHolder {

        public TextView titleView, subtitleView, detailView;
        public ImageButton deleteButton;
    }

    //region Search result row
    public static class PlaceSearchViewHolder {
        public TextView nameView, countyView;
        public WeatherPlace place;
    }

    /**
     * One suggestion in the place search drop-down, wrapping a parsed WeatherPlace; a tap is
     * handled by onPlaceSelected through the holder's place rather than by handleSelection.
     */
    public static class PlaceSearchRow implements UIUtils.BaseDetailsRow {
        public final WeatherPlace place;

        public PlaceSearchRow(WeatherPlace place) {
            this.place = place;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isCorrectViewType(View view) {
            return true;
        }

        @Override
        public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return layoutInflater.inflate(R.layout.weather_place_search_list_item, viewGroup, false);
        }

        @Override
        public void populateDataView(View view) {
            PlaceSearchViewHolder holder = (PlaceSearchViewHolder) view.getTag(1);
            if (holder == null) {
                holder = new PlaceSearchViewHolder();
                holder.nameView = view.findViewById(R.id.name);
                holder.countyView = view.findViewById(R.id.county);
            }
            // A non-empty municipality is appended in brackets, so a place named Berg in
            // municipality Falun shows as "Berg (Falun)"; a null or empty municipality leaves just
            // the name.
            if (place.getMunicipality() != null
                    && place.getMunicipality().length() > 0) {
                holder.nameView.setText(place.getName() + " ("
                        + place.getMunicipality() + ")");
            } else {
                holder.nameView.setText(place.getName());
            }
            holder.countyView.setText(place.getCounty());
            // Storing the place on the holder is what lets onPlaceSelected find which place was
            // tapped from the clicked view's tag.
            holder.place = place;
            view.setTag(holder);
        }

        @Override
        public String toString() {
            return place.getName();
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public void handleSelection() {

        }
    }
    //endregion

    private void onHideSearchClicked(View view) {
        hideSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_settings);
        // setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.weather_pages);

        // setup search panel
        placeSearchPanel = findViewById(R.id.weather_page_search_panel);
        hideSearchButton = findViewById(R.id.weather_page_hide_search_button);

        hideSearchButton.setOnClickListener(this::onHideSearchClicked);

        // Created before the list view is bound and before refreshPageRows, which fills it.
        adapter = new UIUtils.BaseDetailsListAdapter(this);


        // setup touch intercepting listview
        listView = findViewById(R.id.weather_places_list);
        // Dragging a row in this list ends in dropListener, which reorders the pages.
        listView.setDropListener(this.dropListener);
        listView.setAdapter(adapter);
        // Starts parsing places in the background; the search field and add item become usable
        // only when the task completes, after onCreate has returned.
        loadPlaces();
        registerForContextMenu(listView);

        // refresh the page data
        refreshPageRows();

        // watch for subscription changes
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleSubscriptionStateChangedNotification", new Class[]{NSNotification.class}),
                "SubscriptionStateChanged", null);

        // The selectors name the handler methods by string with an NSNotification parameter, so
        // those methods must keep that exact name and parameter type for the center to find them.
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handlePurchaseFailedNotification", new Class[]{NSNotification.class}),
                "PurchaseFailedNotification", null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Every item is reported as handled: home closes the screen and the add item shows the
        // place search, disabled while it is shown.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_weather_add_place) {
            // Both the panel and the container are shown, since setupSearchField hid the container
            // and hideSearch hides both.
            this.placeSearchPanel.setVisibility(View.VISIBLE);
            this.searchContainer.setVisibility(View.VISIBLE);
            // The item stays disabled while the search is open; hideSearch enables it again.
            this.menuItem.setEnabled(false);
            this.searchField.requestFocus();
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // inflate menu
        this.getMenuInflater().inflate(R.menu.weather_settings_actions, menu);
        // The item stays disabled until setupSearchField has set up the search field
        this.menuItem = menu.findItem(R.id.menu_weather_add_place);
        this.menuItem.setEnabled(this.searchField != null);

        return true;
    }

    private void loadPlaces() {
        // The parse runs on a worker thread, and onPostExecute runs on the main thread, where
        // setupSearchField may touch views.
        new AsyncTask<Void, Void, Void>() {
            List<WeatherPlace> places = null;

            @Override
            protected Void doInBackground(Void... params) {
                final ForecaPlaceParser parser = new ForecaPlaceParser();
                try {
                    // Reads the bundled raw resource; a missing resource and a parse error both
                    // leave places null, which setupSearchField treats as nothing to search.
                    this.places = parser.parse(getResources().openRawResource(R.raw.se));
                } catch (final Resources.NotFoundException e) {
                    places = null;
                } catch (final SearchDataParserException e) {
                    places = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                setSearchResults(WeatherSettingsActivity.this, this.places);
                initSearchField(WeatherSettingsActivity.this);
            }


        }.execute((Void) null);
    }

    private void refreshPageRows() {

        // clear existing rows
        adapter.clearRows();
        // Copies the manager's list so that reordering and deleting edit this copy; the changes
        // reach the manager through the setPageData call after each edit.
        this.pageHolders = new ArrayList<WeatherPageManager.PageDataHolder>(WeatherPageManager.instance().getPageData());
        // add new rows
        for (final WeatherPageManager.PageDataHolder holder : pageHolders) {
            // Each row keeps its holder and a weak link to this activity, which its delete button
            // uses.
            adapter.addRow(new WeatherSettingRow(holder, this));
        }

        // redraw
        adapter.notifyDataSetChanged();
    }

    private void setupSearchField() {
        // With no parsed places nothing is wired, so searchField stays null and this method does
        // not enable the add item.
        if (searchResults != null) {
            UIUtils.BaseDetailsListAdapter searchAdapter = new UIUtils.BaseDetailsListAdapter(this);
            for (WeatherPlace searchResult : searchResults) {
                searchAdapter.addRow(new PlaceSearchRow(searchResult));
            }

            // Find search view and panel
            this.searchContainer = this.findViewById(R.id.weather_page_search_container);
            this.searchContainer.setVisibility(View.GONE);
            this.searchField = this.findViewById(R.id.weather_page_search_text);
            // Suggestions appear after the first typed character.
            searchField.setThreshold(1);
            searchField.setAdapter(searchAdapter);
            // A tap on a suggestion goes to onPlaceSelected with the tapped row view.
            searchField.setOnItemClickListener((adapterView, view, i, l) -> onPlaceSelected(adapterView, view, i, l));
            searchField.setOnFocusChangeListener((view, hasFocus) -> onSearchFocusChanged(view, hasFocus));

            // Enable the menu once the search field is ready
            if (this.menuItem != null) {
                this.menuItem.setEnabled(true);
            }
        }
    }

    public final void hideSearch() {
        this.placeSearchPanel.setVisibility(View.GONE);
        if (this.menuItem != null) {
            this.menuItem.setEnabled(true);
        }
        if (this.searchContainer != null) {
            this.searchContainer.setVisibility(View.GONE);
        }
        hideKeyboard();
    }

    public final void showSubscriptionPopUp() {
        this.subscriptionPopUp.setVisibility(View.VISIBLE);
        if (this.menuItem != null) {
            this.menuItem.setEnabled(false);
        }
    }

    public void stopper(View v) {
    }

    public final void onPlaceSelected(AdapterView adapterView, View view, int i, long l) {
        // Reads the holder that PlaceSearchRow.populateDataView stored with setTag; a view without
        // one, or a holder without a place, is ignored.
        PlaceSearchViewHolder holder = (PlaceSearchViewHolder) view.getTag();
        if (holder != null && holder.place != null) {
            hideSearch();
            addPlace(holder.place);
            // addPlace appends at the end, so the new page is the adapter's last row: with three
            // pages before, the count becomes four and the list scrolls to position 3. On a
            // duplicate nothing is added and the list scrolls to the existing last row.
            int targetPosition = adapter.getCount() - 1;
            listView.smoothScrollToPosition(targetPosition);
        }
    }

    public final void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            // Asks for the keyboard explicitly when the field gains focus, as happens after
            // requestFocus in onOptionsItemSelected.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        }
    }

    public void closeSubscriptionPopUpView() {
        subscriptionPopUp.setVisibility(View.GONE);
        if (this.menuItem != null) {
            this.menuItem.setEnabled(true);
        }
    }

    public void deleteRow(WeatherPageManager.PageDataHolder holder) {
        // The index is taken before removing so that the adapter row at the same position is
        // removed too; indexOf and remove both act on the first holder equal to the given one.
        if (pageHolders.contains(holder)) {
            int index = pageHolders.indexOf(holder);
            pageHolders.remove(holder);
            WeatherPageManager.instance().setPageData(this.pageHolders);
            adapter.removeRow(index);
            adapter.notifyDataSetChanged();
        }
    }

    public final void addPlace(WeatherPlace place) {
        // Create new page and check so it does not colide with another page
        WeatherPageManager.PageDataHolder newHolder = new WeatherPageManager.PageDataHolder(
                WeatherAdapter.PageType.PAGE_TYPE_PLACE, place);
        // contains compares with PageDataHolder.equals, so whether a second page for the same
        // place counts as a duplicate depends on that method; a duplicate only shows a message.
        if (!pageHolders.contains(newHolder)) {
            pageHolders.add(newHolder);
            adapter.addRow(new WeatherSettingRow(newHolder, this));
            WeatherPageManager.instance().setPageData(pageHolders);
            adapter.notifyDataSetChanged();
        } else {
            UIUtils.showMessage(R.string.already_added, this);
        }
    }


    @Override
    public void onDestroy() {
        // Drops both registrations made in onCreate so the center no longer calls handlers on this
        // finished activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    //region Notifications

    public void handleSubscriptionStateChangedNotification(NSNotification notification) {
        // The pop-up is closed only once a subscription is active; other state changes leave it as
        // it is.
        if (SubscriptionManager.instance().hasActiveSubscription()) {
            closeSubscriptionPopUpView();
        }
    }

    //endregion

    public void handlePagesChangedNotification(NSNotification notification) {
        // Rebuilds all rows from the manager's current list, replacing pageHolders with a new
        // copy.
        this.refreshPageRows();
    }

    public void handlePurchaseFailedNotification(NSNotification notification) {
        // A failed purchase also closes the pop-up and re-enables the add item, as an active
        // subscription does.
        this.closeSubscriptionPopUpView();
    }

    //region Row classes

    public static class ForecaRow implements UIUtils.BaseDetailsRow {
        @Override
        public int getViewType() {
            // Uses view type 1, unlike the 0 of the page and search rows, and shows a fixed layout
            // that populateDataView leaves unchanged.
            return 1;
        }

        @Override
        public boolean isCorrectViewType(View view) {
            return true;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void handleSelection() {

        }

        @Override
        public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return layoutInflater.inflate(R.layout.weather_page_settings_foreca_listitem, viewGroup, false);
        }

        @Override
        public void populateDataView(View view) {

        }
    }

    /**
     * One row per weather page in the settings list; the texts and controls it shows depend on the
     * holder's page type.
     */
    public static class WeatherSettingRow implements UIUtils.BaseDetailsRow {

        public final WeatherPageManager.PageDataHolder holder;
        // Weak reference to the owning activity
        public WeakReference<WeatherSettingsActivity> activityRef;

        public WeatherSettingRow(final WeatherPageManager.PageDataHolder holder, WeatherSettingsActivity activity) {
            this.holder = holder;

            this.activityRef = new WeakReference<WeatherSettingsActivity>(activity);
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isCorrectViewType(final View view) {
            return true;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void handleSelection() {

        }

        @Override
        public View createDataView(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            return layoutInflater.inflate(R.layout.weather_page_settings_list_item, viewGroup, false);
        }

        @Override
        public void populateDataView(final View view) {

            // Views are reused, so the child view lookups are kept on the view's tag and done only
            // the first time a view is bound.
            WeatherSettingViewHolder holder = (WeatherSettingViewHolder) view.getTag();
            if (holder == null) {
                // The holder is used to speed up looking up the view
                holder = new WeatherSettingViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.subtitleView = view.findViewById(R.id.body);
                holder.deleteButton = view.findViewById(R.id.weather_page_delete_button);
                holder.detailView = view.findViewById(R.id.detail);
                view.setTag(holder);
            }


            // now populate it, multiple types of pages etc
            if (this.holder.getPageType() == WeatherAdapter.PageType.PAGE_TYPE_LOCAL_WEATHER) {
                // Local weather - no delete - no details
                holder.titleView.setText(R.string.weather_my_location);
                holder.subtitleView.setText(R.string.weather_page_information_local);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.detailView.setVisibility(View.GONE);
            } else if (this.holder.getPageType() == WeatherAdapter.PageType.PAGE_TYPE_HUNTAREA_WEATHER) {
                // Hunting group - no delete - no details
                if (this.holder.getData() != null) {
                    // For hunt-area pages the data is a group id string; the group's name is shown
                    // when the group is found, otherwise the id itself.
                    final HCGroup group = HuntDataManager.sharedInstance().getHuntAreaGroupWithId((String) this.holder.getData());
                    if (group != null) {
                        holder.titleView.setText(group.getName(WeHuntApplication.getContext()));
                    } else {
                        holder.titleView.setText((CharSequence) this.holder.getData());
                    }
                } else {
                    holder.titleView.setText("");
                }
                holder.subtitleView.setText(R.string.weather_page_information_local);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.detailView.setVisibility(View.GONE);
            } else if (this.holder.getPageType() == WeatherAdapter.PageType.PAGE_TYPE_PLACE) {
                // Place - with delete button
                if (this.holder.getData() != null) {
                    WeatherPlace place = (WeatherPlace) this.holder.getData();
                    if (place != null) {
                        if (place.getMunicipality() != null && place.getMunicipality().length() > 0) {
                            holder.detailView.setText(place.getName() + " (" + place.getMunicipality() + ")");
                        }
                        else {
                            holder.detailView.setText(place.getName());
                        }
                    } else {
                        holder.detailView.setText("");
                    }
                } else {
                    holder.detailView.setText("");
                }
                holder.subtitleView.setText(R.string.weather_page_information_local);
                // Place pages hide the title and show their name in the detail view instead, along
                // with the delete button.
                holder.titleView.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.VISIBLE);
                // The listener is set on every bind because a reused view may have belonged to
                // another row; the lambda captures this row, so a tap deletes this row's holder.
                holder.deleteButton.setOnClickListener((view1 -> onDeleteClicked(view1)));
            }
        }

        private void onDeleteClicked(View view) {
            // Hands this row's holder to the owning activity, which removes it from pageHolders,
            // the adapter and the manager.
            activityRef.get().deleteRow(holder);
        }
    }
    //endregion

}
