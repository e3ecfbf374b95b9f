/*
 * A static bitmap is the only hand-off between screens. Whatever is stored there before the
 * background screen starts becomes the cutout it shows, and it stays until overwritten.
 */
package com.ralnoria.changephotobackground;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Stand-in for the crop screen, which is not part of this code: it only holds the cutout that the
 * crop screen hands on to SetNewBackgroundImageActivity.
 */
public class SmoothCropedPhotoActivity extends Activity {

    public static Bitmap bitmap;
}
