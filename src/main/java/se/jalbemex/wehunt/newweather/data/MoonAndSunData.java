/*
 * Holds one day's moon phase and sunrise and sunset data, filled in by MoonAndSunDataParser and
 * given a location afterwards. The location is kept as two Double fields. getLocation builds a new
 * Location from them on each call and returns null if either is unset. getSymbolIcon turns the
 * moon phase text into a drawable by looking up a field by reflection.
 */
package se.jalbemex.wehunt.newweather.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.briririx.connect.utils.HLog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;

import se.jalbemex.wehunt.AppResources;

public class MoonAndSunData implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	private Date mDay;
	private String mMoonPhase;
	/**
	 * Boxed Boolean fields, so null means the value was never set, as distinct from false.
	 */
	private Boolean mSunDoesSet;
	private Boolean mSunDoesRise;
	private Date mSunrise;
	private Date mSunset;
	private Double mLatitude;
	private Double mLongitude;

	public MoonAndSunData(){}

	public Date getDay() {
		return mDay;
	}

	public String getMoonPhase() {
		return mMoonPhase;
	}

	public Boolean getSunDoesSet() {
		return mSunDoesSet;
	}

	public Boolean getSunDoesRise() {
		return mSunDoesRise;
	}

	public Date getSunrise() {
		return mSunrise;
	}

	public Date getSunset() {
		return mSunset;
	}

	public Location getLocation() {
		if (this.mLatitude == null || this.mLongitude == null)
		{
			return null;
		}
		else
		{
			Location l = new Location("");
			l.setLatitude(mLatitude);
			l.setLongitude(mLongitude);
			return l;
		}
	}

	public void setDay(Date day) {
		this.mDay = day;
	}

	public void setMoonPhase(String moonPhase) {
		this.mMoonPhase = moonPhase;
	}

	public void setSunDoesSet(Boolean sunDoesSet) {
		this.mSunDoesSet = sunDoesSet;
	}

	public void setSunDoesRise(Boolean sunDoesRise) {
		this.mSunDoesRise = sunDoesRise;
	}

	public void setSunrise(Date sunrise) {
		this.mSunrise = sunrise;
	}

	public void setSunset(Date sunset) {
		this.mSunset = sunset;
	}

	/**
	 * A null location clears both coordinates, so getLocation returns null afterwards.
	 */
	public void setLocation(Location location) {
		if(location == null)
		{
			this.mLongitude = null;
			this.mLatitude = null;
		}
		else {
			this.mLongitude = location.getLongitude();
			this.mLatitude = location.getLatitude();
		}
	}

	public Drawable getSymbolIcon(Context context)
	{
		if(mMoonPhase != null)
		{
			try
			{
			    Class res = AppResources.drawable.class;
			    // The field name is "m" followed by the raw phase text, so a phase text P looks up
			    // a static field named mP on AppResources.drawable.
			    Field field = res.getField("m" + mMoonPhase);
			    int drawableId = field.getInt(null);
			    Resources resources = context.getResources();
			    return resources.getDrawable(drawableId);
			}
			catch (Exception e)
			{
				// Any lookup failure, such as no field of that name, is logged, and the method
				// returns null instead of throwing.
				HLog.e("MyTag", "Failure to get drawable id.", e);
				return null;
			}
		}
		return null;
	}

}
