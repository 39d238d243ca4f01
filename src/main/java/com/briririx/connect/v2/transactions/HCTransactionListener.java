/*
 * Callback the queue implements to learn that a transaction has finished.
 */
package com.briririx.connect.v2.transactions;

public interface HCTransactionListener {

  public void transactionFinished(final HCTransaction finishedTransaction);
}
