/*
 * Static bitmap helpers that share no state. Pictures come in through getResampleImageBitmap, are
 * fitted with resizeBitmap and are finished with CropBitmapTransparency and mergelogo. Each helper
 * returns a new bitmap or value and leaves its argument as it was.
 */
package com.ralnoria.changephotobackground;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for SetNewBackgroundImageActivity: sizing backgrounds, loading picked pictures,
 * trimming the composite and merging the logo into it.
 */
public class ImageUtils {

    /**
     * Rounds to the nearest pixel: at density 3, 2dp gives 6 px and 107dp gives 321 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales the bitmap, aspect kept, to the largest size that fits within width by height.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // The smaller ratio is the one that makes both sides fit: 100 x 50 into 60 x 60 gives
        // min(0.6, 1.2) = 0.6, so the result is 60 x 30.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Math.max keeps each side at least 1 px, so a very thin bitmap can't round down to a zero
        // size, which createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Decodes the picture at uri with the largest power-of-two sample size that keeps it at least
     * width wide. Returns null when the data is no picture.
     */
    public static Bitmap getResampleImageBitmap(Uri uri, Context context, int width) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight. That stream is then
        // spent, so the picture is opened again for the real decode.
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // When the decoder can't read the stream, outWidth is left at zero or below.
        if (options.outWidth <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size only while the smaller result would still be at least width. For
        // a 400 px picture, asking for 150 stops at 2 (400 / 4 = 100 < 150) and gives 200 px.
        // Asking for 100 reaches 4 and gives 100 px. A width of zero or below keeps the size at 1.
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Returns a new bitmap: the photo with the logo drawn in its bottom-right corner.
     */
    public static Bitmap mergelogo(Bitmap photo, Bitmap logo) {
        // The copy is mutable, so the canvas can draw into it without touching the caller's photo.
        Bitmap merged = photo.copy(Config.ARGB_8888, true);
        // A logo larger than the photo gets negative offsets and is clipped.
        new Canvas(merged).drawBitmap(logo, merged.getWidth() - logo.getWidth(),
                merged.getHeight() - logo.getHeight(), null);
        return merged;
    }

    /**
     * Returns the smallest part of the bitmap that holds every pixel that isn't fully transparent.
     */
    public static Bitmap CropBitmapTransparency(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bounds start inverted, so the first visible pixel sets all four.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the alpha byte counts: 0x01000000 is kept even though it is nearly
                // invisible.
                if (pixels[y * width + x] >>> 24 != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned top to bottom, so the last visible row seen is the bottom
                    // and needs no max.
                    bottom = y;
                }
            }
        }
        // The bounds are inclusive: visible columns 2 and 6 give a width of 5. An all-transparent
        // bitmap gives a width of -width, and createBitmap throws on that.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
