/*
 * Stand-in for Volley's toolbox.Volley under the obfuscated name com.a.a.a.u: hands on to
 * com.android.volley.toolbox.Volley (HurlStack on every supported SDK).
 */
package com.a.a.a;

import android.content.Context;

import com.android.volley.toolbox.Volley;

public class u
{

    /** newRequestQueue */
    public static com.a.a.n a(Context context)
    {
        return new com.a.a.n(Volley.newRequestQueue(context));
    }
}
