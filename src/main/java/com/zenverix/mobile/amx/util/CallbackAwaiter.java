package com.zenverix.mobile.amx.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Provides a utility class that waits for a callback.
 *
 *  Methods that require a callback should use a CountDownLatch on the main thread until the callback is executed.
 *  This means that any logic that requires a callback should all be written in the callback itself.
 *  If blocking code is required immediately following an asynchronous method execution, two things are necessary:
 *  1. The asynchronous method must be executed in a separate thread - Android does not allow a separate thread to send a postback to the main thread.
 *  2. Another latch or sort of blocking mechanism must be in place and unblocked when the original latch on the main thread has been released by a callback.
 *
 *  This utility class handles both of these.
 * */
public class CallbackAwaiter
{
    /** Waits for a callback to call a method where there are two parameters (first parameter generic) before returning so that executing code will pause.
     *
     * The callback method will set the result and release the latch.
     *
     * @param <T> The result type (generic)
     * @param <R> The method parameter type (generic)
     * @param method A method representing the method that the callback parameter is being passed to.  Use `(p, callback) -> classInstance.asnycMethod(p, callback)`.
     * @param methodArg The parameter that will be passed to the result method.
     * @param waitTimeout The maximum amount of time to wait for the method to return.
     * @return The result set by the callback method.
     * @throws RuntimeException If the `awaitCallback` method is executed on the main thread.
     */
    public static <T, R> T awaitCallback(TwoParamMethod<R, ICallback<T>> method, R methodArg, int waitTimeout) throws RuntimeException, InterruptedException
    {
        // The latch below blocks the caller, so waiting on the main thread would stall its looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            throw new RuntimeException("Do not call CallbackAwaiter.awaitCallback from main thread");

        // A new looper thread per call runs the method, so the callback has a live looper while
        // the caller blocks.
        HandlerThread handlerThread = new HandlerThread(CallbackAwaiter.class.getName());
        CallbackResultWrapper<T> resultWrapper = new CallbackResultWrapper<>();
        handlerThread.start();
        Handler messageThreadHandler = new Handler(handlerThread.getLooper());
        CountDownLatch latch = new CountDownLatch(1);
        messageThreadHandler.post(() -> {
           method.execute(methodArg, (result -> {
              resultWrapper.setResult(result);
              latch.countDown();
           }));
        });
        // waitTimeout is in milliseconds. After a countDown, the callback's write is visible here.
        // On timeout the result is null unless the callback already ran.
        latch.await(waitTimeout, TimeUnit.MILLISECONDS);
        // The thread is stopped even after a timeout, so a late callback may never run.
        handlerThread.quit();
        handlerThread.interrupt();
        return resultWrapper.getResult();
    }

    private static class CallbackResultWrapper<T>
    {
        private T _result;
        public T getResult() { return _result; }
        public void setResult(T value) { _result = value; }
    }

    public interface TwoParamMethod<T1, T2>
    {
        void execute(T1 arg1, T2 arg2);
    }

    public interface ICallback<T>
    {
        void onCallback(T result);
    }
}
