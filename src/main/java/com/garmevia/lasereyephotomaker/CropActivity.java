/*
 * Lets the user crop a photo handed over through the static currentBitmap, which must be set
 * before the activity starts, since onCreate passes it straight to the crop view. Done swaps in
 * the cropped pixels and returns RESULT_OK.
 */
package com.garmevia.lasereyephotomaker;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.garmevia.lasereyephotomaker.utils.CropFrameView;

/**
 * Crops the photo in currentBitmap: Done puts the pixels under the frame back in currentBitmap
 * with RESULT_OK; Back leaves it as it was.
 */
public class CropActivity extends AppCompatActivity {
    public static Bitmap currentBitmap;
    ImageView backButton, doneButton;
    CropFrameView cropView;

    /**
     * Every button except Done counts as Back. The result is set before finish() so that the
     * caller receives it.
     */
    private void handleClick(View view) {
        if (view == doneButton) {
            currentBitmap = cropView.getCroppedBitmap();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        cropView = findViewById(R.id.cropView);
        cropView.setImageBitmap(currentBitmap);
        backButton.setOnClickListener(this::handleClick);
        doneButton.setOnClickListener(this::handleClick);
    }
}
