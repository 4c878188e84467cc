package com.a.a.a;

import java.io.UnsupportedEncodingException;

/**
 * A request for retrieving a T type response body at a given URL that also
 * optionally sends along a JSON body in the request specified.
 * 
 * @param <T>
 *            JSON type of response expected
 */
public abstract class o<T> extends com.a.a.m<T>
{

    /** Default charset for JSON request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /** Listener for the parsed response. */
    private final com.a.a.o.b<T> mListener;

    /** Body of the request, may be null. */
    private final String mRequestBody;

    /**
     * The -1 is passed unchanged to the full constructor and on to the superclass constructor.
     */
    public o(String url, String requestBody, com.a.a.o.b<T> listener,
            com.a.a.o.a_2 errorListener)
    {
        this(-1, url, requestBody, listener, errorListener);
    }

    /**
     * @param method
     *            HTTP method
     * @param url
     *            URL of the request to make
     * @param requestBody
     *            Body of the request
     * @param listener
     *            Listener to receive the JSON response
     * @param errorListener
     *            Error listener
     */
    public o(int method, String url, String requestBody, com.a.a.o.b<T> listener,
            com.a.a.o.a_2 errorListener)
    {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected void b(T response)
    {
        // Hands the parsed response to the listener given at construction. There is no null check,
        // so a null listener fails here.
        mListener.a(response);
    }

    @Override
    public String n()
    {
        // n() and o() only delegate to r() and s(), so each pair always returns the same content
        // type and the same body.
        return r();
    }

    @Override
    public byte[] o()
    {
        return s();
    }

    @Override
    public String r()
    {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] s()
    {
        // A null request body gives a null array. UTF-8 is supported on every Java platform, so
        // the catch exists only because getBytes(String) declares the checked exception; if it
        // ever ran, the body would also be null.
        byte[] body = null;
        try
        {
            body = (mRequestBody == null) ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        }
        catch (UnsupportedEncodingException uee)
        {
            com.a.a.u.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                mRequestBody, PROTOCOL_CHARSET);
        }
        return body;
    }

    @Override
    protected abstract com.a.a.o<T> a(com.a.a.j response);

}
