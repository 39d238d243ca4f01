/*
 * Unchecked exception holding a message and an optional underlying cause, so methods throwing it
 * need no throws clause.
 */
package se.jalbemex.wehunt.billing;

public class BillingManagerDuplicatePurchaseException extends RuntimeException {

    public BillingManagerDuplicatePurchaseException(String message) {
        super(message);
    }

    public BillingManagerDuplicatePurchaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
