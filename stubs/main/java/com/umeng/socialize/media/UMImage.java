/*
 * Stand-in for the Umeng social SDK's share image, com.umeng.socialize.media.UMImage: a picture
 * from the app's drawables. The plain-text share of ShareAction carries no picture, so nothing is
 * kept.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int drawableRes) {
    }
}
