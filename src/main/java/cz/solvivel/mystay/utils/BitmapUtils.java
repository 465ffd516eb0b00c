/*
 * Image helpers that decode camera photos down toward a chosen resolution, rotate bitmaps, encode
 * them to PNG and measure their size, plus two shortcuts that put the cached Regular or Bold
 * typeface from FontUtils on a TextView. Decoding reads the same byte array twice, first for
 * bounds only and then for pixels with a computed sample size.
 */
package cz.solvivel.mystay.utils;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Each constant's value selects a fixed width×height target used by getSampledBitmap, e.g.
     * RES_5MPX (3) gives 2560×1920.
     */
    public enum CameraResolution {
        RES_1MPX(0),
        RES_2MPX(1),
        RES_3MPX(2),
        RES_5MPX(3),
        RES_8MPX(4);

        private int value;

        private CameraResolution(int val) {
            value = val;
        }

        public int getWidth() {
            int width = 0;
            switch (value) {
                case 0: width = 1280; break;
                case 1: width = 1600; break;
                case 2: width = 2048; break;
                case 3: width = 2560; break;
                case 4: width = 3264; break;
            }
            return width;
        }

        public int getHeight() {
            int height = 0;
            switch (value) {
                case 0: height = 960; break;
                case 1: height = 1200; break;
                case 2: height = 1536; break;
                case 3: height = 1920; break;
                case 4: height = 2448; break;
            }
            return height;
        }
    }

    /**
     * Does nothing when the TextView is null or no typeface comes back; setFontB behaves the same
     * way.
     */
    public static void setFontN(TextView tv, AssetManager assets) {
        Typeface tf = FontUtils.getTypeface(FontUtils.FontTypeface.Regular, assets);
        if (tf != null && tv != null) tv.setTypeface(tf);
    }

    public static void setFontB(TextView tv, AssetManager assets) {
        Typeface tf = FontUtils.getTypeface(FontUtils.FontTypeface.Bold, assets);
        if (tf != null && tv != null) tv.setTypeface(tf);
    }

    public static byte[] convertToByteArray(Bitmap bitmap) {
        // The initial capacity of one byte per pixel is only a sizing guess, and the stream grows
        // as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, buffer);
        return buffer.toByteArray();
    }

    public static Bitmap getSampledBitmap(byte[] imgData, CameraResolution mpx, boolean mutable) {
        int reqWidth = mpx.getWidth();
        int reqHeight = mpx.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;


        // The ratio uses height for landscape and width otherwise, and adding 0.5 before ceil
        // forces at least 2 once a side is too large; e.g. 4000×3000 against RES_1MPX gives
        // ceil(3000/960 + 0.5) = ceil(3.625) = 4.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = (int)Math.ceil(height/((float)reqHeight) + 0.5f);
            } else {
                inSampleSize = (int)Math.ceil(width/((float)reqWidth) + 0.5f);
            }
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;

        return BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
    }

    public static Bitmap getSampledBitmap(int imgRes, Resources res, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the resource at full size, and only the mutability flag is applied.
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;

        return BitmapFactory.decodeResource(res, imgRes, options);
    }

    public static Bitmap rotate(Bitmap in, int angle) {
        Matrix mat = new Matrix();
        mat.postRotate(angle);
        // Builds a new filtered bitmap rotated about the origin; for 90 or 270 degrees the width
        // and height swap, and the input bitmap is left as it is.
        return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), mat, true);
    }

    @TargetApi(12)
    public static int getSizeInBytes(Bitmap bitmap) {
        // When OSUtils.is2x() is true, the size is computed as row stride times height instead of
        // calling getByteCount.
        if (OSUtils.is2x()) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        } else {
            return bitmap.getByteCount();
        }
    }

}
