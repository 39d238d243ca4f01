/*
 * Keeps a latitude/longitude bounding box for one hunt area group and measures how far a location
 * lies outside it. The constructor looks the group up in the shared HuntDataManager, subscribes to
 * its borderCoordinates property and computes the box. Each later change to that property
 * recomputes the box through propertyChange. cleanUp unregisters the listener and is the call that
 * ends those updates.
 */
package se.jalbemex.wehunt.location;

import android.location.Location;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;

public class HuntAreaGroupDistanceCalculator implements PropertyChangeListener
{
	public final HuntAreaGroup huntAreaGroup;
	public double minLatitude;
	public double maxLatitude;
	public double minLongitude;
	public double maxLongitude;
	
	public HuntAreaGroupDistanceCalculator(String huntAreaGroupId)
	{
		huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaGroupId);
		if(huntAreaGroup != null)
			huntAreaGroup.addPropertyChangeListener("borderCoordinates", this);
		calculateBounds();
	}
	
	public final void calculateBounds()
	{
		if(huntAreaGroup != null)
		{
			// Start with an empty box so the first coordinate pair sets the bounds
			minLatitude = Double.MAX_VALUE;
			maxLatitude = -Double.MAX_VALUE;
			minLongitude = Double.MAX_VALUE;
			maxLongitude = -Double.MAX_VALUE;
			
			String borderCoordinates = huntAreaGroup.getBorderCoordinates();
			if(borderCoordinates != null)
			{
				// The border is a flat comma-separated list of latitude, longitude pairs; for
				// example "59.1,18.0,59.3,18.2" gives latitudes 59.1 to 59.3 and longitudes 18.0
				// to 18.2.
				String[] coordinates = borderCoordinates.split(",");					
				int index = 0;
				// Stopping before the last element skips an unpaired trailing value. An empty
				// string splits into one element, so the loop never runs and the box stays
				// inverted.
				while(index < coordinates.length-1)
				{
					float lat = Float.parseFloat(coordinates[index++]);
					float lon =  Float.parseFloat(coordinates[index++]);
					minLatitude = Math.min(minLatitude, lat);
					minLongitude = Math.min(minLongitude, lon);
					maxLatitude = Math.max(maxLatitude, lat);
					maxLongitude = Math.max(maxLongitude, lon);
				}
			}		
		}		
	}
	
	public void cleanUp()
	{
		if(huntAreaGroup != null)
			huntAreaGroup.removePropertyChangeListenerForProperty("borderCoordinates", this);
	}

	public double getDistanceFromLocation(Location location)
	{
		// No group, or no border coordinates to build bounds from
		if(huntAreaGroup == null || minLatitude > maxLatitude)
			return 0;
		else
		{
			// Each axis is measured in metres with the other coordinate held at the location's own
			// value; inside the box both stay 0.
			double latitudinalDistance = 0, longitudinalDistance = 0;
			
			if(location.getLatitude() < minLatitude)
			{
				Location point = new Location((String)null);
				point.setLatitude(minLatitude);
				point.setLongitude(location.getLongitude());
				latitudinalDistance = location.distanceTo(point);
			}
			else if(location.getLatitude() > maxLatitude)
			{
				Location point = new Location((String)null);
				point.setLatitude(maxLatitude);
				point.setLongitude(location.getLongitude());
				latitudinalDistance = location.distanceTo(point);
			}
				
			if(location.getLongitude() < minLongitude)
			{
				Location point = new Location((String)null);
				point.setLatitude(location.getLatitude());
				point.setLongitude(minLongitude);
				longitudinalDistance = location.distanceTo(point);
			}
			else if(location.getLongitude() > maxLongitude)
			{
				Location point = new Location((String)null);
				point.setLatitude(location.getLatitude());
				point.setLongitude(maxLongitude);
				longitudinalDistance = location.distanceTo(point);
			}
			// The larger axis distance is returned, not the straight-line distance to the nearest
			// corner; a point 0.1 degree south of the box gives about 11 km.
			return Math.max(longitudinalDistance, latitudinalDistance);
		}
	}
	
	public HuntAreaGroup getHuntAreaGroup()
	{
		return huntAreaGroup;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) 
	{
		calculateBounds();
	}
}
