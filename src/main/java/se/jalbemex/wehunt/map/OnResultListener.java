/*
 * A callback with no arguments that is invoked through onResult.
 */
package se.jalbemex.wehunt.map;

public interface OnResultListener {

    void onResult();
}
