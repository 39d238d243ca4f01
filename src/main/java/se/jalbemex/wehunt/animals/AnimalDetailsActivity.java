/*
 * Screen that shows one animal's title, large image, the user's note and its description. The
 * caller fills the static AnimalDetailsState before launching it, and onCreate copies those
 * values. loadAnimals asks AnimalDataManager for the list for the county and date, resolving the
 * county from huntAreaGroup first when the state has none. huntableAnimalsLoaded finds the animal
 * by id and fills or hides the views. A failed load is retried every 5 seconds while the screen is
 * open, and the progress bar stays visible until a load succeeds.
 */
package se.jalbemex.wehunt.animals;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briririx.connect.datalayer.Entity;
import com.briririx.utils.ImageLoader;
import com.briririx.utils.UIUtils;

import java.util.Date;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;

public class AnimalDetailsActivity extends AbstractWeHuntActivity implements AnimalDataManager.AnimalDataManagerDelegate {

    public County county;
    public Date date;
    public HuntAreaGroup huntAreaGroup;
    public String animalId;
    public Animal animal;
    public String animalName;
    public String note;

    public ProgressBar progressBar;
    public ImageView iconView;
    public TextView noteView;
    public TextView descriptionView;
    public LinearLayout noteContainer;
    public LinearLayout noteSection;
    public LinearLayout descriptionContainer;
    public LinearLayout descriptionHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_animal_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        iconView = (ImageView) findViewById(R.id.icon);
        // Stays hidden unless the loaded animal turns out to have a non-empty image URL.
        iconView.setVisibility(View.GONE);
        noteView = (TextView) findViewById(R.id.note);
        descriptionView = (TextView) findViewById(R.id.descriptionText);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);
        noteSection = (LinearLayout) findViewById(R.id.noteSection);
        descriptionContainer = (LinearLayout) findViewById(R.id.descriptionContainer);
        descriptionHeader = (LinearLayout) findViewById(R.id.descriptionHeader);

        // The shared state is read but never cleared, so its values carry over to the next opening
        // unless the caller overwrites them.
        AnimalDetailsState state = AnimalDetailsState.instance();

        this.county = state.getCounty();
        this.huntAreaGroup = state.getHuntAreaGroup();
        this.date = state.getDate();
        this.animalId = state.getAnimalId();
        this.animalName = state.getAnimalName();
        this.note = state.getNote();

        // The title comes from the passed-in name at once, without waiting for the animal data to
        // load.
        getSupportActionBar().setTitle(this.animalName);

        progressBar = (ProgressBar) this.findViewById(R.id.animalsProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        loadAnimals();
    }

    @Override
    public void onDestroy() {
        // Removes every registration this activity holds in the default center, so no notification
        // is delivered to it after destruction.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button does anything; every item still reports itself handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final void loadCounty() {
        try {
            // A null huntAreaGroup or a failed lookup throws and is only logged; a null county
            // stops here. Either way the progress bar stays visible.
            this.county = County.getCountyById(this.huntAreaGroup.getCounty());
            if (this.county != null) {
                loadAnimals();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadAnimals() {
        // The county path calls loadAnimals again only with a non-null county, so the two methods
        // cannot loop.
        if (this.county != null) {
            AnimalDataManager.instance().loadAnimalsForCounty(this.county, this.date, this);
        }
        else {
            loadCounty();
        }
    }

    public final void loadIcon(String urlString) {
        ImageLoader.ScaleOptions scaleOptions = new ImageLoader.ScaleOptions();
        scaleOptions.type = ImageLoader.ScaleOptions.Type.SCALE_WIDTH;
        // The image is scaled to a width of 320 density-independent pixels, converted to device
        // pixels for this screen.
        scaleOptions.width = UIUtils.dipsToPixels(this, 320);
        ImageLoader.loadImage(urlString, iconView, scaleOptions);
    }

    /* ---------------------------------------- */
    /* AnimalDataManager callback methods       */
    /* ---------------------------------------- */

    @Override
    public void huntableAnimalsLoaded(List<Animal> animals, County county, Date date) {

        // Hidden on every successful callback, even when no animal with the requested id is in the
        // list.
        progressBar.setVisibility(View.GONE);

        if (animals != null) {
            for (Animal a : animals) {
                // The first match wins. If nothing matches, this.animal keeps whatever a previous
                // callback set.
                if (a.getAnimalId().equals(this.animalId)) {
                    this.animal = a;
                    break;
                }
            }
            // Shows the full imageUrl, not the small iconUrl used by Animal.getIcon.
            if (this.animal != null && this.animal.getImageUrl() != null && this.animal.getImageUrl().length() > 0) {
                iconView.setVisibility(View.VISIBLE);
                loadIcon(this.animal.getImageUrl());
            }
        }
        // The note comes from the launch state, not the server, so it is shown or hidden even when
        // the animal was not found.
        if (this.note != null && this.note.length() > 0) {
            noteView.setText(this.note);
        }
        else {
            noteContainer.setVisibility(View.GONE);
            noteSection.setVisibility(View.GONE);
        }

        // With no animal found, the description views are neither filled nor hidden and keep their
        // layout defaults.
        if (this.animal != null) {
            if (this.animal.getDescription() != null && this.animal.getDescription().length() > 0) {
                descriptionView.setText(this.animal.getDescription());
            }
            else {
                descriptionHeader.setVisibility(View.GONE);
                descriptionContainer.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void huntableAnimalsLoadFailedWithError(com.briririx.connect.errorhandling.Error error, County county, Date date) {
        // Retries by loading again after 5 s while the screen is open, and the progress bar stays
        // visible until a load succeeds.
        progressBar.postDelayed(() -> {
            // Checked when the delayed task runs rather than when it is posted, because the screen
            // may close during the wait.
            if (!isFinishing() && !isDestroyed()) loadAnimals();
        }, 5000L);
    }

    /* ---------------------------------------- */
    /* Notification event handlers              */
    /* ---------------------------------------- */

    public void handleFormsLoadedNotification(NSNotification notification) {
        // Retries county resolution after forms have loaded, which starts loadAnimals if a county
        // is now found.
        loadCounty();
    }

    public void handleFormsLoadFailedNotification(NSNotification notification) {
        // The cast requires the notification's object to be an Entity.FormList; any other object
        // throws ClassCastException here.
        Entity.FormList form = (Entity.FormList)notification.object();
        form.loadMore();
    }

    /* ---------------------------------------- */
    /* State management                         */
    /* ---------------------------------------- */

    public static class AnimalDetailsState {

        /**
         * Created lazily by instance() and shared process-wide, so values set before launch are
         * visible to onCreate.
         */
        public static AnimalDetailsState instance;

        public County county;
        public Date date;
        public HuntAreaGroup huntAreaGroup;
        public String animalId;
        public String animalName;
        public String note;

        public AnimalDetailsState() {

        }

        public static AnimalDetailsState instance() {
            if (instance == null) {
                instance = new AnimalDetailsState();
            }
            return instance;
        }

        public String getAnimalId() {
            return animalId;
        }

        public String getAnimalName() {
            return animalName;
        }

        public County getCounty() {
            return county;
        }

        public Date getDate() {
            return date;
        }

        public HuntAreaGroup getHuntAreaGroup() {
            return huntAreaGroup;
        }

        public String getNote() {
            return note;
        }

        public void setAnimalId(String animalId) {
            this.animalId = animalId;
        }

        public void setAnimalName(String animalName) {
            this.animalName = animalName;
        }

        public void setCounty(County county) {
            this.county = county;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setHuntAreaGroup(HuntAreaGroup huntAreaGroup) {
            this.huntAreaGroup = huntAreaGroup;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }
}
