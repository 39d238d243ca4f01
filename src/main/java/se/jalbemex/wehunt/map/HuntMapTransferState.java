/*
 * Lazily created shared holder for entered values, context values and a newly created PoI on the
 * hunt map. The two maps are final and owned by the instance. The setters copy entries in, while
 * the getters hand out the live maps, so a change made through a getter is seen by every later
 * reader.
 */
package se.jalbemex.wehunt.map;

import java.util.HashMap;

import se.jalbemex.wehunt.datahandling.pois.PoI;

public class HuntMapTransferState {

    public static HuntMapTransferState sharedInstance;

    public final HashMap<String, Object> enteredValues;
    public final HashMap<String, Object> contextValues;
    public PoI newPoI;

    public HuntMapTransferState() {
        this.enteredValues = new HashMap<>();
        this.contextValues = new HashMap<>();
    }

    public static synchronized HuntMapTransferState instance() {
        if (HuntMapTransferState.sharedInstance == null) {
            HuntMapTransferState.sharedInstance = new HuntMapTransferState();
        }
        return HuntMapTransferState.sharedInstance;
    }

    public HashMap<String, Object> getContextValues() {
        return this.contextValues;
    }

    public HashMap<String, Object> getEnteredValues() {
        return this.enteredValues;
    }

    public PoI getNewPoI() {
        return this.newPoI;
    }

    /**
     * Clears before copying, so passing the map returned by getContextValues leaves it empty. A
     * null argument throws only after the old entries are already gone.
     */
    public void setContextValues(final HashMap<String, Object> contextValues) {
        this.contextValues.clear();
        this.contextValues.putAll(contextValues);
    }

    /**
     * Follows the same clear-then-copy rule as setContextValues, including emptying the map when
     * it is handed its own getEnteredValues result.
     */
    public void setEnteredValues(final HashMap<String, Object> enteredValues) {
        this.enteredValues.clear();
        this.enteredValues.putAll(enteredValues);
    }

    public void setNewPoI(final PoI newPoI) {
        this.newPoI = newPoI;
    }
}
