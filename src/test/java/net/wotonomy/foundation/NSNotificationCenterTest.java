package net.wotonomy.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The delivery rules that every observer in the app relies on: a name and sender match, a null
 * sender means any sender, removed observers get nothing, and user info arrives.
 */
public class NSNotificationCenterTest {

	public static class Recorder {
		public final List<NSNotification> received = new ArrayList<>();

		public void handle(NSNotification notification) {
			received.add(notification);
		}
	}

	private static final NSSelector HANDLE = new NSSelector("handle", new Class[] { NSNotification.class });

	private final NSNotificationCenter center = new NSNotificationCenter();

	@Test
	public void deliversByNameAndSender() {
		Object sender = new Object();
		Recorder anySender = new Recorder();
		Recorder oneSender = new Recorder();
		center.addObserver(anySender, HANDLE, "Changed", null);
		center.addObserver(oneSender, HANDLE, "Changed", sender);

		center.postNotification("Changed", new Object());
		center.postNotification("Other", sender);
		center.postNotification("Changed", sender);

		assertEquals(2, anySender.received.size());
		assertEquals(1, oneSender.received.size());
		assertSame(sender, oneSender.received.get(0).object());
	}

	@Test
	public void removedObserversGetNothing() {
		Object sender = new Object();
		Recorder all = new Recorder();
		Recorder partly = new Recorder();
		center.addObserver(all, HANDLE, "A", null);
		center.addObserver(partly, HANDLE, "A", sender);
		center.addObserver(partly, HANDLE, "B", sender);

		center.removeObserver(all);
		center.removeObserver(partly, "A", null);
		center.postNotification("A", sender);
		center.postNotification("B", sender);

		assertEquals(0, all.received.size());
		assertEquals(1, partly.received.size());
		assertEquals("B", partly.received.get(0).name());
	}

	@Test
	public void deliversUserInfo() {
		Recorder recorder = new Recorder();
		center.addObserver(recorder, HANDLE, "Failed", null);
		HashMap<String, Object> userInfo = new HashMap<>();
		userInfo.put("Error", "timeout");

		center.postNotification("Failed", this, userInfo);

		assertEquals("timeout", recorder.received.get(0).userInfo().get("Error"));
	}
}
