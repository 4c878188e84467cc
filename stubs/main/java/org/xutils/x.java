/*
 * Stand-in for xUtils3 (org.xutils.x): the entry point to its HTTP and image services. No
 * init call is needed.
 */
package org.xutils;

public final class x {

    private static final HttpManager HTTP = new HttpManager();
    private static final ImageManager IMAGE = new ImageManager();

    private x() {
    }

    public static HttpManager http() {
        return HTTP;
    }

    public static ImageManager image() {
        return IMAGE;
    }
}
