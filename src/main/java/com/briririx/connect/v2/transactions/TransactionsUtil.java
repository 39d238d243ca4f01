/*
 * Holds nothing: a final class with no members, so it offers no behaviour.
 */
package com.briririx.connect.v2.transactions;

public final class TransactionsUtil {

}
