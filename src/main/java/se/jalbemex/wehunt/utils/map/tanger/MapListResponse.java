/*
 * Result of TangerApi.getMapList, splitting the returned MapSpec entries into base and overlay
 * lists.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import java.util.List;

public class MapListResponse {
    public String status;
    public String access_token;
    public List<MapSpec> base_maps;
    public List<MapSpec> overlay_maps;
}
