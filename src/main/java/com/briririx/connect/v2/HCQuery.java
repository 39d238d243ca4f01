package com.briririx.connect.v2;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.DateUtils;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query against one object type. Its own JSON holds the filters and the orderBy list and is sent
 * as the POST body. Paging state is the next-page URL from the last response.
 */
public class HCQuery<T extends HCEntity> extends HCJSONObject {

	private static final long serialVersionUID = 1l;

	public static interface QueryCompletionDelegate<T extends HCEntity> {
		public void queryResponse(HCQuery<T> query,
				List<T> entities, LoadMoreResults loadMore);
	}

	public static interface QueryErrorHandler {
		public void queryError(HCQuery<? extends HCEntity> query, Error error);
	}

	public static class QueryHCObjectRequestHandler<T extends HCEntity>
			extends NetworkRequestHandler implements
			NetworkRequestHandler.JSONResultHandler {
		public final HCQuery<T> query;
		public final String objectType;
		public final Class<T> entityClass;
		public JSONObject resultJson;
		public final String nextUrl;

		@SuppressWarnings("unchecked")
		public QueryHCObjectRequestHandler(String objectType, String nextUrl,
				HCQuery<T> query, NetworkRequestHandlerDelegate delegate) {
			// Class<HCObject> cannot be cast straight to Class<T>, so the cast goes through the
			// raw Class type.
			this((Class<T>) (Class) HCObject.class, objectType, nextUrl, query,
					delegate);
		}

		public QueryHCObjectRequestHandler(Class<T> entityClass,
				String objectType, String nextUrl, HCQuery<T> query,
				NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.entityClass = entityClass;
			this.objectType = objectType;
			this.query = query;
			this.nextUrl = nextUrl;
		}

		@Override
		public String getDescription() {
			return "QueryHCObjectRequestHandler:objectType="
					+ (objectType == null ? "null" : objectType) + ":query="
					+ (query != null ? query.getData().toString() : "null");
		}

		@Override
		public void handleBinaryResult(NSData result, HttpURLConnection conn) {
			// Not used
		}

		@Override
		public void handleJSONResult(JSONObject result, HttpURLConnection conn) {
			this.resultJson = result;
		}

		/**
		 * Each entity is built through a public constructor taking JSONObject. If that constructor
		 * is missing or throws, the whole page fails with IllegalArgumentException. No result, or
		 * no "entities" array, yields an empty list.
		 */
		public List<T> getEntities() {
			try {
				ArrayList<T> entities = new ArrayList<T>();
				if (resultJson != null) {
					JSONArray entityArray = (JSONArray) resultJson
							.get(ENTITIES_KEY);
					if (entityArray != null) {
						for (int i = 0; i < entityArray.length(); i++) {
							JSONObject entityJson = entityArray
									.getJSONObject(i);
							try {
								Constructor<T> cs = entityClass
										.getConstructor(JSONObject.class);
								T entity = cs.newInstance(entityJson);
								entities.add(entity);
							} catch (Exception e) {
								throw new IllegalArgumentException(
										"Error when invoking Class. Must specify constructor that takes JSONObject",
										e);
							}
						}
					}
				}
				return entities;
			} catch (JSONException jse) {
				return new ArrayList<T>();
			}
		}

		@Override
		public void doWork() {
			// Follow-up pages use the server's next link as it is; only the first request builds
			// the URL.
			String queryUrl = nextUrl;
			if (queryUrl == null) {
				StringBuilder sb = new StringBuilder(BriririxConnect.instance()
						.serverBaseUrl());
				sb.append("objects/query/");
				sb.append(objectType);
				// The count parameter is added only for a positive limit. For example, limit 20 on
				// type "Note" gives ".../objects/query/Note?count=20", while 0, the default, sends
				// none.
				if (HCQuery.getLimit(query) > 0) {
					sb.append("?count=");
					sb.append(HCQuery.getLimit(query));
				}
				queryUrl = sb.toString();
			}
			// Every page, the first and the follow-ups, posts the same query body.
			this.doJSONRequest(queryUrl, "POST", query.getData().toString(),
					null, this, JSONReturnFormat.JSON);
		}

		public String getNextLinkHref() {
			return JSONUtil.getNextHrefLinkFromJSONQuery(resultJson);
		}
	}

