/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the page-session
 * hooks of an outside analytics service, which is not rebuilt. They do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    /** The activity came to the front. */
    public static void onResume(Context context) {
    }

    /** The activity left the front. */
    public static void onPause(Context context) {
    }
}
