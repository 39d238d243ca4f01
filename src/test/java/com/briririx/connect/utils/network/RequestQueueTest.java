/*
 * Checks how NetworkRequestQueue orders waiting requests by priority and how requests held back
 * while the device is offline start once NetworkStatus sees a connection again, in the foreground
 * through an explicit connectivity check and in the background through the repeated offline check.
 * Each test builds Request objects whose asyncExecute appends their name to the shared started
 * list, so that list shows the order in which the queue starts them. Robolectric's
 * ShadowConnectivityManager stands in for the device's network, and AppTestSupport.waitUntil
 * drives the main looper until the expected start happens.
 */
package com.briririx.connect.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.briririx.connect.BriririxConnect;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.WeHuntApplication;
import com.briririx.connect.utils.network.NetworkRequestQueue.NetworkRequestPriority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network status and request queue. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

	/** A request that notes when the queue starts it and, given a latch, runs until it opens. */
	public class Request extends NetworkRequestHandler {
		/**
		 * Recorded in started by asyncExecute and returned as the description.
		 */
		public final String name;
		/**
		 * Null for requests that finish at once; a shared latch keeps several requests busy until
		 * the test counts it down.
		 */
		public final CountDownLatch release;
		/**
		 * Volatile because doWork may run off the test thread that polls it.
		 */
		public volatile boolean ran;

		public Request(String name, CountDownLatch release) {
			super(null);
			this.name = name;
			this.release = release;
		}

		@Override
		public void asyncExecute() {
			started.add(name);
			super.asyncExecute();
		}

		@Override
		public void doWork() {
			ran = true;
			try {
				if (release != null) {
					// Bounded at 20 s, so a request whose latch is never opened still ends instead
					// of holding its slot forever.
					release.await(20, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the thread running the request can still see it.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public String getDescription() {
			return name;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in start order by every Request.asyncExecute; the first test reads it by position.
	 */
	private final List<String> started = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs before every test so that no test reads answers cached by an earlier one.
		BriririxConnect.instance().setCachingEnabled(false, context);
	}

	@Test
	public void waitingRequestsStartHighThenNormalThenLow() {
		NetworkRequestQueue queue = NetworkRequestQueue.instance();
		// With one slot, "busy 1" alone fills the limit, so the three later requests can only
		// wait.
		queue.setMaxConcurrentRequests(1);
		CountDownLatch release = new CountDownLatch(1);
		// Three long requests take every slot, the extra ones of normal and high included.
		queue.scheduleRequestHandler(new Request("busy 1", release), NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_LOW);
		queue.scheduleRequestHandler(new Request("busy 2", release), NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
		queue.scheduleRequestHandler(new Request("busy 3", release), NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
		queue.scheduleRequestHandler(new Request("low", null), NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_LOW);
		queue.scheduleRequestHandler(new Request("normal", null), NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
		queue.scheduleRequestHandler(new Request("high", null), NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
		// Six scheduled, three started: the three busy ones, which hold their slots until the
		// latch opens.
		assertEquals(3, started.size());

		release.countDown();
		// Waiting until runningEntries is also empty means every request has finished, not merely
		// started.
		AppTestSupport.waitUntil(() -> started.size() == 6 && queue.runningEntries.isEmpty());
		// Indexes 0 to 2 are the busy requests, so positions 3 to 5 hold the waiting ones in the
		// order the queue released them.
		assertEquals(Arrays.asList("high", "normal", "low"), started.subList(3, 6));
	}

	static NetworkInfo wifi(NetworkInfo.State state) {
		// A Wi-Fi NetworkInfo whose detailed state follows the given state; the available flag
		// stays true, so only the state tells online from offline.
		return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
	}

	@Test
	public void requestsWaitWhileOfflineAndStartWhenOnline() {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setActiveNetworkInfo(wifi(NetworkInfo.State.DISCONNECTED));
		NetworkStatus status = NetworkStatus.instance();
		status.checkConnectivityNow();
		// Makes sure NetworkStatus has taken in the disconnected network before the request is
		// sent.
		assertFalse(status.networkAvailable());

		Request request = new Request("offline", null);
		request.asyncExecute();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper runs everything already posted, and the request still has not
		// reached doWork.
		assertFalse(request.ran);

		connectivity.setActiveNetworkInfo(wifi(NetworkInfo.State.CONNECTED));
		// Asking NetworkStatus to check at once is what starts the held request here.
		status.checkConnectivityNow();
		AppTestSupport.waitUntil(() -> request.ran);
	}

	@Test
	public void requestsWaitingInTheBackgroundStartWhenTheNetworkReturns() {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setActiveNetworkInfo(wifi(NetworkInfo.State.DISCONNECTED));
		NetworkStatus status = NetworkStatus.instance();
		status.checkConnectivityNow();
		// Without this call, the app counts as in the foreground.
		WeHuntApplication.setInForeground(false);
		Request request = new Request("background", null);
		request.asyncExecute();

		connectivity.setActiveNetworkInfo(wifi(NetworkInfo.State.CONNECTED));
		// the check that is repeated while offline
		ShadowLooper.idleMainLooper(NetworkStatus.DISCONNECTED_RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
		AppTestSupport.waitUntil(() -> request.ran);
	}
}
