package se.jalbemex.wehunt.datahandling.pois;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.map.HuntMapTransferState;

/**
 * Second step of adding an animal PoI from the map: lists the animals that MammalPoIType and
 * BirdPoIType put into AnimalListState, and opens AnimalPoIDetailsActivity for the one picked. The
 * new PoI itself waits in HuntMapTransferState. This screen's extras (such as the pressed add
 * button) are handed on to the details screen, and its result is passed back to the map.
 */
public class AnimalListActivity extends AbstractWeHuntActivity {

	private static final int REQUEST_ANIMAL_DETAILS = 20;

	/**
	 * Process-wide holder of the animals to list; the caller fills it before starting the screen.
	 */
	public static class AnimalListState {
		public static AnimalListState instance;

		public ArrayList<Animal> animals;

		public AnimalListState() {
		}

		public static synchronized AnimalListState instance() {
			if (instance == null) {
				instance = new AnimalListState();
			}
			return instance;
		}

		public ArrayList<Animal> getAnimals() {
			return animals;
		}

		public void setAnimals(ArrayList<Animal> animals) {
			this.animals = animals;
		}
	}

	private ArrayList<Animal> animals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_animal_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.hunt_report_event_pick_animal);

		animals = AnimalListState.instance().getAnimals() != null ? AnimalListState.instance().getAnimals() : new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		for (Animal animal : animals) {
			names.add(animal.getName());
		}

		ListView listView = findViewById(R.id.animalListView);
		listView.setEmptyView(findViewById(R.id.animalListEmptyView));
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener((parent, view, position, id) -> onAnimalSelected(animals.get(position)));
	}

	private void onAnimalSelected(Animal animal) {
		// The details screen reads the group from the "context" value, as for an edited PoI.
		HashMap<String, Object> contextValues = new HashMap<>();
		contextValues.put("context", HuntDataManager.sharedInstance().getActiveGroup());
		HuntMapTransferState.instance().setContextValues(contextValues);

		Intent intent = new Intent(this, AnimalPoIDetailsActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra("animalId", animal.getAnimalId());
		intent.putExtra("animalName", animal.getName());
		intent.putExtra("edit", "true");
		startActivityForResult(intent, REQUEST_ANIMAL_DETAILS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A saved PoI ends the list too; after a cancel another animal can be picked.
		if (requestCode == REQUEST_ANIMAL_DETAILS && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
