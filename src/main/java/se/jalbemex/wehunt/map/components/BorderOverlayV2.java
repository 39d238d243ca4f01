package se.jalbemex.wehunt.map.components;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.briririx.connect.utils.HLog;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class BorderOverlayV2
{
	public interface BorderOverlayDelegate {
		public void pointClickedForMove(LatLng point);
		public void pointMoveFinished();
	}
	
   public static final int borderColor = Color.argb(255, 100, 150, 255);
   public static final int pointerColor = Color.argb(200, 255, 255, 255);

	static public int EDIT_TYPE_NONE = 0;
	static public int EDIT_TYPE_ADD_POINT = 1;
	static public int EDIT_TYPE_MOVE_POINT = 2;
	public int editType = EDIT_TYPE_NONE;
	/**
	 * The map is held weakly, so the GoogleMap must be kept alive elsewhere while this overlay
	 * draws.
	 */
	public WeakReference<GoogleMap> map;
	public BorderOverlayDelegate delegate;
	public int selectedIndex = -1;
	public boolean readOnly = false;

	public Polygon borderPolygon;
	public Polyline borderPolyline;
	public Polyline pointerLine;
	public ArrayList<Marker> markers;
	public final ArrayList<LatLng> points;

	/**
	 * When a border is drawn, we need to know where around the border we are currently drawing, 
	 * ieeach time the user places point, it doesnt matter where he, he will always add the point to the end of the "open" border.
	 * I.e if the current selectedIndex is 2, and the user places a point, the point will be added as selectedIndex 3.
	 * 
	 * The open index hence tells where around the border we are adding points.
	 * 
	 * If it is -1 it means the border is not open, we are not building a border.
	 */
	public int openIndex = -1;
	
	public BorderOverlayV2(GoogleMap mapView, BorderOverlayDelegate delegate)
	{
		this.map = new WeakReference<GoogleMap>(mapView);
		this.borderPolygon = null;
		this.borderPolyline = null;
		this.points = new ArrayList<LatLng>();
		this.markers = new ArrayList<Marker>();
		this.delegate = delegate;
	}
	
	public final void addMarker(LatLng point, int markerId)
	{		
		MarkerOptions markerOptions = new MarkerOptions().position(point);
		markerOptions.anchor(0.5f, 0.5f);
		
		if(this.editType == BorderOverlayV2.EDIT_TYPE_MOVE_POINT && markerId == selectedIndex)
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.hitudelarvalskit_map_openborder_point_selected));
		else
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.hitudelarvalskit_map_openborder_point_unselected));
		
		Marker marker = this.map.get().addMarker(markerOptions);
		this.markers.add(marker);
	}
	
	public void addPosition(LatLng point)
	{
		if(this.editType == BorderOverlayV2.EDIT_TYPE_ADD_POINT)
		{
			if(this.borderIsOpen() && points.size() > 2)
			{
				// User is adding new point to open border - user might click inside the border from him to
				// close the border. To give the user some leeway, check if he clicked withing a given radius of the
				// first point. If he did, we interpret it as the user really wanted to add the new point at that position
				// and close the border.
	            float[] results = new float[1];
	            // distanceBetween returns metres, so a tap within 5 m of the first point closes
	            // the border instead of adding a point.
	            LatLng firstPoint = points.get((this.openIndex + 1) % points.size());
	            Location.distanceBetween(point.latitude, point.longitude, firstPoint.latitude, firstPoint.longitude, results);
	            if(results[0] < 5)
	            {
	            	this.closeBorder();
	            	return;
	            }
			}
			
			int index = this.findInsertIndex(point);
			
			if(index < this.size())
			{
				this.points.add(index, point);
				
				// While the border is open, openIndex moves to the new point, so the next point
				// goes after it.
				if(this.openIndex != -1)
				{
					this.openIndex = index;
				}
				
			}
			else
			{
				this.points.add(point);
				
				if(this.openIndex != -1)
				{
					this.openIndex = this.points.size()-1;
				}
			}
			
			this.redrawBorder();
			
			this.selectedIndex = this.points.size()-1;
			
		    /*
			 * With fewer than three points the border is kept open so that it isnt drawn as a polygon.
			 */		
			if(this.points.size() < 3)
			{
				this.openIndex = this.points.size()-1;
			}
		}
	}
	
	public final void redrawBorder()
	{
		if(this.borderPolygon != null)
		{
			this.borderPolygon.remove();
			this.borderPolygon = null;
		}
		
		if(this.borderPolyline != null)
		{
			this.borderPolyline.remove();
			this.borderPolyline = null;
		}
		
		if(this.openIndex < 0)
		{
			// Draw the border as a closed solid border
			PolygonOptions polygonOptions = new PolygonOptions();
			if(points != null && points.size() > 0)
			{
				polygonOptions.addAll(points);
			   polygonOptions.strokeColor(BorderOverlayV2.borderColor);
			   polygonOptions.strokeWidth(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 4));
			   polygonOptions.zIndex(10);
			   this.borderPolygon = this.map.get().addPolygon(polygonOptions);
			}
		}
		else
		{
			// Draw the border as an open line, starting after the open index
			PolylineOptions polylineOptions = new PolylineOptions();
			if(points != null && points.size() > 0)
			{
				// The polyline starts just after openIndex and wraps round to end at openIndex,
				// which leaves the gap between them undrawn. With 5 points and openIndex 2, the
				// order is 3,4,0,1,2.
				if(openIndex < points.size()-1)
				{
					polylineOptions.addAll(points.subList(openIndex+1, points.size()));
				}
				polylineOptions.addAll(points.subList(0, openIndex+1));
			   polylineOptions.color(BorderOverlayV2.borderColor);
			   polylineOptions.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 4));
			   polylineOptions.zIndex(10);
			   this.borderPolyline = this.map.get().addPolyline(polylineOptions);
			}
		}
		
		this.refreshMarkers();
	}
	
	public boolean borderIsOpen()
	{
		return this.openIndex >= 0;
	}

	public final double distanceToSegment(LatLng p, LatLng v, LatLng w)
	{
		Projection projection = this.map.get().getProjection();
		
		// All three points are projected to screen pixels, so the distance is in pixels at the
		// current zoom, not in metres.
		Point pProj = projection.toScreenLocation(p);
		Point vProj = projection.toScreenLocation(v);
		Point wProj = projection.toScreenLocation(w);
		
		/*
		 * Distance from the screen point to the line through v and w, in screen pixels.
		 */
		double x1, y1, x2, y2;
		x1 = vProj.x;
		y1 = vProj.y;
		x2 = wProj.x;
		y2 = wProj.y;
		
		// If points w and v has same x or y value, the gradient will be very large or inf.In this case we instead
		// calculate the distance directly between the segment endpoint and the point
		if(Math.abs(x2 - x1) < 0.000001)
		{
		   return Math.abs(x1 - pProj.x);
		}
		
		if(Math.abs(y2 - y1) < 0.000001)
		{
			return Math.abs(y1 - pProj.y);
		}
		
		// The line through v and w is written as a*x + b*y + c = 0. For v=(0,0), w=(10,10): a=0.1,
		// b=-0.1, c=0, and p=(10,0) gives |1|/sqrt(0.02) ≈ 7.07 px. This is the distance to the
		// infinite line; findInsertIndex handles points beyond the segment ends.
		double a,b,c;
		a = 1.0/(x2-x1);
		b = -1.0/(y2-y1);
		c = -x1/(x2-x1) + y1/(y2-y1);
		
		return Math.abs(a * pProj.x + b * pProj.y + c) / Math.sqrt(a*a + b*b);
	}

	public void cleanUp()
	{
		if(this.markers != null)
		{
			for(Marker m : this.markers)
			{
				m.remove();
			}

			this.markers = null;
		}

		this.delegate = null;

		if(this.borderPolygon != null)
		{
			this.borderPolygon.remove();
			this.borderPolygon = null;
		}

		if(this.borderPolyline != null)
		{
			this.borderPolyline.remove();
			this.borderPolyline = null;
		}

		if(this.pointerLine != null)
		{
			this.pointerLine.remove();
			this.pointerLine = null;
		}

		if (this.map != null)
		{
			// This clears the weak reference only, not the GoogleMap. After cleanUp, markers, map
			// and delegate are null and the overlay must not be used again.
			this.map.clear();
			this.map = null;
		}
	}
	
	public void closeBorder()
	{
		// The openIndex holds the index where the start and endpoint of the "open" polygon would otherwise be;
		// setting it to -1 draws the border as a closed polygon.
		this.openIndex = -1;
		this.redrawBorder();
	}
	
	/**
	 * This does not remove an existing pointer line; use redrawPointerLine to replace one.
	 */
	public final void drawPointerLine(LatLng locationForPointer)
	{
		if(this.points.size() == 0)
			return;
		
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(BorderOverlayV2.pointerColor);
		polylineOptions.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 4));
		polylineOptions.zIndex(10);
		
		if(this.openIndex >= 0)
		{
			// Drawing pointer to the open "gap" in the border, i.e draw line form the open endpoint to the current location
			polylineOptions.add(points.get(this.openIndex), locationForPointer);
		}
		else if(points.size() == 1)
		{
			// If only one point, always draw from this point to the current location
			polylineOptions.add(points.get(0), locationForPointer);
		}
		else if(points.size() > 1)
		{
			// With a closed border, the pointer goes from the previous point through the location
			// to the following one, showing where an insert would land.
			int index = this.findInsertIndex(locationForPointer);
			
			if(index == 0)	
			{
				polylineOptions.add(this.points.get(0), locationForPointer, this.points.get(this.points.size() - 1)); 
			}
			else if(index < this.points.size())
			{
				polylineOptions.add(this.points.get(index-1), locationForPointer, this.points.get(index)); 
			}
			else
			{
				polylineOptions.add(this.points.get(this.points.size() - 1), locationForPointer, this.points.get(0));
			}
		}
		
		this.pointerLine = this.map.get().addPolyline(polylineOptions);
	}


	public void deletePointerLine()
	{
		if(this.pointerLine != null)
		{
			this.pointerLine.remove();
			this.pointerLine = null;
		}
	}
	
	public void deleteSelectedPosition()
	{
		if(this.editType != BorderOverlayV2.EDIT_TYPE_MOVE_POINT) return;
		if(this.selectedIndex < 0 || this.size() <= this.selectedIndex) return;
		
		if(this.borderPolygon != null)
			this.borderPolygon.remove();

		if(this.borderPolyline != null)
			this.borderPolyline.remove();
		
		this.points.remove(this.selectedIndex);
		
		
		// The shift keeps openIndex on the same point after everything above the removed index
		// moves down one.
		if(this.openIndex != -1 && this.openIndex >= this.selectedIndex)
		{
			this.openIndex--;
			if(this.openIndex < 0)
				this.openIndex = this.points.size()-1;
		}
		
		this.redrawBorder();
	}
	
	/**
	 * Returns the index to use if we were to insert a new point at the current location
	 */
	public final int findInsertIndex(LatLng locationForPointer)
	{
		// An open border always takes the new point right after openIndex, wherever the user
		// tapped.
		if(this.openIndex >= 0) return this.openIndex + 1;
		if(this.points.size() < 3) return 0;
		
		// The default result equals size(), which means append after the last point, on the
		// closing segment back to point 0.
		int result = this.points.size();
		double distance = Double.MAX_VALUE;
		Projection projection = this.map.get().getProjection();
		Point pProj = projection.toScreenLocation(locationForPointer);
		
		LatLng p, v, w;
		int index = 1;
		// Each index runs over the segment from points[index-1] to points[index], wrapping to
		// point 0 when index == size. Returning index inserts the new point between those two.
		// With 4 points, index 4 is the segment 3→0.
		for(;index<=this.points.size(); index++)
		{
			// Get the segment from p to v and the point w following it
			p = this.points.get(index-1);
			if(index < this.points.size())
			{
				v = this.points.get(index);
			}
			else
			{
				v = this.points.get(0);
			}
			
			int nextIndex = index+1;
			if(nextIndex >= this.points.size()) nextIndex = nextIndex - this.points.size();
			w = this.points.get(nextIndex);
			
			// Check if current point forms a concave or convex polygon
			Point pProjection = projection.toScreenLocation(p);
			Point vProjection = projection.toScreenLocation(v);
			Point wProjection = projection.toScreenLocation(w);
			double[] p1 = new double[] { vProjection.x - pProjection.x, vProjection.y - pProjection.y };
			double[] p2 = new double[] { wProjection.x - vProjection.x, wProjection.y - vProjection.y };
			// The sign of the 2D cross product gives the direction the border turns at v, using
			// the next point w.
			boolean isConvex = (p1[0] * p2[1] - p1[1] * p2[0]) >= 0;
			
			
			// Find which endpoint of the segment lies nearest the point, and check with the dot product
			// whether the point lies alongside the segment.
			double segment1Distance, segment2Distance;
			segment1Distance = Math.sqrt(Math.pow(pProj.x-pProjection.x, 2)+Math.pow(pProj.y-pProjection.y, 2));
			segment2Distance = Math.sqrt(Math.pow(pProj.x-vProjection.x, 2)+Math.pow(pProj.y-vProjection.y, 2));
			
			double[] s1,s2;
			s1 = new double[2];
			s2 = new double[2];
			// The vectors start at whichever segment end is nearer the location. A non-negative
			// dot product means the location lies on the segment's side of that end, so the
			// perpendicular distance is used.
			if(segment2Distance < segment1Distance)
			{
				s1[0] = pProjection.x - vProjection.x;
				s1[1] = pProjection.y - vProjection.y;
				s2[0] = pProj.x - vProjection.x;
				s2[1] = pProj.y - vProjection.y;
			}
			else
			{
				// Setup vector pointing from p to v, and from p to the location
				s1[0] = vProjection.x - pProjection.x;
				s1[1] = vProjection.y - pProjection.y;
				s2[0] = pProj.x - pProjection.x;
				s2[1] = pProj.y - pProjection.y;
			}
			
			double cosP1P2 = s1[0] * s2[0] + s1[1] * s2[1];
			boolean pointIsNearestTheSegment = cosP1P2 >= 0;
			
			
			// Finally calculate the distance depending on if the point lies in any of the segments or next to none of them

			double tmpDistance;
			if(pointIsNearestTheSegment)
			{
				tmpDistance = this.distanceToSegment(locationForPointer, p, v);
			}
			else
			{
				double[] r = new double[2];
				double[] s = new double[2];
									 
				r[0] = pProj.x - pProjection.x;
				r[1] = pProj.y - pProjection.y;
				
				s[0] = vProjection.x - pProj.x;
				s[1] = vProjection.y - pProj.y;
				
				// The location lies beyond the nearer end. It only counts, at the endpoint
				// distance, when it is on the same side as the border's turn at v. Otherwise the
				// segment is ruled out.
				boolean pointIsConvex = (r[0] * s[1] - r[1] * s[0]) >= 0;
				
				if((isConvex && pointIsConvex) || (!isConvex && !pointIsConvex))
				{
					tmpDistance = Math.min(segment1Distance, segment2Distance);
				}
				else
				{
					tmpDistance = Double.MAX_VALUE;
				}
			}
			
			// A strict comparison means that on a tie the first segment found wins.
			if(tmpDistance < distance)
			{
				distance = tmpDistance;
				result = index;
			}
		}
		
		return result;
	}
	
	
	public final void redrawPointerLine(LatLng locationForPointer)
	{
		if(this.pointerLine != null)
		{
			this.pointerLine.remove();
			this.pointerLine = null;
		}
		
		this.drawPointerLine(locationForPointer);
	}
   
	
	/**
	 * The output is "lat,lng,lat,lng,..." with each value narrowed to float. Only consecutive
	 * duplicates are skipped; an empty border gives "".
	 */
	public String getBorderCoordinatesAsString()
	{
		if(this.points.size() ==0 ) return "";
		
		StringBuffer coordinatebuffer = new StringBuffer();
		
		LatLng lastCoord=null;
		for(LatLng coord : this.points)
		{
			if(lastCoord != null && lastCoord.equals(coord))
			{
				HLog.i(this.getClass().getName(), "Found two identical coords");
				continue;
			}
				
			if(coordinatebuffer.length() > 0)
			{
				coordinatebuffer.append(",");
			}
			
			coordinatebuffer.append((float)coord.latitude);
			coordinatebuffer.append(",");
			coordinatebuffer.append((float)coord.longitude);
			
			lastCoord = coord;
		}

		return coordinatebuffer.toString();
	}

	public LatLngBounds getBoundsOfBorder()
	{
		// Fewer than three points gives null rather than the bounds of a line.
		if(this.points.size() < 3) return null;
		
		LatLngBounds.Builder  builder = LatLngBounds.builder();
		for(LatLng coordinate : this.points)
		{
			builder.include(coordinate);
		}
		
		return builder.build();
	}

	public LatLng getCenter()
	{
		if(this.points.size() == 0) return null;
		
		double minLatitude, maxLatitude, minLongitude, maxLongitude;
		minLatitude = Double.MAX_VALUE;
		maxLatitude = -Double.MAX_VALUE;
		minLongitude = Double.MAX_VALUE;
		maxLongitude = -Double.MAX_VALUE;

		
		// Find bounds of borders
		for(LatLng p : this.points)
		{
			if(p.latitude < minLatitude)
				minLatitude = p.latitude;
			if(p.latitude > maxLatitude)
				maxLatitude = p.latitude;
			
			if(p.longitude < minLongitude)
				minLongitude = p.longitude;
			if(p.longitude > maxLongitude)
				maxLongitude = p.longitude;
		}

		// Find center of border
		return new LatLng((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2);
	}


	public int getEditType()
	{
		return this.editType;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public boolean onTap(Marker marker)
	{
		// While a point is being moved, any marker tap ends the move and drops the selected point
		// at that marker's position. The delegate must still be set, so this cannot be called
		// after cleanUp.
		if(this.editType == BorderOverlayV2.EDIT_TYPE_MOVE_POINT)
		{
			this.updatePosition(marker.getPosition());
			this.setEditType(BorderOverlayV2.EDIT_TYPE_NONE);
			delegate.pointMoveFinished();
			this.refreshMarkers();
			return true;
		}

		// Returning false for unknown markers lets the map handle the tap itself.
		if(!this.markers.contains(marker)) return false;

		// Marker order matches point order because refreshMarkers adds one marker per point in
		// sequence.
		int markerIndex = this.markers.indexOf(marker);

		this.editType = BorderOverlayV2.EDIT_TYPE_MOVE_POINT;
		this.selectedIndex = markerIndex;
		delegate.pointClickedForMove(this.points.get(markerIndex));
		this.refreshMarkers();

		return true;
	}

	public void openBorderAtSelectedPosition()
	{
		// The border opens at the predecessor of the selected point, wrapping to the last point
		// when point 0 is selected. deleteSelectedPosition then decrements openIndex, so with 5
		// points and index 2 selected, the gap ends up between old points 1 and 3. This only has
		// an effect in EDIT_TYPE_MOVE_POINT; otherwise the deletion returns early and only
		// openIndex changes.
		this.openIndex = this.selectedIndex-1;
		
		if(openIndex < 0)
			openIndex = points.size()-1;
		
		this.deleteSelectedPosition();
		
		this.redrawPointerLine(this.map.get().getCameraPosition().target);
	}

	public void refreshMarkers()
	{
		for(Marker marker:markers)
		{
			marker.remove();
		}
		
		markers.clear();
		
		if(this.readOnly) return;
		
		for(LatLng latLng : points)
		{
			// indexOf returns the first equal point, so a repeated coordinate gets the id of its
			// first occurrence.
			this.addMarker(latLng, points.indexOf(latLng));
		}
	}

	public void setBorders(String coordinateString)
	{
		this.deletePointerLine();
		this.selectedIndex = -1;
		
		// Set the corners
		this.points.clear();
		
		// Values are read in pairs, and a trailing unpaired value is ignored. A non-numeric value
		// throws NumberFormatException. openIndex is kept, within the new point count, so an open
		// border is still drawn open.
		String[] coords = coordinateString.split(",");
		
		LatLng lastCoordinate = null;
		for(int index = 0; index < coords.length - 1; index+=2)
		{
			LatLng coordinate = new LatLng(Double.parseDouble(coords[index]), Double.parseDouble(coords[index+1]));
			if(lastCoordinate != null && (lastCoordinate.latitude == coordinate.latitude) && (lastCoordinate.longitude == coordinate.longitude))
			{
				// Duplicate coordinate
				HLog.i(this.getClass().getName(), "Found two identical coords for coords:"+coordinateString);
				continue;
			}
			
			this.points.add(coordinate);
			
			lastCoordinate = coordinate;
		}
		
		if(this.openIndex >= this.points.size())
			this.openIndex = this.points.size()-1;
		
		this.redrawBorder();
	}

	public void setEditType(int editType)
	{
		this.editType = editType;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public int size()
	{
		return this.points.size();
	}

	public void updatePosition(LatLng point)
	{
		// Move the selected point, or redraw the pointer line while adding points
		if(this.editType == BorderOverlayV2.EDIT_TYPE_MOVE_POINT && selectedIndex >= 0 && this.size() > selectedIndex)
		{
			// Remove followed by add at the same index replaces the point in place.
			this.points.remove(selectedIndex);
			this.points.add(selectedIndex, point);
			
			this.redrawBorder();
			this.deletePointerLine();
		}
		else if(this.editType == BorderOverlayV2.EDIT_TYPE_ADD_POINT)
		{
			this.redrawPointerLine(point);
		}
		else
		{
			this.deletePointerLine();
		}
	}

}
