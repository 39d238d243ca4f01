/*
 * Keeps a growing list of entities that a server returns one page at a time. The constructor takes
 * the first page together with the URL, HTTP method, body and parser needed to fetch the next
 * page. loadMore fetches that page on the calling thread, and asyncLoadMore fetches it through a
 * LoadMoreDataNetworkRequestHandler that reports back to this object. Both paths end in
 * handleLoadMoreResult, which appends the page, replaces the stored URL with the parser's next
 * link and notifies the delegate. The loadingMore flag stops a second fetch from starting while
 * one is running.
 */
package com.briririx.connect.datalayer;

import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSData;

public class EntityList implements Serializable, NetworkRequestHandler.NetworkRequestHandlerDelegate {

    /**
     * entityListFinishedLoad is called after every load-more that completes without a reported
     * error, whether synchronous or asynchronous. Only the asynchronous path calls
     * entityListLoadFailedWithError.
     */
    public static interface IEntityListDelegate {
        public void entityListFinishedLoad(EntityList entityList);

        public void entityListLoadFailedWithError(EntityList entityList, com.briririx.connect.errorhandling.Error error);
    }

    /**
     * Fetches one page: doWork sends the request and parses the response. It leaves the entities
     * and the next link in public fields, which the owning list reads once the request finishes.
     */
    public static class LoadMoreDataNetworkRequestHandler extends NetworkRequestHandler {
        public NSData data;
        public String nextLinkHref = null;
        public List<Entity> loadedEntities = null;
        public final String url;
        public final String httpMethod;
        public String requestBody;
        public final EntityParser parser;

        public LoadMoreDataNetworkRequestHandler(String url, String httpMethod, String requestBody, EntityParser parser, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.url = url;
            this.httpMethod = httpMethod;
            this.requestBody = requestBody;
            this.parser = parser;
        }

        @Override
        public void doWork() {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                urlConnection = getConnection(url, false);
                prepareURLRequest(urlConnection);
                urlConnection.setRequestMethod(httpMethod);
                if (requestBody != null) {
                    // The string returned by prepareURLRequest is the MessageFormat pattern, and
                    // requestBody fills its {0} argument. The formatted text is sent as UTF-8
                    // bytes.
                    String formattedString = MessageFormat.format(prepareURLRequest(urlConnection), requestBody);
                    final byte[] body = formattedString.getBytes(StandardCharsets.UTF_8);
                    try {
                        out = urlConnection.getOutputStream();
                        out.write(body);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }

                mResultStatus =  urlConnection.getResponseCode();
                in = getInputStream(urlConnection);
                // The response is parsed only when handleResponseStatusCode returns false;
                // otherwise the stream goes to handleError and loadedEntities stays null.
                if (! handleResponseStatusCode(mResultStatus)) {
                    loadedEntities = parser.parse(in);
                    nextLinkHref = parser.getNextLinkHref();
                }
                else {
                    handleError(in, mResultStatus);
                }
            } catch (IOException e) {
                // After an I/O failure the connection's error stream is handed to handleError,
                // together with the last status that was recorded.
                handleError(urlConnection.getErrorStream(), mResultStatus);
            } catch (SearchDataParserException e) {
                handleError(in, mResultStatus);
            } finally {
                // The stream is closed and the connection disconnected on every path, including
                // after errors; a failure while closing is swallowed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        public String getDescription() {
            return "LoadMoreDataNetworkRequestHandler:url=" + url;
        }

        public NSData getData() {
            return data;
        }

        public String getNextLinkHref() {
            return nextLinkHref;
        }

        public List<Entity> getLoadedEntities() {
            return loadedEntities;
        }
    }

    private static final long serialVersionUID = 1L;
    /**
     * A null value means no further page exists; isCompletelyLoaded and both load methods depend
     * on this.
     */
    private String mLoadMoreUrl;
    private final String mRequestHTTPMethod;
    private final String mRequestBodyData;
    private final EntityParser mParser;
    private final ArrayList<Entity> mEntities = new ArrayList<Entity>();
    /**
     * Holds only the page that was appended last, starting with the constructor's page.
     */
    private final List<Entity> mMostRecentlyLoadedEntities;
    /**
     * Transient, so after deserialization no load is marked as running and no delegate is set.
     */
    public transient boolean loadingMore;
    public transient IEntityListDelegate delegate;

