/*
 * Edits or creates a dog profile on one screen, then saves it to the backend. onCreate looks the
 * profile up among the signed-in user's stored DogProfile objects and fills the form. Breed and
 * birthday are kept in fields and shown through bindBreedAndBirthday after each change, while the
 * picture lives in an ImageSelector. Saving runs in a fixed order: check the name, build or update
 * the profile, upload a changed picture, then save the profile. Only the save callbacks dismiss
 * the progress dialog and then finish or report the error.
 */
package se.jalbemex.wehunt.mydogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.ImageSelector;
import net.wotonomy.foundation.NSData;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFile;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.adapters.BreedAdapter;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;

import timber.log.Timber;

/**
 * Creates a dog profile, or edits the one named by the "dog_id" extra: picture, name, breed (from
 * DogManager's breed list), gender and birthday. A new profile lists the signed-in user as its
 * handler. On save the screen returns RESULT_OK with the profile's id in the "entityId" extra.
 */
public class EditDogActivity extends AbstractWeHuntActivity implements ImageSelector.ImageSelectorDelegate, DatePickerDialog.OnDateSetListener
{
	/**
	 * Null until a stored profile matches the "dog_id" extra or saveDog creates a new one. Once
	 * created it is kept, so a retry after a failed save updates the same object.
	 */
	public DogProfile dogProfile;
	public EditText nameEditText;
	public TextView breedTextView;
	public RadioGroup genderGroup;
	public TextView birthdayTextView;
	public ImageView pictureView;
	public ImageSelector imageSelector;
	/**
	 * The breed key as stored on the profile, not its localised name; null until one is loaded or
	 * chosen.
	 */
	public String breed;
	/**
	 * Midnight local time of the picked day when set from the picker; null while no birthday is
	 * known.
	 */
	public Date birthday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_dog);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		nameEditText = findViewById(R.id.edit_dog_name);
		breedTextView = findViewById(R.id.edit_dog_breed);
		genderGroup = findViewById(R.id.edit_dog_gender);
		birthdayTextView = findViewById(R.id.edit_dog_birthday);
		pictureView = findViewById(R.id.edit_dog_picture);
		breedTextView.setOnClickListener(this::showBreedChooser);
		birthdayTextView.setOnClickListener(this::showDatePicker);
		pictureView.setOnClickListener(this::changePicture);

		// The loop keeps going after a match, so with duplicate ids the last match wins. With no
		// match the screen behaves as for a new profile.
		String dogId = getIntent().getStringExtra("dog_id");
		if (dogId != null) {
			for (DogProfile dog : ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class)) {
				if (dogId.equals(dog.getEntityId())) {
					dogProfile = dog;
				}
			}
		}
		Bitmap picture = null;
		if (dogProfile != null) {
			setTitle(dogProfile.getName());
			nameEditText.setText(dogProfile.getName());
			breed = dogProfile.getBreed();
			birthday = dogProfile.getBirthDay();
			// The comparison ignores case, so "Female" also checks the female button; any other
			// value leaves both buttons unchecked.
			if ("female".equalsIgnoreCase(dogProfile.getGender())) {
				genderGroup.check(R.id.edit_dog_gender_female);
			} else if ("male".equalsIgnoreCase(dogProfile.getGender())) {
				genderGroup.check(R.id.edit_dog_gender_male);
			}
			if (dogProfile.getPicture() != null) {
				// The bitmap stays null when there is no picture or its file is missing, and the
				// selector then gets the add-photo drawable alongside it.
				File imageFile = dogProfile.getPicture().getImageFile(this, null);
				if (imageFile != null && imageFile.exists()) {
					picture = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			}
		} else {
			setTitle(R.string.edit_dog_title_new);
		}
		// The 1024 by 1024 passed here matches the size the picture is scaled to before upload in
		// saveDog.
		imageSelector = new ImageSelector(this, pictureView, picture, ContextCompat.getDrawable(this, R.drawable.addphoto), 1024, 1024, this);
		imageSelector.refreshImageView();
		bindBreedAndBirthday();
	}

	@Override
	public void onDestroy() {
		// Cleanup runs only for a selector that onCreate got as far as making.
		if (imageSelector != null) {
			imageSelector.cleanup();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Every item is reported as handled, including ones matched by neither branch.
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == R.id.save) {
			saveDog();
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result is forwarded whatever its request code, so the selector must pick out its
		// own requests.
		imageSelector.handleImageSelectionResult(requestCode, resultCode, data);
	}

	public final void bindBreedAndBirthday() {
		// The raw key is shown when no localised name exists for it.
		String breedName = breed != null ? DogManager.getInstance().getLocalisedBreedString(breed) : null;
		breedTextView.setText(breedName != null ? breedName : breed);
		// For example, 7 March 2019 shows as "07/03/2019"; a null birthday clears the text.
		birthdayTextView.setText(birthday != null ? new SimpleDateFormat("dd/MM/yyyy").format(birthday) : null);
	}

	public final void changePicture(View view) {
		imageSelector.changeImage();
	}

	@Override
	public void imageHasChanged() {
	}

	/**
	 * Lists the localised breed names; typing filters them by the start of the name. Before the
	 * breed list has loaded the list is empty.
	 */
	public final void showBreedChooser(View view) {
		View content = getLayoutInflater().inflate(R.layout.dialog_select_breed, null);
		Map<String, String> breeds = DogManager.getInstance().getLocalisedBreedMap();
		final BreedAdapter adapter = new BreedAdapter(this, breeds);
		adapter.setSelected(breed);
		ListView listView = content.findViewById(R.id.select_breed_list);
		listView.setAdapter(adapter);
		EditText search = content.findViewById(R.id.select_breed_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The dialog is built before the item listener so that the listener can dismiss it after a
		// choice.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.edit_dog_breed_hint)
				.setView(content)
				.setNegativeButton(R.string.cancel, null)
				.create();
		listView.setOnItemClickListener((parent, itemView, position, id) -> {
			// The entry's key, not its displayed name, is stored, so saveDog sends the key.
			breed = adapter.getItem(position).getKey();
			bindBreedAndBirthday();
			dialog.dismiss();
		});
		dialog.show();
	}

	public final void showDatePicker(View view) {
		// With no birthday the picker opens on today.
		Calendar c = Calendar.getInstance();
		if (birthday != null) {
			c.setTime(birthday);
		}
		new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Clearing first zeroes the time fields. Picking (2020, 4, 17) gives 17 May 2020 00:00
		// local time, since Calendar and the picker both count months from zero.
		c.clear();
		c.set(year, month, dayOfMonth);
		birthday = c.getTime();
		bindBreedAndBirthday();
	}

	/**
	 * A name is required. A changed picture is uploaded first and the profile saved once the
	 * upload has finished.
	 */
	public final void saveDog() {
		// Trimming makes a name of only spaces count as missing.
		String name = nameEditText.getText().toString().trim();
		if (name.length() == 0) {
			UIUtils.showMessage(R.string.edit_dog_name_missing, this);
			return;
		}
		if (dogProfile == null) {
			dogProfile = new DogProfile();
			// Only a profile made here gets a handler list, and it holds just the signed-in user's
			// id.
			ArrayList<String> handlers = new ArrayList<>();
			handlers.add(SecurityManager.defaultSecurityManager().getUser().getEntityId());
			dogProfile.setHandlerUserIds(handlers);
		}
		dogProfile.setName(name);
		// A null breed or birthday leaves the profile's earlier value as it was rather than
		// clearing it.
		if (breed != null) dogProfile.setBreed(breed);
		if (birthday != null) dogProfile.setBirthDay(birthday);
		// With no button checked the gender is not changed.
		if (genderGroup.getCheckedRadioButtonId() == R.id.edit_dog_gender_female) {
			dogProfile.setGender("female");
		} else if (genderGroup.getCheckedRadioButtonId() == R.id.edit_dog_gender_male) {
			dogProfile.setGender("male");
		}
		// Started before either branch; whichever path runs ends in onDogSaved or onDogSaveError,
		// and both dismiss it.
		startProgressDialog(null, getString(R.string.dog_edit_save_progress));
		if (imageSelector.imageHasChanged() && imageSelector.getImage() != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The picture is scaled to fit 1024 by 1024 and written as JPEG at quality 85 before
			// upload.
			ImageUtils.scaleToFit(imageSelector.getImage(), 1024, 1024).compress(Bitmap.CompressFormat.JPEG, 85, bytes);
			new HCFile.UploadFileRequestHandler(new NSData(bytes.toByteArray()), "image", new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
				@Override
				public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
					if (error != null) {
						onDogSaveError(dogProfile, error);
						return;
					}
					// The uploaded file is attached before the profile is saved, so the saved
					// profile points to the new picture.
					dogProfile.setPicture(((HCFile.UploadFileRequestHandler) handler).getFile());
					saveDogProfile();
				}

				@Override
				public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progress) {
				}
			}).asyncExecute();
		} else {
			saveDogProfile();
		}
	}

	public final void saveDogProfile() {
		// The options let the save start in the background with high network priority. Both
		// outcomes come back through onDogSaved or onDogSaveError.
		dogProfile.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(entity, success) -> EditDogActivity.this.onDogSaved(entity, success),
				(entity, error) -> EditDogActivity.this.onDogSaveError(entity, error));
	}

	public final void onDogSaved(HCEntity entity, boolean success) {
		dismissProgressDialog();
		Intent data = new Intent();
		data.putExtra("entityId", entity.getEntityId());
		setResult(RESULT_OK, data);
		finish();
	}

	public final void onDogSaveError(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
		dismissProgressDialog();
		// The screen stays open after an error, so Save can be pressed again.
		Timber.e(error.toString());
		UIUtils.showMessage(error.getLocalizedErrorDescription(this), EditDogActivity.this);
	}
}
