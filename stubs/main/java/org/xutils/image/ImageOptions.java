/*
 * Stand-in for xUtils3 (org.xutils) ImageOptions: placeholders, scale types and the circular
 * crop used by x.image().
 */
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {

    public static final ImageOptions DEFAULT = new ImageOptions();

    private int loadingDrawableId = 0;
    private int failureDrawableId = 0;
    private ImageView.ScaleType placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.CENTER_CROP;
    private boolean circular = false;

    private ImageOptions() {
    }

    /** 0: no loading picture */
    public int getLoadingDrawableId() {
        return loadingDrawableId;
    }

    /** 0: no failure picture */
    public int getFailureDrawableId() {
        return failureDrawableId;
    }

    public ImageView.ScaleType getPlaceholderScaleType() {
        return placeholderScaleType;
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public boolean isCircular() {
        return circular;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setLoadingDrawableId(int loadingDrawableId) {
            options.loadingDrawableId = loadingDrawableId;
            return this;
        }

        public Builder setFailureDrawableId(int failureDrawableId) {
            options.failureDrawableId = failureDrawableId;
            return this;
        }

        public Builder setPlaceholderScaleType(ImageView.ScaleType placeholderScaleType) {
            options.placeholderScaleType = placeholderScaleType;
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType imageScaleType) {
            options.imageScaleType = imageScaleType;
            return this;
        }

        public Builder setCircular(boolean circular) {
            options.circular = circular;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
