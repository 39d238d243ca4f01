package firebasehelpers;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Firebase query together with the child listeners added to it, so that all of them can be
 * detached in one call.
 */
public class ChannelSubscription
{
	public final Query query;
	public final CopyOnWriteArrayList<ChildEventListener> listeners = new CopyOnWriteArrayList<>();

	public ChannelSubscription(Query query)
	{
		this.query = query;
	}

	public void addListener(ChildEventListener listener)
	{
		listeners.add(listener);
		query.addChildEventListener(listener);
	}

	/**
	 * Detaches every listener added through this subscription.
	 */
	public void removeListener()
	{
		for (ChildEventListener listener : listeners)
		{
			query.removeEventListener(listener);
		}
		listeners.clear();
	}
}
