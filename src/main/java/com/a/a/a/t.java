package com.a.a.a;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a
 * String.
 */
public class t extends com.a.a.m
{

    private final com.a.a.o.b<String> mListener;

    @Override
    protected void b(Object response)
    {
        // The superclass is used raw, so the response arrives as Object; anything other than a
        // String throws ClassCastException here.
        c((String) response);
    }

    public t(int method, String url, com.a.a.o.b<String> listener,
            com.a.a.o.a_2 errorListener)
    {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * Creates a new request with method 0.
     * 
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public t(String url, com.a.a.o.b<String> listener, com.a.a.o.a_2 errorListener)
    {
        this(0, url, listener, errorListener);
    }

    protected void c(String response)
    {
        mListener.a(response);
    }

    @Override
    protected com.a.a.o<String> a(com.a.a.j response)
    {
        String parsed;
        try
        {
            parsed = new String(response.b, h.a(response.c));
        }
        catch (UnsupportedEncodingException e)
        {
            // An unsupported charset name falls back to the platform default charset instead of
            // failing the request.
            parsed = new String(response.b);
        }
        return com.a.a.o.a(parsed, h.a(response));
    }

}
