package com.a.a.a;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that is also both listeners. a(T) stores the result and a(com.a.a.t) stores the error,
 * and each wakes every thread blocked in get().
 */
public class s<T> implements com.a.a.o.a_2, com.a.a.o.b<T>, Future<T>
{

    private com.a.a.m<?>                    mRequest;

    private boolean                         mResultReceived = false;
    private T                               mResult;

    private com.a.a.t                       mException;

    public static <E> s<E> a()
    {
        return new s<E>();
    }

    private s()
    {
    }

    /**
     * Attaching a request is optional. Without one, cancel() and isCancelled() both return false.
     */
    public void a(com.a.a.m<?> request)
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
            mRequest.i();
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
        return mRequest.j();
    }

    public synchronized boolean isDone()
    {
        return mResultReceived || mException != null || isCancelled();
    }

    @Override
    public synchronized void a(T response)
    {
        mResultReceived = true;
        mResult = response;
        notifyAll();
    }

    @Override
    public synchronized void a(com.a.a.t error)
    {
        mException = error;
        notifyAll();
    }

}
