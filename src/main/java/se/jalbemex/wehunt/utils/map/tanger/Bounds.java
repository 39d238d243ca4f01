/*
 * Map extent as four nullable edge coordinates, carried by MapSpec.bounds.
 */
package se.jalbemex.wehunt.utils.map.tanger;

public class Bounds {
    public Double east;
    public Double north;
    public Double south;
    public Double west;
}
