/*
 * Lets the user pick huntable animals that are not already in the hunt, and passes the picks back
 * through a static state holder rather than the result intent. The caller fills
 * AddHuntableAnimalsActivityState before starting this screen, and onCreate copies the dates, the
 * group and the existing animals out of it and then clears it. loadAnimals either asks
 * AnimalDataManager for the county's animals at the start date (and again at the end date when the
 * dates differ) or runs the "LoadAnimals" function and parses its JSON. huntableAnimalsLoaded
 * sorts the results into mammals and birds, and addAnimalRows renders a header row followed by
 * checkable rows. Ticking a row edits selectedAnimals, and Done stores that list in the state
 * holder.
 */
package se.jalbemex.wehunt.handlehunt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCFunction;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.AnimalDataManager;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.utils.DateUtils;

public class AddHuntableAnimalsActivity extends AbstractWeHuntActivity implements AnimalDataManager.AnimalDataManagerDelegate {

    /**
     * Carries input and output between this screen and its caller through the static
     * currentInstance. The caller fills it before launch, onCreate reads and clears it, and Done
     * writes the selection into a holder that the caller reads back.
     */
    static public class AddHuntableAnimalsActivityState {
        public HuntAreaGroup huntAreaGroup;
        public List<Animal> animals;
        public Date startDate, endDate;

        static public AddHuntableAnimalsActivityState currentInstance = null;

        public AddHuntableAnimalsActivityState() {
        }

        /**
         * Returns null when no holder exists, whereas instance() creates one.
         */
        static public AddHuntableAnimalsActivityState peekInstance() {
            return currentInstance;
        }

        static public AddHuntableAnimalsActivityState instance() {
            if (currentInstance == null) {
                currentInstance = new AddHuntableAnimalsActivityState();
            }
            return currentInstance;
        }

        /**
         * After this call, instance() returns a new, empty holder.
         */
        static public void removeInstance() {
            currentInstance = null;
        }

        public List<Animal> getAnimals() {
            return animals;
        }

        public Date getEndDate() {
            return endDate;
        }

