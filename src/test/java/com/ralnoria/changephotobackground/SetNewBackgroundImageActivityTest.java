/*
 * Robolectric tests that drive SetNewBackgroundImageActivity through its buttons, touch events,
 * dialogs and activity results. They check what the screen shows, saves and starts. Every test
 * begins from a fresh screen with a solid blue 90 x 60 cutout. The main looper is idled by hand
 * after any action whose work is posted. The helpers read the bitmap an ImageView shows, name a
 * drawable by its corner colour, capture intents started for a result and build touch events with
 * several pointers.
 */
package com.ralnoria.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen does, on a 1080 x 1920 window at density 3: backgrounds fit within 1074 x 1599 px
 * (the window less 2dp across and 107dp down).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SetNewBackgroundImageActivityTest {

    /**
     * 2dp at density 3 is 6 px, so 1080 - 6 = 1074; 107dp is 321 px, so 1920 - 321 = 1599.
     */
    private static final int WIDTH = 1074;
    private static final int HEIGHT = 1599;
    /**
     * The saved composite is checked by probing pixels: the cutout colour at the centre and the
     * logo colour at the bottom-right.
     */
    private static final int CUTOUT = Color.BLUE;
    private static final int LOGO = 0xFFFFC107;

    private ActivityController<SetNewBackgroundImageActivity> screen;
    private SetNewBackgroundImageActivity activity;

    @Before
    public void start() {
        // Must be set before building, because the screen takes its cutout from this field while
        // it starts.
        SmoothCropedPhotoActivity.bitmap = solid(90, 60, CUTOUT);
        screen = Robolectric.buildActivity(SetNewBackgroundImageActivity.class).setup();
        activity = screen.get();
        idle();
    }

    @Test
    public void opensOnABundledBackgroundWithTheCutoutOverIt() {
        Set<Integer> bundled = new HashSet<>();
        for (int i = 1; i <= 25; i++) {
            // Every bundled drawable from b1 to b25 needs its own corner colour, so the set must
            // hold 25 entries. Only then does the starting background's corner identify it as one
            // of them.
            bundled.add(colour(activity.getResources().getIdentifier("b" + i, "drawable", activity.getPackageName())));
        }
        assertEquals(25, bundled.size());
        assertTrue(bundled.contains(fittedBackground().getPixel(0, 0)));
        // The screen shows the very bitmap object from the field, not a copy.
        assertSame(SmoothCropedPhotoActivity.bitmap, shown(R.id.erased_image));
    }

    @Test
    public void dragPinchAndTwistMoveTheCutout() {
        View cutout = activity.findViewById(R.id.erased_image);
        touch(cutout, MotionEvent.ACTION_DOWN, 10, 10);
        // The matrix is still the identity here, so the finger moving from (10, 10) to (30, 50)
        // adds 20 and 40 to the translation.
        touch(cutout, MotionEvent.ACTION_MOVE, 30, 50);
        assertEquals(20, cutout.getTranslationX(), 0.01);
        assertEquals(40, cutout.getTranslationY(), 0.01);
        // The second finger restarts the gesture. Both points pass through the same translated
        // matrix, so the shift cancels out in their distance, which goes from 10 to 20 and doubles
        // the scale.
        touch(cutout, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 10, 0);
        touch(cutout, MotionEvent.ACTION_MOVE, 0, 0, 20, 0);
        assertEquals(2, cutout.getScaleX(), 0.01);
        // At scale 2, fingers 20 px apart on screen are 10 px apart in the view.
        touch(cutout, MotionEvent.ACTION_MOVE, 0, 0, 0, 10);
        assertEquals(2, cutout.getScaleY(), 0.01);
        // The raw points are 10 px apart, mapped at scale 2 to 20 px, which equals the last
        // distance. The scale therefore stays at 2 while the line between the fingers turns from 0
        // to 90 degrees.
        assertEquals(90, cutout.getRotation(), 0.01);
    }

    @Test
    public void pinchStopsAtTheMinimumScale() {
        View cutout = activity.findViewById(R.id.erased_image);
        touch(cutout, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0);
        // Shrinking from 100 px apart to 1 would scale to 0.01, but the screen's minimum of 0.1
        // holds the scale there.
        touch(cutout, MotionEvent.ACTION_MOVE, 0, 0, 1, 0);
        assertEquals(0.1f, cutout.getScaleX(), 0.001);
    }

    @Test
    public void bundledButtonsSetTheirBackground() {
        activity.findViewById(R.id.b2).performClick();
        assertEquals(colour(R.drawable.b2), fittedBackground().getPixel(0, 0));
        activity.findViewById(R.id.b10).performClick();
        assertEquals(colour(R.drawable.b10), fittedBackground().getPixel(0, 0));
    }

    @Test
    public void cameraPictureBecomesTheBackground() throws IOException {
        // Must be registered before cam1 is pressed, since that is when the platform calls the
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Intent request = request(R.id.cam1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The test writes a PNG to the requested output itself, then returns RESULT_OK as the
        // camera would.
        File output = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"), output);
        Files.write(output.toPath(), png(Color.RED));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Color.RED, fittedBackground().getPixel(0, 0));

        request = request(R.id.cam1);
        // Empties the file, so the second result can't be decoded and the import error toast
        // appears.
        new FileOutputStream(output).close();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        screen.destroy();
        // Destroying the screen deletes its temp1.jpg.
        assertFalse(output.exists());
    }

    @Test
    public void galleryPictureBecomesTheBackground() {
        Intent request = request(R.id.gal1);
        // The intent actually started carries the pick intent inside EXTRA_INTENT.
        Intent pick = request.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Each open of the uri gets a fresh stream. This matters because getResampleImageBitmap
        // opens the picture twice.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png(Color.GREEN)));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Color.GREEN, fittedBackground().getPixel(0, 0));

        Uri text = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(text,
                () -> new ByteArrayInputStream("no picture".getBytes()));
        shadowOf(activity).receiveResult(request(R.id.gal1), Activity.RESULT_OK, new Intent().setData(text));
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourPickerFillsTheBackground() {
        View rel = activity.findViewById(R.id.rel);
        Bitmap background = shown(R.id.image);
        activity.findViewById(R.id.colorback).performClick();
        // Cancel leaves both the shown bitmap and rel's transparent colour as they were.
        press(picker(), DialogInterface.BUTTON_NEGATIVE);
        assertSame(background, shown(R.id.image));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) rel.getBackground()).getColor());

        activity.findViewById(R.id.colorback).performClick();
        AlertDialog picker = picker();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // Touching the middle of the saturation-brightness square picks a colour that is neither
        // white nor transparent.
        touch(square, MotionEvent.ACTION_DOWN, square.getWidth() / 2f, square.getHeight() / 2f);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        int chosen = ((ColorDrawable) rel.getBackground()).getColor();
        assertTrue(chosen != Color.WHITE && chosen != Color.TRANSPARENT);
        // A chosen colour replaces the picture: rel fills its parent in that colour, and image is
        // left holding no bitmap.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rel.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rel.getLayoutParams().height);
        assertNull(shown(R.id.image));

        // The picker reopens on the last colour, so OK alone keeps it.
        activity.findViewById(R.id.b1).performClick();
        // Picking b1 in between shows that the colour is remembered even after switching back to a
        // bundled background.
        activity.findViewById(R.id.colorback).performClick();
        press(picker(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(chosen, ((ColorDrawable) rel.getBackground()).getColor());
    }

    @Test
    public void saveWritesTheCompositeWithTheLogoAndOpensIt() throws InterruptedException {
        View rel = activity.findViewById(R.id.rel);
        // Read before saving, to compare with the saved photo's corner.
        int background = shown(R.id.image).getPixel(0, 0);
        save();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromAddBackground", false));
        File saved = new File(opened.getStringExtra("path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)),
                saved.getParentFile());
        // The file is named Photo_ followed by digits and sits in a folder named after the app,
        // directly under external storage.
        assertTrue(saved.getName().matches("Photo_\\d+\\.png"));
        assertEquals(activity.getString(R.string.saved) + " " + saved, ShadowToast.getTextOfLatestToast());
        // The first broadcast asks the media scanner to index the new file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        // The photo has rel's size, so the background sits at its corner, the cutout at its centre
        // and the logo at its bottom-right pixel.
        assertEquals(rel.getWidth(), photo.getWidth());
        assertEquals(rel.getHeight(), photo.getHeight());
        assertEquals(background, photo.getPixel(0, 0));
        assertEquals(CUTOUT, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        assertEquals(LOGO, photo.getPixel(photo.getWidth() - 1, photo.getHeight() - 1));
    }

    @Test
    public void saveThatCannotWriteSaysSoAndOpensNothing() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        // Puts an empty file where the folder should be. With storage pointed at that file, the
        // folder path lies under a file and can't be created. With storage pointed back, the
        // folder's name is taken by a file that is not a directory.
        Files.write(folder.toPath(), new byte[0]);
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        saveFails("Can't create directory to save image.");
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        saveFails("Not a directory");
    }

    @Test
    public void backFinishesTheScreen() {
        activity.findViewById(R.id.imgBtnBack).performClick();
        // Back closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedPhotoIsShown() throws IOException {
        File saved = File.createTempFile("Photo_", ".jpg");
        Files.write(saved.toPath(), png(Color.MAGENTA));
        Activity screen = Robolectric.buildActivity(SavePhotoActivity.class,
                new Intent().putExtra("path", saved.getPath())).setup().get();
        ImageView image = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(Color.MAGENTA, shown.getPixel(0, 0));
    }

    /** The background in image, checked to fill the bounds along one side and to size rel to it. */
    private Bitmap fittedBackground() {
        Bitmap background = shown(R.id.image);
        // An aspect-kept fit stays within both bounds and reaches at least one of them.
        assertTrue(background.getWidth() <= WIDTH && background.getHeight() <= HEIGHT);
        assertTrue(background.getWidth() == WIDTH || background.getHeight() == HEIGHT);
        ViewGroup.LayoutParams rel = activity.findViewById(R.id.rel).getLayoutParams();
        // rel takes exactly the background's size.
        assertEquals(background.getWidth(), rel.width);
        assertEquals(background.getHeight(), rel.height);
        return background;
    }

    /** Presses save and waits for the save thread to close the progress dialog. */
    private void save() throws InterruptedException {
        activity.findViewById(R.id.btn_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls for about 5 s at most (100 x 50 ms), idling the looper each time so the save
        // thread's posted work, such as closing the dialog and showing the toast, can run.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    private void saveFails(String message) throws InterruptedException {
        save();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A failed write starts no SavePhotoActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Bitmap shown(int id) {
        // Throws on an ImageView with no drawable. It returns null when the BitmapDrawable holds
        // no bitmap.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private int colour(int drawable) {
        // A bundled drawable is identified by its top-left pixel.
        return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
    }

    private Intent request(int button) {
        activity.findViewById(button).performClick();
        // Returns the intent the button started for a result, so receiveResult can answer it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static AlertDialog picker() {
        // Idles first, so any posted work that shows the dialog has run before the latest dialog
        // is fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static byte[] png(int colour) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 30 x 40 picture, small enough that the screen has to scale it up to fit.
        solid(30, 40, colour).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The device's media provider, as far as the camera request needs it: the platform asks it to
     * scan the EXTRA_OUTPUT file, and it answers with the file's own uri, which the camera then writes.
     */
    public static class MediaProvider extends ContentProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            // Answers with the file uri built from arg.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Only call does any work; the other methods give empty answers.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Sends the view a touch event with one pointer for each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            // Pointer ids follow the pair order, so getX(i) on the event returns the i-th pair.
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // The coordinates are view-local. Both times are 0, the precision is 1 on both axes, and
        // there is no meta or button state, device, edge, source or flags. dispatchTouchEvent
        // hands the event to the view's touch listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
