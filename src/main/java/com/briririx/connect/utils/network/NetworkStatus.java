package com.briririx.connect.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.briririx.connect.BriririxConnect;

import java.util.Date;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;

/**
 * NetworkStatus holds the current state of the network connection.
 * This will post the notification "NetworkStatusChangedNotification" if the state changes. 
 */
public class NetworkStatus
{
	public static final long DISCONNECTED_RETRY_INTERVAL_MS = 15_000;
	public static final long CONNECTED_CHECK_INTERVAL_MS = 60_000;

	public static NetworkStatus sharedInstance;

	/**
	 * Runs checkRunnable on the looper of the thread that created this instance.
	 */
	public final Handler handler = new Handler();
	public Runnable checkRunnable;

	public Date lastConnectedCheck;
	public Date lastDisconnectedCheck;
	/**
	 * Starts as connected until a check or an error says otherwise.
	 */
	public boolean connected = true;
	public boolean enabled;

	public NetworkStatus()
	{
		checkRunnable = this::scheduleConnectivityCheck;
		enabled = true;

		// Observers are bound by method name, so renaming the two handle methods silently stops
		// these notifications.
		NSNotificationCenter
				.defaultCenter()
				.addObserver(this, new NSSelector("handleNetworkRequestHandlerError", new Class[]{NSNotification.class}), "NetworkRequestHandlerErrorNotification", null);
		NSNotificationCenter
				.defaultCenter()
				.addObserver(this, new NSSelector("handleNetworkRequestHandlerFinished", new Class[]{NSNotification.class}), "NetworkRequestHandlerFinishedNotification", null);
	}

	public static synchronized NetworkStatus instance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new NetworkStatus();
		}
		return sharedInstance;
	}

	public final void markDisconnected()
	{
		boolean changed = connected;
		connected = false;
		// Reschedules even when already disconnected. While offline this keeps a check running
		// every 15 s, and only the first change posts a notification.
		rescheduleCheck();
		if (changed)
		{
			NSNotificationCenter.defaultCenter().postNotification("NetworkStatusChangedNotification", this);
		}
	}

	public final void markConnected()
	{
		boolean changed = !connected;
		// A pending retry is not removed here, so it still runs once.
		connected = true;
		if (changed)
		{
			NSNotificationCenter.defaultCenter().postNotification("NetworkStatusChangedNotification", this);
		}
	}

	public final void scheduleConnectivityCheck()
	{
		WeHuntApplication.runOnBackgroundThread(this::checkConnectivityNow, true);
	}

	public final void checkConnectivityNow()
	{
		try
		{
			Context ctx = BriririxConnect.instance().getAppContext();
			if (ctx != null)
			{
				ConnectivityManager cmgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cmgr.getActiveNetworkInfo();

				// A network that is still connecting counts as connected.
				if (ni != null && ni.isConnectedOrConnecting())
				{
					markConnected();
				}
				else
				{
					markDisconnected();
				}
			}
		}
		catch (Exception e)
		{
			// On failure, only an already disconnected state is marked again, which keeps the
			// retry loop alive. A connected state is left as it is.
			if (!connected)
			{
				markDisconnected();
			}
			e.printStackTrace();
		}
	}

	public final void requestCheck()
	{
		scheduleConnectivityCheck();
	}

	public final void rescheduleCheck()
	{
		handler.removeCallbacks(checkRunnable);
		handler.postDelayed(checkRunnable, DISCONNECTED_RETRY_INTERVAL_MS);
	}

	public void handleNetworkRequestHandlerError(NSNotification notification)
	{
		// Nothing to do while disconnected, since the retry loop is already checking.
		if (enabled && connected)
		{
			// Verify error
			requestCheck();
		}
	}

	/**
	 * NSNotificationCenter calls this method if
	 * "NetworkRequestHandlerFinishedNotification"
	 * is posted. Marks the network as connected.
	 */
	public void handleNetworkRequestHandlerFinished(NSNotification notification)
	{
		if (enabled)
		{
			markConnected();
		}
	}

	/**
	 * Observe the notification "NetworkStatusChangedNotification" to get
	 * network state updates.
	 *
	 * The best to do is to avoid using this method and instead react to the
	 * result of a NetworkRequestHandler.
	 *
	 * @return true if network available.
	 */
	public boolean networkAvailable()
	{
		// Disabled network status, return true and hope for the best...
		if (!enabled)
		{
			return true;
		}

		// If connected, we should regularly verify that we are still connected
		if (connected)
		{
			// The check runs in the background, so the value returned is the cached state. With
			// the last check at 0 s, a call at 59 s only reads it, and one at 60 s starts a new
			// check.
			if (lastConnectedCheck == null || (System.currentTimeMillis() - lastConnectedCheck.getTime()) >= CONNECTED_CHECK_INTERVAL_MS)
			{
				lastConnectedCheck = new Date();
				requestCheck();
			}
		}
		else
		{
			// If we are disconnected, check again once the retry interval has passed.
			if (lastDisconnectedCheck == null || (System.currentTimeMillis() - lastDisconnectedCheck.getTime()) > DISCONNECTED_RETRY_INTERVAL_MS)
			{
				lastDisconnectedCheck = new Date();
				requestCheck();
			}
		}
		return connected;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
