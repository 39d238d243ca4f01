/*
 * Runs network request handlers in priority order with a cap on how many run at once.
 * scheduleRequestHandler wraps a handler and its current delegate in a RequestEntry, makes the
 * queue the handler's delegate, and appends the entry to the high, normal or low list.
 * startNextHandler moves the head of the highest non-empty list into runningEntries and starts it.
 * When a handler finishes, doOnExecutionFinished drops its entry, forwards the result to the saved
 * delegate and starts the next entry. Progress updates are forwarded the same way but throttled.
 */
package com.briririx.connect.utils.network;

import com.briririx.connect.utils.HLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used to handle the queueing of network requests in the app. The queue can handle three priorities: high, normal and low. Handlers with
 * high priority are run before normal and normal before low and if several handlers with the same priorities are scheduled the first scheduled will run first.
 * 
 * This class will also pool the running handlers if the application schedules more handlers asynchronously than DEFAULT_MAX_CONCURRENT_REQUESTS(standard = 3), 
 * default is to allow three concurrent requests at a time. 
 *
 */
public class NetworkRequestQueue implements NetworkRequestHandler.NetworkRequestHandlerDelegate {
	
	public static class RequestEntry{
		public final NetworkRequestHandler handler;
		public NetworkRequestHandler.NetworkRequestHandlerDelegate delegate;
		
		public RequestEntry(NetworkRequestHandler handler, NetworkRequestHandler.NetworkRequestHandlerDelegate delegate){
			super();
			this.handler = handler;
			if (delegate != null) this.delegate = delegate;
		}

		public NetworkRequestHandler.NetworkRequestHandlerDelegate getDelegate() {
			return delegate;
		}

		public NetworkRequestHandler getHandler() {
			return handler;
		}
	}
	
	public final static int DEFAULT_MAX_CONCURRENT_REQUESTS = 3;
	
	public static NetworkRequestQueue sharedInstance;
	/**
	 * Shared by every running handler, so the 100 ms throttle applies across all handlers
	 * together, not to each one.
	 */
	public long lastProgressUpdateTime = 0;

	public final CopyOnWriteArrayList<RequestEntry> highPriorityQueue = new CopyOnWriteArrayList<RequestEntry>();
	public final CopyOnWriteArrayList<RequestEntry> normalPriorityQueue = new CopyOnWriteArrayList<RequestEntry>();
	public final CopyOnWriteArrayList<RequestEntry> lowPriorityQueue = new CopyOnWriteArrayList<RequestEntry>();
	public final CopyOnWriteArrayList<RequestEntry> runningEntries = new CopyOnWriteArrayList<RequestEntry>();
	/**
	 * Read by startNextHandler on each call, so a new value from setMaxConcurrentRequests only
	 * affects handlers started later.
	 */
	public int maxConcurrentRequests = DEFAULT_MAX_CONCURRENT_REQUESTS;
	
	public static NetworkRequestQueue instance() {
		if (sharedInstance == null){
			sharedInstance = new NetworkRequestQueue();
		}
		return sharedInstance;
	}
	
	public final RequestEntry nextEntry(){
		RequestEntry entry = null;
		if(highPriorityQueue.size() > 0){
			entry = highPriorityQueue.get(0);
		} else if(normalPriorityQueue.size() > 0){
			entry = normalPriorityQueue.get(0); 
		} else if(lowPriorityQueue.size() > 0){
			entry = lowPriorityQueue.get(0);
		}
		return entry;
	}
	
	/**
	 * RequestEntry does not override equals, so this removes only this exact entry object from
	 * whichever list holds it.
	 */
	public final void removeEntry(RequestEntry entry){
		highPriorityQueue.remove(entry);
		normalPriorityQueue.remove(entry);
		lowPriorityQueue.remove(entry);
	}
	
