/*
 * Fetches a URL and delivers the body as a String. parseNetworkResponse decodes the bytes with the
 * charset named in the response headers and attaches cache metadata taken from the same headers.
 * The parsed String then passes through the raw deliverResponse(Object) bridge to the typed
 * overload and on to the listener.
 */
package com.android.volley.toolbox;

import java.io.UnsupportedEncodingException;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * A canned request for retrieving the response body at a given URL as a
 * String.
 */
public class StringRequest extends Request
{

    /**
     * Receives every successful result. It is used without a null check.
     */
    private final Response.Listener<String> mListener;

    @Override
    protected void deliverResponse(Object response)
    {
        // The superclass is used raw, so the response arrives as Object; anything other than a
        // String throws ClassCastException here.
        deliverResponse((String) response);
    }

    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * Creates a new request with method GET.
     * 
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        this(Method.GET, url, listener, errorListener);
    }

    protected void deliverResponse(String response)
    {
        mListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        String parsed;
        try
        {
            // parseCharset is given UTF-8 as its fallback, so a response with no charset parameter
            // is decoded as UTF-8 rather than as the platform default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // An unsupported charset name falls back to the platform default charset instead of
            // failing the request.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

}
