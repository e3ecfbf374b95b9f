/*
 * Robolectric tests that check ImageUtils against exact pixel results. They cover cropping to the
 * visible bounds, fitting within two bounds, and sampled decoding of a PNG written to a temp file
 * and read back through a file uri.
 */
package com.ralnoria.changephotobackground;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void cropKeepsJustTheOpaquePixels() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(2, 3, Color.RED);
        // Alpha 1 still counts as visible, so the crop spans (2, 3) to (6, 7). That is 5 x 5, with
        // the red pixel at its origin.
        bitmap.setPixel(6, 7, 0x01000000);
        Bitmap cropped = ImageUtils.CropBitmapTransparency(bitmap);
        assertEquals(5, cropped.getWidth());
        assertEquals(5, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
    }

    @Test
    public void resizeFitsWithinBothBounds() {
        Bitmap wide = ImageUtils.resizeBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 60, 60);
        assertEquals(60, wide.getWidth());
        assertEquals(30, wide.getHeight());
        // Fitting 50 x 100 into 300 x 150 takes min(6, 1.5) = 1.5, so the height is the limiting
        // side and the result is 75 x 150.
        Bitmap tall = ImageUtils.resizeBitmap(Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888), 300, 150);
        assertEquals(75, tall.getWidth());
        assertEquals(150, tall.getHeight());
    }

    @Test
    public void resampleStaysAtLeastTheWidth() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For a 400 px picture, asking for 150 gives sample size 2 and 200 px. Asking for 100
        // gives sample size 4 and exactly 100 px.
        assertEquals(200, ImageUtils.getResampleImageBitmap(Uri.fromFile(file), context, 150).getWidth());
        assertEquals(100, ImageUtils.getResampleImageBitmap(Uri.fromFile(file), context, 100).getWidth());
    }
}
