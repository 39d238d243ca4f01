package se.jalbemex.wehunt.devices.model;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

/**
 * 
 * Model for an GPS details object
 */
public class GPSDetails extends HCObject {
	
	public static final String GPSDETAILS_OBJECT_TYPE = "GPSDetails";
	public static final String PHONE_NUMBER_PROPERTY = "phoneno";
	public static final String VENDOR_PROPERTY = "vendor";
	public static final String BATCH_PROPERTY = "batch";
	public static final String IMEI_PROPERTY = "imei";
	
	/**
	 * @return the batch
	 */
	public Long getBatch() {
		return this.getPropertyAsLong(BATCH_PROPERTY);
	}
	
	/**
	 * @return the imei
	 */
	public String getImei() {
		return this.getPropertyAsString(IMEI_PROPERTY);
	}
	
	/**
	 * @return the phone number
	 */
	public String getPhone() {
		return this.getPropertyAsString(PHONE_NUMBER_PROPERTY);
	}
	
	/**
	 * @return the vendor
	 */
	public String getVendor() {
		return this.getPropertyAsString(VENDOR_PROPERTY);
	}
	
	/**
	 * @param batch the batch to set
	 */
	public void setBatch(int batch) {
		this.setProperty(BATCH_PROPERTY, batch);
	}
	
	/**
	 * @param imei the imei to set
	 */
	public void setImei(String imei) {
		this.setProperty(IMEI_PROPERTY, imei);
	}
	
	/**
	 * @param phone the phone number to set
	 */
	public void setPhone(String phone) {
		this.setProperty(PHONE_NUMBER_PROPERTY, phone);
	}
	
	/**
	 * @param vendor the vendor to set
	 */
	public void setVendor(String vendor) {
		this.setProperty(VENDOR_PROPERTY, vendor);
	}
	
	/**
	 * Creates an empty object tagged with GPSDETAILS_OBJECT_TYPE.
	 */
	public GPSDetails() {
		super(GPSDETAILS_OBJECT_TYPE);
	}
	
	/**
	 * Wraps an already loaded model as is.
	 */
	public GPSDetails(JSONObject model) {
		super(model);
	}
}
