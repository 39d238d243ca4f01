package se.jalbemex.wehunt.ant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import se.jalbemex.wehunt.garmin.GarminConnection;

/**
 * Service that owns the ANT channels to dog collars (assets) and hands its binder to the Garmin
 * connection, which closes the channels when the user disconnects the ANT devices.
 */
public class ChannelService extends Service {

    private final ChannelServiceComm channelServiceComm = new ChannelServiceComm();

    /**
     * The binder through which clients of the service control its channels.
     */
    public class ChannelServiceComm extends Binder {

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

    @Override
    public void onCreate() {
        super.onCreate();
        GarminConnection.sharedInstance().setChannelServiceComm(channelServiceComm);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return channelServiceComm;
    }

    @Override
    public void onDestroy() {
        channelServiceComm.closeAssetChannels();
        GarminConnection.sharedInstance().setChannelServiceComm(null);
        super.onDestroy();
    }
}
