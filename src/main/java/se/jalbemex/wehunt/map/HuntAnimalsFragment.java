/*
 * Shows the animals that may be hunted for the current hunt group as a tappable list. onCreateView
 * reads the area group, hunt group and date from the HuntAnimalsState singleton, so that state has
 * to be set before the view is created. It then asks the hunt group for its huntable animals, and
 * the callback hides the progress bar and fills the adapter with mammal rows, then bird rows.
 * Tapping a row passes the animal, area group, date and note through AnimalDetailsState to
 * AnimalDetailsActivity. AnimalDataManager callbacks and AnimalIconChanged notifications only
 * redraw the list, and the close menu item calls back into the host activity.
 */
package se.jalbemex.wehunt.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.AnimalDataManager;
import se.jalbemex.wehunt.animals.AnimalDetailsActivity;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntGroup;

public class HuntAnimalsFragment extends Fragment implements AnimalDataManager.AnimalDataManagerDelegate {
    /**
     * One list row for an animal and its optional note. The fragment is held through a
     * WeakReference, so a row kept by the adapter does not by itself keep the fragment reachable;
     * handleSelection reads it back at tap time.
     */
    public static class PreyDetailsRow implements UIUtils.BaseDetailsRow {

        public final WeakReference<HuntAnimalsFragment> fragmentRef;
        public final Animal animal;
        public final String note;

        public PreyDetailsRow(final HuntAnimalsFragment fragment, final Animal animal, @Nullable final String note) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.animal = animal;
            this.note = note;
        }

        @Override
        public View createDataView(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup container) {
            return layoutInflater.inflate(R.layout.hunt_animals_details_row, container, false);
        }

        /**
         * Data reaches the details screen only through the AnimalDetailsState singleton, because
         * the intent carries no extras, so the state is written before startActivity. The date is
         * the fragment's date from HuntAnimalsState, not the hunt group's start date.
         */
        @Override
        public void handleSelection() {
            final HuntAnimalsFragment fragment = this.fragmentRef.get();
            final AnimalDetailsActivity.AnimalDetailsState state = AnimalDetailsActivity.AnimalDetailsState.instance();
            state.setAnimalId(this.animal.getAnimalId());
            state.setAnimalName(this.animal.getName());
            state.setHuntAreaGroup(fragment.huntAreaGroup);
            state.setDate(fragment.date);
            state.setNote(this.note);
            final Intent intent = new Intent(fragment.getActivity(), AnimalDetailsActivity.class);
            fragment.startActivity(intent);
        }

        @Override
        public boolean isCorrectViewType(@NonNull final View view) {
            final TextView nameTextView = view.findViewById(R.id.animal_row_name);
            return nameTextView != null;
        }