    /**
     * Both lists copy the given entities, so later changes to the caller's list do not affect this
     * object. For example, a first page of 20 gives nrOfEntities() == 20, and the recent list also
     * holds 20.
     */
    public EntityList(List<Entity> entities, String loadMoreUrl, String requestHTTPMethod, String body, EntityParser parser) {
        mEntities.addAll(entities);
        mMostRecentlyLoadedEntities = new ArrayList<Entity>(entities);
        mLoadMoreUrl = loadMoreUrl;
        mRequestHTTPMethod = requestHTTPMethod;
        mRequestBodyData = body;
        mParser = parser;
    }

    /**
     * Each recent entry that equals an entity of mEntities is replaced in place by that entity, so
     * the recent list keeps its order and holds only the most recently loaded page.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        /* Set order to old order. */
        if (mMostRecentlyLoadedEntities != null && mEntities != null) {
            for (Entity e : mEntities) {
                // indexOf matches by Entity.equals, so for each entity of mEntities only the first
                // equal recent entry is replaced.
                int index = mMostRecentlyLoadedEntities.indexOf(e);
                if (index >= 0) {
                    mMostRecentlyLoadedEntities.set(index, e);
                }
            }
        }
    }

    public final void handleLoadMoreResult(LoadMoreDataNetworkRequestHandler loadMoreNetworkRequest) {
        loadingMore = false;
        // The URL is replaced even when nothing was parsed. A request without a parsed next link
        // therefore leaves the list reporting itself completely loaded.
        mLoadMoreUrl = loadMoreNetworkRequest.getNextLinkHref();
        List<Entity> loadedEntities = loadMoreNetworkRequest.getLoadedEntities();
        // A page that parsed no list leaves both lists untouched. Otherwise the new page is
        // appended to the full list and replaces the recent list.
        if (loadedEntities != null) {
            mEntities.addAll(loadedEntities);
            mMostRecentlyLoadedEntities.clear();
            mMostRecentlyLoadedEntities.addAll(loadedEntities);
        }
        if (delegate != null)
            delegate.entityListFinishedLoad(this);
    }

    public void asyncLoadMore() {
        if (mLoadMoreUrl == null || loadingMore)
            return;
        // The flag is set before the request starts, so a second call made in the meantime returns
        // at once. The flag is cleared in handleLoadMoreResult or on an error in
        // doOnExecutionFinished.
        loadingMore = true;
        new LoadMoreDataNetworkRequestHandler(mLoadMoreUrl, mRequestHTTPMethod, mRequestBodyData, mParser, this).asyncExecute();
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progress) {
    }

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
        // Only load-more handlers are processed; an error is reported to the delegate.
        if (error != null) {
            loadingMore = false;
            if (delegate != null)
                delegate.entityListLoadFailedWithError(this, error);
            return;
        }
        // Results from any other handler type are ignored, and loadingMore is left as it is.
        if (handler instanceof EntityList.LoadMoreDataNetworkRequestHandler) {
            handleLoadMoreResult((LoadMoreDataNetworkRequestHandler)handler);
        }
    }

    public Entity entityAtIndex(int idx) {
        return mEntities.get(idx);
    }

    /**
     * Returns a new list, so callers cannot change the internal one; the entities themselves are
     * shared.
     */
    public List<Entity> getAllEntities() {
        return new ArrayList<Entity>(mEntities);
    }

    public IEntityListDelegate getDelegate() {
        return delegate;
    }

    public boolean isCompletelyLoaded() {
        return mLoadMoreUrl == null;
    }

    public boolean isLoadingMoreDate() {
        return loadingMore;
    }

    /**
     * Runs the request on the calling thread with no handler delegate, then applies the result
     * directly. The list's own delegate is still notified through handleLoadMoreResult.
     */
    public void loadMore() throws BriririxConnectException {
        if (mLoadMoreUrl != null && !loadingMore) {
            loadingMore = true;
            LoadMoreDataNetworkRequestHandler loadMoreNetworkRequestHandler = new LoadMoreDataNetworkRequestHandler(mLoadMoreUrl, mRequestHTTPMethod, mRequestBodyData, mParser, null);
            try {
                loadMoreNetworkRequestHandler.execute();
            } catch (BriririxConnectException e) {
                // The flag is cleared before rethrowing, so a later call can try again.
                loadingMore = false;
                throw e;
            }
            handleLoadMoreResult(loadMoreNetworkRequestHandler);
        }
    }

    public List<Entity> mostRecentlyLoadedEntities() {
        return new ArrayList<Entity>(mMostRecentlyLoadedEntities);
    }

    public int nrOfEntities() {
        return mEntities.size();
    }

    public void setDelegate(IEntityListDelegate delegate) {
        this.delegate = delegate;
    }
}
