/*
 * Stand-in for Volley's RequestQueue under the obfuscated name com.a.a.n: hands on to
 * com.android.volley.RequestQueue.
 */
package com.a.a;

import com.android.volley.RequestQueue;

public class n
{

    private final RequestQueue queue;

    public n(RequestQueue queue)
    {
        this.queue = queue;
    }

    /** add */
    public void a(m<?> request)
    {
        queue.add(request);
    }
}
