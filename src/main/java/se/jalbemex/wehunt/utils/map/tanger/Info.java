/*
 * Name and URL pair, held by MapSpec.info.
 */
package se.jalbemex.wehunt.utils.map.tanger;

public class Info {
    public String name;
    public String url;
}
