/*
 * Shows the animals that may be hunted on a chosen date in a chosen county, split into mammals and
 * birds, which are picked from an action-bar dropdown. onCreate picks a default county (from the
 * local weather place, else the saved preference) and today's date, then reloadAnimals empties
 * both lists and asks AnimalDataManager to load, with this activity as delegate. The two delegate
 * callbacks ignore results for any other county or date, sort matches into mammals or birds, and
 * call refreshList to rebuild the adapter rows for the current category. The edit button starts
 * EditCountyAndDateActivity, and its result replaces county and date and triggers a reload.
 * Icon-change notifications only redraw the rows.
 */
package se.jalbemex.wehunt.animals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.utils.HLog;
import com.briririx.utils.UIUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.newweather.LocalWeatherManager;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * 
 * Present a list of animals available for hunting at a certain day and county.
 */
public class BrowseHuntableAnimalsActivity extends AbstractWeHuntActivity implements AnimalDataManager.AnimalDataManagerDelegate {

    /**
     * 
     * A list row showing the hunting season of one animal.
     * 
     */
    static public class PreyDetailsRow implements UIUtils.BaseDetailsRow {
        /**
         * Animal shown by this row; its name, icon, dates and description are read again each time
         * the row view is populated.
         */
        public final Animal animal;

        /**
         * The activity argument is not stored; only the animal is kept.
         */
        public PreyDetailsRow(AppCompatActivity activity, Animal animal) {
            super();
            this.animal = animal;
        }

        @Override
        public View createDataView(LayoutInflater inflater, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the returned view itself.
            return inflater.inflate(R.layout.prey_list_item, parent, false);
        }

        @Override
        public int getViewType() {
            // Every row in this list uses the single view type 0.
            return 0;
        }

        @Override
        public void handleSelection() { }

        @Override
        public boolean isCorrectViewType(View view) {
            // A recycled view is accepted when it contains a name_view, which is how a
            // prey_list_item layout is recognised.
            TextView nameView = (TextView) view.findViewById(R.id.name_view);
            return nameView != null;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public void populateDataView(View view) {
            // The holder is cached in the view's tag, so the child lookups run once per inflated
            // view rather than on every populate.
            PreyViewHolder holder = (PreyViewHolder) view.getTag();
            if (holder == null) {
                holder = new PreyViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.name_view);
                holder.iconView = (ImageView) view.findViewById(R.id.icon_view);
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.descriptionView = (TextView) view.findViewById(R.id.description_view);
                view.setTag(holder);
            }
            
            final String name = animal.getName();
            holder.nameView.setText(name == null ? "" : name);

            if (animal.getIcon() != null) {
                holder.iconView.setImageBitmap(animal.getIcon());
            } else {
                // The icon is cleared explicitly because a recycled view may still show the
                // previous animal's bitmap.
                holder.iconView.setImageBitmap(null);
            }

            // The date range is shown only when both dates are known, as start and stop in
            // day-and-month form joined by " - ". Otherwise the whole date line is hidden.
            if (animal.getStartDate() != null && animal.getStopDate() != null) {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(DateUtils.getDayInMonthAndMonthDateFormat().format(animal.getStartDate()) + " - "
                        + DateUtils.getDayInMonthAndMonthDateFormat().format(animal.getStopDate()));
            } else {
                holder.dateView.setVisibility(View.GONE);
            }

            // With no description the view is hidden but its old text is left in place.
            if (animal.getDescription() != null) {
                holder.descriptionView.setText(animal.getDescription());
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Child views of one prey row, stored as the view tag by populateDataView.
     */
    static public class PreyViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public TextView dateView;
        public TextView descriptionView;
    }

    /**
     * Tells the county-and-date editor's result apart in onActivityResult.
     */
    protected static final int REQUEST_CODE_COUNTY_AND_DATE = 10;

    public UIUtils.BaseDetailsListAdapter adapter;
    public ListView     listView;
    public ProgressBar  progressBar;

    // Date header
    public TextView     countyView;
    public TextView     dateView;
    public ImageButton  editDateButton;
    
    /**
     * Filled by huntableAnimalsLoaded and emptied by reloadAnimals; refreshList shows one of them
     * depending on category.
     */
    public ArrayList<Animal> mammals;
    public ArrayList<Animal> birds;

    /**
     * County and date of the data being shown; callbacks that carry a different county or date are
     * ignored.
     */
    public County               county;
    public Date                 date;

    /**
     * Holds "mammal" or "bird"; refreshList treats any value other than "bird" as mammals.
     */
    public String               category;

    /**
     * Static entry point used by CategoryNavigationListener; it always reports the selection as
     * handled.
     */
    public static boolean onNavigationSelected(BrowseHuntableAnimalsActivity activity, int itemPosition, long itemId) {
        activity.selectCategory(itemPosition, itemId);
        return true;
    }

    /**
     * Toggle category between "mammals" and "birds". 
     * 
     * @param itemPosition
     * @param itemId
     * @return
     */
    public final boolean selectCategory(int itemPosition, long itemId) {

        String newCategory;
        // Position 0 maps to mammals and any other position to birds, matching the order in which
        // CategoryAdapter adds its two labels.
        if (itemPosition == 0) {
            newCategory = "mammal";
        } else {
            newCategory = "bird";
        }
        // Selecting the category already shown does not rebuild the list.
        if (!newCategory.equals(category)) {
            category = newCategory;
            refreshList();
        }
        return true;
    }

    /**
     * Reloads the list of animals;
     */
    public final void reloadAnimals() {
        // Lists and rows are emptied before loading, so results for the new county or date start
        // from nothing. The progress bar stays visible until refreshList hides it.
        mammals.clear();
        birds.clear();
        adapter.clearRows();
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);
        AnimalDataManager.instance().loadAnimalsForCounty(county, date, this);
    }

