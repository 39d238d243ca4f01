/*
 * Base for transactions on one entity that collect any number of completed/error delegate pairs
 * and report the outcome to all of them on the main thread. A subclass supplies execute().
 * executeRequest queues a network request, and the transaction ends through
 * finishCompletedTransactionWithNotification or finishFailedTransactionWithError. Each finish
 * copies the delegate list into a TransactionMessage, posts it to the shared static handler and
 * then marks the transaction finished, which tells the weakly held listener. A compatible
 * transaction can be merged in, moving its delegates here so that one request answers both
 * callers.
 */
package com.briririx.connect.v2.transactions;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCNetwork;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;

public abstract class HCEntityTransaction implements HCTransaction {
    /**
     * Every caller's delegate pair, in the order added; consolidation appends to it, and dispatch
     * works from a copy.
     */
    public final ArrayList<DelegateContainer> delegateContainers = new ArrayList<>();
    protected EnumSet<HCEntity.HCEntityOptions> mOptions;
    protected HCEntity mEntity;
    /**
     * Held weakly so that a pending transaction does not keep its listener alive; if the listener
     * has been collected, finishing tells nobody.
     */
    public WeakReference<HCTransactionListener> listenerRef;
    public boolean finished;

    protected static final int CALL_ALL_COMPLETED_BLOCKS = 8001;
    protected static final int CALL_ALL_ERROR_BLOCKS = 8002;

    /**
     * Shared by all transactions and bound to the main looper, so delegates run on the main thread
     * whatever thread finished the transaction. A pair whose delegate for that outcome is null is
     * skipped.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALL_ALL_COMPLETED_BLOCKS:
                    callAllCompletedBlocks((TransactionMessage) msg.obj);
                    break;
                case CALL_ALL_ERROR_BLOCKS:
                    callAllErrorBlocks((TransactionMessage) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void callAllCompletedBlocks(final TransactionMessage msg) {
            for (DelegateContainer container : msg.delegateContainers) {
                if (container.getCompletedDelegate() != null) {
                    container.getCompletedDelegate().requestCompleted(msg.entity, true);
                }
            }
        }

        private void callAllErrorBlocks(final TransactionMessage msg) {
            for (DelegateContainer container : msg.delegateContainers) {
                if (container.getErrorDelegate() != null) {
                    container.getErrorDelegate().requestError(msg.entity, msg.error);
                }
            }
        }
    };

    public HCEntityTransaction(final HCEntity entity, final EnumSet<HCEntity.HCEntityOptions> options, final HCEntity.HCEntityRequestCompletedDelegate completedDelegate,
                               final HCEntity.HCEntityRequestErrorDelegate errorDelegate) {
        mEntity = entity;
        mOptions = options;
        // The first pair is stored even when both delegates are null; nulls are filtered only at
        // dispatch.
        addDelegate(completedDelegate, errorDelegate);
    }

    @Override
    public abstract void execute();

    public final void addDelegate(final HCEntity.HCEntityRequestCompletedDelegate completedDelegate, final HCEntity.HCEntityRequestErrorDelegate errorDelegate) {
        DelegateContainer container = new DelegateContainer(completedDelegate, errorDelegate);
        delegateContainers.add(container);
    }

    public List<DelegateContainer> getDelegateContainers() {
        // Returns a copy, so delegates added after a finish was queued are not called for that
        // outcome.
        return new ArrayList<DelegateContainer>(delegateContainers);
    }

    public final void notifyCompleted() {
        TransactionMessage msg = new TransactionMessage();
        msg.delegateContainers = getDelegateContainers();
        msg.entity = mEntity;
        handler.obtainMessage(CALL_ALL_COMPLETED_BLOCKS, msg).sendToTarget();
    }

    public void executeRequest(NetworkRequestHandler requestHandler) {
        NetworkRequestQueue.instance().scheduleRequestHandler(requestHandler, HCNetwork.networkPriorityForOptions(mOptions));
    }

    public void finishFailedTransactionWithError(final com.briririx.connect.errorhandling.Error error) {
        TransactionMessage msg = new TransactionMessage();
        msg.delegateContainers = getDelegateContainers();
        msg.entity = mEntity;
        msg.error = error;
        handler.obtainMessage(CALL_ALL_ERROR_BLOCKS, msg).sendToTarget();
        // The error delegates run later on the main looper, while this runs now on the calling
        // thread, so the listener can hear of the finish before the delegates do.
        setFinished(true);
    }

    public void finishCompletedTransactionWithNotification(String notificationName) {
        // Posted synchronously on the calling thread with the entity as its object, before the
        // completed delegates are queued and before the transaction is marked finished.
        NSNotification entityHasBeenUpdatedNotification = new NSNotification(notificationName, mEntity);
        NSNotificationCenter.defaultCenter().postNotification(entityHasBeenUpdatedNotification);
        notifyCompleted();
        setFinished(true);
    }

    @Override
    public boolean canConsolidateTransaction(HCTransaction transaction) {
        // True when this object is an instance of the other transaction's class: a subclass
        // instance can absorb a transaction of its superclass, but not the reverse.
        return transaction.getClass().isInstance(this);
    }

    @Override
    public void consolidateTransaction(HCTransaction transaction) {
        // Assumes canConsolidateTransaction accepted the argument, because any transaction other
        // than an HCEntityTransaction fails this cast. The other pairs are appended after this
        // one's, so dispatch order follows join order.
        HCEntityTransaction entityTransaction = (HCEntityTransaction) transaction;
        List<DelegateContainer> delegateContainers = entityTransaction.getDelegateContainers();
        for (DelegateContainer delegateContainer : delegateContainers) {
            addDelegate(delegateContainer.getCompletedDelegate(), delegateContainer.getErrorDelegate());
        }
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void setFinished(boolean isFinished) {
        this.finished = isFinished;
        // Only setting true informs the listener, and it does so again each time true is set.
        if (isFinished) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().transactionFinished(this);
            }
        }
    }

    @Override
    public void setTransactionListener(HCTransactionListener listener) {
        listenerRef = new WeakReference<HCTransactionListener>(listener);
    }

    public static class TransactionMessage {
        public List<DelegateContainer> delegateContainers;
        public com.briririx.connect.errorhandling.Error error;
        public HCEntity entity;
    }

    public static class DelegateContainer {
        public final HCEntity.HCEntityRequestCompletedDelegate completedDelegate;
        public final HCEntity.HCEntityRequestErrorDelegate errorDelegate;

        public DelegateContainer(HCEntity.HCEntityRequestCompletedDelegate completedDelegate, HCEntity.HCEntityRequestErrorDelegate errorDelegate) {
            this.completedDelegate = completedDelegate;
            this.errorDelegate = errorDelegate;
        }

        public HCEntity.HCEntityRequestCompletedDelegate getCompletedDelegate() {
            return completedDelegate;
        }

        public HCEntity.HCEntityRequestErrorDelegate getErrorDelegate() {
            return errorDelegate;
        }
    }
}
