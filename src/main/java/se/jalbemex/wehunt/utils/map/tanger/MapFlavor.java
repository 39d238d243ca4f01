/*
 * Shared map fields that a MapSpec carries and that applyFlavor can overwrite from a variant.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import java.util.List;

public class MapFlavor {
    public String id;
    public String name;
    public String url;
    public String thumbnail;
    public List<String> base_maps;
    public Integer timeout;
    /**
     * Nested variants of the same shape; MapSpec's copy constructor does not carry this or
     * flavors_not_exclusive over.
     */
    public List<MapFlavor> flavors;
    public Boolean flavors_not_exclusive;
}
