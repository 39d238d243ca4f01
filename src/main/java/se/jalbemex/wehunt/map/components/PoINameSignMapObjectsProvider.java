/*
 * Shows a name sign above each check-in-enabled PoI of the active group when the ShowPoINames
 * preference is on and the PoI's type is shown. getMapObjects builds a fresh PoINameSignMapObject
 * for each qualifying PoI. Each sign watches its PoI's location and dim properties and the
 * rescalePois notification, and redraws its own marker. The provider listens for preference,
 * active group, PoI change and load-finished notifications, and answers each by asking
 * mMapObjectsChangedDelegate to fetch the map objects again, so the whole set is rebuilt rather
 * than patched.
 */
package se.jalbemex.wehunt.map.components;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.briririx.connect.v2.HCEntity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.pois.HuntAreaPoI;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

public class PoINameSignMapObjectsProvider extends MapObjectsProvider
{
	public static class PoINameSignMapObject implements MapObject, PropertyChangeListener
    {
		public PoI poi;
		public Marker marker;
		public WeakReference<MapWrapper> mapWrapperRef;

		/**
		 * Moves the location and dim listeners from the previous PoI to the new one, so a sign
		 * reacts to one PoI at a time; passing null only detaches. The marker is not redrawn here.
		 */
		public void setPoI(PoI poi)
        {
			if (this.poi!=null)
			{
				PoI oldPOI = this.poi;

				oldPOI.removePropertyChangeListenerForProperty("location",this);
				oldPOI.removePropertyChangeListenerForProperty("dim",this);
			}

			this.poi = poi;

			if (poi!=null)
			{
				poi.addPropertyChangeListener("location",this);
				poi.addPropertyChangeListener("dim",this);
			}
        }

		public PoI getPoI()
		{
			return poi;
		}

		@Override
		public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
			updateMarker();
		}


		/**
		 * Always removes the old marker, then adds one only if a map is attached, the PoI has a
		 * location and it is not dimmed, so dimming a PoI hides its sign.
		 */
		public final void updateMarker()
		{
			if (marker!=null)
			{
				marker.remove();
				marker = null;
			}

			if (poi!=null && mapWrapperRef!=null && poi.getLocation()!=null && !poi.getDimmed())
			{
			    MarkerOptions options = new MarkerOptions();
			    // Centered horizontally; a vertical anchor of 2.15 lifts the sign so that its
			    // bottom edge sits 1.15 icon heights above the PoI position.
			    options.anchor((float)0.5, (float)2.15);
	            options.position(new LatLng(poi.getLocation().getLatitude(), poi.getLocation().getLongitude()));
	            options.icon(poi.getLabelBitmapDescriptor(null));

				marker = mapWrapperRef.get().addMarker(options,this);
			}
		}


		@Override
		public void addToMap(MapWrapper mapWrapper)
		{
			mapWrapperRef = new WeakReference<MapWrapper>(mapWrapper);
			updateMarker();
			// Listening for rescaling starts only once the sign is on the map; removeFromMap ends
			// it with removeObserver(this).
			NSNotificationCenter.defaultCenter().addObserver(this,new NSSelector("rescalePois", new Class [] {NSNotification.class}), "rescalePois", null);
		}

		@Override
		public void removeFromMap(MapWrapper mapWrapper)
		{
			// Drops every notification registration of this sign, including rescalePois.
			NSNotificationCenter.defaultCenter().removeObserver(this);
			if (poi!=null)
			{
				poi.removePropertyChangeListenerForProperty("location",this);
				poi.removePropertyChangeListenerForProperty("dim",this);
			}
			if (marker!=null)
			{
				marker.remove();
				marker = null;
			}
			if (mapWrapperRef!=null)
			{
				mapWrapperRef = null;
			}
		}

		/**
		 * The notification object is the scale factor as a Double, and only HuntAreaPoI signs that
		 * have a marker get a new icon. A factor of exactly 1.0 asks for the default descriptor by
		 * passing null; any other factor, such as 0.5, is passed through.
		 */
		public void rescalePois(NSNotification notification)
		{
			Double newFactor = (Double)notification.object();

			if (marker!=null)
			{
				if (poi != null && poi instanceof HuntAreaPoI)
				{
					if (newFactor.doubleValue() == 1.0d)
					{
						marker.setIcon(poi.getLabelBitmapDescriptor(null));
					}
					else
					{
						marker.setIcon(poi.getLabelBitmapDescriptor(newFactor));
					}
				}
			}

		}

		/**
		 * Equality is by PoI reference, so two signs for the same PoI instance collapse into one
		 * set entry; hashCode is derived from the PoI to stay consistent with that.
		 */
		@Override
		public int hashCode()
		{
			return poi.hashCode() * 217;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj != null && obj == this)
				return true;

