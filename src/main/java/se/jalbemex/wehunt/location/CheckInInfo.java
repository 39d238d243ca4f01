/*
 * Holds a check-in point of interest: its id, name and coordinates. It is built either from a
 * form's check-in fields or from explicit values, and can turn its coordinates into an Android
 * Location. For forms, infoFromUserPositionForm is the entry point; it returns null when the
 * check-in id field is empty.
 */
package se.jalbemex.wehunt.location;

import android.location.Location;

import com.briririx.connect.datalayer.forms.Form;

public class CheckInInfo {
	public CheckInInfo(Form form) {
		poiId = (String)form.getFieldDataForFieldWithName("checkinpoiid");
		poiName = (String)form.getFieldDataForFieldWithName("checkinpoiname");
		// A missing coordinate field leaves that value at 0.0, while a non-numeric string makes
		// parseDouble throw NumberFormatException.
		String longitudeString = (String)form.getFieldDataForFieldWithName("checkinlongitude");
		if(longitudeString != null) {
			longitude = Double.parseDouble(longitudeString);
		}
		String latitudeString = (String)form.getFieldDataForFieldWithName("checkinlatitude");
		if(latitudeString != null) {
			latitude = Double.parseDouble(latitudeString);
		}
	}
	
	/**
	 * Only the id field decides; the name and coordinates may still be absent, giving null and
	 * 0.0.
	 */
	public static CheckInInfo infoFromUserPositionForm(Form form) {
		if(form.getFieldDataForFieldWithName("checkinpoiid") != null) {			
			return new CheckInInfo(form);
		}

		return null;
	}

	public CheckInInfo(String poiId, String poiName, double longitude,
			double latitude) {
		this.poiId = poiId;
		this.poiName = poiName;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String poiId;
	public String poiName;
	public double longitude;
	public double latitude;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPoIId(String poiId) {
		this.poiId = poiId;
	}

	public void setPoIName(String poiName) {
		this.poiName = poiName;
	}

	public double getLatitude() {
		return latitude;
	}

	public Location getLocation() {
		// The provider string only labels the Location, which carries nothing but latitude and
		// longitude.
		Location location = new Location("CheckInInfo");

		location.setLongitude(longitude);
		location.setLatitude(latitude);

		return location;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getPoIId() {
		return poiId;
	}

	public String getPoIName() {
		return poiName;
	}
}
