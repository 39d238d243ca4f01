/*
 * Models a 1x1 km map tile on the SWEREF99 TM grid and converts between latitude/longitude and
 * grid metres, where x is northing and y is easting. A location is projected with
 * convertToSWEREF99TMXFromLocation. mapTileSWEREF99TMRectThatContainsCoordinate then snaps it to a
 * 5x5 km block plus a kilometre offset inside that block. That rectangle becomes the tile id
 * "easting_northing_eastOffset_northOffset", which equals and hashCode rely on. mapTileWithTileId
 * and getTileIdFromResourceId turn an id, or its ".tar" resource name, back into a tile.
 * getMapTileMapRect projects the tile's corners back to latitude/longitude and caches them in
 * transient fields.
 */
package com.briririx.lmmap;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Identity is the tile id alone; the download URL and access token are mutable extras set after
 * construction.
 */
public class MapTile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction from the rectangle, and the only field that equals and hashCode
     * compare.
     */
    private final String mTileId;
    private String mDownloadUrl;
    /**
     * Used once: the download request clears it right after building the download URL, so the next
     * download fetches a new one.
     */
    private String mAccessToken;
    private final MapTileSWEREF99TMRect mMapTileSWEREF99TMRect;

    public static final String TAR_EXTENSION = ".tar";

    /**
     * Reciprocals of odd integers, used as the coefficients of the atanh Taylor series.
     */
    public static final double INVERSE_3 = (1.0 / 3.0);
    public static final double INVERSE_5 = (1.0 / 5.0);
    public static final double INVERSE_7 = (1.0 / 7.0);
    public static final double INVERSE_9 = (1.0 / 9.0);
    public static final double INVERSE_11 = (1.0 / 11.0);
    public static final double INVERSE_13 = (1.0 / 13.0);
    public static final double INVERSE_15 = (1.0 / 15.0);
    public static final double INVERSE_17 = (1.0 / 17.0);

    public static final double EQUATORIAL_RADIUS = 6378137.0;
    public static final double FLATTENING = 0.003352810681182319;
    public static final double ZONE_WIDTH_DEGREES = 15.0;
    public static final double SCALE_FACTOR = 0.9996;
    public static final double FALSE_NORTHING = 0.0;
    public static final double FALSE_EASTING = 500000.0;

    // Some fields that shouldn't be serialized, so declare trasient
    // to make Java believe they're not part of serialization
    public transient boolean mapRectCached;
    public transient MapTileMapRect mapRect;

    /**
     * Inverse hyperbolic tangent, worked out on the absolute value with the input's sign put back
     * at the end, since atanh is odd. Above 0.15 it uses the closed form 0.5*ln((1+v)/(1-v)).
     * Below that it uses the truncated series v + v^3/3 + v^5/5 + ..., keeping fewer terms as v
     * shrinks: 0.05 uses terms up to v^13 and 0.001 stops at v^5. An input of exactly 1 gives
     * infinity, and anything beyond 1 gives NaN.
     */
    public static double atanh(double value){

        double sign=1.0;
        boolean doNegate=false;

        if(value<0.0){

            sign=-1.0;
            value = -value;
            doNegate=true;
        }

        double answer;

        if(value>0.15) {

            answer=0.5*Math.log((value+1.0)/(1.0-value));
        } else {

            double sq = value*value;

            if(value>0.087){
                answer = value*(1.0+sq*(INVERSE_3+sq*(INVERSE_5+sq*(INVERSE_7+sq*(INVERSE_9+sq*(INVERSE_11+
                        sq*(INVERSE_13+sq*(INVERSE_15+sq*INVERSE_17)))))))) ;
            } else if (value>0.031){
                answer = value*(1.0+sq*(INVERSE_3+sq*(INVERSE_5+sq*(INVERSE_7+sq*(INVERSE_9+
                        sq*(INVERSE_11+sq*INVERSE_13))))));
            } else if (value>0.003) {
                answer = value*(1.0+sq*(INVERSE_3+sq*(INVERSE_5+sq*(INVERSE_7+sq*INVERSE_9))));
            } else {
                answer = value*(1.0+sq*(INVERSE_3+sq*INVERSE_5 ));
            }
        }

        if (doNegate){

            answer = answer*sign;
        }

        return answer;
    }

    /**
     * Inverse projection, from grid metres (x northing, y easting) to degrees. Both inputs are
     * scaled to unitless xi and eta and corrected by four harmonic terms each. They are then
     * turned into a conformal latitude and a longitude offset from the central meridian. Finally
     * the conformal latitude is corrected to geodetic latitude.
     */
    public static LatLng convertToCoordinateFromSWEREF99TMX(double x, double y) {

        // 6.36490216611274E06 is the scaled meridian radius of the projection.
        double xi = (x - FALSE_NORTHING) / 6.36490216611274E06;
        double eta = (y - FALSE_EASTING) / 6.36490216611274E06;

        // Every correction term reads the original xi and eta, never the running xiTick or
        // etaTick, so the four subtractions on each axis can happen in any order.
        double xiTick = xi - Math.cosh(eta * 2.0) * (Math.sin(xi * 2.0) * 0.000837732168164144);
        xiTick = xiTick - Math.cosh(eta * 4.0) * (Math.sin(xi * 4.0) * 5.905869626082731e-08);
        xiTick = xiTick - Math.cosh(eta * 6.0) * (Math.sin(xi * 6.0) * 1.6734889049883464e-10);
        xiTick = xiTick - Math.cosh(8.0 * eta) * (Math.sin(xi * 8.0) * 2.1677378055967573e-13);

        double etaTick = eta - Math.sinh(eta * 2.0) * (Math.cos(xi * 2.0) * 0.000837732168164144);
        etaTick = etaTick - Math.sinh(eta * 4.0) * (Math.cos(xi * 4.0) * 5.905869626082731e-08);
        etaTick = etaTick - Math.sinh(eta * 6.0) * (Math.cos(xi * 6.0) * 1.6734889049883464e-10);
        etaTick = etaTick - Math.sinh(8.0 * eta) * (Math.cos(xi * 8.0) * 2.1677378055967573e-13);

        double conformalLatitude = Math.asin(Math.sin(xiTick) / Math.cosh(etaTick));
        // 0.2617993877991494 is the central meridian (15 degrees) in radians.
        double longitude = Math.atan(Math.sinh(etaTick) / Math.cos(xiTick)) + 0.2617993877991494;

        // Geodetic latitude from the conformal latitude, as a series in sin^2.
        double sinLatitude = Math.sin(conformalLatitude);
        double sinCosLatitude = Math.cos(conformalLatitude) * sinLatitude;
        double series = Math.pow(sinLatitude, 2.0) * -5.314390558188795e-05 + 0.006739496761943626;
        series = Math.pow(sinLatitude, 4.0) * 5.748912755111949e-07 + series;
        double latitude = (Math.pow(sinLatitude, 6.0) * -6.820452542788346e-09 + series) * sinCosLatitude
                + conformalLatitude;

        double latitudeInDegrees = latitude * 180.0 / Math.PI;
        double longitudeInDegrees = longitude * 180.0 / Math.PI;

        return new LatLng(latitudeInDegrees, longitudeInDegrees);
    }

    /**
     * Forward projection and the inverse of convertToCoordinateFromSWEREF99TMX, from degrees to
     * metres with x the northing and y the easting. The geodetic latitude becomes a conformal
     * latitude, which is combined with the longitude offset into p and q through atan and atanh.
     * Four harmonic terms are then added, and the result is scaled by the same meridian radius and
     * false origin.
     */
    public static MapTilePoint convertToSWEREF99TMXFromLocation(double latitude, double longitude){

        // Degrees to radians, multiplying by pi/180.
        double latitudeRadians = latitude * 0.017453292519943295;

        // Conformal latitude from the geodetic latitude, as a series in sin^2.
        double sinLatitude = Math.sin(latitudeRadians);
        double sinCosLatitude = Math.cos(latitudeRadians) * sinLatitude;
        double series = Math.pow(sinLatitude, 2.0) * 3.729560211045298e-05 + 0.006694380022900787;
        series = Math.pow(sinLatitude, 4.0) * 2.5925275189740247e-07 + series;
        double conformalLatitude = latitudeRadians
                - (Math.pow(sinLatitude, 6.0) * 1.9716989472842215e-09 + series) * sinCosLatitude;

        // Longitude relative to the central meridian (15 degrees).
        double l = 0.017453292519943295 * longitude - 0.2617993877991494;

        double p = Math.atan(Math.tan(conformalLatitude) / Math.cos(l));
        // The atanh argument sin(l)*cos(conformalLatitude) reaches magnitude 1 only when l is ±90
        // degrees and the latitude is 0, where atanh diverges.
        double q = atanh(Math.sin(l) * Math.cos(conformalLatitude));

        double northing = Math.cosh(2.0 * q) * (Math.sin(p * 2.0) * 0.0008377318247344344) + p;
        northing = Math.cosh(4.0 * q) * (Math.sin(p * 4.0) * 7.608527788826163e-07) + northing;
        northing = Math.cosh(6.0 * q) * (Math.sin(p * 6.0) * 1.1976380191731534e-09) + northing;
        northing = (Math.cosh(8.0 * q) * (Math.sin(p * 8.0) * 2.4433762425103686e-12) + northing)
                * 6.36490216611274E06 + FALSE_NORTHING;

        double easting = Math.sinh(2.0 * q) * (Math.cos(p * 2.0) * 0.0008377318247344344) + q;
        easting = Math.sinh(4.0 * q) * (Math.cos(p * 4.0) * 7.608527788826163e-07) + easting;
        easting = Math.sinh(6.0 * q) * (Math.cos(p * 6.0) * 1.1976380191731534e-09) + easting;
        easting = (Math.sinh(8.0 * q) * (Math.cos(p * 8.0) * 2.4433762425103686e-12) + easting)
                * 6.36490216611274E06 + FALSE_EASTING;

        MapTilePoint point = new MapTilePoint();

        // Rounded to millimetres: a northing of 6581234.56789 becomes 6581234.568, and the easting
        // is rounded the same way.
        point.x = (Math.round(northing * 1000.0) / 1000.0);
        point.y = (Math.round(easting * 1000.0) / 1000.0);

        return point;
    }

    /**
     * Keeps everything before the first ".tar", so "670000_6580000_4_1.tar" gives
     * "670000_6580000_4_1". Returns null for a null resource id or one without ".tar".
     */
    public static String getTileIdFromResourceId(String resourceId)
    {
        String tileId = null;

        if (resourceId != null) {
            if (resourceId.contains(TAR_EXTENSION)) {
                tileId = resourceId.substring(0, resourceId.indexOf(TAR_EXTENSION));
            }
        }

        return tileId;
    }

    /**
     * Finds the 1 km tile that holds a location. On each axis the block corner is floor((v -
     * origin)/5000)*5000 + origin, and the offset is the whole kilometres from that corner, 0 to
     * 4. Example: x 6581234.5 gives block northing 6580000 with offset 1, and y 674321.0 gives
     * block easting 670000 with offset 4.
     */
    public static MapTileSWEREF99TMRect mapTileSWEREF99TMRectThatContainsCoordinate(double latitude, double longitude) {

        // Calculate what point in local SWEREF99TMX coordinate system that this coordinate resides within,
        // relative to grid of 5x5 km.
        MapTilePoint point = convertToSWEREF99TMXFromLocation(latitude, longitude);
        double pointX = point.x;
        double pointY = point.y;

        // Get the 5x5 km starting points for easting and northing.
        double tileTileY = (Math.floor((pointY-MapTileConstants.TILE_ORIGIN_Y_IN_SWEREF99)/MapTileConstants.BASE_TILE_SIZE_IN_SWEREF99)*MapTileConstants.BASE_TILE_SIZE_IN_SWEREF99)+MapTileConstants.TILE_ORIGIN_Y_IN_SWEREF99;
        double tileTileX = (Math.floor((pointX-MapTileConstants.TILE_ORIGIN_X_IN_SWEREF99)/MapTileConstants.BASE_TILE_SIZE_IN_SWEREF99)*MapTileConstants.BASE_TILE_SIZE_IN_SWEREF99)+MapTileConstants.TILE_ORIGIN_X_IN_SWEREF99;

        // Calculate the 1x1 km "offset" values, i.e. the index of the 1x1 km tile within
        // the 5x5 km "mega tile" that the original coordinate resides within.
        double offsetY = Math.floor((pointY-tileTileY) / MapTileConstants.TILE_SIZE_IN_SWEREF99);
        double offsetX = Math.floor((pointX-tileTileX) / MapTileConstants.TILE_SIZE_IN_SWEREF99);

        MapTileSWEREF99TMRect mapTileSWEREF99TMRect = new MapTileSWEREF99TMRect();

        // Y values fill the easting fields and X values the northing fields, because X is the
        // northing here.
        mapTileSWEREF99TMRect.leftEasting = (int) tileTileY;
        mapTileSWEREF99TMRect.bottomNorthing = (int) tileTileX;
        mapTileSWEREF99TMRect.eastOffsetKilometers = (int) offsetY;
        mapTileSWEREF99TMRect.northOffsetKilometers = (int) offsetX;

        return mapTileSWEREF99TMRect;
    }

    /**
     * Parses the four underscore-separated integers written by buildTileId back into a rectangle.
     * Returns null for null input, a part count other than four, or any part that is not an
     * integer.
     */
    public static MapTile mapTileWithTileId(String tileId) {
        if (tileId == null) {
            return null;
        }

        // Split the key into its components.
        String[] components = tileId.split("_");

        if (components.length != 4) {
            return null;
        }

        MapTileSWEREF99TMRect rect = new MapTileSWEREF99TMRect();

        try {
            rect.leftEasting = Integer.parseInt(components[0]);
            rect.bottomNorthing = Integer.parseInt(components[1]);
            rect.eastOffsetKilometers = Integer.parseInt(components[2]);
            rect.northOffsetKilometers = Integer.parseInt(components[3]);
        }
        catch (NumberFormatException e) {
            return null;
        }

        return new MapTile(rect);
    }

    /**
     * The rectangle is kept by reference, so later changes to its public fields move
     * getMapTileMapRect's corners but leave the id already built unchanged. A null rectangle
     * throws in buildTileId.
     */
    public MapTile(MapTileSWEREF99TMRect mapTileSWEREF99TMRect) {
        mMapTileSWEREF99TMRect = mapTileSWEREF99TMRect;
        mTileId = buildTileId(mapTileSWEREF99TMRect);
    }

    /**
     * Field order is easting, northing, east offset, north offset, the same order
     * mapTileWithTileId parses, e.g. 670000_6580000_4_1.
     */
    public final String buildTileId(MapTileSWEREF99TMRect mapTileSWEREF99TMRect) {
        return String.format("%d_%d_%d_%d",
                mapTileSWEREF99TMRect.leftEasting,
                mapTileSWEREF99TMRect.bottomNorthing,
                mapTileSWEREF99TMRect.eastOffsetKilometers,
                mapTileSWEREF99TMRect.northOffsetKilometers);
    }

    /**
     * Two tiles are equal when their ids match, whatever their URL, token or cached corners.
     * hashCode hashes the same id, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        MapTile other = (MapTile) o;
        if (mTileId == null) {
            if (other.mTileId != null) {
                return false;
            }
        } else if (!mTileId.equals(other.mTileId)) {
            return false;
        }
        return true;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * Corners are worked out once and then reused. After deserialization the transient flag reads
     * false, so they are worked out again. leftX and rightX are northings 1000 m apart, and
     * bottomY is an easting. Example: north corner 6580000 with offset 1 spans northings 6581000
     * to 6582000, and east corner 670000 with offset 4 spans eastings 674000 to 675000.
     */
    public MapTileMapRect getMapTileMapRect() {
        if (mapRectCached) {
            return mapRect;
        }

        int leftX = (mMapTileSWEREF99TMRect.bottomNorthing + mMapTileSWEREF99TMRect.northOffsetKilometers * MapTileConstants.TILE_SIZE_IN_SWEREF99);
        int rightX = (leftX + MapTileConstants.TILE_SIZE_IN_SWEREF99);
        int bottomY = (mMapTileSWEREF99TMRect.leftEasting + mMapTileSWEREF99TMRect.eastOffsetKilometers * MapTileConstants.TILE_SIZE_IN_SWEREF99);

        LatLng bottomLeftMapPoint = convertToCoordinateFromSWEREF99TMX(leftX, bottomY);

        // The larger northing paired with the smaller easting is stored as the top-left corner.
        LatLng topLeftMapPoint = convertToCoordinateFromSWEREF99TMX(rightX, bottomY);

        LatLng topRightMapPoint = convertToCoordinateFromSWEREF99TMX(rightX, bottomY + MapTileConstants.TILE_SIZE_IN_SWEREF99);

        LatLng bottomRightMapPoint = convertToCoordinateFromSWEREF99TMX(leftX, bottomY + MapTileConstants.TILE_SIZE_IN_SWEREF99);

        mapRect = new MapTileMapRect();
        mapRect.topLeftMapPoint = topLeftMapPoint;
        mapRect.topRightMapPoint = topRightMapPoint;
        mapRect.bottomRightMapPoint = bottomRightMapPoint;
        mapRect.bottomLeftMapPoint = bottomLeftMapPoint;

        mapRectCached = true;

        return mapRect;
    }

    public MapTileSWEREF99TMRect getMapTileSWEREF99TMRect() {
        return mMapTileSWEREF99TMRect;
    }

    public String getResourceId(){
        return getTileId() + TAR_EXTENSION;
    }

    public String getTileId() {
        return mTileId;
    }

    /**
     * Built from the id only, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTileId == null) ? 0 : mTileId.hashCode());
        return result;
    }

    /**
     * Grid rectangle of one tile: the lower-left corner of its 5 km block in metres, plus
     * whole-kilometre offsets inside that block.
     */
    public static class MapTileSWEREF99TMRect implements Serializable {
        private static final long serialVersionUID = 1L;

        public int leftEasting;
        public int bottomNorthing;
        public int eastOffsetKilometers;
        public int northOffsetKilometers;
    }

    /**
     * Compares all four fields directly rather than the id; a null rect throws
     * NullPointerException.
     */
    public boolean isTileForMapTileRect(MapTileSWEREF99TMRect rect) {
        if (mMapTileSWEREF99TMRect.bottomNorthing == rect.bottomNorthing &&
                mMapTileSWEREF99TMRect.leftEasting == rect.leftEasting &&
                mMapTileSWEREF99TMRect.northOffsetKilometers == rect.northOffsetKilometers &&
                mMapTileSWEREF99TMRect.eastOffsetKilometers == rect.eastOffsetKilometers) {
            return true;
        } else {
            return false;
        }
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    /**
     * Latitude/longitude corners of a tile, as filled in by getMapTileMapRect.
     */
    public static class MapTileMapRect {

        public LatLng topLeftMapPoint;
        public LatLng topRightMapPoint;
        public LatLng bottomLeftMapPoint;
        public LatLng bottomRightMapPoint;
    }

    /**
     * A projected point in metres, with x the northing and y the easting.
     */
    public static class MapTilePoint {

        public double x;
        public double y;
    }
}
