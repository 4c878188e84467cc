/*
 * Stand-in for Volley's VolleyLog under its obfuscated name com.a.a.u: hands on to
 * com.android.volley.VolleyLog.
 */
package com.a.a;

import com.android.volley.VolleyLog;

public class u
{

    /** VolleyLog.wtf, as Volley's JsonRequest logs an unsupported body encoding */
    public static void d(String format, Object... args)
    {
        VolleyLog.wtf(format, args);
    }
}
