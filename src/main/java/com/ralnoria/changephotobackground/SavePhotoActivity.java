/*
 * Builds its screen in code: a single ImageView showing the file decoded from the path extra. If
 * the file can't be decoded, the bitmap is null and the view stays empty.
 */
package com.ralnoria.changephotobackground;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the photo that SetNewBackgroundImageActivity saved at the "path" extra.
 */
public class SavePhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        setContentView(image);
    }
}
