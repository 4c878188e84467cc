/*
 * Lets a caller block on a Volley request. The future is given to the request as both its success
 * and its error listener. get() waits on this object's monitor until one listener callback stores
 * an outcome and calls notifyAll. The result, the received flag and the error are all read and
 * written under the same lock, since doGet, onResponse and onErrorResponse are synchronized.
 * cancel and isCancelled work only through a request attached with setRequest.
 */
package com.android.volley.toolbox;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A Future that is also both listeners. onResponse(T) stores the result and
 * onErrorResponse(VolleyError) stores the error, and each wakes every thread blocked in get().
 */
public class RequestFuture<T> implements Response.ErrorListener, Response.Listener<T>, Future<T>
{

    private Request<?>                      mRequest;

    /**
     * Kept apart from mResult because a successful response may itself be null; this flag, not
     * mResult, marks success.
     */
    private boolean                         mResultReceived = false;
    private T                               mResult;

    /**
     * Set by onErrorResponse. Once it is non-null, every later get() throws an ExecutionException
     * that wraps it.
     */
    private VolleyError                     mException;

    public static <E> RequestFuture<E> newFuture()
    {
        return new RequestFuture<E>();
    }

    private RequestFuture()
    {
    }

    /**
     * Attaching a request is optional. Without one, cancel() and isCancelled() both return false.
     */
    public void setRequest(Request<?> request)
    {
        mRequest = request;
    }

    @Override
    public synchronized boolean cancel(boolean ignored)
    {
        if (mRequest == null)
        {
            return false;
        }

        if (!isDone())
        {
            // Cancellation is forwarded to the attached request; this object keeps no cancelled
            // state of its own.
            mRequest.cancel();
            return true;
        }
        else
        {
            return false;
        }
    }

    public T get() throws InterruptedException, ExecutionException
    {
        try
        {
            return doGet(null);
        }
        catch (TimeoutException e)
        {
            // The untimed path passes null and waits with no limit. The checked TimeoutException
            // is rethrown unchecked to keep the signature of Future.get().
            throw new AssertionError(e);
        }
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        // The timeout is converted to milliseconds, so 2 SECONDS becomes 2000.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    /**
     * Runs with this object's lock held. wait() releases the lock, which is what lets onResponse
     * or onErrorResponse get in and notify. After waking, the outcome is checked again, and a
     * missing result is reported as a timeout: get(500, MILLISECONDS) with no reply within 500 ms
     * throws TimeoutException.
     */
    private synchronized T doGet(Long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException
    {
        // The error is checked before the result, so when both have arrived the error wins.
        if (mException != null)
        {
            throw new ExecutionException(mException);
        }

        if (mResultReceived)
        {
            return mResult;
        }

        // Null waits with no limit, as wait(0). A timeout of zero or less does not wait at all and
        // ends in TimeoutException unless a result is already in.
        if (timeoutMs == null)
        {
            wait(0);
        }
        else if (timeoutMs > 0)
        {
            wait(timeoutMs);
        }

        if (mException != null)
        {
            throw new ExecutionException(mException);
        }

        if (!mResultReceived)
        {
            throw new TimeoutException();
        }

        return mResult;
    }

    public boolean isCancelled()
    {
        if (mRequest == null)
        {
            return false;
        }
        return mRequest.isCanceled();
    }

    public synchronized boolean isDone()
    {
        // A cancelled attached request counts as done. doGet does not look at cancellation, so
        // get() after cancel() still waits for an outcome.
        return mResultReceived || mException != null || isCancelled();
    }

    @Override
    public synchronized void onResponse(T response)
    {
        mResultReceived = true;
        mResult = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error)
    {
        mException = error;
        notifyAll();
    }

}