	/**
	 * A completion delegate sets this to ask for the next page. A fresh instance is made for every
	 * page, so a request never carries over.
	 */
	public static class LoadMoreResults {
		public boolean loadMoreRequested = false;

		public boolean loadMore() {
			return loadMoreRequested;
		}

		public void setLoadMore(boolean loadMore) {
			this.loadMoreRequested = loadMore;
		}
	}

	public static final String OP_EQUAL = "eq";
	public static final String OP_NOT_EQUAL = "ne";
	public static final String OP_GREATER_THAN = "gt";
	public static final String OP_GREATER_OR_EQUAL = "gte";
	public static final String OP_LESS_THAN = "lt";
	public static final String OP_LESS_OR_EQUAL = "lte";

	public static final String ORDER_BY = "orderBy";
	public static final String ORDER_ASCENDING = "ASCENDING";
	public static final String ORDER_DESCENDING = "DESCENDING";

	public static final String ENTITIES_KEY = "entities";
	public static final String LINKS_KEY = "links";
	public static final String HREF_KEY = "href";
	public static final String REL_KEY = "rel";
	public static final String NEXT_REL = "next";

	private String mObjectType;
	private String mEntityType;
	private String mNextURL;
	private int mLimit;

	/**
	 * Construct a HCQuery to query objects.
	 * 
	 * @param entityType
	 *            the type of entities we are querying
	 * @param objectType
	 *            the type of object we are querying.
	 */
	public HCQuery(String entityType, String objectType) {
		this.mObjectType = objectType;
		this.mEntityType = entityType;
	}

	/**
	 * Each property maps to an array of {op: value} objects. For example, greater-than 18 then
	 * less-than 65 on "age" gives "age": [{"gt":18},{"lt":65}]. Any earlier value under the key is
	 * folded into that array first, and a JSONException becomes IllegalArgumentException.
	 */
	public final void addPropertyFilter(String property, Object value, String op) {
		try {
			Object filters = this.get(property);
			JSONArray array;

			// see if there are already filters
			if (filters == null) {
				// if not then we create a jsonarray
				array = new JSONArray();
			} else if (filters instanceof JSONArray) {
				// if we have a jsonarray then use this as the filter array
				array = (JSONArray) filters;
			} else if (filters instanceof JSONObject) {
				// if we have a filter but not an array then create a new array
				// and put the jsonobject as the value
				array = new JSONArray();
				array.put((JSONObject) filters);
			} else {
				// a plain value: wrap it as an equality filter
				array = new JSONArray();
				JSONObject op_equal = new JSONObject();
				op_equal.put(OP_EQUAL, filters);
				array.put(op_equal);
			}

			JSONObject filter = new JSONObject();
			// Dates go through DateUtils, so the body carries its string form of the date.
			if (value instanceof Date) {
				filter.put(op, DateUtils.convertDateToString((Date) value));
			} else {
				filter.put(op, value);
			}
			array.put(filter);
			this.put(property, array);
		} catch (JSONException jse) {
			throw new IllegalArgumentException("Illegal Query filter");
		}
	}

	/**
	 * Executes the query, adding it to the NetworkQueue. Defaults to using
	 * OPTION:
	 * HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND
	 * and normal network priority.
	 * 
	 * @param queryType
	 * @param completionDelegate
	 * @param errorHandler
	 */
	public void execute(Class<T> queryType,
			QueryCompletionDelegate<T> completionDelegate,
			QueryErrorHandler errorHandler) {
		this.executeWithOptions(
				queryType,
				EnumSet.of(
						HCEntity.HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY),
				completionDelegate, errorHandler);
	}

	/**
	 * Executes the query, adding it to the NetworkQueue with the given Options.
	 * 
	 * @param queryType
	 * @param options
	 * @param completionDelegate
	 * @param errorHandler
	 */
	public void executeWithOptions(Class<T> queryType,
			EnumSet<HCEntity.HCEntityOptions> options,
			QueryCompletionDelegate<T> completionDelegate,
			QueryErrorHandler errorHandler) {
		executeRequest(queryType, options, null, completionDelegate,
				errorHandler);
	}

