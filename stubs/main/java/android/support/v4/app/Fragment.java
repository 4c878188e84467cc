/*
 * Stand-in for android.support.v4.app.Fragment (support library v4), under the obfuscated member
 * names that the app calls (each one's real name is in its comment). Hands on to the framework's
 * android.app.Fragment.
 * The framework's onCreate, onCreateView and onActivityCreated are passed to the short names,
 * which subclasses override; onResume, onPause, setArguments and getArguments are the
 * framework's own.
 */
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView: the fragment's view, or null */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    /** onActivityCreated: runs after the view was created */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** getActivity: the host activity */
    public FragmentActivity q() {
        return (FragmentActivity) getActivity();
    }

    /** getResources */
    public Resources r() {
        return getResources();
    }

    /** startActivityForResult */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** getString(resId, formatArgs) */
    public String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }
}
