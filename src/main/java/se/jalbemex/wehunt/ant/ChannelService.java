package se.jalbemex.wehunt.ant;

import se.jalbemex.wehunt.garmin.GarminConnection;

/**
 * The ANT channel service as GarminConnection uses it: the type of its link, through which the
 * connection closes the channels to dog collars (assets). The app starts and binds no such service.
 */
public class ChannelService {

	/**
	 * The link through which clients of the service control its channels.
	 */
	public class ChannelServiceComm {

		/**
		 * Closes the channels to all assets; the ANT GPS then counts as not connected.
		 */
		public void closeAssetChannels() {
			GarminConnection connection = GarminConnection.sharedInstance();
			if (Boolean.TRUE.equals(connection.antGPSConnected())) {
				connection.setAntGPSConnected(false);
			}
		}
	}
}
