/*
 * Stand-in for Volley's Request<T> under its obfuscated name com.a.a.m: hands on to
 * com.android.volley.Request and bridges the obfuscated names to the real ones.
 */
package com.a.a;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class m<T> extends Request<T>
{

    public m(int method, String url, final o.a_2 errorListener)
    {
        super(method, url, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                errorListener.a(new t(error));
            }
        });
    }

    /** deliverResponse */
    protected abstract void b(T response);

    /** parseNetworkResponse */
    protected abstract o<T> a(j response);

    /** getPostBodyContentType */
    public String n()
    {
        return super.getPostBodyContentType();
    }

    /** getPostBody */
    public byte[] o() throws AuthFailureError
    {
        return super.getPostBody();
    }

    /** getBodyContentType */
    public String r()
    {
        return super.getBodyContentType();
    }

    /** getBody */
    public byte[] s() throws AuthFailureError
    {
        return super.getBody();
    }

    /** cancel */
    public void i()
    {
        cancel();
    }

    /** isCanceled */
    public boolean j()
    {
        return isCanceled();
    }

    @Override
    protected void deliverResponse(T response)
    {
        b(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        return a(new j(response)).response;
    }

    @Override
    public String getPostBodyContentType()
    {
        return n();
    }

    @Override
    public byte[] getPostBody() throws AuthFailureError
    {
        return o();
    }

    @Override
    public String getBodyContentType()
    {
        return r();
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        return s();
    }
}