	/**
	 * Builds the request handler and schedules it on the network queue.
	 * 
	 * @param queryType
	 * @param options
	 * @param nextUrl
	 * @param completionDelegate
	 * @param errorHandler
	 */
	public final void executeRequest(Class<T> queryType,
			EnumSet<HCEntity.HCEntityOptions> options, String nextUrl,
			QueryCompletionDelegate<T> completionDelegate,
			QueryErrorHandler errorHandler) {

		NetworkRequestHandler.NetworkRequestHandlerDelegate delegate = new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
			@SuppressWarnings("unchecked")
			@Override
			public void doOnExecutionFinished(NetworkRequestHandler nrh, Error error) {
				// Only one of the two handlers runs for a page.
				if(error != null) {
					errorHandler.queryError(HCQuery.this, error);
				}
				else {
					QueryHCObjectRequestHandler<T> qhcorh = (QueryHCObjectRequestHandler<T>) nrh;
					List<T> entities = qhcorh.getEntities();
					String url = qhcorh.getNextLinkHref();
					handleQueryResultData(queryType, entities, url, 
							completionDelegate, errorHandler, options);
				}				
			}
			
			@Override
			public void doOnProgressUpdate(NetworkRequestHandler nrh, Float... progress) {}
		};
		
		// The request carries this query as its body and the given nextUrl, which is null for the
		// first page. Priority comes from the options passed in.
		QueryHCObjectRequestHandler<T> nrh = new QueryHCObjectRequestHandler<T>(
				queryType, this.getObjectType(), nextUrl, this, delegate);

