/*
 * Stand-in for android.support.v7.app.ActionBar (appcompat-v7, obfuscated name a).
 * Hands on to the framework's android.app.ActionBar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** setTitle */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** setTitle by resource id */
    public void e(int resId) {
        actionBar.setTitle(resId);
    }

    /** setHomeAsUpIndicator: the image of the home button */
    public void b(int resId) {
        actionBar.setHomeAsUpIndicator(resId);
    }

    /** setDisplayHomeAsUpEnabled */
    public void c(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled */
    public void e(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled */
    public void f(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }
}
