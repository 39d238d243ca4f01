/*
 * Represents a hunting GPS device as a JSON-backed record whose fields are read and written by
 * key, and reports each real change to listeners registered per key. Every setter goes through the
 * overridden put, which compares the old and new values and only then stores the value and fires a
 * property change event. Positions are not stored here: the location getters ask
 * FirebasePositionsManager by device id. Identity for equals and hashCode rests on the device id
 * alone, and check-in values are read from either of two key spellings.
 */
package se.jalbemex.wehunt.devices.model;

import android.location.Location;

import com.briririx.connect.v2.HCJSONObject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.jalbemex.wehunt.datahandling.FirebasePositionsManager;

public class HuntGPSDevice extends HCJSONObject {
    protected static final long serialVersionUID = 1L;
    protected static final String NAME_JSON_KEY = "name";
    protected static final String VENDOR_PROPERTY = "vendor";
    protected static final String DEVICE_ID_JSON_KEY = "deviceId";
    protected static final String COLOR_JSON_KEY = "color";
    protected static final String CHECK_IN_POI_NAME_JSON_KEY = "checkinPoiName";
    protected static final String CHECK_IN_POI_ID_JSON_KEY = "checkinPoiId";
    protected static final String CHECK_IN_LATITUDE_JSON_KEY = "checkinLatitude";
    protected static final String CHECK_IN_LONGITUDE_JSON_KEY = "checkinLongitude";
    protected static final String LOCATIONS_JSON_KEY = "locations";
    protected static final String TYPE_JSON_KEY = "type";
    protected static final String IS_PUBLISHING_JSON_KEY = "isPublishing";
    protected static final String LOCATION_TIMESTAMP_JSON_KEY = "timestamp";
    protected static final String LOCATION_LATITUDE_JSON_KEY = "latitude";
    protected static final String LOCATION_LONGITUDE_JSON_KEY = "longitude";
    protected static final String LOCATION_AZIMUT_PROPERTY = "azimut";
    protected static final String LOCATION_SPEED_PROPERTY = "speed";
    protected static final String LOCATION_STAND_PROPERTY = "stand";

    /**
     * Alternative check-in keys: the getters fall back to these when the matching key above is
     * missing, and here latitude and longitude are read as Double rather than String.
     */
    protected static final String CHECK_IN_FB_LATITUDE_JSON_KEY = "checkInLatitude";
    protected static final String CHECK_IN_FB_LONGITUDE_JSON_KEY = "checkInLongitude";
    protected static final String CHECK_IN_FB_POI_NAME_JSON_KEY = "checkInPoIName";
    protected static final String CHECK_IN_FB_POI_ID_JSON_KEY = "checkInPoIId";

    /**
     * Holds listeners by property key; events are fired from put, synchronously on the thread that
     * calls the setter.
     */
    protected PropertyChangeSupport mPcs = new PropertyChangeSupport(this);

    public HuntGPSDevice(JSONObject model) {
        super(model);
    }

    /**
     * Returns true if both objects are null, or they are equal
     * @param oldObj Old object
     * @param newObj New object
     * @return both objects are null, or they are equal
     */
    private boolean valuesEqual(String propKey, Object oldObj, Object newObj) {
        // Null-aware equality: two nulls are equal, a single null is unequal, and otherwise equals
        // decides.
        if(oldObj == null && newObj != null) {
            return false;
        }

        if(oldObj != null && newObj == null) {
            return false;
        }

        if(oldObj == null && newObj == null) {
            return true;
        }

        if(oldObj.equals(newObj)) {
            return true;
        } else {
            return false;
        }
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
        mPcs.addPropertyChangeListener(property, pcl);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HuntGPSDevice other = (HuntGPSDevice) obj;
        // Two devices of the same class with the same device id are equal, including two with no
        // device id; hashCode uses the same id, so equal devices land together in hash sets and
        // maps.
        if (this.getDeviceId() == null) {
            return other.getDeviceId() == null;
        } else return this.getDeviceId().equals(other.getDeviceId());
    }

    public Double getCheckInLatitude() {
        // The String key written by setCheckInLatitude wins and is parsed, so
        // setCheckInLatitude(57.7) stores "57.7" and this returns 57.7; the Double form is read
        // only when that key is missing.
        String latString = (String)get(CHECK_IN_LATITUDE_JSON_KEY);
        if(latString != null) {
            return Double.parseDouble(latString);
        }
        return (Double)get(CHECK_IN_FB_LATITUDE_JSON_KEY);
    }

    public Double getCheckInLongitude() {
        String longString = (String)get(CHECK_IN_LONGITUDE_JSON_KEY);
        if(longString != null) {
            return Double.parseDouble(longString);
        }

        return (Double)get(CHECK_IN_FB_LONGITUDE_JSON_KEY);
    }

