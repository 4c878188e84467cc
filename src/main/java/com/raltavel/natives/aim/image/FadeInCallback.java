/*
 * Image-loading callback that cross-fades a successfully loaded drawable in from transparent over
 * 250 ms. Errors, cancellation and completion are ignored, so on failure the view keeps whatever
 * it already showed.
 */
package com.raltavel.natives.aim.image;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import org.xutils.common.Callback;

public class FadeInCallback implements Callback.CommonCallback<Drawable> {
    /**
     * One static instance is shared by all callbacks as the starting layer of every fade.
     */
    private static final ColorDrawable transparentDrawable = new ColorDrawable();

    private final ImageView targetView;

    public FadeInCallback(ImageView v) {
        targetView = v;
    }

    @Override
    public void onSuccess(Drawable result) {
        fadeIn(targetView, result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {}

    @Override
    public void onCancelled(Callback.CancelledException cex) {}

    @Override
    public void onFinished() {}

    private void fadeIn(final ImageView imageView, final Drawable targetDrawable) {
        // The transition fades layer 0 out and layer 1 in, so the image appears to emerge from
        // nothing rather than popping in.
        TransitionDrawable targetTransitionDrawable = new TransitionDrawable(new Drawable[]{transparentDrawable, targetDrawable});
        imageView.setImageDrawable(targetTransitionDrawable);
        targetTransitionDrawable.startTransition(250);
    }
}
