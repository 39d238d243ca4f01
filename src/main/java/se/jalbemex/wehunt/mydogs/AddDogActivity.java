/*
 * Shows the signed-in user's dog profiles as one card per dog, and opens screens to add a dog or
 * view one. On resume it asks the object store to cache the user's DogProfile objects and stores
 * the result in dogsCached. refreshDogList rebuilds the cards only while that flag is set. The
 * activity also observes "objectsStoreUpdatedNotification". When a notification concerns the
 * current user, it sets the flag and rebuilds the list two seconds later. The observer is added in
 * onCreate and removed in onDestroy. The add button and each card launch their screens through the
 * same editDogLauncher.
 */
package se.jalbemex.wehunt.mydogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;

import timber.log.Timber;

public class AddDogActivity extends AbstractWeHuntActivity
{
	/**
	 * Holds one inflated card per dog; cleared and refilled on every refresh.
	 */
	public ViewGroup dogListContainer;

	public MaterialButton addButton;

	public MenuItem addMenuItem;

	public ImageView emptyImageView;

	/**
	 * Stays false until cacheObjects reports success or a matching store update arrives; while
	 * false, refreshDogList leaves the views as they are.
	 */
	public boolean dogsCached = false;

	/**
	 * Replaced with a fresh copy of the store's objects on each refresh.
	 */
	public ArrayList<DogProfile> dogs = new ArrayList<>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dog_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The selector is looked up by name and parameter type, so handleObjectsStoreUpdated must
		// keep that exact name and its single NSNotification parameter.
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}),
				"objectsStoreUpdatedNotification", null);
		addButton = (MaterialButton) findViewById(R.id.btn_addDog);
		emptyImageView = (ImageView) findViewById(R.id.emptyDogsImageView);
		dogListContainer = (ViewGroup) findViewById(R.id.dogListContainer);
		// Result launchers have to be registered before the activity is started, which is why this
		// happens in onCreate rather than on click.
		editDogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), AddDogActivity::checkEditResult);
		addButton.setOnClickListener(this::openEditDog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_my_dogs, menu);
		addMenuItem = menu.findItem(R.id.menu_add);
		return true;
	}

	@Override
	public void onDestroy() {
		// Unregisters before teardown so the notification center stops calling into a destroyed
		// activity.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The Up arrow cancels and closes the screen; every item, handled or not, is reported as
		// consumed.
		switch (item.getItemId()) {
			case android.R.id.home:
				AddDogActivity.this.setResult(RESULT_CANCELED);
				AddDogActivity.this.finish();
				return true;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add menu item is always hidden, leaving the button as the way to add a dog;
		// addMenuItem was set in onCreateOptionsMenu, which runs first.
		addMenuItem.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Any exception while caching, including from getUser() being null, is logged and
		// dogsCached keeps its previous value; the list is still refreshed below.
		try {
			dogsCached = ObjectsStore.getInstance().cacheObjects(com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class,
					EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
		} catch (Exception e) {
			Timber.e(Log.getStackTraceString(e));
		}
		setTitle(R.string.mydogs);
		refreshDogList();
	}



	/**
	 * When the flag is set, the cards are rebuilt from scratch. An empty result shows the
	 * empty-state image instead of cards.
	 */
	public final void refreshDogList() {
		if (dogsCached) {
			this.dogs = new ArrayList<>(ObjectsStore.getInstance().getObjects(com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
			dogListContainer.removeAllViews();
			if (dogs.size() > 0) {
				emptyImageView.setVisibility(View.GONE);
				for (DogProfile dog : dogs) {
					addDogView(dog);
				}
			}else {
				emptyImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates against the container for layout params without attaching, then adds the card at
	 * the end. The layout is reused per dog, so each card gets a generated unique id.
	 */
	private void addDogView(DogProfile dogProfile) {
		View dogCard = getLayoutInflater().inflate(R.layout.list_item_dog, dogListContainer, false);
		dogCard.setId(View.generateViewId());
		final TextView name = dogCard.findViewById(R.id.dogNameTextView);
		final ImageView picture = dogCard.findViewById(R.id.dogProfileImageView);
		// A picture decoded from the local file is shown at once. If the file does not decode, the
		// image is downloaded and decoded in the callback. Without a file, the layout's default
		// image stays.
		if (dogProfile.getPicture() != null) {
			File imageFile = dogProfile.getPicture().getImageFile(getApplicationContext(), null);
			if (imageFile != null) {
				Bitmap roundBitmap = null;
				Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				if (myBitmap != null) {
					roundBitmap = ImageUtils.getCircleBitmap(myBitmap);
					picture.setImageBitmap(roundBitmap);
				} else {
					dogProfile.loadImageData(this, new NetworkRequestHandler.NetworkRequestHandlerDelegate()
					{
						@Override
						public void doOnExecutionFinished(final NetworkRequestHandler request, final com.briririx.connect.errorhandling.Error error)
						{
							Bitmap roundBitmap = null;
							
							Bitmap myBitmap = BitmapFactory.decodeFile(dogProfile.getImageFile().getAbsolutePath());
							
							if (myBitmap != null)
							{
								
								roundBitmap = ImageUtils.getCircleBitmap(myBitmap);
								
								picture.setImageBitmap(roundBitmap);
							}
						}

						// Download progress is not shown.
						@Override
						public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {
							
						}
					});
				}
			}
		}
		name.setText(dogProfile.getName());
		MaterialCardView card = dogCard.findViewById(R.id.dogCardView);
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddDogActivity.this,
						DogDetailsActivity.class);
				// The details screen receives the dog by its entity id under the "dog_id" extra.
				i.putExtra("dog_id", dogProfile.getEntityId());
				editDogLauncher.launch(i);
			}
		});
		dogListContainer.addView(dogCard);
	}

	public ActivityResultLauncher<Intent> editDogLauncher;

	/**
	 * Neither result code triggers any work here; when the launched screen closes, onResume runs
	 * again and rebuilds the list.
	 */
	public static void checkEditResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {

		} else {

		}
	}

	private void openEditDog(View view) {
		Intent intent = new Intent(this, EditDogActivity.class);
		editDogLauncher.launch(intent);
	}


	/**
	 * Acts only if the store recognises the notification as belonging to the current user's id.
	 * The rebuild is posted 2000 ms later on the current thread's looper, and the flag is set
	 * first so refreshDogList does not skip.
	 */
	public void handleObjectsStoreUpdated(NSNotification notification) {
		if (ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId()) != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dogsCached = true;
					refreshDogList();
				    }
			}, 2000);
		}
	}
}
