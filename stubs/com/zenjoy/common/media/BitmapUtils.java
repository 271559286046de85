package com.zenjoy.common.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

/**
 * Stand-in for the maker's media library (not served by any registry): bitmap loading and
 * scaling on Android's own Bitmap classes.
 */
public class BitmapUtils {

    private static final BitmapUtils INSTANCE = new BitmapUtils();

    public static BitmapUtils getInstance() {
        return INSTANCE;
    }

    /** Decodes the image at a file Uri as stored; null when it can't be decoded. */
    public Bitmap loadBitmap(Context context, Uri uri, int flags) {
        return BitmapFactory.decodeFile(uri.getPath());
    }

    /** Scales the bitmap to cover width×height and returns the centre width×height of it. */
    public Bitmap centerCrop(Bitmap source, int width, int height) {
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2f,
                (height - source.getHeight() * scale) / 2f);
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(target).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return target;
    }

    /** Scales the bitmap, keeping its aspect, so that its longer side is side. */
    public static Bitmap scaleToFit(Bitmap source, float side) {
        float scale = side / Math.max(source.getWidth(), source.getHeight());
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
                Math.round(source.getHeight() * scale), true);
    }

    /** Effect 0, the only one the app applies, is none: the same bitmap comes back. */
    public static Bitmap applyEffect(Bitmap bitmap, int effect) {
        return bitmap;
    }
}
