/*
 * Contract the queue drives: set a listener, call execute, and test and merge new transactions
 * into pending ones.
 */
package com.briririx.connect.v2.transactions;

public interface HCTransaction {

  public void setFinished(boolean aFinished);

  public boolean isFinished();

  public boolean canConsolidateTransaction(HCTransaction anotherTransaction);

  public void consolidateTransaction(HCTransaction anotherTransaction);

  public void setTransactionListener(HCTransactionListener listener);

  public void execute();
}
