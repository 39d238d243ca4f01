/*
 * Declares no fields; MapSpec.restricted holds it and copies share one instance.
 */
package se.jalbemex.wehunt.utils.map.tanger;

public class Restricted {
}
