/*
 * Supplies info window contents for map markers and fills one ticket layout according to the
 * marker's map object: a PoI, a hunter or GPS device, or a trail point. PoI images load
 * asynchronously, from the animal image or from the newest linked chat image with the PoI's image
 * file as fallback. A loaded image is cached in bitmap, and refreshInfoWindow then makes the map
 * call getInfoContents again so the cached image is drawn. The loading flags stop these repeated
 * renders from starting duplicate loads. markerRef and poI let late results tell whether they
 * still belong to the open window. getInfoWindow returns null, so the map uses its default frame
 * around getInfoContents.
 */
package se.jalbemex.wehunt.map.components;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.datalayer.messages.ChatImage;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.pois.HuntPoI;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.map.printing.PrintingManager;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.map.MapWrapper;

public class HuntPoIInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	public LayoutInflater inflater = null;
	/**
	 * Held weakly, and dereferenced on every render to find the object behind a marker.
	 */
	public WeakReference<MapWrapper> mapWrapperRef = null;

	/**
	 * Set while an animal image load runs, so re-renders during the load do not start another one.
	 */
	public boolean loadingAnimalImage = false;
	public boolean loadingExtraImage = false;
	/**
	 * Image last loaded for the marker in markerRef. It is dropped when a different marker's
	 * window is rendered.
	 */
	public Bitmap bitmap = null;
	/**
	 * Marker whose window was rendered last. Async callbacks compare against it to decide whether
	 * their result is still wanted.
	 */
	public WeakReference<Marker> markerRef = null;
	/**
	 * Points at the image view of the most recently inflated layout, so late callbacks write into
	 * the newest window view.
	 */
	public ImageView imageView = null;
	/**
	 * PoI last passed to queryChatImages. Completion callbacks compare it by reference.
	 */
	public PoI poI = null;

	public HuntPoIInfoWindowAdapter(LayoutInflater layoutInflater, MapWrapper mapWrapper) {
		inflater = layoutInflater;

		mapWrapperRef = new WeakReference<MapWrapper>(mapWrapper);
	}

	/**
	 * Resets the cached image and all three loading flags so the next render starts fresh loads.
	 * markerRef and poI are kept.
	 */
	public void clearData() {
		bitmap = null;
		loadingAnimalImage = false;
		loadingImageFile = false;
		loadingExtraImage = false;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// A new view is inflated on every call. The map draws the returned view as a static image,
		// so later changes appear only after refreshInfoWindow.
		View view = this.inflater.inflate(R.layout.cluster_poi_info_window, null);

		Log.v("PoI Ticket", "Title: " + (marker != null && marker.getTitle() != null ? marker.getTitle() : null));

		// Returning null lets the map fall back to its default contents.
		if(marker.getTitle() == null)
			return null;

		if(PrintingManager.instance().isPrinting())
			return null;

		// Opening a different marker drops the cached image. Re-rendering the same marker keeps
		// it, which is how a refresh after a load shows the image.
		if(markerRef != null && markerRef.get() != null) {
			if(!markerRef.get().equals(marker))
				bitmap = null;
		}

		markerRef = new WeakReference<Marker>(marker);

		renderTicket(marker, view);

		return view;
	}

	/**
	 * Hides every optional part of the ticket first, then turns parts back on according to the
	 * type of the marker's map object.
	 */
	private void renderTicket(Marker marker, View view) {
		Log.v("PoI Ticket", "Rendering PoI");
		String title = marker.getTitle();
		TextView author = (TextView)view.findViewById(R.id.single_poi_cluster_name);

		LinearLayout detailsLayout = (LinearLayout)view.findViewById(R.id.single_poi_cluster_details_layout);
		if(detailsLayout != null)
			detailsLayout.setVisibility(View.GONE);

		imageView = ((ImageView)view.findViewById(R.id.poi_ticket_internal_image));
		imageView.setVisibility(View.GONE);

		if(title != null) {
			SpannableString spannableTitle = new SpannableString(title);
			spannableTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableTitle.length(), 0);
			author.setText(spannableTitle);
		} else
			author.setText("");

		String snippet = marker.getSnippet();
		TextView subtitle = (TextView)view.findViewById(R.id.poi_ticket_subtitle);
		if((snippet != null) && (snippet.length() > 0)) {
			SpannableString spannableSnippet = new SpannableString(snippet);
			spannableSnippet.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableSnippet.length(), 0);
			subtitle.setText(spannableSnippet);
		} else
			subtitle.setText("");

		ImageView poiEditButton = ((ImageView)view.findViewById(R.id.poi_ticket_edit_button));

		poiEditButton.setVisibility(View.GONE);

		TextView extraText = ((TextView)view.findViewById(R.id.poi_ticket_extra_text));
		extraText.setVisibility(View.GONE);

		Object mapObject = mapWrapperRef.get().getContextForMarker(marker);

		if((mapObject != null) && (mapObject instanceof PoIManager.PoIMapObject)) {
			PoI poI = ((PoIManager.PoIMapObject)mapObject).getPoI();

			// The details layout is made visible last, so any exception while filling the date or
			// name leaves it hidden.
			try {
				TextView pubDate = (TextView)view.findViewById(R.id.single_poi_cluster_released_date);
				pubDate.setText(DateUtils.getDateFormat().format(poI.getUpdated()));

				TextView pubName = (TextView)view.findViewById(R.id.single_poi_cluster_released_name);

				// When public user data is not yet available, "..." is shown and the adapter
				// observes "PublicUserDataLoaded" to re-render once the data arrives.
				User user = User.getPublicUserDataForUserId(poI.getUpdatedBy());
				if(user != null)
					pubName.setText(user.getFullName(WeHuntApplication.getContext()));
				else {
					NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserDataLoadedNotification", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
					pubName.setText("...");
				}

				detailsLayout.setVisibility(View.VISIBLE);
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			// An untitled PoI shows its creation date and time as its title instead.
			if(title.trim().equals(""))
				author.setText(DateUtils.getDayAndWrittenMonthAndYearAndTime().format(poI.getCreated()));

			if(poI.getNote() != null) {
				extraText.setText(poI.getNote());
				extraText.setVisibility(View.VISIBLE);
			}

			if(poI instanceof HuntPoI) {
				HuntPoI huntPoI = (HuntPoI)poI;

				// With a cached bitmap it is shown at once. When no load is running, one is
				// started. While a load is running, the image stays hidden until the refresh that
				// follows the load.
				if(huntPoI.getAnimalImage() != null) {
					if(bitmap != null) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.drawable.list_placeholder_animal_icon);
						imageView.setImageBitmap(bitmap);
					} else if(!loadingAnimalImage) {
						loadingAnimalImage = true;

						huntPoI.loadAnimalImageIfNeeded(new HuntPoI.AnimalImageLoadedDelegate() {
							public void animalImageLoadFailed(com.briririx.connect.errorhandling.Error error) {
								loadingAnimalImage = false;

								// The callback captured the marker it was started for. If another
								// marker is now open, that window is re-rendered so it starts its
								// own load.
								if(!marker.equals(markerRef.get())) {
									refreshInfoWindow(markerRef.get());
									return;
								}

								imageView.setVisibility(View.GONE);
								imageView.setImageBitmap(null);
								bitmap = null;
							}

							public void animalImageLoaded(Bitmap animalImage) {
								loadingAnimalImage = false;

								// A result for a marker that is no longer open is dropped, and the
								// open window is re-rendered so it starts its own load.
								if(!marker.equals(markerRef.get())) {
									refreshInfoWindow(markerRef.get());
									return;
								}

								if(animalImage != null) {
									bitmap = animalImage;
									imageView.setVisibility(View.VISIBLE);
									imageView.setImageBitmap(animalImage);

									// This re-render reaches the cached-bitmap branch above,
									// because the marker is unchanged and bitmap is set.
									refreshInfoWindow(markerRef.get());
								}
							}
						});
					}
				}
			} else // PoI - load chat image data
				queryChatImages(poI);

			// The edit button appears when the signed-in user may edit the PoI or when its type
			// has details to show.
			if(poI.signedInUserIsAllowedToEdit() || ((poI.getPoIType() != null) && (poI.getPoIType().hasDetails()))) {
				poiEditButton.setVisibility(View.VISIBLE);
			}
		} else if((mapObject != null) && (mapObject instanceof HuntGPSLocationsHandler.HunterMapObject)) {
			HuntGPSDevice huntGPSDevice = ((HuntGPSLocationsHandler.HunterMapObject)mapObject).getHuntGPSDevice();

			// Devices of type "hunter" show the user's picture. Any other device instead has its
			// geofence display switched on.
			if(huntGPSDevice.getType().equals("hunter")) {
				imageView.setImageResource(R.drawable.marker_hunter);
				imageView.setVisibility(View.VISIBLE);

				User user = User.getPublicUserDataForUserId(huntGPSDevice.getDeviceId());

				try {
					if(user != null) {
						if((user.getPhoneNumber() != null) && (!user.getPhoneNumber().trim().equals("")))
							poiEditButton.setVisibility(View.VISIBLE);

						UserWithInformation userWithInformation = new UserWithInformation(user);

						if(userWithInformation.getPicture() != null)
							imageView.setImageBitmap(userWithInformation.getPicture());
						else {
							imageView.setImageResource(R.drawable.marker_hunter);
							// The picture is not yet loaded, so the adapter observes
							// "UserPictureStateChanged" and re-renders when it changes.
							NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserDataLoadedNotification", new Class[]{NSNotification.class}), "UserPictureStateChanged", null);
						}
					} else if(huntGPSDevice.getDeviceId().endsWith("_LLUser"))
						NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserDataLoadedNotification", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					GPSDevice gpsDevice = DevicesManager.instance().getDeviceById(huntGPSDevice.getDeviceId());

					if(gpsDevice != null) {
						// Switches on the geofence and loads its status, then after 100 ms posts
						// "DeviceGeoFenceChanged" with the device's entity id on the main thread.
						gpsDevice.setShowGeofence(true);
						gpsDevice.loadGeofenceStatus();

						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", gpsDevice.getEntityId());
						}, 100);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

			// For every hunter and device marker the button ends up visible, whatever the
			// phone-number check above decided.
			poiEditButton.setVisibility(View.VISIBLE);
		} else if((mapObject != null) && mapObject instanceof DeviceTrailMapObjectsProvider.TrailLocationMapObject) {
			try {
				Object device = ((DeviceTrailMapObjectsProvider.TrailLocationMapObject)mapObject).getDevice();

				GPSDevice gpsDevice = null;
				// A HuntGPSDevice is resolved to its managed GPSDevice by id, while a plain
				// GPSDevice is used as is.
				if(device instanceof HuntGPSDevice) {
					gpsDevice = DevicesManager.instance().getDeviceById(((HuntGPSDevice)device).getDeviceId());
				} else if(device instanceof GPSDevice) {
					gpsDevice = ((GPSDevice)device);
				}

				// Only a device whose geofence is not yet shown is switched on, so repeated
				// renders of a trail point do not reload it.
				if(gpsDevice != null && !gpsDevice.getShowGeofence()) {
					gpsDevice.setShowGeofence(true);
					gpsDevice.loadGeofenceStatus();

					GPSDevice finalGpsDevice = gpsDevice;
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", finalGpsDevice.getEntityId());
					}, 100);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			poiEditButton.setVisibility(View.VISIBLE);
		}
	}

	/*
		Render user info here when public user data are loaded
	 */
	public void handleUserDataLoadedNotification(NSNotification notification) {
		// Removes every observation this adapter registered, under both notification names. If the
		// data is still missing, the re-render registers it again. The method is found by name
		// through NSSelector, so renaming it breaks the notifications.
		NSNotificationCenter.defaultCenter().removeObserver(this);

		refreshInfoWindow(markerRef.get());
	}

	@Override
	@Nullable
	public View getInfoWindow(@NonNull Marker marker) {
		// Null makes the map wrap getInfoContents in its default window frame.
		return null;
	}

	/**
	 * Records the PoI, then shows the cached bitmap or queries the ChatImage objects linked to the
	 * PoI, ordered by "created", and takes the first one.
	 */
	public final void queryChatImages(PoI poI) {
		this.poI = poI;

		if (bitmap != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
		} else if (!loadingExtraImage) {
			loadingExtraImage = true;

			HCQuery query = new HCQuery("objects", "ChatImage");
			query.wherePropertyEqualToValue("pois", poI.getEntityId());
			query.orderByProperty("created", false);

			// Every path that finds no usable chat image clears loadingExtraImage and falls back
			// to the PoI's own image file.
			List list = new ArrayList();
			query.executeWithOptions(ChatImage.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (query2, array, completed) -> {
				try {
					if (array != null && array.size() > 0) {
						list.addAll(array);

						ChatImage chatImage = (ChatImage) list.get(0);
						if (chatImage != null && chatImage.getImage() != null) {
							// ChatImageFileDelegate clears loadingExtraImage when this load
							// finishes and decides whether to display the file or fall back.
							chatImage.loadImageData(WeHuntApplication.getContext(), new ChatImageFileDelegate(this, poI, chatImage));
						} else {
							loadingExtraImage = false;
							startImageDownload(poI);
						}
					} else {
						loadingExtraImage = false;
						startImageDownload(poI);
					}
				} catch (Exception e) {
					loadingExtraImage = false;
					startImageDownload(poI);
				}
			}, (queryc, error) -> {
				loadingExtraImage = false;
				startImageDownload(poI);
			});
		}
	}

	/**
	 * Guards the PoI image file download separately from the chat image query, so both stages can
	 * run one after the other.
	 */
	public boolean loadingImageFile = false;
	/**
	 * Does nothing while a download runs or when the PoI has no image. The file is displayed only
	 * if poI is still this PoI and the request finished without error.
	 */
	public final void startImageDownload(PoI poI) {
		if(loadingImageFile)
			return;

		if (poI.getImage() != null) {
			loadingImageFile = true;

			HCObject.LoadFileDataRequestHandler loadFileDataRequestHandler = new HCObject.LoadFileDataRequestHandler(WeHuntApplication.getContext(), poI, "image", new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
				public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... progress) {
				}

				public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error) {
					loadingImageFile = false;

					if (HuntPoIInfoWindowAdapter.this.poI == poI && error == null && networkRequestHandler != null) {
						File imageFile = ((HCObject.LoadFileDataRequestHandler) networkRequestHandler).getImageFile();
						HuntPoIInfoWindowAdapter.this.displayImageFile(imageFile);
					}
				}

				@Override
				public boolean equals(Object o) {
					return false;
				}

				@Override
				public int hashCode() {
					return 0;
				}
			});
			loadFileDataRequestHandler.asyncExecute();
		}
	}

	/**
	 * Missing or zero-length files are ignored. Otherwise a placeholder is shown while Picasso
	 * loads the file into imageView.
	 */
	public final void displayImageFile(File imageFile) {
		if(imageFile != null && imageFile.exists() && imageFile.length() > 0) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.list_placeholder_animal_icon);
			Picasso.get().load(imageFile).into(imageView, new Callback() {
				@Override
				public void onSuccess() {
					try {
						// Caches the decoded bitmap and refreshes the open window so the map's
						// image of it includes the picture. Any exception here, such as a drawable
						// that is not a BitmapDrawable, is recorded with Crashlytics instead of
						// thrown.
						bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

						refreshInfoWindow(markerRef.get());
					} catch (Exception ex) {
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				}

				@Override
				public void onError(Exception e) {
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * Calling showInfoWindow on a marker whose window is open makes the map call getInfoContents
	 * again. A null marker or a closed window is left alone, so a late load never reopens a
	 * window.
	 */
	public final void refreshInfoWindow(Marker marker) {
		if(marker != null && marker.isInfoWindowShown()) {
			marker.showInfoWindow();
		}
	}
}
