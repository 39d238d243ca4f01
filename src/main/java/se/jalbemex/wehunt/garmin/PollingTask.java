/*
 * Builds and sends the periodic message that tells the watch app where tracked hunters and dogs
 * are relative to the user. GarminConnection creates one instance on a main-looper Handler, and
 * each run posts itself again one second later. A send happens only while GarminConnection holds a
 * device/app pair and both its send and receive times are old enough. The payload is a flat list:
 * a timestamp, a command string, then nine values per item, taken from hunt-group devices when any
 * exist, otherwise from watch-reported positions and local ANT+ devices. An uncaught failure asks
 * GarminConnection to initialize the SDK again.
 */
package se.jalbemex.wehunt.garmin;

import android.graphics.Color;
import android.location.Location;
import android.os.Handler;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.google.android.gms.maps.model.LatLng;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.GPSLocation;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.location.HunterLocationManager;

class PollingTask implements Runnable
{
    Handler h;
    GarminConnection garminConnection;

    public PollingTask(GarminConnection garminConnection, Handler h)
    {
        this.garminConnection = garminConnection;
        this.h = h;
    }

    @Override
    public void run()
    {
        try
        {
            if (garminConnection.iqDevice != null && garminConnection.iqApp != null)
            {
                // Only send once every 30 seconds
                if (garminConnection.lastMessageSentTime < System.currentTimeMillis() - 30 * 1000 && garminConnection.lastMessageReceivedTime < System.currentTimeMillis() - 3 * 1000)
                {
                    ArrayList<Object> messageData = new ArrayList<>();

                    // Seconds since 1970, narrowed to int.
                    messageData.add((int) (System.currentTimeMillis() / 1000)); // Timestamp
                    // Stopping takes precedence over started, and an empty string means no
                    // command.
                    if (garminConnection.locationUpdatesStopping)
                        messageData.add("stopLocationUpdates");
                    else if (garminConnection.locationUpdatesStarted)
                        messageData.add("startLocationUpdates");
                    else
                        messageData.add("");

                    // Hunt group devices
                    if (garminConnection.gpsDevices != null && !garminConnection.gpsDevices.isEmpty())
                    {
                        for (String gpsDeviceKey : garminConnection.gpsDevices.keySet())
                        {
                            try
                            {
                                Entity myUser = SecurityManager.defaultSecurityManager().getUser();
                                // Without a user the run reposts itself and returns before
                                // sending. The repost at the end of run() is skipped by this
                                // return, so only one repost happens.
                                if (myUser == null)
                                {
                                    h.postDelayed(garminConnection.pollingTask, 1000);
                                    return;
                                }

                                if (gpsDeviceKey.equals(myUser.getEntityId()))
                                    continue;

                                boolean disconnected = false;
                                LatLng dogLatLng = null;
                                HuntGPSDevice gpsDevice = garminConnection.gpsDevices.get(gpsDeviceKey);

                                // A device checked in at a point of interest is placed at the
                                // check-in point and reported "safe". Otherwise its first location
                                // is used, and it is marked "off" when that fix is older than
                                // 360000 ms (6 minutes). Devices with neither are left out.
                                if (gpsDevice.getCheckedInAtPoIId() != null && gpsDevice.getCheckInLatitude() != null && gpsDevice.getCheckInLongitude() != null)
                                {
                                    dogLatLng = new LatLng(gpsDevice.getCheckInLatitude(), gpsDevice.getCheckInLongitude());
                                } else if (gpsDevice.getLocations() != null && gpsDevice.getLocations().size() > 0)
                                {
                                    dogLatLng = new LatLng(gpsDevice.getLocations().get(0).getLatitude(), gpsDevice.getLocations().get(0).getLongitude());
                                    disconnected = System.currentTimeMillis() - gpsDevice.getLocations().get(0).getTime() > 360000;
                                }

                                if (dogLatLng != null)
                                {
                                    Location location = new Location("");
                                    location.setLongitude(dogLatLng.longitude);
                                    location.setLatitude(dogLatLng.latitude);

                                    // Math.round gives whole metres from the user's position. If
                                    // getUserLocation() returns null the next line throws, and the
                                    // per-device catch skips only this item.
                                    double distanceD = Math.round(location.distanceTo(HunterLocationManager.instance().getUserLocation()));
                                    float b = HunterLocationManager.instance().getUserLocation().bearingTo(location);

                                    // Each item adds exactly nine values in this fixed order, the
                                    // same as the two local loops below, so the positions must
                                    // stay aligned.
                                    messageData.add(gpsDevice.getDeviceId()); /*uuid*/
                                    messageData.add(gpsDevice.getName()); /*String name*/
                                    messageData.add(gpsDevice.getType() != null ? gpsDevice.getType() : "hunter"); /*type*/
                                    // Color.parseColor turns "#rrggbb" text into an int and throws
                                    // IllegalArgumentException on text it cannot parse, which
                                    // skips this item.
                                    messageData.add(gpsDevice.getColor() != null ? Color.parseColor(gpsDevice.getColor()) : 0); /*Integer color*/
                                    messageData.add(distanceD); /*dist*/
                                    // Turns a compass bearing (degrees clockwise from north) into
                                    // a math angle (radians counter-clockwise from east). For
                                    // example, b = 0 gives π/2, b = 90 gives 0 and b = -90 gives
                                    // π.
                                    messageData.add(Math.PI * (double) (90.0f - b) / 180); /*Double angle*/
                                    messageData.add(gpsDevice.getCheckedInAtPoIId() != null ? "safe" : disconnected ? "off" : ""); /*status*/
                                    messageData.add(location.getLatitude()); /*lat*/
                                    messageData.add(location.getLongitude()); /*lon*/
                                }
                            } catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // Local (phone) GPS.
                        for (Map.Entry<String, JSONObject> l : garminConnection.locationsByDevice.entrySet())
                        {
                            // This loop has no per-item catch, so one bad entry aborts the whole
                            // run, and the outer catch then re-initializes without sending.
                            JSONObject o = l.getValue();

                            if (o == null)
                                continue;

                            GPSLocation locationObject = new GPSLocation(o);
                            Location location = new Location("");
                            location.setLongitude(locationObject.getLocation().getLongitude());
                            location.setLatitude(locationObject.getLocation().getLatitude());

                            boolean disconnected = System.currentTimeMillis() - locationObject.getLocation().getTime() > 360000;

                            // Distance and bearing from the user's location
                            double distanceD = Math.round(location.distanceTo(HunterLocationManager.instance().getUserLocation()));
                            float b = HunterLocationManager.instance().getUserLocation().bearingTo(location);

                            // Sends the stored "gpsId" value, which carries the "_LocalGPS"
                            // suffix.
                            messageData.add(locationObject.get("gpsId"));
                            messageData.add(locationObject.getName()); /*String name*/
                            messageData.add("dog"); /*type*/
                            messageData.add(locationObject.getColor() != null ? Color.parseColor(locationObject.getColor()) : 0); /*Integer color*/
                            messageData.add(distanceD); /*dist*/
                            messageData.add(Math.PI * (double) (90.0f - b) / 180); /*Double angle*/
                            messageData.add(disconnected ? "off" : ""); /*status*/
                            messageData.add(location.getLatitude()); /*lat*/
                            messageData.add(location.getLongitude()); /*lon*/
                        }

                        // Local ANT+ devices
                        List<GPSDevice> gpsDevices = DevicesManager.instance().getDevices();
                        if (gpsDevices != null)
                        {
                            for (GPSDevice gpsDevice : gpsDevices)
                            {
                                try
                                {
                                    // Devices without an active configuration or a location are
                                    // skipped.
                                    if (gpsDevice == null || gpsDevice.getActiveDeviceConfiguration() == null)
                                        continue;
                                    if (gpsDevice.getLocation() == null)
                                        continue;

                                    Location location = new Location("");
                                    location.setLongitude(gpsDevice.getLocation().getLongitude());
                                    location.setLatitude(gpsDevice.getLocation().getLatitude());

                                    boolean disconnected = System.currentTimeMillis() - gpsDevice.getLocation().getTime() > 360000;

                                    double distanceD = Math.round(location.distanceTo(HunterLocationManager.instance().getUserLocation()));
                                    float b = HunterLocationManager.instance().getUserLocation().bearingTo(location);

                                    messageData.add(gpsDevice.getEntityId()); /*uuid*/
                                    messageData.add(gpsDevice.getName()); /*String name*/
                                    messageData.add("dog"); /*type*/
                                    messageData.add(gpsDevice.getActiveDeviceConfiguration().getColor() != null ? Color.parseColor(gpsDevice.getActiveDeviceConfiguration().getColor()) : 0); /*Integer color*/
                                    messageData.add(distanceD); /*dist*/
                                    messageData.add(Math.PI * (double) (90.0f - b) / 180); /*Double angle*/
                                    messageData.add(disconnected ? "off" : ""); /*status*/
                                    messageData.add(location.getLatitude()); /*lat*/
                                    messageData.add(location.getLongitude()); /*lon*/
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The send time is stamped before sending, and onMessageResult ignores the
                    // outcome, so a failed send still waits out the 30 s gap unless a message
                    // arrives.
                    garminConnection.lastMessageSentTime = System.currentTimeMillis();
                    garminConnection.connectIQ.sendMessage(garminConnection.iqDevice, garminConnection.iqApp, messageData, PollingTask::onMessageResult);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // initialize() returns at once while sdkInitialized or initializing is true, so this
            // only restarts an SDK that is not running or starting.
            garminConnection.initialize(garminConnection.context, garminConnection.debugMode);
        }

        // Reached after both normal runs and caught exceptions, which keeps the one-second loop
        // alive until destroy() removes the callback.
        h.postDelayed(garminConnection.pollingTask, 1000);
    }

    private static void onMessageResult(IQDevice iqDevice, IQApp iqApp, ConnectIQ.IQMessageStatus iqMessageStatus)
    {}
}
