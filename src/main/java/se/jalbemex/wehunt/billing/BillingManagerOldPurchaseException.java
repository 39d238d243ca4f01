/*
 * RuntimeException subclass with message-only and message-plus-cause constructors; being
 * unchecked, it propagates without throws declarations.
 */
package se.jalbemex.wehunt.billing;

public class BillingManagerOldPurchaseException extends RuntimeException {

    public BillingManagerOldPurchaseException(String message) {
        super(message);
    }

    public BillingManagerOldPurchaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
