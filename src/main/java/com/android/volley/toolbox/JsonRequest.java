/*
 * Base for requests that send an optional string as a JSON body and leave parsing of the reply to
 * a subclass. The constructors store the listener and the body. While sending, Volley reads
 * getBody and getBodyContentType. The subclass's parseNetworkResponse turns the reply into a T,
 * and deliverResponse hands that T to the listener. The deprecated post-body getters delegate to
 * the current ones, so overriding getBody or getBodyContentType also changes what they return.
 */
package com.android.volley.toolbox;

import java.io.UnsupportedEncodingException;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

/**
 * A request for retrieving a T type response body at a given URL that also
 * optionally sends along a JSON body in the request specified.
 * 
 * @param <T>
 *            JSON type of response expected
 */
public abstract class JsonRequest<T> extends Request<T>
{

    /** Default charset for JSON request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /** Listener for the parsed response. */
    private final Response.Listener<T> mListener;

    /** Body of the request, may be null. */
    private final String mRequestBody;

    /**
     * Method.DEPRECATED_GET_OR_POST is passed unchanged to the full constructor and on to the
     * superclass constructor.
     */
    public JsonRequest(String url, String requestBody, Response.Listener<T> listener,
            Response.ErrorListener errorListener)
    {
        this(Method.DEPRECATED_GET_OR_POST, url, requestBody, listener, errorListener);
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
    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
            Response.ErrorListener errorListener)
    {
        // The HTTP method and error listener go to the superclass. The body is kept as a String
        // and is encoded only when getBody is called, so a body that is never sent is never
        // converted.
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected void deliverResponse(T response)
    {
        // Hands the parsed response to the listener given at construction. There is no null check,
        // so a null listener fails here.
        mListener.onResponse(response);
    }

    @Override
    public String getPostBodyContentType()
    {
        // getPostBodyContentType() and getPostBody() only delegate to getBodyContentType() and
        // getBody(), so each pair always returns the same content type and the same body.
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody()
    {
        return getBody();
    }

    @Override
    public String getBodyContentType()
    {
        // The same for every subclass: the header reads application/json with charset utf-8, which
        // matches the encoding getBody uses.
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody()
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
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                mRequestBody, PROTOCOL_CHARSET);
        }
        return body;
    }

    /**
     * Each concrete subclass must turn the raw NetworkResponse into a Response<T>. On success, the
     * value inside that Response is what reaches deliverResponse above.
     */
    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

}