        /**
         * A null note hides the note line with GONE so it takes no space, while an empty string
         * still shows it as a blank line. The icon is cleared when absent, so a view populated
         * earlier for another animal keeps no old bitmap.
         */
        @Override
        public void populateDataView(@NonNull final View view) {
            final TextView nameTextView = view.findViewById(R.id.hunt_animals_details_name);
            final TextView noteTextView = view.findViewById(R.id.hunt_animals_details_note);
            nameTextView.setText(this.animal.getName());
            noteTextView.setText(this.note == null ? "" : this.note);
            if (this.note != null) {
                noteTextView.setVisibility(View.VISIBLE);
            } else {
                noteTextView.setVisibility(View.GONE);
            }

            final ImageView imageView = view.findViewById(R.id.hunt_animals_details_icon);
            if (this.animal.getIcon() != null) {
                imageView.setImageBitmap(this.animal.getIcon());
            } else {
                imageView.setImageBitmap(null);
            }
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    public ListView listView;
    public ProgressBar progressBar;
    public OnHuntAnimalsFragmentInteractionListener interactionListener;

    public UIUtils.BaseDetailsListAdapter adapter;

    public MenuItem closeMenuItem;

    /**
     * Copied from HuntAnimalsState in onCreateView. huntGroup is the source of the list, while
     * huntAreaGroup and date are passed on to the details screen when a row is tapped.
     */
    public HuntAreaGroup huntAreaGroup;
    public HuntGroup huntGroup;
    public Date date;

    public HuntAnimalsFragment() {
    }

    /**
     * Sets an empty arguments Bundle; everything the fragment shows comes from HuntAnimalsState
     * instead.
     */
    public static HuntAnimalsFragment newInstance() {
        HuntAnimalsFragment fragment = new HuntAnimalsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws the list so rows whose animal icons arrived after the list was filled now show them.
     */
    public void handleAnimalIconLoaded(final NSNotification notification) {
        this.adapter.notifyDataSetChanged();
    }

    public void handleFormsLoadFailedNotification(final NSNotification notification) {
        UIUtils.showMessage(R.string.alert_data_loading_failed, getActivity());
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Only redraws the list. The rows come from the hunt group's own load in loadHuntableAnimals,
     * and the animals handed to this callback are not added to the adapter.
     */
    @Override
    public void huntableAnimalsLoaded(final List<Animal> animals, final County county, final Date date) {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void huntableAnimalsLoadFailedWithError(final Error error, County county, final Date date) {

    }

    /**
     * Fails at attach time when the host activity does not implement
     * OnHuntAnimalsFragmentInteractionListener, rethrowing the cast failure with a message naming
     * the activity; onDetach clears the reference again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.interactionListener = (OnHuntAnimalsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHuntAnimalsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, Android does not call onCreateOptionsMenu for the fragment, and the close
        // item never appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_hunt_animals, menu);
        this.closeMenuItem = menu.findItem(R.id.fragment_hunt_animals_close_button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_hunt_animals, container, false);

        this.listView = view.findViewById(R.id.fragment_hunt_animals_animal_list);

        // Rows whose isSelectable returns false are ignored; PreyDetailsRow always returns true.
        this.listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            final UIUtils.BaseDetailsRow row = (UIUtils.BaseDetailsRow) this.adapter.getItem(i);
            if (row.isSelectable()) {
                row.handleSelection();
            }
        });

        // The adapter has to exist before loadHuntableAnimals and the county load start, because
        // their callbacks call into it.
        this.adapter = new UIUtils.BaseDetailsListAdapter(this.getActivity());
        this.listView.setAdapter(this.adapter);

        HuntAnimalsState state = HuntAnimalsState.instance();
        this.huntAreaGroup = state.getHuntAreaGroup();
        this.huntGroup = state.getHuntGroup();
        this.date = state.getDate();

        this.progressBar = view.findViewById(R.id.fragment_hunt_animals_loading_indicator);

        // Stays visible until the load callback or populatePreyRows hides it; with no hunt group
        // nothing is loaded and it stays shown.
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadHuntableAnimals();

        // The county load needs both a county resolved from the area group and the hunt group's
        // start date. If either is missing, that load is skipped and only the hunt group's own
        // list is loaded.
        final County county;
        if (this.huntAreaGroup != null) {
            county = County.getCountyById(this.huntAreaGroup.getCounty());
        } else {
            county = null;
        }
        if (county != null && this.huntGroup != null && this.huntGroup.getStartDate() != null) {
            AnimalDataManager.instance().loadAnimalsForCounty(county, this.huntGroup.getStartDate(), HuntAnimalsFragment.this);
        }

        // The observer is found by method name through NSSelector, so handleAnimalIconLoaded must
        // keep its name and its single NSNotification parameter; onDestroy removes the
        // registration.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAnimalIconLoaded", new Class[]{NSNotification.class}), "AnimalIconChanged", null);

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes every registration of this fragment from the default center, including the
        // AnimalIconChanged observer added in onCreateView.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.interactionListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // closeMenuItem is assigned in onCreateOptionsMenu, so this comparison relies on the menu
        // having been created before any item is selected.
        if (menuItem.getItemId() == this.closeMenuItem.getItemId()) {
            this.interactionListener.closeHuntAnimals();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the list from scratch, and clearRows keeps a second load from duplicating rows. For
     * example, the input bird A, mammal B, mammal C and another category D gives the rows B, C, A,
     * keeping input order within each group.
     */
    private void populatePreyRows(final List<HuntableAnimal> preyAnimals) {
        this.adapter.clearRows();

        final List<HuntableAnimal> mammals = new ArrayList<>();
        final List<HuntableAnimal> birds = new ArrayList<>();

        // Mammals are listed before birds; other categories are left out
        for (HuntableAnimal a : preyAnimals) {
            final Animal preyAnimal = Animal.animalFromHuntableAnimal(a);
            if (preyAnimal.getCategory().equals("mammal")) {
                mammals.add(a);
            } else if (preyAnimal.getCategory().equals("bird")) {
                birds.add(a);
            }
        }

        if (mammals.size() > 0) {
            for (HuntableAnimal a : mammals) {
                final Animal preyAnimal = Animal.animalFromHuntableAnimal(a);
                final String note = a.getNote();

                this.adapter.addRow(new PreyDetailsRow(this, preyAnimal, note));
            }
        }

        if (birds.size() > 0) {
            for (final HuntableAnimal a : birds) {
                final Animal preyAnimal = Animal.animalFromHuntableAnimal(a);
                final String note = a.getNote();

                this.adapter.addRow(new PreyDetailsRow(this, preyAnimal, note));
            }
        }

        this.progressBar.setVisibility(View.GONE);
        this.adapter.notifyDataSetChanged();
    }

    private void loadHuntableAnimals() {
        if (this.huntGroup == null) {
            return;
        }

        final EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions
                .HC_ENTITY_HIGH_NETWORK_PRIORITY);
        this.huntGroup.loadHuntableAnimalsWithOptions(options, (huntGroup, preyAnimals, error) -> {
            this.progressBar.setVisibility(View.GONE);

            // On error, only a message is shown and the list keeps whatever rows it already had;
            // the progress bar was already hidden above.
            if (error != null) {
                UIUtils.showMessage(R.string.alert_data_loading_failed, this.getActivity());
                return;
            }

            this.populatePreyRows(preyAnimals);
        });
    }


    /**
     * Implemented by the host activity; closeHuntAnimals is called when the close menu item is
     * chosen.
     */
    public interface OnHuntAnimalsFragmentInteractionListener {
        void closeHuntAnimals();
    }

    /**
     * Lazily created process-wide holder through which callers hand the fragment its area group,
     * hunt group and date. The fragment reads it in onCreateView and never clears it, so values
     * stay until they are overwritten.
     */
    public static class HuntAnimalsState {
        public static HuntAnimalsState sharedInstance;

        public HuntAreaGroup huntAreaGroup;
        public HuntGroup huntGroup;
        public Date date;

        public HuntAnimalsState() {
        }

        /**
         * synchronized so that concurrent first calls create only one instance, although the
         * public sharedInstance field can still be assigned directly.
         */
        public static synchronized HuntAnimalsState instance() {
            if (HuntAnimalsState.sharedInstance == null) {
                HuntAnimalsState.sharedInstance = new HuntAnimalsState();
            }
            return HuntAnimalsState.sharedInstance;
        }

        public Date getDate() {
            return this.date;
        }

        public HuntAreaGroup getHuntAreaGroup() {
            return this.huntAreaGroup;
        }

        public HuntGroup getHuntGroup() {
            return this.huntGroup;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setHuntAreaGroup(HuntAreaGroup huntAreaGroup) {
            this.huntAreaGroup = huntAreaGroup;
        }

        public void setHuntGroup(HuntGroup huntGroup) {
            this.huntGroup = huntGroup;
        }
    }


}
