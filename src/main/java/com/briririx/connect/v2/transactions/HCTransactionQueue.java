/*
 * Runs transactions one at a time in arrival order, merging a new transaction into a pending one
 * when possible. addTransaction appends or merges and then tries to start one; transactionFinished
 * removes the running one and starts the next.
 */
package com.briririx.connect.v2.transactions;

import java.util.ArrayList;
import java.util.List;

public class HCTransactionQueue implements HCTransactionListener {

  /**
   * The running transaction stays in the list until it finishes, so tryConsolidate may merge into
   * it too.
   */
  public HCTransaction currentTransaction;
  public ArrayList<HCTransaction> transactions;

  public final void startNextTransaction() {
    // check if the queue does not have a transaction and we have transactions to be performed
    if ((currentTransaction == null) && (transactions.size() > 0)) {
      currentTransaction = transactions.get(0);
      currentTransaction.setTransactionListener(this);
      currentTransaction.execute();
    }
  }

  public void addTransaction(HCTransaction transaction) {
    // Created lazily here; startNextTransaction and tryConsolidate assume the list exists.
    if (transactions == null) {
      transactions = new ArrayList<HCTransaction>();
    }
    if (!tryConsolidate(transaction)) {
      transactions.add(transaction);
    }
    startNextTransaction();
  }

  public final boolean tryConsolidate(HCTransaction transaction) {
    for (HCTransaction pendingTrans : transactions) {
      if (pendingTrans.canConsolidateTransaction(transaction)) {
        pendingTrans.consolidateTransaction(transaction);
        return true;
      }
    }
    return false;
  }

  public List<HCTransaction> getTransactions() {
    if (transactions == null) {
      return new ArrayList<HCTransaction>();
    }
    // Returns a copy, so callers cannot change the queue through it.
    return new ArrayList<HCTransaction>(transactions);
  }

  @Override
  public void transactionFinished(HCTransaction finishedTransaction) {
    // Finish calls from any transaction other than the running one are ignored.
    if (finishedTransaction == currentTransaction) {
      currentTransaction.setTransactionListener(null);
      transactions.remove(currentTransaction);
      currentTransaction = null;
      startNextTransaction();
    }
  }
}
