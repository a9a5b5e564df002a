/*
 * Both decoders call BitmapFactory twice. The bounds-only pass fills outWidth and outHeight
 * without allocating pixels. calculateInSampleSize then picks a power-of-two factor from those
 * sizes, and the second pass decodes with that factor, so memory stays near the size the image is
 * shown at.
 */
package com.obvizo.v2.core.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes images subsampled to about the size they are shown at. A width or height of 0 or less
 * means the size is unknown: the image is then decoded at full size.
 */
public final class ImageResizer {

    private ImageResizer() {
    }

    /** @return the bitmap, or null when the path is null, no file is there, or it is no image */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // isFile rules out both a missing path and a directory before any decoding starts.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // If the bounds pass cannot read the image, outWidth and outHeight are -1, the halves
        // become 0 and the factor stays 1.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** @return the bitmap, or null when the bytes are no image */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // data must not be null, since its length is read before decoding.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The largest power of two that keeps both sides at least as large as requested. */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A requested size of 0 or less on either side means no subsampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // Example: a 4000x3000 image requested at 500x500 has halves 2000 and 1500. Factor 1
        // passes, and factor 2 passes with 1000 and 750. Factor 4 fails, since 1500/4 = 375 < 500.
        // The result is 4, which decodes to 1000x750, both sides at least 500.
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
