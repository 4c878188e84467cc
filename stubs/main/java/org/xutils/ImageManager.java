/*
 * Stand-in for xUtils3 (org.xutils) ImageManager, reached through x.image(): fetches a picture
 * by URL, decodes it and shows it in an ImageView with the placeholders of the ImageOptions.
 */
package org.xutils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageManager {

    /** the load running for each view (main thread only); binding a view again cancels it */
    private final Map<ImageView, RequestTask<Drawable>> viewTasks = new WeakHashMap<ImageView, RequestTask<Drawable>>();

    ImageManager() {
    }

    public void bind(ImageView view, String url) {
        bind(view, url, null, null);
    }

    public void bind(ImageView view, String url, ImageOptions options) {
        bind(view, url, options, null);
    }

    public void bind(ImageView view, String url, Callback.CommonCallback<Drawable> callback) {
        bind(view, url, null, callback);
    }

    /**
     * Shows the loading picture, then the loaded one (or the failure picture); the callback is
     * told afterwards.
     */
    public void bind(final ImageView view, final String url, ImageOptions options,
                     Callback.CommonCallback<Drawable> callback) {
        final ImageOptions opts = options != null ? options : ImageOptions.DEFAULT;
        RequestTask<Drawable> previous = viewTasks.remove(view);
        if (previous != null) {
            previous.cancel();
        }
        showPlaceholder(view, opts.getLoadingDrawableId(), opts);
        final Resources res = view.getResources();
        RequestTask<Drawable> task = new RequestTask<Drawable>(callback) {
            @Override
            protected Drawable doInBackground() throws Exception {
                return decode(fetch(url), opts, res);
            }

            @Override
            protected void onResult(Drawable result) {
                viewTasks.remove(view);
                view.setScaleType(opts.getImageScaleType());
                view.setImageDrawable(result);
            }

            @Override
            protected void onFailed(Throwable ex) {
                viewTasks.remove(view);
                showPlaceholder(view, opts.getFailureDrawableId(), opts);
            }
        };
        viewTasks.put(view, task);
        task.start();
    }

    public Callback.Cancelable loadDrawable(final String url, ImageOptions options,
                                            Callback.CommonCallback<Drawable> callback) {
        final ImageOptions opts = options != null ? options : ImageOptions.DEFAULT;
        return new RequestTask<Drawable>(callback) {
            @Override
            protected Drawable doInBackground() throws Exception {
                return decode(fetch(url), opts, Resources.getSystem());
            }
        }.start();
    }

    /** Saves the picture into the cache directory; the callback gets the File. */
    public Callback.Cancelable loadFile(final String url, ImageOptions options,
                                        Callback.CommonCallback<File> callback) {
        return new RequestTask<File>(callback) {
            @Override
            protected File doInBackground() throws Exception {
                File file = new File(System.getProperty("java.io.tmpdir"), "xutils_img_" + Integer.toHexString(url.hashCode()));
                return download(url, file, false);
            }
        }.start();
    }

    private static void showPlaceholder(ImageView view, int drawableId, ImageOptions opts) {
        if (drawableId != 0) {
            view.setScaleType(opts.getPlaceholderScaleType());
            view.setImageResource(drawableId);
        }
    }

    private static Drawable decode(byte[] data, ImageOptions opts, Resources res) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("not a picture");
        }
        if (opts.isCircular()) {
            bitmap = toCircle(bitmap);
        }
        return new BitmapDrawable(res, bitmap);
    }

    /** Crops the centre square of the bitmap to a circle. */
    private static Bitmap toCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
