/*
 * Draws a rangefinder-style ruler on the map from the user's location to the camera target: two
 * stacked polylines, a crosshair marker at the target, and rotated text markers for distance and
 * bearing. Each update() marks the ruler active, stamps lastUpdateTime and calls refreshOverlays,
 * which also runs on location and preference notifications. refreshOverlays creates the overlays
 * on first use, then moves and relabels them, and skips the work when neither position changed. A
 * main-looper runnable, started by the constructor, polls every 500 ms; once two seconds pass
 * without update(), it fades and then removes the overlays.
 */
package se.jalbemex.wehunt.map.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.map.MapWrapper;

/**
 * Class that will present a "rangefinder" on the map (it doesn't work like an rangefinder though, as its not
 * holded in line with the target)
 */
public class DistanceRuler
{
	/**
	 * Built once when the class loads, at 24 by 24 dp through drawableToBitmap, and shared by
	 * every instance.
	 */
	public static final BitmapDescriptor CROSSHAIR_ICON_DESCRIPTOR = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(WeHuntApplication.getContext(), R.drawable.crosshair, 24, 24));
	private MapWrapper mapWrapper;
	private Marker crosshairMarker;
	private Marker distanceMarker;
	private Marker bearingMarker;
	private Polyline whiteLine;
	private Polyline blackLine;
	/**
	 * Millisecond timestamps. Comparing them lets refreshOverlays restore full line opacity only
	 * when an update() came after the last render, so a location notification during a fade does
	 * not reset the fade.
	 */
	private Long lastUpdateTime=0L;
	private Long lastRenderTime=0L;
	/**
	 * Set by update() and cleared by stop(); while it is false refreshOverlays draws nothing, so
	 * the fade loop eventually removes the overlays.
	 */
	private boolean rulerActive;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Inputs of the last render plus the label bitmaps; refreshOverlays compares against these to
	 * skip work and hands the bitmaps back to renderTextBitmap for reuse.
	 */
	Location lastUserLocation;
	LatLng lastTargetPosition;
	Bitmap distanceLabel;
	int lastDistance;
	Bitmap bearingLabel;
	float lastBearing;
	/**
	 * Construct the ruler, will also start animator daemon
	 */
	public DistanceRuler(MapWrapper mapWrapper)
	{
		this.mapWrapper=mapWrapper;
		final Runnable r = new Runnable() {
		    public void run() {
		    	try
		    	{
		    		if(whiteLine!=null && blackLine!=null)
			    	{
			    		// True once 2000 ms have passed since the last update(). The alpha then
			    		// drops by 15 per 40 ms tick, so from 255 it reaches 0 after 17 ticks,
			    		// about 680 ms.
			    		boolean dismiss=lastUpdateTime<(System.currentTimeMillis()-2000);
			    		if(dismiss)
			    		{
			    			// Only the white line's alpha is read; the black line and markers get
			    			// the same value so everything fades together.
			    			int targetAlpha=Math.max(0, Color.alpha(whiteLine.getColor())-15);
			    			// Removal happens at zero alpha, or at once when the preference is
			    			// off. Nulling the fields makes refreshOverlays recreate the overlays
			    			// next time.
			    			if(!WeHuntPreferences.instance().showRangefinder() || targetAlpha<=0)
			    			{
			    				if(whiteLine!=null) whiteLine.remove();
			    				whiteLine=null;
			    				if(blackLine!=null) blackLine.remove();
			    				blackLine=null;
			    				if(distanceMarker!=null) distanceMarker.remove();
			    				distanceMarker=null;
			    				if(bearingMarker!=null) bearingMarker.remove();
			    				bearingMarker=null;
			    				if(crosshairMarker!=null) crosshairMarker.remove();
			    				crosshairMarker=null;
			    			}
			    			else
			    			{
			    				if(whiteLine!=null) whiteLine.setColor(Color.argb(targetAlpha, 0xFF, 0xFF, 0xFF));
			    				if(blackLine!=null) blackLine.setColor(Color.argb(targetAlpha, 0, 0, 0));
			    				if(distanceMarker!=null) distanceMarker.setAlpha(targetAlpha/(float)255);
			    				if(bearingMarker!=null) bearingMarker.setAlpha(targetAlpha/(float)255);
			    				if(crosshairMarker!=null) crosshairMarker.setAlpha(targetAlpha/(float)255);
				    			// A fast reschedule while fading; the return skips the 500 ms idle
				    			// reschedule below.
				    			handler.postDelayed(this, 40);
				    			return;
			    			}
			    		}
			    	}
		    	}
		    	catch(Exception e)
		    	{
		    		// The loop survives exceptions because the reschedule below still runs.
		    		e.printStackTrace();
		    	}
		    	// Idle poll, reached when no lines exist, the ruler is still fresh, or after
		    	// removal.
		    	handler.postDelayed(this, 500);
		    }
		};
		
		// Handlers are found by selector name, so they must stay public with these exact names and
		// an NSNotification parameter. The preference observer only receives notifications whose
		// object is "ShowRangeFinder".
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleLocationChangedNotification",new Class[]{NSNotification.class}),"HunterLocationManagerHunterLocationChanged",null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePrintingStartedNotification",new Class[]{NSNotification.class}),"printProcessStarted",null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePrintingStoppedNotification",new Class[]{NSNotification.class}),"printProcessStopped",null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeHuntPreferencesChangedNotification",new Class[]{NSNotification.class}),"HuntMapPreferencesPreferenceChanged","ShowRangeFinder");
		// The first pass runs synchronously; it then keeps rescheduling itself on the handler.
		r.run();
	}
	
	@SuppressWarnings("unused")
	public void destroy()
	{
		// Removing all callbacks cancels the pending fade runnable, and a null mapWrapper turns
		// later refreshOverlays calls into no-ops.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		handler.removeCallbacksAndMessages(null);
		mapWrapper=null;
	}
	
	public void handleLocationChangedNotification(NSNotification notification)
	{
		refreshOverlays();
	}
	
	public void handleWeHuntPreferencesChangedNotification(NSNotification notification)
	{
		refreshOverlays();
	}
	
	/**
	 * Inflates map_ruler_item into a throwaway layout, sets the text, measures with UNSPECIFIED so
	 * it takes its natural size, lays it out and draws it into a bitmap. A reusable bitmap is
	 * resized in place; Bitmap.setWidth/setHeight throw when the new size exceeds the existing
	 * allocation, so the catch records that and allocates a fresh bitmap.
	 */
	private Bitmap renderTextBitmap(Bitmap reuse, String text)
	{
		LayoutInflater inflater = (LayoutInflater) WeHuntApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout mapDistanceIndicatorLayout = new RelativeLayout(WeHuntApplication.getContext());
		inflater.inflate(R.layout.map_ruler_item, mapDistanceIndicatorLayout,true);
		
		//Set text
		((TextView)mapDistanceIndicatorLayout.findViewById(R.id.text)).setText(text);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mapDistanceIndicatorLayout.setLayoutParams(layoutParams);
        
        int measureSpec=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mapDistanceIndicatorLayout.measure(measureSpec, measureSpec);
		mapDistanceIndicatorLayout.layout(0,0, mapDistanceIndicatorLayout.getMeasuredWidth(), mapDistanceIndicatorLayout.getMeasuredHeight());
		
		Bitmap renderBuffer=null;
		try
		{
			if(reuse!=null && reuse.isMutable() && !reuse.isRecycled())
			{
				reuse.setWidth(mapDistanceIndicatorLayout.getMeasuredWidth());
				reuse.setHeight(mapDistanceIndicatorLayout.getMeasuredHeight());
				reuse.eraseColor(Color.TRANSPARENT);
				renderBuffer=reuse;
			}
			else
			{
				renderBuffer=Bitmap.createBitmap(mapDistanceIndicatorLayout.getMeasuredWidth(), mapDistanceIndicatorLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			}
		}
		catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			renderBuffer=Bitmap.createBitmap(mapDistanceIndicatorLayout.getMeasuredWidth(), mapDistanceIndicatorLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		}
		
		Canvas c = new Canvas(renderBuffer);
		mapDistanceIndicatorLayout.draw(c);
		return renderBuffer;
	}
	
	/**
	 * Draws only with a map, an active ruler, the preference on, a known camera and user location,
	 * and some movement since the last render.
	 */
	private void refreshOverlays()
	{
		if(mapWrapper!=null)
		{
			if(rulerActive && WeHuntPreferences.instance().showRangefinder())
			{
				CameraPosition position=mapWrapper.getCameraPosition();
				Location userLocation=HunterLocationManager.instance().getUserLocation();
				Projection projection=mapWrapper.getProjection();
				if(position!=null && userLocation!=null)
				{
					// The first call always draws, because equals against a still-null cached
					// value is false.
					if(!userLocation.equals(lastUserLocation) || !position.target.equals(lastTargetPosition))
					{
						// Wraps the camera target in a Location so distanceTo gives metres and
						// bearingTo gives degrees east of true north in the range -180 to 180; a
						// target due west of the user gives -90.
						Location centrePos=new Location((String)null);
						centrePos.setLatitude(position.target.latitude);
						centrePos.setLongitude(position.target.longitude);
						int centerDistanceMeters=Math.round(userLocation.distanceTo(centrePos));
						float centerToUserBearing=userLocation.bearingTo(centrePos);
						
						//
						//Black ruler stripe
						//
						PolylineOptions blackPolylineOptions=new PolylineOptions();
						blackPolylineOptions.color(Color.argb(0xFF, 0, 0, 0));
						blackPolylineOptions.add(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
						blackPolylineOptions.add(position.target);
						if(blackLine==null)
						{
							blackPolylineOptions.zIndex(11);
							blackPolylineOptions.width(9);
							blackPolylineOptions.endCap(new RoundCap());
							blackLine=mapWrapper.addPolyline(blackPolylineOptions);
						}
						else
						{
							blackLine.setPoints(blackPolylineOptions.getPoints());
							// Opacity is restored only after an update(); a location notification
							// alone keeps the faded alpha.
							if(lastUpdateTime>lastRenderTime)
								blackLine.setColor(blackPolylineOptions.getColor());
						}
						
						//
						//White ruler stripe
						//
						PolylineOptions whitePolylineOptions=new PolylineOptions();
						whitePolylineOptions.color(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
						whitePolylineOptions.add(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
						whitePolylineOptions.add(position.target);
						if(whiteLine==null)
						{
							whitePolylineOptions.zIndex(12);
							whitePolylineOptions.width(5);
							whitePolylineOptions.endCap(new RoundCap());
							whiteLine=mapWrapper.addPolyline(whitePolylineOptions);
						}
						else
						{
							whiteLine.setPoints(whitePolylineOptions.getPoints());
							if(lastUpdateTime>lastRenderTime)
								whiteLine.setColor(whitePolylineOptions.getColor());
						}
						
						//
						//Distance marker
						//
						if(centerDistanceMeters!=lastDistance || centerToUserBearing!=lastBearing || distanceLabel==null)
						{
							//Calculate offset
							float angleFromUserToTarget=centerToUserBearing-90;
							float labelAnchorX;
							//Negative bearings get the labels turned the other way and anchored on the other side
							if(centerToUserBearing<0)
							{
								angleFromUserToTarget=centerToUserBearing+90;
								labelAnchorX=-0.5f;
							}
							else
							{
								labelAnchorX=1.5f;
							}
							Point pointAtUserLocation=projection.toScreenLocation(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
							Point pointAtLens=projection.toScreenLocation(position.target);
							// Pythagorean on-screen length of the ruler in pixels.
							double lengthInPixels=Math.sqrt(Math.pow(pointAtUserLocation.x-pointAtLens.x, 2)+Math.pow(pointAtUserLocation.y-pointAtLens.y, 2));
							
							//
							//Add crosshair marker
							//
							LatLng targetPosition=new LatLng(position.target.latitude, position.target.longitude);
							if(crosshairMarker==null)
							{
								MarkerOptions markerOptions=new MarkerOptions();
								markerOptions.icon(CROSSHAIR_ICON_DESCRIPTOR);
								markerOptions.position(targetPosition);
								markerOptions.anchor((float)0.5,(float)0.5);
								crosshairMarker=mapWrapper.addMarker(markerOptions,this);
							}
							else
							{
								crosshairMarker.setPosition(targetPosition);
								crosshairMarker.setAlpha(1);
							}
							
							//
							//Add distance marker
							//
							if(distanceLabel==null || centerDistanceMeters!=lastDistance)
								distanceLabel=renderTextBitmap(distanceLabel, FormattingHelper.formatDistanceMeters(centerDistanceMeters));
							
							// A ruler shorter than 1.5 label widths hides both labels; a 100 px
							// label on a 140 px ruler is hidden. The early return skips updating
							// the cached values, so the next call recomputes everything.
							if(lengthInPixels<(distanceLabel.getWidth()*1.5f))
							{
								if(distanceMarker!=null)
								{
									distanceMarker.remove();
									distanceMarker=null;
								}
								if(bearingMarker!=null)
								{
									bearingMarker.remove();
									bearingMarker=null;
								}
								return;
							}
							else if(distanceLabel!=null)
							{
								if(distanceMarker==null)
								{
									MarkerOptions markerOptions=new MarkerOptions();
									markerOptions.icon(BitmapDescriptorFactory.fromBitmap(distanceLabel));
									markerOptions.position(targetPosition);
									// Distance sits above the ruler (anchor Y 1) and bearing below
									// it (anchor Y 0), both sharing the same X anchor and
									// rotation.
									markerOptions.rotation(angleFromUserToTarget);
									markerOptions.anchor(labelAnchorX, 1);
									distanceMarker=mapWrapper.addMarker(markerOptions,this);
								}
								else
								{
									distanceMarker.setAnchor(labelAnchorX, 1);
									distanceMarker.setIcon(BitmapDescriptorFactory.fromBitmap(distanceLabel));
									distanceMarker.setPosition(targetPosition);
									distanceMarker.setRotation(angleFromUserToTarget);
									distanceMarker.setAlpha(1);
								}
							}
							
							//
							//Add bearing marker
							//
							if(bearingLabel==null || Math.round(centerToUserBearing)!=Math.round(lastBearing))
								bearingLabel=renderTextBitmap(bearingLabel, String.format("%.0f°", centerToUserBearing<0?360.0f+centerToUserBearing:centerToUserBearing));
							
							if(bearingLabel!=null)
							{
								if(bearingMarker==null)
								{
									MarkerOptions markerOptions=new MarkerOptions();
									markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bearingLabel));
									markerOptions.position(targetPosition);
									markerOptions.rotation(angleFromUserToTarget);
									markerOptions.anchor(labelAnchorX, 0);
									bearingMarker=mapWrapper.addMarker(markerOptions,this);
								}
								else
								{
									bearingMarker.setAnchor(labelAnchorX, 0);
									bearingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bearingLabel));
									bearingMarker.setRotation(angleFromUserToTarget);
									bearingMarker.setPosition(targetPosition);
									bearingMarker.setAlpha(1);
								}
							}
							// Stored after the markers are placed so the next call compares
							// against what is shown.
							lastDistance=centerDistanceMeters;
							lastBearing=centerToUserBearing;
						}
						
						// lastRenderTime is compared with lastUpdateTime by the opacity reset
						// above.
						lastTargetPosition=position.target;
						lastUserLocation=userLocation;
						lastRenderTime=System.currentTimeMillis();
					}
				}
			}
		}
	}
	
	/**
	 * Update the ruler on the map
	 */
	public void update()
	{
		try
		{
			// The timestamp is set before refreshing, which restarts the fade loop's two-second
			// countdown and enables the opacity reset. Failures are recorded to Crashlytics
			// instead of being thrown to the caller.
			lastUpdateTime=System.currentTimeMillis();
			this.rulerActive=true;
			refreshOverlays();
		}
		catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	/**
	 * Stop updating the ruler, will fade it out after a short while
	 */
	public void stop()
	{
		// Only clears the flag; with no further update() calls, the fade loop removes the overlays
		// once two seconds have passed.
		this.rulerActive=false;
	}

	/**
	 * Scales by densityDpi/160; 24 dp at 480 dpi gives 72 px.
	 */
	public static float convertDpToPixel(float dp, Context context)
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * (metrics.densityDpi / 160f);
	}
	
	/**
	 * A null width or height falls back to the drawable's intrinsic size; otherwise the dp value
	 * is converted using the application context, not the passed one. The drawable is stretched to
	 * fill the bitmap.
	 */
	public static Bitmap drawableToBitmap (Context context, int drawableRawId, Integer widthDpi, Integer heightDpi)
	{
	    Drawable drawable = ContextCompat.getDrawable(context,drawableRawId);
	    Bitmap bitmap=Bitmap.createBitmap(widthDpi!=null?(int)DistanceRuler.convertDpToPixel(widthDpi,WeHuntApplication.getContext()):drawable.getIntrinsicWidth(), heightDpi!=null?(int)DistanceRuler.convertDpToPixel(heightDpi,WeHuntApplication.getContext()):drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}
}
