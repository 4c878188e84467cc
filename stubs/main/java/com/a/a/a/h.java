/*
 * Stand-in for Volley's toolbox.HttpHeaderParser under its obfuscated name com.a.a.a.h: hands on
 * to com.android.volley.toolbox.HttpHeaderParser.
 */
package com.a.a.a;

import java.util.Map;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;

public class h
{

    /** parseCharset; a reply without a charset is read as UTF-8 */
    public static String a(Map<String, String> headers)
    {
        return HttpHeaderParser.parseCharset(headers, "UTF-8");
    }

    /** parseCacheHeaders */
    public static Cache.Entry a(com.a.a.j response)
    {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
