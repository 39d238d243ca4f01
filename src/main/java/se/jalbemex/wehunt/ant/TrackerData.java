/*
 * Decodes 8-byte tracker pages into one mutable record and exposes derived values. parsePayload
 * reads byte 0 as the page id and hands the payload to the matching nested parser, which copies
 * bytes 2..7 into fields as unsigned 0..255 values. It then sets that page's got flag. Location
 * and name each span two pages, so getLatitude, getLongitude and getName give complete results
 * only after both pages of their pair have been parsed into the same instance.
 */
package se.jalbemex.wehunt.ant;

public class TrackerData {
	
	public static class AssetLocationPage1 {
		public static final byte pageId = 1;

		public static void parse(byte[] payload, TrackerData trackerData) {
			// Masking with 0xff turns each signed byte into 0..255, so the getters can shift and
			// OR them without sign extension.
			trackerData.distanceLow = payload[2] & 0xff;
			trackerData.distanceHigh = payload[3] & 0xff;
			trackerData.bearing = payload[4] & 0xff;
			trackerData.status = payload[5] & 0xff;
			trackerData.latitudeByte0 = payload[6] & 0xff;
			trackerData.latitudeByte1 = payload[7] & 0xff;
		}
	};
	
	public static class AssetLocationPage2 {
		public static final byte pageId = 2;
		
		public static void parse(byte[] payload, TrackerData trackerData) {
			trackerData.latitudeByte2 = payload[2] & 0xff;
			trackerData.latitudeByte3 = payload[3] & 0xff;
			trackerData.longitudeByte0 = payload[4] & 0xff;
			trackerData.longitudeByte1 = payload[5] & 0xff;
			trackerData.longitudeByte2 = payload[6] & 0xff;
			trackerData.longitudeByte3 = payload[7] & 0xff;
		}
		
	};
	
	public static class AssetIdentificationPage1 {
		public static final byte pageId = 16;

		public static void parse(byte[] payload, TrackerData trackerData) {
			trackerData.color = payload[2] & 0xff;
			
			/* Get name */
			trackerData.nameFirst = "";
			// A zero byte is skipped rather than ending the name, so characters after it are still
			// appended; each byte maps to a char in 0..255.
			for(int i = 3; i <= 7; i++) {
				if(payload[i] == 0)
					continue;
				
				trackerData.nameFirst += (char)(payload[i] & 0xff);
			}
		}
	};
	
	public static class AssetIdentificationPage2 {
		public static final byte pageId = 17;

		public static void parse(byte[] payload, TrackerData trackerData) {
			trackerData.type = payload[2] & 0xff;
			
			/* Get name */
			trackerData.nameSecond = "";
			for(int i = 3; i <= 7; i++) {
				if(payload[i] == 0)
					continue;
				
				trackerData.nameSecond += (char)(payload[i] & 0xff);
			}
		}
	};
	
	/**
	 * These flags are only ever set to true in this class, so they record that a page has arrived
	 * at least once since construction.
	 */
	public boolean gotAssetIdentificationPage1 = false;
	public boolean gotAssetIdentificationPage2 = false;
	
	public boolean gotAssetLocationPage1 = false;
	public boolean gotAssetLocationPage2 = false;
	
	/* These fields correspond to data in the tracker payload */
	public int type = 0;
	public String nameFirst = "";
	public String nameSecond = "";
	public int color = 0;
	
	public int distanceLow = 0;
	public int distanceHigh = 0;
	public int bearing = 0;
	public int status = 0;
	
	public int latitudeByte0 = 0;
	public int latitudeByte1 = 0;
	public int latitudeByte2 = 0;
	public int latitudeByte3 = 0;
	
	public int longitudeByte0 = 0;
	public int longitudeByte1 = 0;
	public int longitudeByte2 = 0;
	public int longitudeByte3 = 0;
	
	public final int battery;
	
	public TrackerData() {
		battery = 0;
	}

	public double getLatitude() {
		// Byte 3 shifted by 24 lands in the int's sign bit, so the value is signed; dividing by
		// 2^31 and multiplying by 180 gives degrees, e.g. 0x40000000 (2^30) gives 90.0.
		return (double)(latitudeByte3<<24 | latitudeByte2<<16 | latitudeByte1<<8 | latitudeByte0) / Math.pow(2, 31) * 180.0;
	}

	public double getLongitude() {
		return (double)(longitudeByte3<<24 | longitudeByte2<<16 | longitudeByte1<<8 | longitudeByte0) / Math.pow(2, 31) * 180.0;
	}
	
	public int getLatitudeSemicircles() {
		return (latitudeByte3<<24 | latitudeByte2<<16 | latitudeByte1<<8 | latitudeByte0);
	}

	public int getLongitudeSemicircles() {
		return (longitudeByte3<<24 | longitudeByte2<<16 | longitudeByte1<<8 | longitudeByte0);
	}

	public String getName() {
		return nameFirst + nameSecond;
	}

	public int getType() {
		return type;
	}

	public int getDistance() {
		// For example, distanceHigh 1 and distanceLow 44 give 256 + 44 = 300.
		return distanceHigh<<8 | distanceLow;
	}

	public int getBearing() {
		return bearing;
	}

	public int getBattery() {
		return battery;
	}

	public String getHexColor() {
		// Three color bits (0..7) scale to 0..255 with integer division, e.g. 7 gives 255 and 3
		// gives 109.
		int r = (color & 0x07)*255 / 7;
		int g = ((color>>3) & 0x07)*255 / 7;
		int b = ((color>>5) & 0x06)*255 / 7;
		return String.format("#%02x%02x%02x",r,g,b);
		
	}

	public int getByteColor() {
		return color;
	}

	public int getStatus() {
		return status;
	}

	public void parsePayload(byte[] payload) {
		/* Only 8 byte payloads are parsed */
		if(payload.length != 8)
			return;
		
		// Page ids not matched below are ignored without error.
		switch(payload[0]) {
		case AssetLocationPage1.pageId:
			AssetLocationPage1.parse(payload, this);
			gotAssetLocationPage1 = true;
			break;
			
		case AssetLocationPage2.pageId:
			AssetLocationPage2.parse(payload, this);
			gotAssetLocationPage2 = true;
			break;
			
		case AssetIdentificationPage1.pageId:
			AssetIdentificationPage1.parse(payload, this);
			gotAssetIdentificationPage1 = true;
			break;
			
		case AssetIdentificationPage2.pageId:
			AssetIdentificationPage2.parse(payload, this);
			gotAssetIdentificationPage2 = true;
			break;
		}
		
	}
}
