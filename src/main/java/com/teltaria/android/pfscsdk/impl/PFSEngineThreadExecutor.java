/*
 * Owns a single-thread executor, whose thread is the only one that runs engine work, and the
 * DrivePFSEngineManager whose engine each task receives. initiate must come first: it tears down
 * any previous engine, creates the executor and starts the engine as the first task. After that,
 * call submits a task and waits, post queues one without waiting, and dispose stops the engine and
 * shuts the executor down. executor and manager are read under the class lock, while thread is
 * volatile, so the same-thread check in call needs no lock.
 */
package com.teltaria.android.pfscsdk.impl;

import android.util.Log;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Setting;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every engine call on one engine thread. A call made on the engine thread itself (a
 * provider the engine called calls back) runs at once.
 */
public class PFSEngineThreadExecutor {

    /** A call of the engine. */
    public interface Task<T> {
        T run(WrenchManager engine) throws Exception;
    }

    private static ExecutorService executor;
    /**
     * Set by the thread factory when the executor creates its only thread.
     */
    private static volatile Thread thread;
    private static DrivePFSEngineManager manager;

    /**
     * Starts the engine thread and the engine on it (after stopping any previous one).
     * 
     * @param isDBReset receives whether the engine database was new
     */
    public static synchronized boolean initiate(final Setting setting, final IRecordIOProvider io,
            final ISessionListener listener, final ITransportProvider transport, final DrivePFSEngineManager drive,
            final Receiver<Boolean> isDBReset) throws PFSEngineException {
        dispose();
        // The factory records the thread it creates, which ThreadPoolExecutor does lazily on the
        // first submitted task.
        executor = Executors.newSingleThreadExecutor(r -> thread = new Thread(r, "PFSEngine"));
        manager = drive;
        // Starting the engine through call builds it on the engine thread. A start failure
        // propagates from initiate with executor and manager already set.
        call(engine -> {
            drive.start(setting, io, listener, transport, isDBReset);
            return null;
        });
        return drive.getEngine() != null;
    }

    /** Runs task on the engine thread and waits for its result. */
    public static <T> T call(Task<T> task) throws PFSEngineException {
        ExecutorService currentExecutor;
        DrivePFSEngineManager currentManager;
        // The state is read under the lock, but the wait happens outside it, so a long task does
        // not block initiate, post or dispose.
        synchronized (PFSEngineThreadExecutor.class) {
            currentExecutor = executor;
            currentManager = manager;
        }
        if (currentExecutor == null) {
            throw new PFSEngineException("engine not started");
        }
        try {
            // Without running inline, a provider callback on the engine thread would wait forever
            // for a task queued behind itself.
            if (Thread.currentThread() == thread) {
                return task.run(currentManager.getEngine());
            }
            return currentExecutor.submit(() -> task.run(currentManager.getEngine())).get();
        } catch (ExecutionException ex) {
            throw new PFSEngineException(ex.getCause());
        } catch (Exception ex) {
            throw new PFSEngineException(ex);
        }
    }

    /** Queues task on the engine thread without waiting. */
    public static synchronized void post(Task<?> task) throws PFSEngineException {
        if (executor == null) {
            throw new PFSEngineException("engine not started");
        }
        // The manager is captured now, so a queued task uses the engine that was current when it
        // was posted.
        DrivePFSEngineManager currentManager = manager;
        executor.execute(() -> {
            try {
                task.run(currentManager.getEngine());
            } catch (Exception ex) {
                // A failure in a posted task is only logged; the caller has already returned.
                Log.e(PFSyncService.TAG, Utility.getStackTraceAsString(ex));
            }
        });
    }

    /** The running engine, for calls that need not wait for the engine thread; null if none. */
    public static synchronized WrenchManager getEngine() {
        return manager == null ? null : manager.getEngine();
    }

    /** Stops the engine thread after the task it runs; queued tasks are dropped. */
    public static synchronized void dispose() throws PFSEngineException {
        if (executor != null) {
            if (manager.getEngine() != null) {
                manager.getEngine().stop();
            }
            // shutdownNow interrupts the engine thread and discards queued tasks, including those
            // from post.
            executor.shutdownNow();
            executor = null;
            manager = null;
            thread = null;
        }
    }
}
