/*
 * Bridges the sync service's ISyncListener binder callbacks to an ISyncHandler. Every callback
 * goes through run, which either queues it on the supplied Handler or calls it directly.
 * onEndSession also wakes the session loop in SyncManager.
 */
package com.brivelor.sync;

import android.os.Bundle;
import android.os.Handler;

import com.teltaria.android.pfscsdk.ISyncListener;

/**
 * Receives the session callbacks of the sync service and hands them to an {@link ISyncHandler},
 * on the given Handler's thread, or on the calling thread when the Handler is null.
 */
public class SyncListener extends ISyncListener.Stub {

    /** Takes the session callbacks; the Bundle keys are the sync service's. */
    public interface ISyncHandler {
        void handleOnPauseSession(Bundle extras);

        void handleOnEndSession(Bundle extras);

        void handleOnMessageCompleted(Bundle extras);

        void handleOnRejectedRecord(Bundle extras);

        void handleOnSkippedRecord(Bundle extras);
    }

    private final ISyncHandler mHandler;
    private final Handler mThreadHandler;

    public SyncListener(ISyncHandler handler, Handler threadHandler) {
        mHandler = handler;
        mThreadHandler = threadHandler;
    }

    /**
     * With a Handler, callbacks queue on its thread and run one at a time in arrival order. With
     * none, each runs on whatever thread delivered it, so the ISyncHandler may then be entered
     * from several threads at once.
     */
    private void run(Runnable r) {
        if (mThreadHandler == null) {
            r.run();
        } else {
            mThreadHandler.post(r);
        }
    }

    @Override
    public void onPauseSession(Bundle extras) {
        run(() -> mHandler.handleOnPauseSession(extras));
    }

    /**
     * handleOnEndSession does not wake the session loop waiting on SyncManager.mLock, so it is
     * done here. It runs under that lock, so the loop sees only the final result.
     */
    @Override
    public void onEndSession(Bundle extras) {
        run(() -> {
            // The lock is taken by the thread that runs the runnable; with a Handler, that
            // Handler's thread holds mLock while the handler runs.
            synchronized (SyncManager.mLock) {
                mHandler.handleOnEndSession(extras);
                SyncManager.mLock.notifyAll();
            }
        });
    }

    @Override
    public void onMessageCompleted(Bundle extras) {
        run(() -> mHandler.handleOnMessageCompleted(extras));
    }

    @Override
    public void onRejectedRecord(Bundle extras) {
        run(() -> mHandler.handleOnRejectedRecord(extras));
    }

    @Override
    public void onSkippedRecord(Bundle extras) {
        run(() -> mHandler.handleOnSkippedRecord(extras));
    }
}