    /**
     * Prefers the key written by setCheckInPoIName and falls back to the alternative spelling;
     * getCheckedInAtPoIId below uses the same order.
     */
    public String getCheckInPoIName() {
        if(get(CHECK_IN_POI_NAME_JSON_KEY) != null) {
            return (String)get(CHECK_IN_POI_NAME_JSON_KEY);
        }
        return (String)get(CHECK_IN_FB_POI_NAME_JSON_KEY);
    }

    public String getCheckedInAtPoIId() {
        if(get(CHECK_IN_POI_ID_JSON_KEY) != null) {
            return (String)get(CHECK_IN_POI_ID_JSON_KEY);
        }
        return (String)get(CHECK_IN_FB_POI_ID_JSON_KEY);
    }

    public String getColor() {
        return (String)get(COLOR_JSON_KEY);
    }

    public String getDeviceId() {
        return (String)get(DEVICE_ID_JSON_KEY);
    }

    /**
     * Returns the latest (ie most recent) position the device has published
     */
    public Location getLocation() {
        // Reads the shared positions store by this device's id; nothing about positions is kept in
        // this object.
        return FirebasePositionsManager.getInstance().getLatestPosition(getDeviceId());
    }

    /**
     * Returns a list of all positions the device has published
     */
    public List<Location> getLocations() {
        return FirebasePositionsManager.getInstance().getAllPositions(getDeviceId());
    }

    /**
     * Returns a list of all positions the device has published that are newer than 'numMillisecondsAgo' milliseconds ago
     * @param numMillisecondsAgo number of milliseconds ago
     */
    public ArrayList<Location> getLocationsWithMaxAge(long numMillisecondsAgo) {
        ArrayList<Location> retval = new ArrayList<Location>();
        for(Location location : getLocations()) {
            // Age is measured against the clock at each step: with a limit of 60000, a position 30
            // seconds old is kept and one 90 seconds old is left out, while a timestamp in the
            // future gives a negative age and is kept.
            long millisecondsAgo = System.currentTimeMillis() - location.getTime();
            if(millisecondsAgo <= numMillisecondsAgo) {
                retval.add(location);
            }
        }
        return retval;
    }

    public String getName() {
        return (String)get(NAME_JSON_KEY);
    }

    public String getType() {
        return (String)get(TYPE_JSON_KEY);
    }

    public String getVendor() {
        return (String)get(VENDOR_PROPERTY);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes only the device id, matching equals: a null id hashes to 31 * 1 + 0 = 31, and
        // equal ids give equal hashes.
        result = prime * result + ((this.getDeviceId() == null) ? 0 : this.getDeviceId().hashCode());

        return result;
    }

    public Boolean isPublishingPosition() {
        try {
            // The flag is stored as "1" or "0" and only "1" is true; a null value makes toString
            // throw, which is caught and gives false.
            String isPublishing = get(IS_PUBLISHING_JSON_KEY).toString();
            if(isPublishing != null && isPublishing.equals("1")) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void put(String key, Object value) {
        // Setting a key to the value it already holds does nothing, so listeners only hear real
        // changes; the old value is read before the store so the event carries both.
        if(!valuesEqual(key, get(key), value)) {
            Object oldValue = get(key);
            super.put(key, value);
            mPcs.firePropertyChange(key, oldValue, value);
        }
    }

    public void removePropertyChangeListenerForProperty(String property, PropertyChangeListener pcl) {
        mPcs.removePropertyChangeListener(property, pcl);
    }

    public void setCheckInLatitude(Double checkInLatitude) {
        // checkInLatitude must not be null, since Double.toString unboxes it; the value is stored
        // as text, the form the getter parses.
        put(CHECK_IN_LATITUDE_JSON_KEY, Double.toString(checkInLatitude));
    }

    public void setCheckInLongitude(Double checkInLongitude) {
        put(CHECK_IN_LONGITUDE_JSON_KEY, Double.toString(checkInLongitude));
    }

    public void setCheckInPoIName(String checkInPoIName) {
        put(CHECK_IN_POI_NAME_JSON_KEY, checkInPoIName);
    }

    public void setCheckedInAtPoIId(String checkedInAtPoIId) {
        put(CHECK_IN_POI_ID_JSON_KEY, checkedInAtPoIId);
    }

    public void setColor(String colorHex) {
        put(COLOR_JSON_KEY, colorHex);
    }

    public void setDeviceId(String deviceId) {
        put(DEVICE_ID_JSON_KEY, deviceId);
    }

    public void setName(String name) {
        put(NAME_JSON_KEY, name);
    }

    /**
     * Stored as "1" or "0" text, the form isPublishingPosition reads back.
     */
    public void setPublishingPosition(boolean isPublishingPosition) {
        put(IS_PUBLISHING_JSON_KEY, isPublishingPosition ? "1" : "0");
    }

    public void setType(String type) {
        put(TYPE_JSON_KEY, type);
    }

    public void setVendor(String vendor) {
        this.put(VENDOR_PROPERTY, vendor);
    }

    public HuntGPSDevice() {  }



}
