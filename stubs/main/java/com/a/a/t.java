/*
 * Stand-in for Volley's VolleyError under its obfuscated name com.a.a.t: a
 * com.android.volley.VolleyError carrying the same network response and the original error as cause.
 */
package com.a.a;

import com.android.volley.VolleyError;

public class t extends VolleyError
{

    public t(VolleyError error)
    {
        super(error.networkResponse);
        initCause(error);
    }
}