        public HuntAreaGroup getHuntAreaGroup() {
            return huntAreaGroup;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setAnimals(List<Animal> animals) {
            this.animals = animals;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public void setHuntAreaGroup(HuntAreaGroup huntAreaGroup) {
            this.huntAreaGroup = huntAreaGroup;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

    }


    /**
     * One checkable row per animal. It holds the activity through a WeakReference so that rows
     * kept by the adapter do not keep the activity reachable.
     */
    public static class AnimalDetailsRow implements UIUtils.BaseDetailsRow {

        public final Animal animal;

        public final WeakReference<AppCompatActivity> activityRef;
        public CheckedTextView checkBox;

        public AnimalDetailsRow(AppCompatActivity activity, Animal animal) {
            this.activityRef = new WeakReference<AppCompatActivity>(activity);
            this.animal = animal;
        }

        @Override
        public View createDataView(LayoutInflater inflater, ViewGroup parent) {

            View view = inflater.inflate(R.layout.activity_add_huntable_animalrow, parent, false);
            // Resetting checkBox makes the next populateDataView call bind the newly inflated
            // view.
            checkBox = null;
            return view;
        }

        public Animal getAnimal() {
            return animal;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        /**
         * Accepts only a view whose check box text equals this animal's name. A view that is
         * currently showing another animal is therefore not handed to this row.
         */
        @Override
        public boolean isCorrectViewType(View view) {
            TextView title = (TextView) view.findViewById(R.id.ah_animal_check_box);

            if (title != null) {
                return title.getText().equals(animal.getName());
            } else {
                return false;
            }
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public void handleSelection() {
        }

        @Override
        public void populateDataView(View view) {
            // Binding happens only while checkBox is null, that is, after createDataView. Later
            // calls leave the view as it is.
            if (checkBox == null) {
                checkBox = (CheckedTextView) view.findViewById(R.id.ah_animal_check_box);
                // The click handler flips the checked state itself and then adds the animal to
                // selectedAnimals or removes it, so the list always follows the visible tick.
                checkBox.setOnClickListener(v -> {
                    ((CheckedTextView) v).setChecked(!((CheckedTextView) v).isChecked());

                    if (((CheckedTextView) v).isChecked()) {
                        getSelectedAnimals(((AddHuntableAnimalsActivity) activityRef.get())).add(animal);
                    } else {
                        getSelectedAnimals(((AddHuntableAnimalsActivity) activityRef.get())).remove(animal);
                    }

                });

                checkBox.setText(animal.getName());

                // The initial tick mirrors membership in selectedAnimals. For example, a row
                // rebuilt for an animal that was already ticked shows checked.
                checkBox.setChecked(
                        getSelectedAnimals(((AddHuntableAnimalsActivity) activityRef.get())).contains(animal));
                ImageView icon = (ImageView) view.findViewById(R.id.ah_animal_icon);
                // A missing icon clears the image rather than leaving an earlier bitmap in place.
                if (animal.getIcon() != null) {
                    icon.setImageBitmap(animal.getIcon());
                }
                else {
                    icon.setImageBitmap(null);
                }
            }
        }
    }

    // Renders a category header row.
    public static class PreyHeaderRow implements UIUtils.BaseDetailsRow {

        public final String title;

        public PreyHeaderRow(AppCompatActivity activity, String title) {
            this.title = title;
        }

        @Override
        public View createDataView(LayoutInflater inflater, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.ah_animal_header, viewGroup, false);
        }

        @Override
        public int getViewType() {
            return 0;
        }

        /**
         * Accepts any view that contains the header title, regardless of its text.
         */
        @Override
        public boolean isCorrectViewType(View view) {
            TextView title = (TextView) view.findViewById(R.id.ah_animal_header_title);
            if (title != null) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void handleSelection() {
            // Nothing to do here
        }

        @Override
        public void populateDataView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.ah_animal_header_title);
            textView.setText(title);
        }
    }

    /**
     * Returns the activity's live list, not a copy, so the row click handlers change the selection
     * directly.
     */
    public static ArrayList<Animal> getSelectedAnimals(AddHuntableAnimalsActivity activity) {
                return activity.selectedAnimals;
    }

    public List<Animal> existingAnimals;
    public ProgressBar progressBar;
    public ListView listView;
    public UIUtils.BaseDetailsListAdapter adapter;
    public MenuItem cancelItem, doneItem;
    public Date startDate, endDate;
    public HuntAreaGroup huntAreaGroup;
    public County county;

    /**
     * The animals the user has ticked. Done hands this list to the state holder.
     */
    public ArrayList<Animal> selectedAnimals;

    /**
     * Candidate mammals collected by huntableAnimalsLoaded and narrowed by the end-date pass. The
     * birds list below is handled the same way.
     */
    public ArrayList<Animal> mammals;

    public ArrayList<Animal> birds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_huntable_animals);
        getSupportActionBar().setTitle(R.string.ah_title);

        // Reads the field directly. If the state is not filled, for example when the screen is
        // recreated, the screen closes as canceled.
        AddHuntableAnimalsActivityState state = AddHuntableAnimalsActivityState.currentInstance;
        if (state == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startDate = state.getStartDate();
        endDate = state.getEndDate();
        huntAreaGroup = state.getHuntAreaGroup();
        existingAnimals = state.getAnimals();
        selectedAnimals = new ArrayList<Animal>();

        // Clearing the holder here means that Done's instance() call starts from a new, empty
        // holder instead of the caller's input.
        AddHuntableAnimalsActivityState.removeInstance();

        mammals = new ArrayList<Animal>();
        birds = new ArrayList<Animal>();
        selectedAnimals = new ArrayList<Animal>();

        listView = (ListView) findViewById(R.id.activity_huntable_animals_preylist);
        adapter = new UIUtils.BaseDetailsListAdapter(this);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);

        progressBar = (ProgressBar) findViewById(R.id.activity_huntable_animals_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        // The list stays empty, with the progress bar showing, until huntableAnimalsLoaded or the
        // failure callback runs.
        loadAnimals();

        // When an animal icon arrives later, handleAnimalIconLoaded redraws the visible rows.
        NSSelector animalIconLoadedSelector = new NSSelector("handleAnimalIconLoaded", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, animalIconLoadedSelector, "AnimalIconChanged", null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cancel_done, menu);

        cancelItem = menu.findItem(R.id.cancelMenuItem);
        doneItem = menu.findItem(R.id.doneMenuItem);

        return true;
    }

    @Override
    public void onDestroy() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    /**
     * cancelItem and doneItem are assigned in onCreateOptionsMenu, so this method relies on the
     * menu having been created first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle clicks on the 'X' and 'Cancel' icons in the actionbar
        if (menuItem.getItemId() == cancelItem.getItemId() || menuItem.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (menuItem.getItemId() == doneItem.getItemId()) {
            Intent intent = new Intent();

            // The selection travels through the static holder, and the result intent stays empty.
            // After RESULT_OK, the caller must read the list from AddHuntableAnimalsActivityState.
            AddHuntableAnimalsActivityState.instance().setAnimals(selectedAnimals);

            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    @Override
    public void huntableAnimalsLoaded(List<Animal> foundAnimals, County county, Date date) {
        if (this.isFinishing()) {
            return;
        }

        if (county == null) {
            Iterator<Animal> it = foundAnimals.iterator();
            Animal animal;
            while (it.hasNext()) {
                animal = it.next();
                // Animals already in the hunt are skipped. This check depends on Animal equality.
                if (!existingAnimals.contains(animal)) {
                    // Categories other than "mammal" and "bird" are logged and left out of both
                    // lists.
                    if (animal.getCategory().equals("mammal")) {
                        mammals.add(animal);
                    }
                    else if (animal.getCategory().equals("bird")) {
                        birds.add(animal);
                    }
                    else {
                        HLog.w(getClass().getName(), "WARNING: unknown animal category " + animal.getCategory());
                    }
                }
            }
            addAnimalRows();
            return;
        }

        // Results for a different county or date are ignored. When startDate equals endDate, only
        // this branch runs, and it adds the rows directly.
        if (county.equals(this.county) && date.equals(this.startDate)) {
            Iterator<Animal> it = foundAnimals.iterator();
            Animal animal;
            while (it.hasNext()) {
                animal = it.next();
                if (!existingAnimals.contains(animal)) {
                    if (animal.getCategory().equals("mammal")) {
                    mammals.add(animal);
                }
                    else if (animal.getCategory().equals("bird")) {
                        birds.add(animal);
                    }
                    else {
                        HLog.w(getClass().getName(), "WARNING: unknown animal category " + animal.getCategory());
                    }
                }
            }

            // Make sure we load animals verifying for both dates
            if (endDate.equals(startDate)) {
                addAnimalRows();
            }
            else {
                AnimalDataManager.instance().loadAnimalsForCounty(this.county, this.endDate, this);
            }
        }

        else if (county.equals(this.county) && date.equals(this.endDate)) {
            ArrayList<Animal> deletables;

                deletables = new ArrayList<Animal>();
                for (Animal mammal : mammals) {
                    if (!foundAnimals.contains(mammal)) {
                        deletables.add(mammal);
                    }
                }
                mammals.removeAll(deletables);

            deletables = new ArrayList<Animal>();
            for (Animal bird : birds) {
                if (!foundAnimals.contains(bird)) {
                    deletables.add(bird);
                }
            }

            birds.removeAll(deletables);

            addAnimalRows();
        }
    }

    @Override
    public void huntableAnimalsLoadFailedWithError(Error error, County county, Date date) {
        if (this.isFinishing()) {
            return;
        }
        HLog.w(getClass().getName(), "WARNING: could not load huntable animals " + error);
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
        }
    }

    /**
     * Each of these two handlers re-runs loadAnimals, which first drops this activity's
     * registrations tied to huntAreaGroup.
     */
    public void handleFormsLoadFailedNotification(NSNotification notification) {
        loadAnimals();
    }

    public void handleFormsLoadedNotification(NSNotification notification) {
        loadAnimals();
    }

    public final void loadAnimals() {

        NSNotificationCenter.defaultCenter().removeObserver(this, null, huntAreaGroup);

        // First we need to find which county are we in
        String countyId = huntAreaGroup.getCounty();

        // A null county id leaves this.county unchanged, so it stays null on the first load and
        // the function path is used.
        if (countyId != null) {
            this.county = County.getCountyById(countyId);
        }

        if (this.county != null) {
            // The result comes back through huntableAnimalsLoaded with this county and startDate,
            // which selects the start-date branch.
            AnimalDataManager.instance().loadAnimalsForCounty(this.county, this.startDate, this);
        }
        else {
            // No existing county, use all
            List<Animal> animals = new ArrayList<Animal>();
            HashMap<String,String> parameters = new HashMap<String,String>();
            // The country code is sent in upper case and the language code in lower case.
            parameters.put("countryCode", DateUtils.getCurrentCountry(WeHuntApplication.getContext()).toUpperCase());
            parameters.put("languageCode", Locale.getDefault().getLanguage().toLowerCase());
            HCFunction.executeFunctionWithName("LoadAnimals", parameters, new HCFunction.FunctionDelegate()
            {
                @Override
                public void functionExecutionError(Error error) {
                    huntableAnimalsLoadFailedWithError(error, null, null);
                }

                @Override
                public void functionExecutionSuccessful(String functionName, byte[] data) {
                    // Null data leaves the list empty and the progress bar visible. Unparseable
                    // JSON is handled as a load failure.
                    if (data != null) {
                        JSONArray ja;
                        try {
                            ja = new JSONArray(new String(data, StandardCharsets.UTF_8));
                        } catch (JSONException e1) {
                            huntableAnimalsLoadFailedWithError(null, null, null);
                            return;
                        }
                        JSONObject jsonAnimal;
                        Animal animal;
                        for (int i = 0; i < ja.length(); i++) {
                            try {
                                jsonAnimal = ja.getJSONObject(i);
                                animal = Animal.animalFromHuntableAnimal(new HuntableAnimal(jsonAnimal));
                                // Duplicate entries in the JSON are added only once.
                                if (!animals.contains(animal))
                                    animals.add(animal);
                            } catch (JSONException e) {
                                // An entry that cannot be parsed is skipped, and the remaining
                                // entries are still used.
                                e.printStackTrace();
                            }
                        }
                        // Passing a null county and date sends the list down the branch that
                        // accepts all animals.
                        huntableAnimalsLoaded(animals, null, null);
                    }
                }
            });

        }

    }

    public void handleAnimalIconLoaded(NSNotification notification) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends rows without clearing earlier ones. Each category gets a header only when it has at
     * least one animal, so two empty lists add no rows at all.
     */
    private void addAnimalRows() {
        // Hide the progressbar
        progressBar.setVisibility(View.GONE);

        if (mammals.size() > 0) {
            String title = getString(R.string.animal_category_mammals);
            PreyHeaderRow headerRow = new PreyHeaderRow(this, title);
            adapter.addRow(headerRow);
            for (Animal mammal : mammals) {
                adapter.addRow(new AnimalDetailsRow(this, mammal));
            }
        }

        if (birds.size() > 0) {
            String title = getString(R.string.animal_category_birds);
            PreyHeaderRow headerRow = new PreyHeaderRow(this, title);
            adapter.addRow(headerRow);
            for (Animal bird : birds) {
                adapter.addRow(new AnimalDetailsRow(this, bird));
            }
        }

        adapter.notifyDataSetChanged();
    }

}