		NetworkRequestQueue.instance().scheduleRequestHandler(nrh,
				HCNetwork.networkPriorityForOptions(options));
	}
	

	public String getEntityType() {
		return this.mEntityType;
	}

	/**
	 * Gets the object type for this query
	 * 
	 * @return
	 */
	public String getObjectType() {
		return this.mObjectType;
	}

	public void handleQueryResultData(Class<T> queryType,
			List<T> entities, String url, QueryCompletionDelegate<T> delegate, 
			QueryErrorHandler errorHandler,
			EnumSet<HCEntity.HCEntityOptions> options) {
			
		// A null list is reported as a server error with code -1.
		if(entities == null) {
			errorHandler.queryError(HCQuery.this, ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR));
		}
		else {
			// The next URL is stored before the delegate runs, so moreResultsAvailable inside the
			// delegate reflects this page. A null URL ends paging.
			this.mNextURL = url;		
			HCQuery.LoadMoreResults loadMore = new HCQuery.LoadMoreResults();
	
			delegate.queryResponse(HCQuery.this, entities, loadMore);
	
			// Check if more results should be loaded
			if (moreResultsAvailable() && loadMore.loadMore()) {
				loadMoreResultsWithOptions(queryType, options, delegate, errorHandler);
			}
		}
	}

	/**
	 * Sets if we only want to load a specific limit of objects
	 * 
	 * @param limit
	 * @return
	 */
	public HCQuery<T> limit(int limit) {
		this.mLimit = limit;
		return this;
	}

	/**
	 * Loads more data from the server (if it is available). If no more data is
	 * available, then no data will be passed to the completionDelegate and no
	 * errorHandler will be called.
	 * 
	 * The default options are:
	 * "HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND" and normal
	 * network priority.
	 * 
	 * @param classType
	 * @param completionDelegate
	 * @param errorHandler
	 */
	@SuppressWarnings("unchecked")
	public void loadMoreResults(Class<T> classType,
			QueryCompletionDelegate<T> completionDelegate,
			QueryErrorHandler errorHandler) {
		this.loadMoreResultsWithOptions(
				classType,
				EnumSet.of(
						HCEntity.HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY),
				completionDelegate, errorHandler);
	}

	/**
	 * Loads more data from the server (if it is available). If no more data is
	 * available, then no data will be passed to the completionDelegate and no
	 * errorHandler will be called.
	 * 
	 * @param options
	 * @param completionDelegate
	 * @param errorHandler
	 */
	@SuppressWarnings("unchecked")
	public void loadMoreResultsWithOptions(Class<T> classType,
			EnumSet<HCEntity.HCEntityOptions> options,
			QueryCompletionDelegate<T> completionDelegate,
			QueryErrorHandler errorHandler) {
		// Without a next link the delegate is still called, with a null list, so delegates must
		// handle null entities.
		if (this.mNextURL != null) {
			this.executeRequest(classType, options, this.mNextURL, completionDelegate, errorHandler);
		} else {
			completionDelegate.queryResponse(this, null, new LoadMoreResults());
		}
	}

	/**
	 * Returns if there are more results to be loaded from this query.
	 * 
	 * @return
	 */
	public boolean moreResultsAvailable() {
		return this.mNextURL != null;
	}

	/**
	 * Order by a given property. You can order by many properties and are
	 * ordered in the order it was called
	 * 
	 * @param fieldName
	 * @param ascending
	 */
	public HCQuery<T> orderByProperty(String fieldName, boolean ascending) {
		if (fieldName == null || fieldName.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Unable to add orderByProperty, was null");
		}
		try {
			// A non-array under orderBy fails the cast and surfaces as IllegalArgumentException.
			// The array is stored before it is filled, and entries keep the order of the calls.
			JSONArray orderByArray = (JSONArray) this.get(ORDER_BY);
			if (orderByArray == null) {
				orderByArray = new JSONArray();
				this.put(ORDER_BY, orderByArray);
			}

			JSONObject orderBy = new JSONObject();
			orderBy.put(fieldName, ascending ? ORDER_ASCENDING
					: ORDER_DESCENDING);
			orderByArray.put(orderBy);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Unable to add orderByProperty: " + fieldName);
		}
		return this;
	}

	/**
	 * @param entityType
	 */
	public void setEntityType(String entityType) {
		this.mEntityType = entityType;
	}

	/**
	 * @param objectType
	 */
	public void setObjectType(String objectType) {
		this.mObjectType = objectType;
	}

	/**
	 * Query for objects where [property] is equal to the given value
	 * 
	 * @param property
	 * @param value
	 * @return
	 */
	public HCQuery<T> wherePropertyEqualToValue(String property, Object value) {
		this.addPropertyFilter(property, value, OP_EQUAL);
		return this;
	}

	/**
	 * Query for objects where [property] is greater than or equal to the given
	 * value
	 * 
	 * @param property
	 * @param value
	 * @return
	 */
	public HCQuery<T> wherePropertyGreaterThanOrEqualToValue(String property,
			Object value) {
		this.addPropertyFilter(property, value, OP_GREATER_OR_EQUAL);
		return this;
	}

	/**
	 * Query for objects where [property] is greater than the given value
	 * 
	 * @param property
	 * @param value
	 * @return
	 */
	public HCQuery<T> wherePropertyGreaterThanValue(String property,
			Object value) {
		this.addPropertyFilter(property, value, OP_GREATER_THAN);
		return this;
	}

	/**
	 * Query for objects where [property] is less than or equal to the given
	 * value
	 * 
	 * @param property
	 * @param value
	 * @return
	 */
	public HCQuery<T> wherePropertyLessThanOrEqualToValue(String property,
			Object value) {
		this.addPropertyFilter(property, value, OP_LESS_OR_EQUAL);
		return this;
	}

	/**
	 * Query for objects where [property] is less than the given value
	 * 
	 * @param property
	 * @param value
	 * @return
	 */
	public HCQuery<T> wherePropertyLessThanValue(String property, Object value) {
		this.addPropertyFilter(property, value, OP_LESS_THAN);
		return this;
	}

	/**
	 * Query for objects where [property] is not equal to the given value
	 * 
	 * @param property
	 * @param value
	 * @return
	 */
	public HCQuery<T> wherePropertyNotEqualToValue(String property,
			Object value) {
		this.addPropertyFilter(property, value, OP_NOT_EQUAL);
		return this;
	}

	/**
	 * A limit of 0 or below means no count is sent.
	 */
	public static int getLimit(HCQuery query) {
		return query.mLimit;
	}

}