    public final void updateHeader() {
        // Needs county and date to be non-null; onCreate sets both before its first call.
        countyView.setText(county.getDisplayName());
        dateView.setText(DateUtils.getNoTimeDateFormat().format(date));
    }

    private void openEditor(View v) {
        final Intent intent = new Intent(this, EditCountyAndDateActivity.class);
        // The date is sent as text in the no-time format, which the editor parses back with the
        // same format.
        intent.putExtra("date", DateUtils.getNoTimeDateFormat().format(date));
        intent.putExtra("countyId", county.getCountyId());
        startActivityForResult(intent, REQUEST_CODE_COUNTY_AND_DATE);
    }

    public final void refreshList() {

        adapter.clearRows();
        final ArrayList<Animal> animals;
        // category must be set before this runs; onCreate sets "mammal" before the first reload.
        if (category.equals("bird")) {
            animals = birds;
        } else {
            animals = mammals;
        }

        for (Animal animal : animals) {
            adapter.addRow(new PreyDetailsRow(this, animal));
        }

        adapter.notifyDataSetChanged();
        // Hiding the progress bar here ends the loading state started in reloadAnimals, on both
        // the success and the failure path.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void huntableAnimalsLoadFailedWithError(com.briririx.connect.errorhandling.Error error, County county, Date date) {
        // Results for another county or date, such as an earlier request finishing after the user
        // changed the date, are dropped. On a match, refreshList hides the progress bar and shows
        // whatever the lists hold.
        if (county.equals(this.county) && date.equals(this.date)) {
            refreshList();
            com.briririx.utils.UIUtils.showMessage(error.getCode(), this);
        }
    }

