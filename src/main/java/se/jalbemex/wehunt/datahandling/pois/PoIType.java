/*
 * Defines the abstract point-of-interest type that each concrete type singleton implements. A type
 * has a string key, localized name, icon and anchor data, a scope, capability flags, and the
 * create, edit and view actions. Two lazily built static registries sit on top: allPoITypes gives
 * an ordered list of the types, and valueOf maps a stored key back to its singleton, returning
 * null for unknown keys. Both registries are synchronized and are filled once from each subclass's
 * type() method.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract public class PoIType implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Scopes carry integer values 1 to 3; allScopes returns a fresh array in that order on each
	 * call.
	 */
	public static enum PoIScope {
		PrivatePoIScope(1),
		HuntPoIScope(2),
		HuntAreaPoIScope(3);
		
		private PoIScope(int v) {
			value = v;
		}

		private final int value;
		
		public int getValue() {
			return value;
		}
		
		public static PoIScope[] allScopes() {
			PoIScope[] scopes = {PrivatePoIScope, HuntPoIScope, HuntAreaPoIScope};
			
			return scopes;
		}

	};
	
	public static ArrayList<PoIType> allTypes;
	/**
	 * Per-type drawable cache that subclasses fill lazily in getDrawable; transient, so it is not
	 * serialized.
	 */
	protected transient Drawable mDrawable = null;
	/**
	 * Callers see the types in this list order, mammal first and moment last. The returned list is
	 * the shared static one, so any change made to it persists for later callers.
	 */
	static synchronized public List<PoIType> allPoITypes() {
		if(allTypes == null) {
			allTypes = new ArrayList<PoIType>();
			allTypes.add(MammalPoIType.type());
			allTypes.add(BirdPoIType.type());
			allTypes.add( PassPoIType.type());
			allTypes.add(TowerPoIType.type());
			allTypes.add(CustomPoIType.type());
			allTypes.add(FoodPlacePoIType.type());
			allTypes.add(BaitPoIType.type());
			allTypes.add(GatheringPlacePoIType.type());
			allTypes.add(BridgePoIType.type());
			allTypes.add(FordPoIType.type());
			allTypes.add(SaltLickPoIType.type());
			allTypes.add(BarPoIType.type());
			allTypes.add(CamPoIType.type());
			allTypes.add(BurrowPoIType.type());
			allTypes.add(ParkingPoIType.type());
			allTypes.add(OtherPoIType.type());
			allTypes.add(MomentPoIType.type());
		}
		
		return allTypes;
	}
	
	
	public static HashMap<String, PoIType> typesByKey;
	/**
	 * Keys come from each type's getType(); for example, "salt_lick" maps to
	 * SaltLickPoIType.type(). The map also holds the hunt report type, which allPoITypes does not
	 * list.
	 */
	static synchronized public PoIType valueOf(String value) {
		if(typesByKey == null) {
			typesByKey = new HashMap<String, PoIType>();
			
			typesByKey.put(PassPoIType.type().getType(), PassPoIType.type());
			typesByKey.put(BaitPoIType.type().getType(), BaitPoIType.type());
			typesByKey.put(MammalPoIType.type().getType(), MammalPoIType.type());
			typesByKey.put(BirdPoIType.type().getType(), BirdPoIType.type());
			typesByKey.put(GatheringPlacePoIType.type().getType(), GatheringPlacePoIType.type());
			typesByKey.put(FoodPlacePoIType.type().getType(), FoodPlacePoIType.type());
			typesByKey.put(TowerPoIType.type().getType(), TowerPoIType.type());
			typesByKey.put(BridgePoIType.type().getType(), BridgePoIType.type());
			typesByKey.put(FordPoIType.type().getType(), FordPoIType.type());
			typesByKey.put(SaltLickPoIType.type().getType(), SaltLickPoIType.type());
			typesByKey.put(BarPoIType.type().getType(), BarPoIType.type());
			typesByKey.put(CamPoIType.type().getType(), CamPoIType.type());
			typesByKey.put(BurrowPoIType.type().getType(), BurrowPoIType.type());
			typesByKey.put(ParkingPoIType.type().getType(), ParkingPoIType.type());
			typesByKey.put(OtherPoIType.type().getType(), OtherPoIType.type());
			typesByKey.put(MomentPoIType.type().getType(), MomentPoIType.type());
			typesByKey.put(CustomPoIType.type().getType(), CustomPoIType.type());
			typesByKey.put(HuntReportPoIType.Companion.type().getType(), HuntReportPoIType.Companion.type());
		}
		
		return typesByKey.get(value);
	}

	abstract public String getType();
	abstract public String getName(Context context);
	/**
	 * In MammalPoIType the returned Class is the activity the caller then launches. The
	 * no-argument overload below is what createPoIForJSON uses to obtain an empty PoI of the right
	 * kind.
	 */
	abstract public Class createPoI(Activity activity, Location location, Object userObject);
	abstract public PoI createPoI();
	abstract public PoIScope getPoIScope();
	
	abstract public int getIconResourceId(boolean selected);
	abstract public float getAnchorU();
	abstract public float getAnchorV();
	abstract public Drawable getDrawable(Context context);

	
	abstract public boolean viewPoIDetails(Activity activity, PoI poi, Object userObject);
	abstract public boolean editPoI(Activity activity, PoI poi, Object userObject);
	
	abstract public boolean checkInEnabled();
	
	abstract public boolean hasEditView();
	abstract public boolean hasDetails();

	public boolean isHuntReport() {
		return false;
	}
}
