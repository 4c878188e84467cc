/*
 * Stand-in for android.support.v4.app.Fragment (support library v4). Hands on to the framework's
 * android.app.Fragment: its lifecycle, getActivity, getResources, getString and
 * startActivityForResult serve as they are.
 */
package android.support.v4.app;

/**
 * Extends the framework Fragment, whereas the library's Fragment stands alone.
 */
public class Fragment extends android.app.Fragment {
}
