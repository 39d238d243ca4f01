/*
 * Point of interest for a hunt report entry, holding an optional report, report event and event
 * type next to a fixed location. It keeps its own type and location fields and overrides
 * getLocation and getPoIType to return them, instead of storing them through the base class.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.location.Location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;

public final class HuntReportPoI extends PoI {

    @Nullable
    private HuntReport huntReport;

    @Nullable
    private HuntReportEvent huntReportEvent;

    @NotNull
    private final PoIType poiType;

    @Nullable
    private final Location poiLocation;

    @Nullable
    private HuntReportEventType reportType;

    /**
     * The location is fixed at construction and may be null, and each instance gets its own new
     * HuntReportPoIType.
     */
    public HuntReportPoI(@Nullable Location location) {
        super();
        poiLocation = location;
        this.poiType = new HuntReportPoIType();
    }

    @Nullable
    public final HuntReport getHuntReport() {
        return this.huntReport;
    }

    @Nullable
    public final HuntReportEvent getHuntReportEvent() {
        return this.huntReportEvent;
    }

    @Nullable
    @Override
    public Location getLocation() {
        return this.poiLocation;
    }

    @NotNull
    @Override
    public PoIType getPoIType() {
        return this.poiType;
    }

    /**
     * Returns the same object as getPoIType.
     */
    @NotNull
    public final PoIType getPoiType() {
        return this.poiType;
    }

    @Nullable
    public final HuntReportEventType getReportType() {
        return this.reportType;
    }

    public final void setHuntReport(@Nullable HuntReport huntReport) {
        this.huntReport = huntReport;
    }

    public final void setHuntReportEvent(@Nullable HuntReportEvent huntReportEvent) {
        this.huntReportEvent = huntReportEvent;
    }

    public final void setReportType(@Nullable HuntReportEventType huntReportEventType) {
        this.reportType = huntReportEventType;
    }
}
