/*
 * Stand-in for Volley's Response<T> under its obfuscated name com.a.a.o: wraps a
 * com.android.volley.Response; b is Response.Listener, a_2 is Response.ErrorListener.
 */
package com.a.a;

import com.android.volley.Cache;
import com.android.volley.Response;

public class o<T>
{

    final Response<T> response;

    private o(Response<T> response)
    {
        this.response = response;
    }

    /** Response.success */
    public static <T> o<T> a(T result, Cache.Entry cacheEntry)
    {
        return new o<T>(Response.success(result, cacheEntry));
    }

    /** Response.Listener */
    public interface b<T>
    {
        void a(T response);
    }

    /** Response.ErrorListener */
    public interface a_2
    {
        void a(t error);
    }
}
