/*
 * Stand-in for the Umeng social SDK's UMShareAPI. Sharing goes through Android's own share
 * sheet (see ShareAction), which reports nothing back, so activity results need no handling.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Nothing to hand on: the share sheet returns no result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
