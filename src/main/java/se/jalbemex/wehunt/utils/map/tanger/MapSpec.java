/*
 * Full description of one map layer: tile URL template, zoom limits, offered widths, generation
 * and metadata. TangerTileProvider reads url, generation, widths, id, minZ and maxZ to build and
 * cache tile requests. The copy constructor and applyFlavor together let a variant be derived by
 * copying a spec and then overwriting its MapFlavor fields.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import java.util.List;

public class MapSpec extends MapFlavor {

    public Integer generation;
    public List<String> regions;
    public Bounds bounds;
    public List<Integer> widths;
    public Integer minZ;
    public Integer maxZ;
    public String serviceType;
    public Boolean preloadable;
    public Boolean searchable;
    public Info info;
    public Restricted restricted;
    public String refresh_url;
    public String map_document;
    public String disclaimer;

    /**
     * Field-by-field copy that shares list and object references with other, so mutating a list
     * through the copy also changes the source; flavors and flavors_not_exclusive are left null.
     */
    public MapSpec(MapSpec other) {
        this.id = other.id;
        this.name= other.name;
        this.url = other.url;
        this.thumbnail = other.thumbnail;
        this.base_maps = other.base_maps;
        this.timeout = other.timeout;
        this.generation = other.generation;
        this.regions = other.regions;
        this.bounds = other.bounds;
        this.widths = other.widths;
        this.minZ = other.minZ;
        this.maxZ = other.maxZ;
        this.serviceType = other.serviceType;
        this.preloadable = other.preloadable;
        this.searchable = other.searchable;
        this.info = other.info;
        this.restricted = other.restricted;
        this.refresh_url = other.refresh_url;
        this.map_document = other.map_document;
        this.disclaimer = other.disclaimer;
    }

    /**
     * Overwrites only the six MapFlavor fields, including with nulls, and leaves zoom, widths,
     * generation and the rest untouched; because it reassigns fields rather than mutating lists,
     * calling it on a copy leaves the source spec unchanged.
     */
    public void applyFlavor(MapFlavor flavor) {
        this.id = flavor.id;
        this.name= flavor.name;
        this.url = flavor.url;
        this.thumbnail = flavor.thumbnail;
        this.base_maps = flavor.base_maps;
        this.timeout = flavor.timeout;
    }
}
