/*
 * Stand-in for the Umeng social SDK's share image (UMImage, obfuscated as
 * com.umeng.socialize.media.m): a picture from the app's drawables. The plain-text share of
 * ShareAction carries no picture, so nothing is kept.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class m {

    public m(Context context, int drawableRes) {
    }
}
