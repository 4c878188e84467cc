/*
 * Static helpers around the xUtils image loader. The display overloads bind a URL to an ImageView
 * with optional options and callback, while loadFile and loadDrawable fetch images without a view.
 * compressThumbnail crops the top-left square of a bitmap, scales it to 100×100 and encodes it as
 * JPEG bytes.
 */
package com.raltavel.natives.aim.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.raltavel.natives.aim.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImageHelper {
    /**
     * The same drawable is used for both loading and failure and is stretched with FIT_XY to fill
     * the view.
     */
    public static ImageOptions defaultOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.aim_common_blue_btn_pressed)
            .setFailureDrawableId(R.drawable.aim_common_blue_btn_pressed)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
            .build();

    /**
     * Only circular cropping is set, with no placeholder or failure image.
     */
    public static ImageOptions circularOptions = new ImageOptions.Builder()
            .setCircular(true)
            .build();

    private ImageHelper() {}

    /**
     * 加载图片，oval 为 true 时显示为圆形
     *
     * @param resId  加载中及加载失败时显示的默认图片
     */
    public static void display(ImageView imageView,String imageUrl, boolean oval, int resId ){
        // Builds new options on every call: resId covers both the loading and failure states, and
        // oval turns on circular cropping.
        display(imageView,imageUrl,new ImageOptions.Builder().setLoadingDrawableId(resId).setFailureDrawableId(resId).setCircular(oval).build());
    }

    public static void display(ImageView imageView, String imageUrl) {
        x.image().bind(imageView, imageUrl);
    }

    public static void display(ImageView imageView, String imageUrl, ImageOptions imageOptions) {

        x.image().bind(imageView, imageUrl, imageOptions);
    }

    public static void display(ImageView imageView, String imageUrl, Callback.CommonCallback<Drawable> callback) {
        x.image().bind(imageView, imageUrl, callback);
    }

    public static void display(ImageView imageView, String imageUrl, ImageOptions imageOptions,
                               Callback.CommonCallback<Drawable> callback) {
        x.image().bind(imageView, imageUrl, imageOptions, callback);
    }

    public static void loadFile(String imageUrl, Callback.CommonCallback<File> callback) {
        // Uses default options, so no placeholder, failure image or cropping applies to the
        // downloaded file.
        x.image().loadFile(imageUrl, new ImageOptions.Builder().build(), callback);
    }

    public static void loadDrawable(String imageUrl, ImageOptions options,
                                Callback.CommonCallback<Drawable> callback) {
        x.image().loadDrawable(imageUrl, options, callback);
    }

    /**
     * 将 Bitmap 的左上角正方形区域缩放为 100*100 的 JPEG 数据。
     *
     * @param isPhoto 为 true 时绘制后回收原 Bitmap
     */
    public static byte[] compressThumbnail(Bitmap bitmap, boolean isPhoto) {
        // The shorter side becomes the square's edge, so the source rect always fits inside the
        // bitmap. For example, 400×300 gives a size of 300, and the region (0,0)-(300,300) is
        // drawn into 100×100.
        int size;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            size = bitmap.getWidth();
        } else {
            size = bitmap.getHeight();
        }
        // RGB_565 has no alpha channel, so any transparency is lost in the thumbnail.
        Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(bitmap, new Rect(0, 0, size, size), new Rect(0, 0, 100, 100), null);
        // The input bitmap is recycled only when isPhoto is true; otherwise the caller still owns
        // it and must not lose it here.
        if (isPhoto) {
            bitmap.recycle();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss to a minimum.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The 100×100 scratch bitmap is recycled once its bytes are in the stream.
        bm.recycle();
        byte data[] = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            size = bitmap.getHeight();
        }
        return data;
    }
}
