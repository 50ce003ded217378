/*
 * Releases a resource by its runtime type, using close, executor shutdown, recycle or release, and
 * rethrows any failure unchecked.
 */
package com.zenverix.mobile.amx.navigation.providers.copilot;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class CoPilotResourceCloser {
    /**
     * AutoCloseable is tested first, so any type that implements it is closed that way. Null
     * matches no branch and ends in IllegalArgumentException.
     */
    public static void close(Object autoCloseable) {
        try {
            if (autoCloseable instanceof AutoCloseable) {
                ((AutoCloseable)autoCloseable).close();
            } else if (autoCloseable instanceof ExecutorService) {
                closeExecutor((ExecutorService) autoCloseable);
            } else if (autoCloseable instanceof TypedArray) {
                ((TypedArray) autoCloseable).recycle();
            } else if (autoCloseable instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) autoCloseable).release();
            } else if (autoCloseable instanceof MediaDrm) {
                ((MediaDrm) autoCloseable).release();
            } else {
                failUnsupported(autoCloseable);
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * The common ForkJoinPool is left running. Otherwise the executor is shut down and awaited in
     * one-day slices. The first interrupt escalates to shutdownNow and later ones are ignored; the
     * thread's interrupt flag is restored once the executor ends.
     */
    public static void closeExecutor(ExecutorService executorService) {
        if (executorService != ForkJoinPool.commonPool()) {
            boolean terminated = executorService.isTerminated();
            if (!terminated) {
                executorService.shutdown();
                boolean interrupted = false;

                do {
                    try {
                        terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        if (interrupted) {
                            continue;
                        }

                        executorService.shutdownNow();
                        interrupted = true;
                    }
                } while(!terminated);

                if (interrupted) {
                    Thread.currentThread().interrupt();
                }

            }
        }
    }

    public static void failUnsupported(Object unsupported) {
        throw new IllegalArgumentException();
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is erased, so the cast does nothing and the original throwable, checked or not,
        // propagates unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