			if (obj==null || !(obj instanceof PoINameSignMapObjectsProvider.PoINameSignMapObject))
				return false;

			PoINameSignMapObjectsProvider.PoINameSignMapObject poiSign = (PoINameSignMapObjectsProvider.PoINameSignMapObject)obj;

			if (this.poi == poiSign.poi)
				return true;

			return false;
		}

    }

	public HashSet<MapObject> mapObjects;
    /**
     * Sign whose PoI getCurrentPoI reports; it is not among the objects that getMapObjects
     * returns.
     */
    public final PoINameSignMapObject signMapObject = new PoINameSignMapObject();

    public PoINameSignMapObjectsProvider()
    {
    	mapObjects = new HashSet<MapObject>();
        //Observe show poinames settings
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleShowPoINamesPreferenceChangedNotification", new Class[] { NSNotification.class }),
				"HuntMapPreferencesPreferenceChanged",
				"ShowPoINames");

		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleShowPoINamesPreferenceChangedNotification", new Class[] { NSNotification.class }),
				"HuntMapPreferencesPreferenceChanged",
				"PoIType_");

		//Observe active group
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleActiveGroupChangedNotification", new Class[] { NSNotification.class }),
				"HuntDataManagerActiveGroupChanged", null);

		//Observe poi-changes
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handlePoiChangedNotification", new Class[] { NSNotification.class }),
				"PoIManagerPoIAdded", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handlePoiChangedNotification", new Class[] { NSNotification.class }),
				"PoIManagerPoIRemoved", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handlePoiChangedNotification", new Class[] { NSNotification.class }),
				"PoIManagerPoIUpdated", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handlePoiChangedNotification", new Class[] { NSNotification.class }),
				"PoiDistanceFilterUpdate", null);
    }

    public PoI getCurrentPoI()
    {
        return signMapObject.getPoI();
    }

    /**
     * Get all the marker objects that should be added to the map. If Show PoI names in preferences is set.
     **/
    @Override
    public CopyOnWriteArraySet<MapObject> getMapObjects()
    {
    	// With the preference off, an empty set is returned without touching the PoI manager or
    	// the load-finished observer.
    	if (!WeHuntPreferences.instance().showPoINames())
    	{
    		return new CopyOnWriteArraySet<MapObject>();
    	}

		CopyOnWriteArraySet<MapObject> markers = new CopyOnWriteArraySet<MapObject>();
		HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
		if (activeGroup != null)
		{
		    // Hunt groups look up their PoIs under the hunt area group id; other entities use
		    // their own entity id.
		    String activeGroupId = activeGroup instanceof HuntGroup ?
                    ((HuntGroup)activeGroup).getHuntAreaGroupId() : activeGroup.getEntityId();

			PoIManager poiManager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(activeGroupId);
			if (poiManager != null)
			{
				//Iterate pois adding to our collection
				for(PoI poi : poiManager.getPoIs())
				{
					// A PoI needs a type, that type must allow check-in, and the preferences must
					// show that type.
					if (poi.getPoIType() != null && poi.getPoIType().checkInEnabled()
							&& WeHuntPreferences.instance().showPoIsOfType(poi.getPoIType()))
					{
						// Each call builds new sign objects, and setPoI attaches their PoI
						// listeners right away.
						PoINameSignMapObject poiSignObject = new PoINameSignMapObject();
						poiSignObject.setPoI(poi);
						markers.add(poiSignObject);
					}
				}
				//Observe poi load finished
				NSNotificationCenter.defaultCenter().removeObserver(this, "PoIManagerPoILoadFinished", null);
				NSNotificationCenter.defaultCenter().addObserver(this,
						new NSSelector("handlePoILoadFinishedNotification", new Class[] { NSNotification.class }),
						"PoIManagerPoILoadFinished", poiManager);
			}
		}

        return markers;
    }

    /**
     * This handler and the three below all do the same thing: ask the delegate to fetch
     * getMapObjects again; with no delegate, the notification is ignored.
     */
    public void handleActiveGroupChangedNotification(NSNotification notification)
    {
    	if (mMapObjectsChangedDelegate != null)
    	{
    		mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
    	}
    }

    public void handlePoILoadFinishedNotification(NSNotification notification)
    {
    	if (mMapObjectsChangedDelegate != null)
    	{
    		mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
    	}
    }

    public void handlePoiChangedNotification(NSNotification notification)
    {
    	if (mMapObjectsChangedDelegate != null)
    	{
    		mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
    	}
    }

    public void handleShowPoINamesPreferenceChangedNotification(NSNotification notification)
    {
    	if (mMapObjectsChangedDelegate != null)
    	{
    		mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
    	}
    }

}
