/*
 * Produces downscaled images: in-memory thumbnails and on-disk JPEG copies for upload. Both go
 * through decode, which first reads only the image bounds, then decodes with a power-of-two sample
 * size, then scales the result exactly to the requested longest side.
 */
package com.brivelor.sync.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: thumbnails and resized copies for upload.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /** Longest side of a thumbnail at density 1, in pixels. */
    static final int THUMBNAIL_SIZE = 160;
    /** Longest side of a resized upload copy, in pixels. */
    static final int RESIZE_SIZE = 1024;

    /**
     * A thumbnail of the image whose longest side is THUMBNAIL_SIZE * density pixels (or less for
     * a smaller image).
     * @return the thumbnail, or null if the file is not a decodable image
     */
    public static Bitmap createImageThumbnail2(Context context, String path, int density) {
        // For example, density 2 asks for a longest side of at most 320 pixels.
        return decode(path, THUMBNAIL_SIZE * density);
    }

    /**
     * Writes a JPEG copy of the image scaled down to RESIZE_SIZE on its longest side into the
     * SDK's cache directory, named after the unique key (or the path without one).
     * @return the copy's path, or null if the image is small enough already or cannot be read
     */
    public static String resizeImage(Context context, String path, String uniqueKey) {
        BitmapFactory.Options o = bounds(path);
        // outWidth stays at or below 0 when the file cannot be decoded. An image whose longest
        // side is exactly 1024 counts as small enough.
        if (o.outWidth <= 0 || Math.max(o.outWidth, o.outHeight) <= RESIZE_SIZE) {
            return null;
        }
        Bitmap b = decode(path, RESIZE_SIZE);
        File dir = FileUtils.getExternalFilesDir("cache", context);
        if (b == null || dir == null || !dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // The same key always maps to the same file name, so resizing the same file again
        // overwrites its earlier copy.
        File out = new File(dir, Integer.toHexString((uniqueKey != null ? uniqueKey : path).hashCode()) + ".jpg");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            b.compress(Bitmap.CompressFormat.JPEG, 85, os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "resizeImage: " + e.getMessage());
            return null;
        } finally {
            FileUtils.closeSilently(os);
        }
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the dimensions are read into outWidth and outHeight; no pixels are allocated.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /** Decodes the image subsampled, then scaled so that its longest side is at most max. */
    private static Bitmap decode(String path, int max) {
        BitmapFactory.Options o = bounds(path);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        int longest = Math.max(o.outWidth, o.outHeight);
        o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        // Doubles the sample size while the subsampled image would still reach max, so the decoded
        // side stays at least max. For example, longest 4000 with max 1024 stops at 2, decoding
        // about 2000 pixels, since 4000/4 = 1000 falls short.
        while (longest / (o.inSampleSize * 2) >= max) {
            o.inSampleSize *= 2;
        }
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) {
            return null;
        }
        longest = Math.max(b.getWidth(), b.getHeight());
        if (longest <= max) {
            return b;
        }
        // Scales both sides by max/longest with integer division, for example 2000x1500 to
        // 1024x768, never going below 1 pixel.
        return Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * max / longest),
                Math.max(1, b.getHeight() * max / longest), true);
    }
}
