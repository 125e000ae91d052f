/*
 * Lets the user rotate, flip and crop the photo held in the static editBitmap before passing it
 * back. Turns and flips replace shownBitmap with a transformed copy and reset the crop view. Done
 * crops whatever shownBitmap holds at that moment.
 */
package com.garmevia.lasereyephotomaker;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.garmevia.lasereyephotomaker.utils.CropFrameView;

/**
 * The editor's Edit step: rotates, flips and crops the photo in editBitmap; Done hands the result
 * back in editBitmap with RESULT_OK, Back leaves it as it was.
 */
public class EditActivity extends AppCompatActivity {
    public static Bitmap editBitmap;
    ImageView backButton, doneButton, rotateButton, flipButton;
    CropFrameView cropView;
    /**
     * Working copy for turns and flips. editBitmap is reassigned only on Done, so Back leaves the
     * photo without any of the turns.
     */
    Bitmap shownBitmap;

    private void handleClick(View view) {
        if (view == rotateButton || view == flipButton) {
            Matrix matrix = new Matrix();
            if (view == rotateButton) matrix.postRotate(90);
            else matrix.postScale(-1, 1);
            // A 90° turn swaps the sides, so a 400x300 photo becomes 300x400.
            shownBitmap = Bitmap.createBitmap(shownBitmap, 0, 0, shownBitmap.getWidth(), shownBitmap.getHeight(), matrix, false);
            // Resets the crop frame to the whole photo, so a crop drawn before a turn or flip is
            // lost.
            cropView.setImageBitmap(shownBitmap);
            return;
        }
        if (view == doneButton) {
            editBitmap = cropView.getCroppedBitmap();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        rotateButton = findViewById(R.id.ivRotate);
        flipButton = findViewById(R.id.ivFlip);
        cropView = findViewById(R.id.cropView);
        shownBitmap = editBitmap;
        cropView.setImageBitmap(shownBitmap);
        for (View button : new View[]{backButton, doneButton, rotateButton, flipButton}) {
            button.setOnClickListener(this::handleClick);
        }
    }
}
