/*
 * Launches the app inside a JUnit test. The cutout has to be in the static field before launch,
 * because the screen reads it while it is set up. The launcher class is looked up from the
 * package's manifest rather than named here. The window's decor view is then drawn into a bitmap
 * of its own size.
 */
package com.ralnoria.changephotobackground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part in Robolectric. It hands the screen the cutout from -Dcutout, as
 * the crop screen would, starts the manifest's launcher activity, lets its posts run and writes
 * what the window shows to target/screen.png. Run with mvn -q test -Dtest=Launch -Dcutout=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        String cutout = System.getProperty("cutout");
        // Without the property the field is set to null, which clears any bitmap left over from an
        // earlier test in the same run.
        SmoothCropedPhotoActivity.bitmap = cutout == null ? null : BitmapFactory.decodeFile(cutout);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component of the manifest's launch intent names the class to build. Its type is
        // checked as an Activity before Robolectric builds it.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        View window = Robolectric.buildActivity(launcher, intent).setup().get().getWindow().getDecorView();
        // Runs whatever setup left queued on the main looper, so the drawing shows its effect.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative, so the file lands in target under the working directory, and that
        // folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
