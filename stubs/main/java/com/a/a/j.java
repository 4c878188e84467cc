/*
 * Stand-in for Volley's NetworkResponse under its obfuscated name com.a.a.j: a
 * com.android.volley.NetworkResponse with b = data and c = headers.
 */
package com.a.a;

import java.util.Map;

import com.android.volley.NetworkResponse;

public class j extends NetworkResponse
{

    /** data */
    public final byte[] b;

    /** headers */
    public final Map<String, String> c;

    public j(NetworkResponse response)
    {
        super(response.statusCode, response.data, response.headers, response.notModified, response.networkTimeMs);
        this.b = response.data;
        this.c = response.headers;
    }
}
