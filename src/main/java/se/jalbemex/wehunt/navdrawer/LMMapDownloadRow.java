/*
 * Tracks the download of purchased map tiles and shows its progress in a drawer row. Notifications
 * from NSNotificationCenter drive it. Subscription, reload and refresh events re-fetch purchases
 * through PurchasedMapTilesFetcher, whose delegate callbacks add the tiles and start their
 * download. Tile-change and progress events rebuild pendingTiles and recompute the bar. The view
 * references captured in createDataView are shared by every callback, and each use null-checks
 * them because the constructor's observers can fire before any view exists.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briririx.lmmap.MapTile;
import com.briririx.lmmap.MapTileDataManager;
import com.briririx.lmmap.MapTileManager;
import com.briririx.lmmap.buyui.PurchasedMapTilesFetcher;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;

public class LMMapDownloadRow implements UIUtils.BaseDetailsRow, PurchasedMapTilesFetcher.IPurchaseMapTilesFetcherDelegate {
    /**
     * Holds the tiles that were not fully downloaded when reloadPendingTiles last ran.
     * updateProgress measures against this list and empties it once the total reaches its size.
     */
    public final ArrayList<MapTile> pendingTiles = new ArrayList<>();
    public ProgressBar progressBar;
    public TextView messageView;
    public TextView countView;
    public ProgressBar loadingBar;
    public ImageView expandButton;
    public View detailsView;
    /**
     * The reference is weak, so this observer does not keep the activity alive. get() can
     * therefore return null once the activity is gone.
     */
    public final WeakReference<WeHuntActivity> activityRef;

    public LMMapDownloadRow(WeHuntActivity activity) {
        this.activityRef = new WeakReference<>(activity);

        // The observer methods are found by name and a single NSNotification parameter. Renaming
        // one or changing its signature breaks the registration without a compile error.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("subscriptionMapTilesChanged", new Class[]{NSNotification.class}), "HCEventsManagerSubscriptionMapTilesChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleReloadMapTiles", new Class[]{NSNotification.class}), "HCEventsManagerReloadMapTiles", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleRefreshMapTiles", new Class[]{NSNotification.class}), "HCEventsManagerRefreshMapTiles", null);
    }

    /**
     * Adds 1 for each complete tile plus the reported progress of each unfinished one. Example:
     * three pending tiles, one complete and two at 0.5 and 0.25, give 1.75 with two missing. That
     * total lies between 0 and 3, so the bar shows (int) 1.75 = 1 of 3 and the count text shows 2.
     */
    private void updateProgress() {
        float progress = 0.0f;
        int missingMapTiles = 0;
        for (MapTile tile : pendingTiles) {
            if (!MapTileDataManager.instance().isDownloadCompleteForMapTile(tile, activityRef.get())) {
                missingMapTiles++;
                progress += MapTileDataManager.instance().downloadProgressForMapTile(tile, activityRef.get());
            } else {
                progress += 1f;
            }
        }

        MapTileManager.instance().noOfMapTiles();

        // With tiles pending, a total of exactly 0 matches neither branch and leaves the bar as it
        // is. An empty list gives 0 >= 0 and takes the done branch.
        if (progress < pendingTiles.size() && progress > 0f) { // Download is ongoing
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (countView != null) {
                countView.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setProgress((int) progress);
            }
            if (countView != null) {
                countView.setText(String.format(activityRef.get().getResources().getString(R.string.backgroundMapTilesAlert), missingMapTiles));
            }

            // Uses the expand image's own click handler, and only when the details area is closed,
            // so the click opens it.
            if (detailsView != null && detailsView.getVisibility() != View.VISIBLE && expandButton != null) {
                expandButton.performClick();
            }
        } else if (progress >= pendingTiles.size()) { // Download is probably done or has failed
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (countView != null) {
                countView.setVisibility(View.GONE);
            }
            // After clearing, later progress events compare against an empty list and stay in this
            // branch until reloadPendingTiles refills it.
            pendingTiles.clear();

            if (detailsView != null && detailsView.getVisibility() == View.VISIBLE && expandButton != null) {
                expandButton.performClick();
            }
        }

        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from every known tile, then resets the bar so its maximum is the number of
     * unfinished tiles. That matches the units updateProgress adds up.
     */
    public final void reloadPendingTiles() {
        pendingTiles.clear();
        for (MapTile tile : MapTileManager.instance().getAllMapTiles()) {
            if (!MapTileDataManager.instance().isDownloadCompleteForMapTile(tile, activityRef.get())) {
                pendingTiles.add(tile);
            }
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (progressBar != null) {
            progressBar.setMax(pendingTiles.size());
        }

        updateProgress();
    }

    /**
     * Called from createDataView, so these two observers start only once a view exists.
     */
    public final void registerTileObservers() {
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("mapTilesChanged", new Class[]{NSNotification.class}), "MapTileManagerTilesChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("downloadProgressChanged", new Class[]{NSNotification.class}), "MapTileDataManagerDownloadProgressChanged", null);
    }

    /**
     * Removes this row from every notification it registered for, including the three added in the
     * constructor.
     */
    public void cleanUp() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public int getViewType() {
        return 13;
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        // All four status views start hidden; reloadPendingTiles then shows the bar and count if a
        // download is under way.
        View v = inflater.inflate(R.layout.nd_lmmap_download_row, parent, false);

        progressBar = v.findViewById(R.id.progress_bar);
        messageView = v.findViewById(R.id.txtText);
        countView = v.findViewById(R.id.count_text);
        loadingBar = v.findViewById(R.id.loading_bar);

        progressBar.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        expandButton = v.findViewById(R.id.expand_image);
        detailsView = v.findViewById(R.id.content_layout);

        reloadPendingTiles();
        registerTileObservers();

        return v;
    }

    @Override
    public boolean isCorrectViewType(View v) {
        // Any view whose layout contains txtText passes; unlike the other rows, no holder tag is
        // used.
        return (TextView) v.findViewById(R.id.txtText) != null;
    }

    /**
     * Hides the message, shows the loading bar and closes the details area while the fetch runs.
     * The fetcher reports back through purchasedMapTiles or purchasedMapTilesFailed, and both of
     * them hide the loading bar again.
     */
    public void fetchPreviousPurchasesButtonTapped() {
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        if (detailsView != null && detailsView.getVisibility() == View.VISIBLE && expandButton != null) {
            expandButton.performClick();
        }

        PurchasedMapTilesFetcher fetcher = new PurchasedMapTilesFetcher(this);
        fetcher.start();
    }

    @Override
    public void populateDataView(View v) {

    }

    /**
     * Drops all known tiles before re-fetching, so the tile set ends up holding only what the
     * fetch returns.
     */
    public void subscriptionMapTilesChanged(NSNotification notification) {
        MapTileManager.instance().removeAllMapTiles();

        fetchPreviousPurchasesButtonTapped();
    }

    public void downloadProgressChanged(NSNotification notification) {
        updateProgress();
    }

    public void mapTilesChanged(NSNotification notification) {
        reloadPendingTiles();
    }

    /**
     * Counts the tiles before adding the fetched set, and starts the download for all tiles either
     * way. If the count is unchanged, nothing was added, so the message view is shown and the
     * details area opened. Otherwise the pending list is rebuilt against the larger set.
     */
    @Override
    public void purchasedMapTiles(PurchasedMapTilesFetcher fetcher, Set<MapTile> tiles) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        if (expandButton != null && detailsView.getVisibility() == View.VISIBLE) {
            expandButton.performClick();
        }

        int previousNoOfMapTiles = MapTileManager.instance().noOfMapTiles();

        MapTileManager.instance().addMapTiles(tiles);

        MapTileDataManager.instance().startDownloadOfDataForAllMapTiles(activityRef.get());

        if (MapTileManager.instance().noOfMapTiles() == previousNoOfMapTiles) {
            if (messageView != null) {
                messageView.setVisibility(View.VISIBLE);
            }
            if (detailsView != null && detailsView.getVisibility() != View.VISIBLE) {
                if (expandButton != null) {
                    expandButton.performClick();
                }
            }
        } else {
            reloadPendingTiles();
        }
    }

    @Override
    public void purchasedMapTilesFailed(PurchasedMapTilesFetcher fetcher, com.briririx.connect.errorhandling.Error error) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        if (detailsView != null && detailsView.getVisibility() == View.VISIBLE) {
            if (expandButton != null) {
                expandButton.performClick();
            }
        }
        // After the error message, updateProgress recomputes the bar from the tiles already
        // pending.
        UIUtils.showMessage(R.string.generalError, activityRef.get());

        updateProgress();
    }

    public void handleRefreshMapTiles(NSNotification notification) {
        fetchPreviousPurchasesButtonTapped();
    }

    /**
     * Unlike handleRefreshMapTiles, this also clears all tiles and resets MapTileDataManager
     * before fetching again.
     */
    public void handleReloadMapTiles(NSNotification notification) {
        MapTileManager.instance().removeAllMapTiles();
        MapTileDataManager.instance().reset();

        fetchPreviousPurchasesButtonTapped();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {

    }
}
