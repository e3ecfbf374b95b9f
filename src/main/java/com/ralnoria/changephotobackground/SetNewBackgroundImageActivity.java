/*
 * Lets the user place a cut-out photo, read from SmoothCropedPhotoActivity.bitmap into a movable
 * view, over a background and save the composite as a PNG. The background can be a bundled
 * drawable, a camera shot, a gallery pick or a solid color. onCreate wires the listeners and posts
 * a random first background. Each background path loads a bitmap, shrinks it to the width/height
 * bounds and resizes layImageMain to the bitmap's exact size. Saving renders layImageMain, adds
 * the logo on a worker thread and writes the file; dismissing the progress dialog then opens
 * SavePhotoActivity with the shared filename field.
 */
package com.ralnoria.changephotobackground;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class SetNewBackgroundImageActivity extends Activity {

    /**
     * Rendered snapshot of layImageMain taken by the save button. It is static, so onDestroy
     * recycles it and sets it to null.
     */
    public static Bitmap resultBitmap;
    /**
     * Current background bitmap, replaced by every background choice and recycled in onDestroy.
     */
    private Bitmap bitmap;
    /**
     * Request codes that onActivityResult uses to tell camera results from gallery results.
     */
    private static final int SELECT_PICTURE_FROM_CAMERA = 9062;
    private static final int SELECT_PICTURE_FROM_GALLERY = 9072;
    private ImageView btnColorBack;
    private RelativeLayout layMain, layImageMain;
    private LinearLayout layAppLogo;
    private ImageView btnCamera;
    private ImageView btnGallery;
    /**
     * URI of the camera output file, kept from cameraOpen until onActivityResult, because the
     * capture writes to this location instead of returning it.
     */
    public static Uri selectedImageUri;
    /**
     * Largest size a background bitmap is resized to, computed in onCreate from the screen size
     * minus fixed dp margins.
     */
    private int width;
    private int height;
    private ImageView image, imgErased;
    private Button backGround1, backGround2, backGround3, backGround4, backGround5, backGround6, backGround7, backGround8, backGround9, backGround10;
    /**
     * Camera output file, deleted in onDestroy if it exists.
     */
    private File tempFile = null;
    private Bitmap logo;
    /**
     * Path of the last saved PNG. The worker thread writes it and the dismiss listener reads it.
     */
    private String filename;
    /**
     * Last color chosen in the picker, used as the picker's starting color. It starts as white.
     */
    private int backcolor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_background);
        layAppLogo = (LinearLayout) findViewById(R.id.logo_ll);
        layImageMain = (RelativeLayout) findViewById(R.id.rel);
        layMain = (RelativeLayout) findViewById(R.id.layMain);
        btnColorBack = (ImageView) findViewById(R.id.colorback);
        btnCamera = (ImageView) findViewById(R.id.cam1);
        btnGallery = (ImageView) findViewById(R.id.gal1);
        image = (ImageView) findViewById(R.id.image);
        imgErased = (ImageView) findViewById(R.id.erased_image);
        backGround1 = (Button) findViewById(R.id.b1);
        backGround2 = (Button) findViewById(R.id.b2);
        backGround3 = (Button) findViewById(R.id.b3);
        backGround4 = (Button) findViewById(R.id.b4);
        backGround5 = (Button) findViewById(R.id.b5);
        backGround6 = (Button) findViewById(R.id.b6);
        backGround7 = (Button) findViewById(R.id.b7);
        backGround8 = (Button) findViewById(R.id.b8);
        backGround9 = (Button) findViewById(R.id.b9);
        backGround10 = (Button) findViewById(R.id.b10);
        // find width and height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The 2 dp and 107 dp margins are subtracted from the display size. Every background
        // bitmap is then bounded by the result.
        width = displayMetrics.widthPixels - ImageUtils.dpToPx(this, 2);
        height = displayMetrics.heightPixels - ImageUtils.dpToPx(this, 107);
        // Background loading is deferred with post so it runs after the views have been laid out.
        layImageMain.post(new layMainRunable());
        // background color picker
        btnColorBack.setOnClickListener(new colorBackroundListener());
        // ///////////////button camera ///////////////

        btnCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cameraOpen();
            }
        });
        // /////////////////////button gallery ///////////////

        btnGallery.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                galleryOpen();
            }
        });
        // ///////////////about background /////////////////
        // /////////////// background 1 ////////////////////////////
        backGround1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b1);
            }
        });
        // /////////////// background 2 /////////////////////////////////

        backGround2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setBackgroundImage(R.drawable.b2);
            }
        });
        // ////////////// background 3 /////////////////////////////////////
        backGround3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b3);
            }
        });
        // ///////////// background 4 /////////////////////////////////
        backGround4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b4);
            }
        });
        // ///////////// background 5 ////////////////////////////////////
        backGround5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b5);
            }
        });
        // ////////////// background 6 ////////////////////////////////////
        backGround6.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b6);
            }
        });
        // ////////////// background 7 ////////////////////////////////
        backGround7.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b7);
            }
        });
        // ////////////// background 8 ////////////////////////////////
        backGround8.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b8);
            }
        });
        // ////////// background 9 //////////////////////////////////////////
        backGround9.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b9);
            }
        });
        // //////////////background 10 ////////////////////////////////
        backGround10.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                setBackgroundImage(R.drawable.b10);
            }
        });

        findViewById(R.id.imgBtnBack).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // ///////////////btn save///////////////////////

        findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Must run before the logo layout is shown, otherwise the snapshot of layImageMain
                // would be taken with the logo visible on screen.
                resultBitmap = bitmapView(layImageMain);
                // The logo layout is made visible only long enough to build a bitmap from its
                // drawing cache, then hidden again.
                layAppLogo.setVisibility(View.VISIBLE);
                layAppLogo.setDrawingCacheEnabled(true);
                logo = Bitmap.createBitmap(layAppLogo.getDrawingCache());
                layAppLogo.setDrawingCacheEnabled(false);
                layAppLogo.setVisibility(View.INVISIBLE);
                // Non-cancelable progress dialog that stays up until the worker thread dismisses
                // it.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(SetNewBackgroundImageActivity.this, "",
                        getString(R.string.save_image_), true);
                ringProgressDialog.setCancelable(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The logo is only needed for this merge, so it is recycled right
                            // after.
                            Bitmap bitmapWithLogo = ImageUtils.mergelogo(resultBitmap, logo);
                            logo.recycle();
                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                                    + getResources().getString(R.string.app_name) + "/");
                            // The folder is named after the app under external storage. If it is
                            // missing and cannot be created, the IOException reaches the outer
                            // catch, which shows the message.
                            if (!direct.exists() && !direct.mkdirs()) {
                                Log.d("", "Can't create directory to save image.");
                                throw new IOException("Can't create directory to save image.");
                            } else {

                                // Timestamped name, such as Photo_<millis>.png, so repeated saves
                                // do not overwrite each other.
                                filename = direct.getPath() + File.separator + "Photo_" + System.currentTimeMillis()
                                        + ".png";
                                File file = new File(filename);
                                try {
                                    if (!file.exists())
                                        file.createNewFile();
                                    FileOutputStream ostream = new FileOutputStream(file);
                                    try {
                                        // compress returns false when it cannot write. That is
                                        // turned into an IOException so the failure reaches the
                                        // toast. The quality 100 is ignored for lossless PNG.
                                        if (!bitmapWithLogo.compress(CompressFormat.PNG, 100, ostream))
                                            throw new IOException("Can't write " + filename);
                                        ostream.flush();
                                    } finally {
                                        ostream.close();
                                    }
                                    bitmapWithLogo.recycle();
                                    // Asks the media scanner to index the new file so it shows up
                                    // in gallery apps.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Rethrown after logging so the outer catch clears the dismiss
                                    // listener and shows the error.
                                    throw e;
                                }
                                // Keeps the dialog visible for one second after the write.
                                // Dismissing it then fires dialogPingProgress.
                                Thread.sleep(1000);
                                ringProgressDialog.dismiss();
                            }
                        } catch (final Exception e) {
                            // A failed save closes the dialog without its listener, so nothing
                            // says "saved" or opens the file, and shows why instead.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ringProgressDialog.setOnDismissListener(null);
                                    ringProgressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                }).start();

                // Success is reported only through this listener. It fires when the worker
                // dismisses the dialog after writing, and is cleared first on failure.
                ringProgressDialog.setOnDismissListener(new dialogPingProgress());

            }

            // Runs on dismissal after a successful save. It toasts the saved path and opens
            // SavePhotoActivity with that path and a flag marking it as coming from this screen.
            class dialogPingProgress implements OnDismissListener {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.saved) + " " + filename, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(SetNewBackgroundImageActivity.this, SavePhotoActivity.class);
                    intent.putExtra("path", filename);
                    intent.putExtra("fromAddBackground", true);
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * Decodes a bundled drawable and shrinks it to the width/height bounds. If the result is not
     * null, it is shown and layImageMain is resized to its exact size. Clearing the background
     * color means a solid color chosen earlier no longer shows around it. A NullPointerException
     * makes it retry with drawable b1.
     */
    private void setBackgroundImage(int imageId) {

        try {
            bitmap = BitmapFactory.decodeResource(getResources(), imageId);
            bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                layImageMain.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            setBackgroundImage(R.drawable.b1);
        }
    }

    /**
     * Creates temp1.jpg at the root of external storage and asks a camera app to write its capture
     * there. A failure to create the file is only logged, and the capture is still requested.
     */
    public void cameraOpen() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        tempFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");

        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tempFile != null) {
            selectedImageUri = Uri.fromFile(tempFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
            startActivityForResult(cameraIntent, SELECT_PICTURE_FROM_CAMERA);
        }
    }

    /**
     * Opens a chooser for any app that can pick an image. The result comes back under the gallery
     * request code.
     */
    public void galleryOpen() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),
                SELECT_PICTURE_FROM_GALLERY);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture leaves the current background as
     * it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            if (requestCode == SELECT_PICTURE_FROM_GALLERY) {
                try {
                    // Resampled against the current width of layMain. A null result is turned into
                    // an exception so it ends in the import error toast. A null data intent also
                    // lands there through the NullPointerException it causes.
                    bitmap = ImageUtils.getResampleImageBitmap(data.getData(), this,
                            layMain.getWidth());
                    if (bitmap == null) {
                        throw new Exception();
                    }
                    bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
                    image.setImageBitmap(bitmap);
                    layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    layImageMain.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.import_error),
                            Toast.LENGTH_SHORT).show();
                }

            }

            if (requestCode == SELECT_PICTURE_FROM_CAMERA) {

                try {
                    // A null URI can only mean cameraOpen did not run in this process, so it is
                    // reported as an import error.
                    if (selectedImageUri == null) {
                        throw new Exception();
                    }
                    bitmap = ImageUtils.getResampleImageBitmap(selectedImageUri, this, layMain.getWidth());
                    if (bitmap == null) {
                        throw new Exception();
                    }
                    bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
                    image.setImageBitmap(bitmap);
                    layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    layImageMain.setBackgroundColor(Color.TRANSPARENT);
                    layImageMain.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.import_error),
                            Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Draws layImageMain at its current laid-out size into a new ARGB_8888 bitmap and passes that
     * through ImageUtils.CropBitmapTransparency. A zero width or height makes createBitmap throw.
     * The finally block still releases the layout's drawing cache.
     */
    private Bitmap bitmapView(RelativeLayout layImageMain) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(layImageMain.getWidth(), layImageMain.getHeight(),
                    Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            layImageMain.draw(canvas);
            return ImageUtils.CropBitmapTransparency(bitmap);
        } finally {
            layImageMain.destroyDrawingCache();
        }

    }

    /**
     * Opens the color picker, starting at the last chosen color. Cancel changes nothing.
     */
    class colorBackroundListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(SetNewBackgroundImageActivity.this, backcolor,
                    new OnAmbilWarnaListener() {

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                            // cancel was selected by the user

                        }

                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            // color is the color selected by the user.
                            layImageMain.setBackgroundColor(color);
                            // The choice is stored so the next picker opens on it.
                            backcolor = color;
                            // A solid background fills the parent instead of a bitmap's size. The
                            // image is then cleared, so a save captures only the color and the
                            // cut-out.
                            layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                            image.setImageBitmap(null);
                        }

                    });
            dialog.show();

        }

    }

    /**
     * Posted on layImageMain and then reposted on layMain, which delays the work by one more pass
     * of the main message queue after layout.
     */
    class layMainRunable implements Runnable {

        @Override
        public void run() {
            layMain.post(new Runnable() {

                @Override
                public void run() {

                    // pick a random drawable b1..b25 as the initial background
                    setBackgroundImage(getResources().getIdentifier("b"
                            + ((int) (Math.random() * 25.0f) + 1), "drawable", getPackageName()));

                    // Shows the cut-out left in the static field of SmoothCropedPhotoActivity.
                    imgErased.setImageBitmap(SmoothCropedPhotoActivity.bitmap);

                    // The touch listener is set up with rotation enabled and a minimum scale of
                    // 0.1, so the cut-out can be turned and shrunk to a tenth of its size.
                    imgErased.setOnTouchListener(new MultiTouchListener().enableRotation(true).setMinScale(0.1f));
                }
            });

        }

    }

    /**
     * Frees the bitmaps this screen holds and deletes the camera temp file. resultBitmap is also
     * set to null because it is static and could otherwise be used after being recycled.
     */
    @Override
    protected void onDestroy() {
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (logo != null) {
            logo.recycle();
            logo = null;
        }
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        super.onDestroy();

    }

}
