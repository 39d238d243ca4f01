/*
 * Models a map point of interest as an HCObject whose properties (name, note, location, type key,
 * parent id, custom type and colour, image) are read and written through string keys.
 * createPoIForJSON rebuilds a PoI from JSON in three steps: it reads the type key, resolves it
 * through PoIType.valueOf, and lets that type create the right PoI before loading the JSON into
 * it. The class also renders its name into a label bitmap for map markers. It caches the resulting
 * descriptors until clearBitmapCache or a rename resets them.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCObject;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class PoI extends HCObject {
	/**
	 * Held only in this field, not in the property map where setImage stores the image.
	 */
	private HCFile mExtraImage;
	private static final long serialVersionUID = 1L;
	public static final String NOTE = "note";
	public static final String PARENT_ID = "parentId";
	public static final String HUNTING_PLACE_TYPE = "poiHuntingPlaceType";
	public static final String CUSTOM_TYPE = "customType";
	public static final String CUSTOM_COLOR = "customColor";
	public static final String POI_OBJECT_TYPE = "poi";
	public static final String LOCATION = "location";
	public static final String IMAGE = "image";
	public static final String NAME = "name";

	private boolean mDimmed = false;

	/**
	 * Transient, so Java serialization skips the cached marker images; they are rebuilt on demand.
	 */
	public transient BitmapDescriptor bitmapDescriptor;
	public transient BitmapDescriptor scaledBitmapDescriptor;
	

	public PoI() {
		super(POI_OBJECT_TYPE);
	}
	
	public PoI(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	/**
	 * An unknown key resolves to null and raises IllegalArgumentException. A missing key raises
	 * JSONException, which is rethrown as IllegalArgumentException quoting the JSON. Example:
	 * "pass" resolves to PassPoIType, whose createPoI() supplies the instance that setJSONData
	 * then fills.
	 */
	public static PoI createPoIForJSON(JSONObject jsonObject) {
		if(jsonObject == null) {
			throw new IllegalArgumentException("JSON was null");
		}
		try {
			String poiHuntingPlaceType= jsonObject.getString(HUNTING_PLACE_TYPE);
			PoIType type = PoIType.valueOf(poiHuntingPlaceType);
			if(type == null) {
				throw new IllegalArgumentException("JSON did not contain a known PoIType, json was: "+jsonObject.toString(2));
			}
			PoI newPoI = type.createPoI();
			newPoI.setJSONData(jsonObject);
			return newPoI;
		} catch (JSONException e) {
			// toString(2) can itself throw JSONException, so in that case the fallback throws
			// without a message.
			try {
				throw new IllegalArgumentException("JSON did not contain POI HUNTING PLACE TYPE, json was: "+jsonObject.toString(2)+"\n e="+e);
			} catch (JSONException e1) {
				// Not possible to handle this
				throw new IllegalArgumentException();
			}
		}
	}
	
	
	
	public void clearBitmapCache() {
		this.bitmapDescriptor = null;
		this.scaledBitmapDescriptor = null;
		
	}
	
	public String getCustomColor() {
		return getPropertyAsString(CUSTOM_COLOR);
	}
	
	public String getCustomType() {
		return getPropertyAsString(CUSTOM_TYPE);
	}
	
	public boolean getDimmed() {
		return mDimmed;
	}
	
	public HCFile getExtraImage() {
		return mExtraImage;
	}
	
	
	public HCFile getImage() {
		// Wraps a new HCFile around the stored JSON on every call; returns null when no image is
		// set.
		final JSONObject imageData = (JSONObject)get(IMAGE);
		
		if(imageData!=null) {
			return new HCFile(imageData);
		}
		
		return null;
	}
	
	
	public BitmapDescriptor getLabelBitmapDescriptor(Double scale) {
		
		// The scaled descriptor is built once and then reused whatever scale later calls pass,
		// until clearBitmapCache runs. Sizes truncate: scale 0.5 on a 201x60 label gives 100x30.
		if(scale != null) {
			if(scaledBitmapDescriptor == null) {
				Bitmap scaledBitmap = createLabelBitmap();
				scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, (int)(scale*scaledBitmap.getWidth()), (int)(scale*scaledBitmap.getHeight()), false);
				scaledBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
			}
			return scaledBitmapDescriptor;
		}

		if(bitmapDescriptor == null) {
			bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(this.createLabelBitmap());
		}
		
		return bitmapDescriptor;
	}
	
	public Location getLocation() {
		return getPropertyAsLocation(LOCATION);
	}
	
	public String getName() {
		return getPropertyAsString(NAME);
	}
	
	public String getNote() {
		return getPropertyAsString(NOTE);
	}


	public String getParentId() {
		return getPropertyAsString(PARENT_ID);
	}

	
	public PoIType getPoIType() {
		String huntingPlaceType = getPropertyAsString(HUNTING_PLACE_TYPE);
		
		if(huntingPlaceType!=null) {
			return PoIType.valueOf(huntingPlaceType);
		}
		
		return null;
	}
	
	/**
	 * Inflates the label layout into a detached RelativeLayout and measures it unconstrained so it
	 * takes its natural size. It then lays the view out at that size and draws it onto an
	 * ARGB_8888 bitmap of the same dimensions. Layout has to come before draw, or the children are
	 * not positioned.
	 */
	public final Bitmap createLabelBitmap() {
		LayoutInflater inflater = (LayoutInflater)WeHuntApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout v = new RelativeLayout(WeHuntApplication.getContext());
		inflater.inflate(R.layout.map_location_pin_name, v, true);

		TextView tv = (TextView)v.findViewById(R.id.mapName);
		tv.setText(this.getName());
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		
		return bitmap;
	}

	public boolean signedInUserIsAllowedToEdit() {
		return false;
	}

	
	public void setCustomColor(String color) {
		setProperty(CUSTOM_COLOR, color);
	}
	
	
	public void setCustomType(String customType) {
		setProperty(CUSTOM_TYPE, customType);
	}
	
	public void setDimmed(boolean dimmed) {
		// Listeners receive the old and new value under the property name "dim".
		boolean oldDimmed = mDimmed;
		mDimmed = dimmed;
		
		super.firePropertyChange("dim", oldDimmed, dimmed);
	}
	
	public void setExtraImage(HCFile extraImage) {
		mExtraImage = extraImage;
	}
	
	public void setImage(HCFile image) {
		put(IMAGE,image);
	}

	public void setLocation(Location location) {
		setProperty(LOCATION, location);
	}	
	
	public void setName(String name) {
		setProperty(NAME, name);
		// Clears the cached unscaled label so that the next unscaled request redraws it with the
		// new name.
		bitmapDescriptor = null;
	}
	
	public void setNote(String text) {
		setProperty(NOTE, text);
	}
	
	public void setParentId(String parentID) {
		setProperty(PARENT_ID,parentID);
	}
	
	public void setPoIType(PoIType type) {
		// Stores the type's key, which getPoIType maps back through PoIType.valueOf; a null type
		// throws NullPointerException.
		setProperty(HUNTING_PLACE_TYPE, type.getType());
	}
}
