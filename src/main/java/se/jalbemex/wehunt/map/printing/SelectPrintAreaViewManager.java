/*
 * Lets the user choose a rectangle of the map, shown by a frame view, and stores its corner
 * coordinates in a PrintArea. It then turns the framed map into a PNG and a PDF that opens in a
 * viewer. proceedToGeneratePrintPreview picks one of two paths: a tiled path that pans and zooms
 * the camera through a chain of MoveMapRunnable steps and pastes six zoomed-in snapshots into a
 * bitmap twice the map size, or a simple path that takes one screen-sized snapshot. Both paths
 * draw into the shared snapshotBitmap on the background thread made by init, crop it to the frame,
 * write "screen.png" and post startPdfGeneration to the main looper. init must therefore run
 * before any preview. A progress bar with a self-reposting ticker, started by beginProgress and
 * stopped by endProgress, covers the whole run while visible menu items are disabled.
 */
package se.jalbemex.wehunt.map.printing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.map.IHuntMap;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.map.printing.model.PrintArea;

/**
 * Acts as the delegate of the print details view; the static current always points at the most
 * recently constructed instance, which other code reaches through getCurrentPrintAreaViewManager.
 */
public class SelectPrintAreaViewManager implements PrintDetailsFragment.PrintDetailsFragmentDelegate {
    /**
     * Map view width in pixels above which proceedToGeneratePrintPreview takes the single-snapshot
     * path instead of the tiled double-resolution path.
     */
    public static final int MAX_PRINT_WIDTH = 1440;
    /**
     * Progress units per stage; the bar's max is stages times this, so beginProgress(8) gives 160
     * and setProgressStage(3) jumps the bar to 60.
     */
    public static final int PROGRESS_PER_STAGE = 20;
    /**
     * With 20 units per stage, a stage fills in 20 ticks, about 4 seconds, unless a stage change
     * arrives first.
     */
    public static final int PROGRESS_TICK_MS = 200;
    /**
     * Set by each constructor call and never cleared here, so it refers to the last instance
     * built.
     */
    public static SelectPrintAreaViewManager current = null;
    public final WehuntMapFragment wehuntFragment;
    public final RelativeLayout containerLayout;
    public final RelativeLayout panelLayout;
    public final Button selectButton;
    public final Button saveButton;
    public final Button focusButton;
    public final RelativeLayout progressLayout;
    public final ProgressBar progressBar;
    public final View printView;
    /**
     * Target of all snapshot drawing; it is written on the background thread and set to null after
     * cropping, so each preview must create it again, as startPrintPreview and
     * proceedToGenerateSimplePrintPreview do.
     */
    public Bitmap snapshotBitmap;
    public Canvas snapshotCanvas;
    protected PrintAreaListFragment mPrintAreaListFragment;
    public PrintArea selectedArea;
    public SupportMapFragment mapFragment;
    /**
     * Camera moves, the next links of the chain and UI updates are posted through this main-looper
     * handler.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler on snapshotThread; it stays null until init is called.
     */
    public Handler backgroundHandler;
    public HandlerThread snapshotThread;
    public PrintingManager.PaperFormat paperFormat;
    public boolean fitToPage;
    /**
     * Bound to the looper of the thread that constructs this object; it carries progressTicker.
     */
    public final Handler progressHandler = new Handler();
    /**
     * Index of the current stage; tickProgress lets the bar creep only up to the end of this
     * stage.
     */
    public int progressStage = 0;
    /**
     * Reposts itself every PROGRESS_TICK_MS, so it keeps running until endProgress removes it.
     */
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            tickProgress();
            progressHandler.postDelayed(this, PROGRESS_TICK_MS);
        }
    };

    /**
     * Looks up the panel, buttons, frame and progress views under the given root, and hides the
     * panel, the save and focus buttons and the progress layout until they are needed.
     */
    public SelectPrintAreaViewManager(WehuntMapFragment wehuntFragment, View view) {
        current = this;
        this.wehuntFragment = wehuntFragment;
        containerLayout = (RelativeLayout) view.findViewById(R.id.print_area_container);
        panelLayout = (RelativeLayout) view.findViewById(R.id.print_area_panel);
        panelLayout.setVisibility(View.GONE);
        selectButton = (Button) view.findViewById(R.id.print_area_select_button);
        saveButton = (Button) view.findViewById(R.id.print_area_save_button);
        saveButton.setVisibility(View.GONE);
        focusButton = (Button) view.findViewById(R.id.print_area_focus_button);
        focusButton.setVisibility(View.GONE);
        printView = view.findViewById(R.id.print_area_frame);
        // Opens the list of saved print areas only when the active group is a HuntAreaGroup; for
        // any other group the tap does nothing.
        selectButton.setOnClickListener(v -> {
            HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
            if (activeGroup instanceof HuntAreaGroup) {
                mPrintAreaListFragment = PrintAreaListFragment.newInstance(((HuntAreaGroup) activeGroup).getEntityId());
                mPrintAreaListFragment.show(wehuntFragment.getChildFragmentManager(), R.id.print_area_list_dialog);
                wehuntFragment.setMarkerState(IHuntMap.MapMarkerState.MARKER_STATE_PRINTING_SELECT_AREA);
            }
        });
        // Stores the map region under the frame as the selected area's new corners and persists
        // it, then disables save and focus until the camera moves again.
        saveButton.setOnClickListener(v -> {
            if (selectedArea != null) {
                updateAreaFromView(selectedArea, true);
                scheduleButtonDisable();
            }
        });
        // Moves the camera back so the selected area fills the frame.
        focusButton.setOnClickListener(v -> {
            if (selectedArea != null) {
                moveCameraToArea(selectedArea);
                scheduleButtonDisable();
            }
        });
        progressLayout = (RelativeLayout) view.findViewById(R.id.print_area_progress_layout);
        progressLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.print_area_progress_bar);
    }

    /**
     * Returns the most recently constructed instance, or null if none has been built.
     */
    public static SelectPrintAreaViewManager getCurrentPrintAreaViewManager() {
        return current;
    }

    /**
     * Logs when the directory is missing and cannot be made, but still returns the File, so
     * callers cannot assume it exists.
     */
    public final File getOrCreateDirectory(Context applicationContext, String dirName) {
        // Directory inside the app's external downloads directory.
        File dir = new File(applicationContext.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            HLog.e("WehuntMapFragment", "Directory not created");
        }
        return dir;
    }

    /**
     * Dialog callback used after a failed PDF generation; closing the message hides the panel.
     */
    public final void onCancelDialog(DialogInterface dialog, int which) {
        hideSelectPrintAreaView();
    }

    /**
     * Converts the frame's on-screen corners to map coordinates through the current projection and
     * writes them into the area. It does nothing for a null area and persists only when save is
     * true.
     */
    public final void updateAreaFromView(PrintArea area, boolean save) {
        if (area == null) {
            return;
        }

        Rect printViewCoords = new Rect();
        Point dxdy = new Point();
        Rect containerViewOffset = new Rect();
        // Global rects are in window coordinates, while the projection expects coordinates
        // relative to the map container.
        printView.getGlobalVisibleRect(printViewCoords, dxdy);
        containerLayout.getGlobalVisibleRect(containerViewOffset, null);

        int upperLeftX = printViewCoords.left;
        // Only the container's vertical offset is removed; x is taken as is. For example, a frame
        // top of 300 and a container top of 200 give a map y of 100.
        int upperLeftY = printViewCoords.top - containerViewOffset.top;
        int lowerRightX = printViewCoords.right;
        int lowerRightY = printViewCoords.bottom - containerViewOffset.top;

        // The projection reflects the current camera, so the result depends on where the map is at
        // the moment of the call.
        Projection proj = wehuntFragment.getMap().getProjection();
        LatLng upperLeftCoordinate = proj.fromScreenLocation(new Point(upperLeftX, upperLeftY));
        LatLng lowerRightCoordinate = proj.fromScreenLocation(new Point(lowerRightX, lowerRightY));

        // Corner locations
        Location upperLeftLocation;
        // Created with an empty provider name; only latitude and longitude are set.
        upperLeftLocation = new Location("");
        Location lowerRightLocation;
        lowerRightLocation = new Location("");

        upperLeftLocation.setLatitude(upperLeftCoordinate.latitude);
        upperLeftLocation.setLongitude(upperLeftCoordinate.longitude);

        lowerRightLocation.setLatitude(lowerRightCoordinate.latitude);
        lowerRightLocation.setLongitude(lowerRightCoordinate.longitude);

        area.setUpperLeftCornerLocation(upperLeftLocation);
        area.setLowerRightCornerLocation(lowerRightLocation);

        if (save) {
            area.save(null, null);
        }
    }

    /**
     * Delegate entry that starts the tiled preview with the measured map size.
     */
    public final void delegatePrintPreview(PrintArea area, PrintingManager.PaperFormat paperFormat, boolean fitToPage, int width, int height) {

        SelectPrintAreaViewManager.this.startPrintPreview(area, paperFormat, fitToPage, width, height);
    }

    public final void delegateProceedPrintPreview(PrintArea area, PrintingManager.PaperFormat paperFormat, boolean fitToPage) {
        proceedToGeneratePrintPreview(area, paperFormat, fitToPage);
    }

    /**
     * Delegate entry for the single-snapshot preview.
     */
    public final void delegateSimplePrintPreview(PrintArea selectedArea, PrintingManager.PaperFormat paperFormat, boolean fitToPage) {
        proceedToGenerateSimplePrintPreview(selectedArea, paperFormat, fitToPage);
    }

    /**
     * This and restartPdfGenerationNow start the same generation; neither resets any state first.
     */
    public final void startPdfGenerationNow() {
        startPdfGeneration();
    }

    public final void restartPdfGenerationNow() {
        startPdfGeneration();
    }

    /**
     * Shows the bar sized for the given number of stages, resets it to stage 0 and starts the
     * ticker.
     */
    public final void beginProgress(int totalStages) {
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setMax(totalStages * PROGRESS_PER_STAGE);
        progressBar.setProgress(0);
        progressStage = 0;
        progressHandler.postDelayed(progressTicker, PROGRESS_TICK_MS);
        // Disable the menu
        final Menu menu = wehuntFragment.getMenu();
        // Only visible items are disabled, and endProgress re-enables only visible ones, so hidden
        // items keep their own enabled state.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    menu.getItem(i).setEnabled(false);
                }
            }
        }
    }

    /**
     * Hides and resets the bar and stops the ticker; every beginProgress needs a matching call
     * here, or the ticker keeps reposting.
     */
    public final void endProgress() {
        progressLayout.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressHandler.removeCallbacks(progressTicker);
        // Re-enable the menu
        final Menu menu = wehuntFragment.getMenu();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    menu.getItem(i).setEnabled(true);
                }
            }
        }
    }

    /**
     * Restores the POI scale and loads the active group's members. In the load callback it creates
     * the PDF for the selected area, or for the frame's current area when none is selected, and
     * then opens the viewer.
     */
    public final void startPdfGeneration() {
        // Undoes the POI rescaling that proceedToGeneratePrintPreview applied before the snapshots
        // were taken.
        NSNotificationCenter.defaultCenter().postNotification("rescalePois", new Double(1.0));

        try {
            HCGroup huntGroup = HuntDataManager.sharedInstance().getActiveGroup();
            // Members load with background execution allowed and high network priority; the PDF is
            // built from the member set handed to the callback.
            huntGroup.loadMembersWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (group, membersSet, error) -> {
                // With no selected area, a temporary PrintArea is filled from the frame without
                // being saved.
                PrintArea area = selectedArea;
                if (area == null) {
                    area = new PrintArea();
                    updateAreaFromView(area, false);
                }
                // The portrait flag comes from the fragment's current configuration at the moment
                // the callback runs.
                PrintingManager.instance().proceedToCreatePDF(area, wehuntFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT, paperFormat, fitToPage, membersSet);
                // UI work is posted to mainHandler so that it runs on the main looper whichever
                // thread delivers the callback.
                mainHandler.post(() -> setProgressStage(6));
                // The viewer opens 400 ms later. Its file name is the group name, plus a space and
                // the area name when the selected area has one, plus ".pdf"; for example, group
                // "North" with area "Bog" gives "North Bog.pdf".
                mainHandler.postDelayed(() -> {
                    Intent intent = new Intent(wehuntFragment.getActivity(), PDFViewer.class);
                    StringBuilder name = new StringBuilder(huntGroup.getName(WeHuntApplication.getContext()));
                    if (selectedArea != null && selectedArea.getName() != null) {
                        name.append(" ").append(selectedArea.getName());
                    }
                    intent.putExtra("fileName", name.append(".pdf").toString());
                    intent.putExtra("paperFormat", paperFormat.name());
                    wehuntFragment.startActivity(intent);
                    endProgress();
                }, 400);
            });
        } catch (Exception e) {
            // Catches exceptions thrown while starting the member load, such as one from a null
            // active group; progress ends and closing the message hides the panel.
            endProgress();
            UIUtils.showMessage("Ett fel uppstod vid generering av utskrift. Vänligen försök igen.", wehuntFragment.getActivity(), this::onCancelDialog);
        }
    }

    /**
     * Tiled preview: records the area, format and fit flag, refreshes the area's corners from the
     * frame, and starts a camera chain that captures the map as six tiles one zoom level in.
     */
    public final void startPrintPreview(PrintArea printArea, PrintingManager.PaperFormat paperFormat, boolean fitToPage, final int width, final int height) {
        // Eight stages; the snapshot steps move the bar through stages 1 to 6 and the PDF callback
        // sets 6 again.
        beginProgress(8);
        selectedArea = printArea;
        this.paperFormat = paperFormat;
        this.fitToPage = fitToPage;
        updateAreaFromView(selectedArea, false);

        HLog.d("Print", "MapWidth: " + width);
        HLog.d("Print", "MapHeight: " + height);

        Rect printViewCoords = new Rect();
        Rect containerViewOffset = new Rect();
        Point dxdy = new Point();
        printView.getGlobalVisibleRect(printViewCoords, dxdy);
        containerLayout.getGlobalVisibleRect(containerViewOffset, null);

        HLog.d("Print", "PrintView.Left=" + printViewCoords.left);
        HLog.d("Print", "PrintView.Right=" + printViewCoords.right);
        HLog.d("Print", "PrintView.dx=" + dxdy.x);
        HLog.d("Print", "PrintView.dy=" + dxdy.y);

        // Twice the map size in each dimension, because each tile is taken one zoom level in and
        // pasted at map size. For a 1000x1600 map view the bitmap is 2000x3200 ARGB, about 25.6
        // MB.
        snapshotBitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
        snapshotCanvas = new Canvas(snapshotBitmap);

        // Pixel scrolls, each applied at the original zoom and relative to the previous centre.
        // Starting at the view centre (w/2, h/2), they move it to (w/4, h/4), (3w/4, h/4), (3w/4,
        // h/2), (w/4, h/2), (3w/4, 3h/4), (w/4, 3h/4) and back to (w/2, h/2). Zoomed in one level,
        // each of the first six centres shows a half-width, half-height window around it.
        Point[] offsets = new Point[]{
                new Point(-width / 4, -height / 4),
                new Point(width / 2, 0),
                new Point(0, height / 4),
                new Point(-width / 2, 0),
                new Point(width / 2, height / 4),
                new Point(-width / 2, 0),
                new Point(width / 4, -height / 4)
        };
        CameraUpdate zoomInUpdate = CameraUpdateFactory.zoomIn();
        CameraUpdate zoomOutUpdate = CameraUpdateFactory.zoomOut();
        // Each link group scrolls and waits 1.5 s, zooms in and waits 5 s, snapshots tile n, then
        // zooms out and waits 0.5 s before the next scroll. The last link scrolls back to the
        // start and, having no successor, schedules captureHighResSnapshot on the background
        // thread.
        MoveMapRunnable moveQuarterBack = new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[0].x, offsets[0].y), 0, 1500L,
                new MoveMapRunnable(zoomInUpdate, 0, 5000L,
                        new MoveMapRunnable(null, 1, 2000L,
                                new MoveMapRunnable(zoomOutUpdate, 0, 500L,
                                        new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[1].x, offsets[1].y), 0, 1500L,
                                                new MoveMapRunnable(zoomInUpdate, 0, 5000L,
                                                        new MoveMapRunnable(null, 2, 2000L,
                                                                new MoveMapRunnable(zoomOutUpdate, 0, 500L,
                                                                        new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[2].x, offsets[2].y), 0, 1500L,
                                                                                new MoveMapRunnable(zoomInUpdate, 0, 5000L,
                                                                                        new MoveMapRunnable(null, 3, 2000L,
                                                                                                new MoveMapRunnable(zoomOutUpdate, 0, 500L,
                                                                                                        new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[3].x, offsets[3].y), 0, 1500L,
                                                                                                                new MoveMapRunnable(zoomInUpdate, 0, 5000L,
                                                                                                                        new MoveMapRunnable(null, 4, 2000L,
                                                                                                                                new MoveMapRunnable(zoomOutUpdate, 0, 500L,
                                                                                                                                        new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[4].x, offsets[4].y), 0, 1500L,
                                                                                                                                                new MoveMapRunnable(zoomInUpdate, 0, 5000L,
                                                                                                                                                        new MoveMapRunnable(null, 5, 2000L,
                                                                                                                                                                new MoveMapRunnable(zoomOutUpdate, 0, 500L,
                                                                                                                                                                        new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[5].x, offsets[5].y), 0, 1500L,
                                                                                                                                                                                new MoveMapRunnable(zoomInUpdate, 0, 5000L,
                                                                                                                                                                                        new MoveMapRunnable(null, 6, 2000L,
                                                                                                                                                                                                new MoveMapRunnable(zoomOutUpdate, 0, 500L,
                                                                                                                                                                                                        new MoveMapRunnable(CameraUpdateFactory.scrollBy(offsets[6].x, offsets[6].y), 0, 1500L, null)))))))))))))))))))))))));

        // Every camera move runs on the main looper; only the pasting, cropping and saving of
        // tiles happens on the background thread.
        mainHandler.postDelayed(moveQuarterBack, 50);
    }

    /**
     * Takes one map snapshot and pastes it into snapshotCanvas at the tile's slot. The next chain
     * step is posted only after the drawing finishes, so the next camera move never starts during
     * a paste.
     */
    public final void requestSnapshot(final int quarter, final MoveMapRunnable nextCommand) {
        wehuntFragment.getMap().snapshot(mapBitmap -> {

            float dx;
            float dy;
            // Offsets are in snapshot pixels: a tile shows half the view's width and height at
            // double scale, so one map width in the canvas equals half a view width on screen. For
            // a 1000x1600 map, tile 3 goes at (1000, 800) and covers canvas rows 800 to 2400,
            // overlapping tiles 2 and 5; tiles drawn later cover earlier ones.
            switch (quarter) {
                case 2: // Top right
                    dx = mapBitmap.getWidth();
                    dy = 0;
                    break;
                case 3: // Middle right
                    dx = mapBitmap.getWidth();
                    dy = mapBitmap.getHeight() / 2;
                    break;
                case 4: // Middle left
                    dx = 0;
                    dy = mapBitmap.getHeight() / 2;
                    break;
                case 5: // Bottom right
                    dx = mapBitmap.getWidth();
                    dy = mapBitmap.getHeight();
                    break;
                case 6: // Bottom left
                    dx = 0;
                    dy = mapBitmap.getHeight();
                    break;
                // Any unknown quarter value falls back to the top-left slot.
                case 1: // Top left
                default:
                    dx = 0;
                    dy = 0;
                    break;
            }

            final float finalDx = dx;
            final float finalDy = dy;
            // Drawing runs on snapshotThread, which keeps the main looper free while the tile is
            // pasted.
            backgroundHandler.post(() -> {
                snapshotCanvas.drawBitmap(mapBitmap, finalDx, finalDy, new Paint());
                if (nextCommand != null) {
                    mainHandler.post(nextCommand);
                }
            });
        });
    }

    /**
     * Single-snapshot variant: draws one screen-sized snapshot at the origin, then crops and saves
     * it on the background thread.
     */
    public final void requestFullSnapshot() {
        wehuntFragment.getMap().snapshot(mapBitmap -> backgroundHandler.post(() -> {
            snapshotCanvas.drawBitmap(mapBitmap, 0, 0, new Paint());
            captureSnapshot();
        }));
    }

    /**
     * Runs on snapshotThread at the end of the tiled chain. It crops the double-size bitmap to the
     * frame, writes it as "screen.png" in app-private storage, frees both bitmaps and posts
     * startPdfGeneration to the main looper.
     */
    public final void captureHighResSnapshot() {
        OutputStream fOut = null;

        Rect printViewCoords = new Rect();
        Point dxdy = new Point();
        Rect containerViewOffset = new Rect();
        printView.getGlobalVisibleRect(printViewCoords, dxdy);
        containerLayout.getGlobalVisibleRect(containerViewOffset, null);

        int leftX = printViewCoords.left;
        int topY = printViewCoords.top - containerViewOffset.top;
        int rightX = printViewCoords.right;
        int bottomY = printViewCoords.bottom - containerViewOffset.top;

        HLog.d("Print", "Snapshot.width=" + snapshotBitmap.getWidth());
        HLog.d("Print", "Snapshot.height=" + snapshotBitmap.getHeight());
        HLog.d("Print", "PrintView.Left=" + leftX);
        HLog.d("Print", "PrintView.Right=" + rightX);
        HLog.d("Print", "PrintView.Top=" + topY);
        HLog.d("Print", "PrintView.Bottom=" + bottomY);
        HLog.d("Print", "PrintView.dx=" + dxdy.x);
        HLog.d("Print", "PrintView.dy=" + dxdy.y);

        // Frame coordinates are doubled to match the bitmap; a frame from (100, 200) to (700,
        // 1000) becomes a 1200x1600 crop that starts at (200, 400).
        Bitmap croppedWall = Bitmap.createBitmap(snapshotBitmap, leftX * 2, topY * 2, (rightX - leftX) * 2, (bottomY - topY) * 2);
        try {
            // MODE_PRIVATE replaces any earlier file with the same name.
            fOut = WeHuntApplication.getContext().openFileOutput("screen.png", Context.MODE_PRIVATE);
            HLog.d("Print", "Compress: " + croppedWall.compress(Bitmap.CompressFormat.PNG, 100, fOut));
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
            }
        }

        // After this, snapshotBitmap and snapshotCanvas must not be used until a new preview
        // creates them.
        croppedWall.recycle();
        snapshotBitmap.recycle();
        snapshotBitmap = null;
        snapshotCanvas = null;

        // PDF generation moves back to the main looper because it works with views and the menu.
        new Handler(Looper.getMainLooper()).post(this::startPdfGeneration);
    }

    /**
     * Crop-and-save step for the single-size bitmap of the simple path, so frame coordinates are
     * used without scaling.
     */
    public final void captureSnapshot() {
        OutputStream fOut = null;

        Rect printViewCoords = new Rect();
        Point dxdy = new Point();
        Rect containerViewOffset = new Rect();
        printView.getGlobalVisibleRect(printViewCoords, dxdy);
        containerLayout.getGlobalVisibleRect(containerViewOffset, null);

        int leftX = printViewCoords.left;
        int topY = printViewCoords.top - containerViewOffset.top;
        int rightX = printViewCoords.right;
        int bottomY = printViewCoords.bottom - containerViewOffset.top;

        HLog.d("Print", "Snapshot.width=" + snapshotBitmap.getWidth());
        HLog.d("Print", "Snapshot.height=" + snapshotBitmap.getHeight());
        HLog.d("Print", "PrintView.Left=" + leftX);
        HLog.d("Print", "PrintView.Right=" + rightX);
        HLog.d("Print", "PrintView.Top=" + topY);
        HLog.d("Print", "PrintView.Bottom=" + bottomY);
        HLog.d("Print", "PrintView.dx=" + dxdy.x);
        HLog.d("Print", "PrintView.dy=" + dxdy.y);

        // A frame from (100, 200) to (700, 1000) gives a 600x800 crop that starts at (100, 200).
        Bitmap croppedWall = Bitmap.createBitmap(snapshotBitmap, leftX, topY, (rightX - leftX), (bottomY - topY));
        try {
            fOut = WeHuntApplication.getContext().openFileOutput("screen.png", Context.MODE_PRIVATE);
            HLog.d("Print", "Compress: " + croppedWall.compress(Bitmap.CompressFormat.PNG, 100, fOut));
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
            }
        }

        croppedWall.recycle();
        snapshotBitmap.recycle();
        snapshotBitmap = null;
        snapshotCanvas = null;

        // Returns to the main looper, as the tiled path does.
        new Handler(Looper.getMainLooper()).post(this::startPdfGeneration);
    }

    /**
     * Jumps the bar to the start of the given stage; the ticker then creeps within that stage.
     */
    public final void setProgressStage(int stage) {
        progressBar.setProgress(stage * PROGRESS_PER_STAGE);
        progressStage = stage;
    }

    /**
     * Adds one unit per tick but stops at the end of the current stage; at stage 2, for example,
     * the bar stalls at 60 until setProgressStage moves it on.
     */
    public final void tickProgress() {
        int max = (progressStage + 1) * PROGRESS_PER_STAGE;
        if (progressBar.getProgress() < max) {
            progressBar.setProgress(progressBar.getProgress() + 1);
        }
    }

    /**
     * Forwards the cancel to the map fragment when one is set.
     */
    @Override
    public void cancelPrintDetailsView() {
        if (wehuntFragment != null) {
            wehuntFragment.cancelPrintDetailsView();
        }
    }

    /**
     * Closes the list dialog if the select button has opened one.
     */
    public void closeSelectPrintingAreaView() {
        if (mPrintAreaListFragment != null) {
            mPrintAreaListFragment.dismiss();
        }
    }

    /**
     * Disables save and focus after 500 ms on the calling thread's looper, so it must be called
     * from a looper thread, as the click handlers are. doOnCameraChanged turns both buttons back
     * on with a later camera change while an area is selected.
     */
    public final void scheduleButtonDisable() {
        new Handler(Looper.myLooper()).postDelayed(() -> {
            saveButton.setEnabled(false);
            focusButton.setEnabled(false);
        }, 500);
    }

    /**
     * Fits the camera to the area's stored corners in a box the size of the frame, with no
     * padding. It returns without moving when either corner is missing.
     */
    public final void moveCameraToArea(PrintArea selectedArea) {
        if ((selectedArea.getUpperLeftCornerLocation() == null) || (selectedArea.getLowerRightCornerLocation() == null)) {
            return;
        }
        // LatLngBounds takes southwest, then northeast. The lower-right latitude with the
        // upper-left longitude gives the southwest corner; the upper-left latitude with the
        // lower-right longitude gives the northeast.
        LatLngBounds llBounds = new LatLngBounds(new LatLng(selectedArea.getLowerRightCornerLocation().getLatitude(), selectedArea.getUpperLeftCornerLocation().getLongitude()), new LatLng(selectedArea.getUpperLeftCornerLocation().getLatitude(), selectedArea.getLowerRightCornerLocation().getLongitude()));

        Rect printViewCoords = new Rect();
        Point dxdy = new Point();
        Rect containerViewOffset = new Rect();
        containerLayout.getGlobalVisibleRect(containerViewOffset, null);
        printView.getGlobalVisibleRect(printViewCoords, dxdy);
        // Only the frame's width and height are used, so the bounds fit a box of the frame's size
        // centred on the map view.
        wehuntFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(llBounds, printViewCoords.width(), printViewCoords.height(), 0));
    }

    /**
     * Stops the snapshot thread. backgroundHandler still points at the quit looper afterwards, so
     * init must run again before another preview.
     */
    public void destroy() {
        if ((snapshotThread != null) && (snapshotThread.isAlive())) {
            snapshotThread.quit();
            snapshotThread = null;
        }
    }

    /**
     * Called on camera changes; it re-enables save and focus while an area is selected.
     */
    public void doOnCameraChanged(CameraPosition position) {
        if (selectedArea != null) {
            saveButton.setEnabled(true);
            focusButton.setEnabled(true);
        }
    }

    public PrintArea getSelectedPrintArea() {
        return selectedArea;
    }

    public void hideSelectPrintAreaView() {
        panelLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps the map fragment, used to measure the map view, and starts the background thread that
     * all snapshot drawing and cropping run on.
     */
    public void init(SupportMapFragment googleMapSupportFragment) {
        mapFragment = googleMapSupportFragment;

        snapshotThread = new HandlerThread("WeHunt-UpdateSnapshotCanvasThread");
        snapshotThread.start();
        Looper looper = snapshotThread.getLooper();
        backgroundHandler = new Handler(looper);
    }

    /**
     * Entry point for a preview. It first removes any tilt, then rescales map POIs for the paper
     * format and view width, and starts the tiled or simple path 500 ms later.
     */
    @Override
    public void proceedToGeneratePrintPreview(PrintArea area, PrintingManager.PaperFormat paperFormat, boolean fitToPage) {
        // A tilted camera is replaced by one with the same bearing, target and zoom but zero tilt.
        // The method then runs again after 2 s so that it measures the untilted map.
        if (wehuntFragment.getMap().getCameraPosition().tilt != 0.0) {
            CameraUpdate zeroTiltCamera = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().bearing(wehuntFragment.getMap().getCameraPosition().bearing).tilt(0).target(wehuntFragment.getMap().getCameraPosition().target).zoom(wehuntFragment.getMap().getCameraPosition().zoom).build());
            wehuntFragment.getMap().moveCamera(zeroTiltCamera);
            mainHandler.postDelayed(() -> {
                SelectPrintAreaViewManager.this.proceedToGeneratePrintPreview(area, paperFormat, fitToPage);
            }, 2000);
        } else {
            int width = mapFragment.getView().getWidth();
            int height = mapFragment.getView().getHeight();
            // On A3 the POI scale is three quarters of the value used for other formats.
            double poiScale = 1.0;
            if (paperFormat == PrintingManager.PaperFormat.A3) {
                poiScale = 0.75;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            // Wider than 1440 px: POIs are scaled to 0.8 times the format scale (0.6 on A3) and a
            // single snapshot is taken.
            if (width > MAX_PRINT_WIDTH) {
                NSNotificationCenter.defaultCenter().postNotification("rescalePois", Double.valueOf(poiScale * 0.8));
                handler.postDelayed(() -> {
                    delegateSimplePrintPreview(area, paperFormat, fitToPage);
                }, 500);
            } else {
                // Up to 1440 px: above 1340 px the scale is 0.7 times the format scale (0.525 on
                // A3); otherwise non-A3 formats get 1.2 and A3 keeps 1.0. For example, a 1080 px
                // view with a non-A3 format uses 1.2 and the tiled path.
                double rescale = 1.0;
                if (width > 1340) {
                    rescale = poiScale * 0.7;
                } else if (paperFormat != PrintingManager.PaperFormat.A3) {
                    rescale = 1.2;
                }
                // Both branches wait 500 ms after posting the rescale before any snapshot work
                // starts.
                NSNotificationCenter.defaultCenter().postNotification("rescalePois", Double.valueOf(rescale));
                handler.postDelayed(() -> {
                    delegatePrintPreview(area, paperFormat, fitToPage, width, height);
                }, 500);
            }
        }
    }

    /**
     * Single-snapshot preview: records the same state as startPrintPreview but uses two stages and
     * one screen-sized bitmap, with no camera moves.
     */
    public void proceedToGenerateSimplePrintPreview(PrintArea area, PrintingManager.PaperFormat paperFormat, boolean fitToPage) {
        beginProgress(2);
        selectedArea = area;
        this.paperFormat = paperFormat;
        this.fitToPage = fitToPage;
        updateAreaFromView(selectedArea, false);

        final int width = mapFragment.getView().getWidth();
        final int height = mapFragment.getView().getHeight();

        HLog.d("Print", "MapWidth: " + width);
        HLog.d("Print", "MapHeight: " + height);

        Rect printViewCoords = new Rect();
        Rect containerViewOffset = new Rect();
        Point dxdy = new Point();
        printView.getGlobalVisibleRect(printViewCoords, dxdy);
        containerLayout.getGlobalVisibleRect(containerViewOffset, null);

        HLog.d("Print", "PrintView.Left=" + printViewCoords.left);
        HLog.d("Print", "PrintView.Right=" + printViewCoords.right);
        HLog.d("Print", "PrintView.dx=" + dxdy.x);
        HLog.d("Print", "PrintView.dy=" + dxdy.y);

        // Map size at 1x; captureSnapshot crops it without scaling.
        snapshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        snapshotCanvas = new Canvas(snapshotBitmap);

        requestFullSnapshot();
    }

    /**
     * Switches the marker state from area selection back to general printing once the list closes.
     */
    public void selectPrintAreaDismissed() {
        wehuntFragment.setMarkerState(IHuntMap.MapMarkerState.MARKER_STATE_PRINTING);
    }

    /**
     * A null area resets the select button text to "Ange" and hides save and focus. A non-null
     * area shows its name, reveals both buttons and moves the camera to it.
     */
    public void setPrintArea(PrintArea selectedArea) {
        this.selectedArea = selectedArea;
        if (selectedArea == null) {
            selectButton.setText("Ange");
            saveButton.setVisibility(View.GONE);
            focusButton.setVisibility(View.GONE);
        } else {
            selectButton.setText(selectedArea.getName());
            saveButton.setVisibility(View.VISIBLE);
            focusButton.setVisibility(View.VISIBLE);
            moveCameraToArea(selectedArea);
            scheduleButtonDisable();
        }
    }

    public void showPrintAreaView() {
        panelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the selected area, which may be null, with this manager as the delegate.
     */
    public void showPrintDetails(WehuntMapFragment.OnMapFragmentInteractionListener listenerCompat) {
        listenerCompat.showPrintDetailsView(selectedArea, this);
    }

    public void updatePrintingArea() {
        HCGroup huntGroup = HuntDataManager.sharedInstance().getActiveGroup();
    }

    /**
     * One link in the camera chain. A link with a camera update moves the map and schedules its
     * successor after delayMs. A link without one takes snapshot stepIndex, and its successor is
     * posted once the tile is drawn.
     */
    public class MoveMapRunnable implements Runnable {
        /**
         * Null marks a snapshot step.
         */
        public CameraUpdate cameraUpdate;
        public MoveMapRunnable nextRunnable;
        /**
         * Tile slot 1 to 6 for snapshot steps; 0 for camera steps.
         */
        public int stepIndex;
        /**
         * Wait after a camera move before the next link runs.
         */
        public final long delayMs;

        /**
         * Uses a default wait of 2.5 s.
         */
        public MoveMapRunnable(CameraUpdate cameraUpdate, int stepIndex, MoveMapRunnable nextRunnable) {
            this.cameraUpdate = cameraUpdate;
            this.nextRunnable = nextRunnable;
            this.stepIndex = stepIndex;
            this.delayMs = 2500L;
        }

        public MoveMapRunnable(CameraUpdate cameraUpdate, int stepIndex, long delayMs, MoveMapRunnable nextRunnable) {
            this.cameraUpdate = cameraUpdate;
            this.nextRunnable = nextRunnable;
            this.stepIndex = stepIndex;
            this.delayMs = delayMs;
        }

        @Override
        public void run() {
            if (cameraUpdate != null) {
                wehuntFragment.getMap().moveCamera(cameraUpdate);
                if (nextRunnable != null) {
                    mainHandler.postDelayed(nextRunnable, delayMs);
                } else {
                    // The link with no successor ends the chain by cropping and saving on
                    // snapshotThread after its wait.
                    backgroundHandler.postDelayed(() -> {
                        captureHighResSnapshot();
                    }, delayMs);
                }
            } else if (stepIndex > 0) {
                // A link with no update and stepIndex 0 does nothing, so the chain stops there.
                requestSnapshot(stepIndex, nextRunnable);
                // The bar moves to stage stepIndex as soon as the snapshot is requested.
                setProgressStage(stepIndex);
            }
        }
    }

}
