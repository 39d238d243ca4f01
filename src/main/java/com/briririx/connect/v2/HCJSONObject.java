/*
 * Wraps an org.json JSONObject with typed getters and a put that checks and converts values, and
 * makes the wrapper Serializable. JSONObject is not serializable, so the field is transient and
 * writeObject and readObject store and re-parse its JSON text. put runs validateValue and then
 * toJsonValue, which turns HCFile, Location and Date into JSON forms that getPropertyAsFileId,
 * getPropertyAsLocation and getPropertyAsDate read back. The getters return null instead of
 * throwing when a key is missing or holds the wrong type.
 */
package com.briririx.connect.v2;

import android.location.Location;

import com.briririx.connect.utils.DateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCJSONObject implements Serializable {

    private static final long serialVersionUID = 1L;
    public transient JSONObject data;

    public HCJSONObject() {
        data = new JSONObject();
    }
	public HCJSONObject(JSONObject data) {
		this.data = data;
	}

    /*
     * private methods to serialize entity directly instead of JSONObject which is not serializable
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the JSON text is stored, and readObject reads it back as a single String object.
        String rawData = this.data.toString();
        out.writeObject(rawData);

    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            this.data  = new JSONObject((String) in.readObject());
        } catch(JSONException exception) {
            // A malformed string is reported as an IOException, the type deserialization callers
            // expect.
            throw new IOException("Could not parse json " + exception);
        }
    }

	public final Object toJsonValue(Object value) throws JSONException {
	    // An HCFile is stored as a reference object holding only its id: the fileId property if
	    // set, otherwise the entity id.
	    if(value instanceof HCFile) {
			JSONObject jsonObj = new JSONObject();
			HCFile anEntity = (HCFile)value;
			if (anEntity.get("fileId") != null) {
                jsonObj.put("fileId", anEntity.get("fileId"));
            } else {
                jsonObj.put("fileId", anEntity.getEntityId());
            }
            return jsonObj;
		} else if(value instanceof Location) {
			JSONObject jsonObj = new JSONObject();
			Location aLocation = (Location) value;
			jsonObj.put("longitude", aLocation.getLongitude());
			jsonObj.put("latitude", aLocation.getLatitude());
			return jsonObj;
	    } else if(value instanceof Date) {
            Date date = (Date)value;
            // Dates are stored as strings, which getPropertyAsDate parses back with the matching
            // DateUtils call.
            return DateUtils.convertDateToString(date);
        }
	    return value;
	}

	public Object get(String key) {
	    try {
	        // isNull is true both for an absent key and for an explicit JSON null, so both give
	        // null.
	        if(data.isNull(key)) {
	            return null;
	        }
	        return data.get(key);
	    } catch(JSONException e) {
	        return null;
	    }
	}

    public final void validateValue(Object value) {
        if(value != null) {
            // Only these types pass. An Integer is rejected, so put("n", 5) throws
            // IllegalArgumentException while put("n", 5L) succeeds; null is allowed.
            if(value instanceof Long || value instanceof String || value instanceof Date || value instanceof Double || value instanceof Boolean
                    || value instanceof HCFile || value instanceof Location || value instanceof JSONObject || value instanceof JSONArray) {
                return;
            }
            else {
                throw new IllegalArgumentException("Object value is invalid");
            }
        }
    }

	public JSONObject getData() {
		return data;
	}

    public JSONArray getJSONArray(String key) {
        JSONArray ret = null;
        try {
            ret = data.getJSONArray(key);
        } catch(JSONException e) {

        }
        return ret;
    }

    public JSONObject getJSONObject(String key) {
        JSONObject ret = null;
        try {
            ret = data.getJSONObject(key);
        } catch(JSONException e) {

        }
        return ret;
    }

    public Boolean getPropertyAsBoolean(String key) {
        Boolean ret = null;
        JSONObject data = this.getData();
        try {
            ret = data.getBoolean(key);
        } catch(JSONException e) {

        }
        return ret;
    }

    public Date getPropertyAsDate(String key) {
        Date ret = null;
        JSONObject data = this.getData();
        try {
            ret = DateUtils.convertStringToDate(data.getString(key));
        } catch(JSONException e) {

        }
        return ret;
    }

    public Double getPropertyAsDouble(String key) {
        Double ret = null;
        JSONObject data = this.getData();
        try {
            ret = data.getDouble(key);
        } catch(JSONException e) {

        }
        return ret;
    }

	public String getPropertyAsFileId(String key) {
		String ret = null;
		try {
			// Expects the {"fileId": ...} object that toJsonValue writes for an HCFile; a plain
			// string value throws here and yields null.
			JSONObject jsonObject = getData().getJSONObject(key);
			if (jsonObject != null) {
				ret = jsonObject.getString("fileId");
			}
			
		} catch(JSONException e) {}
		return ret;
	}

    public Location getPropertyAsLocation(String key) {
        Location ret = null;
        try {
            JSONObject jsonObject = getData().getJSONObject(key);
            if(jsonObject != null) {
                double longitude = jsonObject.getDouble("longitude");
                double latitude = jsonObject.getDouble("latitude");
                // Built with an empty provider name; only latitude and longitude are restored.
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                ret = location;
            }
        } catch(JSONException e) {

        }
        return ret;
    }

    public Long getPropertyAsLong(String key) {
        Long ret = null;
        JSONObject data = this.getData();
        try {
            ret = data.getLong(key);
        } catch(JSONException e) {

        }
        return ret;
    }

    public String getPropertyAsString(String key) {
        String ret = null;
        JSONObject data = this.getData();
        try {
            ret = data.getString(key);
        } catch(JSONException e) {

        }
        return ret;
    }

    public void put(String key, Object value) {
        // A null value removes the key, and the steps below keep it removed, since null passes
        // validation and conversion unchanged.
        if(value == null) {
            data.remove(key);
        }

        validateValue(value);

        try {
            value = toJsonValue(value);
            data.put(key, value);
        } catch (JSONException e) {
            // Conversion failures, such as a NaN or infinite Double that JSONObject refuses, are
            // rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("Could not set value for property " + key);
        }
    }

    public void remove(String key) {
        data.remove(key);
    }

	public void setData(JSONObject data) {
		this.data = data;
	}

}