	public final void startNextHandler(){
		// With the default of 3, low entries can start only while fewer than 3 run. A waiting
		// normal entry allows a 4th, and a waiting high entry allows a 5th. For example, with 3
		// running and only low entries waiting, nothing starts.
		if (runningEntries.size() < maxConcurrentRequests ||
				(normalPriorityQueue.size() > 0 && runningEntries.size() < maxConcurrentRequests + 1) ||
				(highPriorityQueue.size() > 0 && runningEntries.size() < maxConcurrentRequests + 2)){
			// Either not running enough, or normal/high priority entries are waiting and may use the extra slots.
			RequestEntry entry = nextEntry();
			// At most one handler starts per call. Further handlers start when later finish
			// callbacks call this method again.
			if (entry != null && entry.getHandler() != null){
				runningEntries.add(entry);
				removeEntry(entry);
				entry.getHandler().asyncExecute();
				HLog.d(getClass().getName(), "Handler: "+entry.getHandler().getDescription()+" started, #Running : "+runningEntries.size());
			} else if (entry != null){
				removeEntry(entry);
				startNextHandler();
			}
		}
	}
	
	public void clear(){
		lowPriorityQueue.clear();
		normalPriorityQueue.clear();
		highPriorityQueue.clear();
		for(RequestEntry entry : runningEntries) {
			if (entry.getHandler() != null) {
				entry.getHandler().cancel();
			}
		}
		runningEntries.clear();
	}
	
	// NetworkRequestHandlerDelegate
	@Override
	public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
		RequestEntry entry = null;
		for (RequestEntry item : runningEntries){
			// Entries are matched by reference identity, not by equals.
			if (item.getHandler() != null && item.getHandler() == handler){
				entry = item;
				break;
			}
		}
		if (entry != null){
			runningEntries.remove(entry);
			if (entry.getDelegate() != null) {
				try{
					entry.getDelegate().doOnExecutionFinished(handler, error);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		HLog.d(getClass().getName(), "Handler: "+handler.getDescription()+" finished, queue size now : "+(runningEntries.size()+highPriorityQueue.size()+normalPriorityQueue.size()+lowPriorityQueue.size()));
		startNextHandler();
	}

	
	@Override
	public void doOnProgressUpdate(NetworkRequestHandler handler, Float... values) {
		synchronized (this) {
			RequestEntry entry = null;
			for (RequestEntry item : runningEntries){
				if (item.getHandler() != null && item.getHandler() == handler){
					entry = item;
					break;
				}
			}
			
			if (entry != null){
				// A value of 1 (completion) always passes. Otherwise an update passes only if more
				// than 100 ms have elapsed since the last forwarded update. For example, after a
				// forward at 1000 ms, an update at 1050 ms is dropped and one at 1101 ms is
				// forwarded.
				if (System.currentTimeMillis() > (lastProgressUpdateTime+100) || values[0].equals(1f)) { // Limit so we don't propagate every update (at most one per 100 ms)
					if (entry.getDelegate() != null) {
						// The timestamp advances only when an update is actually forwarded.
						lastProgressUpdateTime = System.currentTimeMillis();
						entry.getDelegate().doOnProgressUpdate(handler, values);
					}
				}
			}
		}
	}
	
	
	public static enum NetworkRequestPriority{
		NETWORK_REQUEST_PRIORITY_HIGH,
		NETWORK_REQUEST_PRIORITY_NORMAL,
		NETWORK_REQUEST_PRIORITY_LOW;
		
		/**
		 * Returns a new array on each call, ordered from highest to lowest priority.
		 */
		public static NetworkRequestPriority[] allPriorities(){
			return new NetworkRequestPriority[] { NETWORK_REQUEST_PRIORITY_HIGH, NETWORK_REQUEST_PRIORITY_NORMAL, NETWORK_REQUEST_PRIORITY_LOW };
		}
	}
	
	public void scheduleRequestHandler(NetworkRequestHandler handler, NetworkRequestPriority priority){
		// The handler's existing delegate must be read before the next line replaces it with the
		// queue. Otherwise the original delegate would be lost and never receive the finish and
		// progress callbacks.
		RequestEntry entry = new RequestEntry(handler, handler.getDelegate());
		handler.setDelegate(this);
		if(priority == NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH){
			highPriorityQueue.add(entry);
		} else if(priority == NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL){
			normalPriorityQueue.add(entry);
		} else {
			lowPriorityQueue.add(entry);
		}
		HLog.d(getClass().getName(), "Handler: "+handler.getDescription()+" scheduled, queue size now : "+(runningEntries.size()+highPriorityQueue.size()+normalPriorityQueue.size()+lowPriorityQueue.size()));
		startNextHandler();
	}
	
	public void setMaxConcurrentRequests(int maxConcurrentRequests) {
		this.maxConcurrentRequests = maxConcurrentRequests;
	}
}