    @Override
    public void huntableAnimalsLoaded(List<Animal> animals, County county, Date date) {
        if (county.equals(this.county) && date.equals(this.date)) {
            // Each animal is routed by its category key; any category other than "mammal" or
            // "bird" is logged and left out of both lists.
            for (Animal animal : animals) {
                if (animal.getCategory().equals("mammal")) {
                    mammals.add(animal);
                } else if (animal.getCategory().equals("bird")) {
                    birds.add(animal);
                } else {
                    HLog.w(getClass().getName(), "Warning: unknown animal category '" + animal.getCategory() + "'");
                }
            }
            // The lists are appended to, not replaced, so this relies on reloadAnimals having
            // emptied them first.
            refreshList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or any other request code leaves county, date and list unchanged.
        if ((requestCode == REQUEST_CODE_COUNTY_AND_DATE) && (resultCode == RESULT_OK)) {
            try {
                String dateString = data.getStringExtra("date");
                // If parsing fails, the ParseException skips the rest, so county, header and list
                // all stay as they were.
                date = DateUtils.getNoTimeDateFormat().parse(dateString);
                county = County.getCountyById(data.getStringExtra("countyId"));
                try {
                // Stores the county's position in allCounties, the same index onCreate reads back
                // as a fallback. A failure while storing is printed and ignored so the header and
                // list still update.
                WeHuntPreferences.instance().setCounty(County.allCounties().indexOf(county));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateHeader();
                reloadAnimals();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huntable_animals);

        // Set up the action bar to show a dropdown list.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.animal_season_title);
        // List navigation mode shows the CategoryAdapter dropdown in place of the title, which is
        // why the title display is turned off.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        CategoryAdapter categories = new CategoryAdapter(this);
        // Set the ListView navigation to the method 'selectCategory' 
        actionBar.setListNavigationCallbacks(categories, new CategoryNavigationListener(this));
        
        // Date header
        countyView = (TextView) findViewById(R.id.countyView);
        
        // County selection is only supported in Sweden
        if (!DateUtils.getCurrentCountry(WeHuntApplication.getContext()).equals("se")) {
            // The county label is hidden outside "se", but county is still chosen and used for
            // loading.
            countyView.setVisibility(View.GONE);
        }
        
        dateView = (TextView) findViewById(R.id.dateView);
        editDateButton = (ImageButton) findViewById(R.id.editDateButton);
        
        editDateButton.setOnClickListener(v -> openEditor(v));
        
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.ViewAnimalSeason);

        // Set up the animal list
        listView = (ListView) findViewById(R.id.listView);
        adapter = new UIUtils.BaseDetailsListAdapter(this);
        listView.setAdapter(adapter);

        // Default county
        WeatherPlace place = LocalWeatherManager.instance().getPlace();
        // The default county is a fuzzy match on the weather place's county name. With no place or
        // no match, the saved preference index picks one from allCounties.
        if (place != null) {
            county = County.fuzzySearch(place.getCounty());
        }

        if (county == null) {
            county = County.allCounties().get(WeHuntPreferences.instance().getCounty());
        }
        // Default date
        date = new Date();

        // Initialize animals data
        mammals = new ArrayList<Animal>();
        birds = new ArrayList<Animal>();
        // The lists and category must exist before reloadAnimals clears the lists and refreshList
        // reads category.
        category = "mammal";

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Starts hidden; reloadAnimals shows it while loading.
        progressBar.setVisibility(View.GONE);

        // Registers for "AnimalIconChanged" from any sender (null object). The center calls
        // handleAnimalIconLoaded through NSSelector by name, so that method must keep its name and
        // single NSNotification parameter. onDestroy removes the registration.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAnimalIconLoaded", new Class[] { NSNotification.class }),
                "AnimalIconChanged", null);

        updateHeader();
        reloadAnimals();
    }

    public void handleAnimalIconLoaded(NSNotification notification) {
        // Only redraws the existing rows, so populateDataView picks up icons that are now set on
        // the animals.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Unregisters so the notification center stops calling this destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes the screen; every item is reported as handled, since the method returns true
        // whatever the item.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Supplies the two category labels for the action-bar dropdown; their order must match the
     * position mapping in selectCategory.
     */
    static public class CategoryAdapter extends BaseAdapter implements SpinnerAdapter {

        public final List<Object>    items = new ArrayList<Object>();
        public final LayoutInflater inflater;

        public CategoryAdapter(Context context) {
            items.add(context.getResources().getString(R.string.land_mammals));
            items.add(context.getResources().getString(R.string.birds));
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id and reaches selectCategory as itemId, which only uses
            // itemPosition.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A given convertView is reused; only a missing one is inflated.
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text1);
            textView.setText(items.get(position).toString());

            return convertView;
        }

    }
}
