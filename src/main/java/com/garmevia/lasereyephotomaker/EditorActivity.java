/*
 * Runs the photo editing screen around the static currentBitmap. On the first layout pass it
 * scales that bitmap to fit flEditor, resizes the frame to match, loads the asset lists and runs
 * face detection, which places a laser eye sticker over each detected eye. Tool buttons share one
 * click handler, each opening one panel per group, while onBackPressed closes panels one at a time
 * in a fixed order. Effect previews are rendered one filter after another through ImageFilterView
 * callbacks. Done captures flEditor to a PNG in a background task, then opens PreviewActivity and
 * shows an interstitial ad if one is loaded.
 */
package com.garmevia.lasereyephotomaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.bumptech.glide.Glide;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.garmevia.lasereyephotomaker.filter.FilterType;
import com.garmevia.lasereyephotomaker.filter.ImageFilterView;
import com.garmevia.lasereyephotomaker.sticker.StickerImageView;
import com.garmevia.lasereyephotomaker.sticker.TextSticker;
import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;
import com.garmevia.lasereyephotomaker.utils.SbColorPicker;
import com.garmevia.lasereyephotomaker.utils.ResultLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Most state lives in fields shared by the listeners. The activated flag of each tool ImageView
 * records which panel is open. The tags on rcGarmeVia and rcEffect hold a selected position, which
 * is compared as a decimal string.
 */
public class EditorActivity extends AppCompatActivity {

    ResultLauncher<Intent, ActivityResult> resultLauncher;

    /**
     * Display size in pixels, read in onCreate. saveImage scales the captured frame to it, and
     * StickerAdapter picks its sticker size from the width.
     */
    private int screenWidth, screenHeight;
    /**
     * Zero until onLayoutReady runs, then the size of the scaled bitmap, which is also the size
     * given to flEditor. Sticker placement and the filter view are sized from it.
     */
    private int canvasWidth, canvasHeight;

    ImageView ivBack, ivDone;

    FrameLayout flEditor;
    ImageFilterView imageFilterView;
    ImageView ivEditor;
    /**
     * The selected image sticker, or null. Eye stickers made by face detection carry isLeftEye or
     * isRightEye, plus an imageIndex into garmeViaFiles that drives the strip's highlight.
     */
    StickerImageView activeSticker;
    /**
     * The text sticker that the text tools act on, or null when no text is selected. Every text
     * listener checks for null before using it.
     */
    TextSticker activeText;

    LinearLayout llBottom;

    ImageView ivLaserEyes;
    LinearLayout llGarmeVia;
    RecyclerView rcGarmeVia;
    /**
     * Absolute paths of the laser eye images, sorted so that a list position and a sticker's
     * imageIndex name the same file.
     */
    ArrayList<String> garmeViaFiles;
    /**
     * Set when detection finishes. While true, the laser eye strip highlights and applies choices
     * to the eye stickers instead of only adding new stickers.
     */
    private boolean hasFaces = false;

    ImageView ivEffect;
    LinearLayout llEffect;
    RecyclerView rcEffect;
    ProgressBar pbEffect;
    /**
     * Built in init. effectBitmaps holds one rendered preview per filter at the same index, and
     * effectIndex is the next filter to render.
     */
    ArrayList<FilterType> filters;
    ArrayList<Bitmap> effectBitmaps;
    private int effectIndex;

    ImageView ivEdit, ivAddText, ivSticker;

    LinearLayout llSticker;
    RecyclerView rcSticker;
    ArrayList<String> stickerFiles;

    LinearLayout llBottomTxtSticker;

    ImageView ivStyle;
    LinearLayout llStyle;
    RecyclerView rcStyle;
    /**
     * Like garmeViaFiles, the sticker, font and gradient paths are filled and sorted by init, and
     * adapter positions index into them.
     */
    ArrayList<String> fontFiles;

    ImageView ivTxtColor;
    LinearLayout llTxtColor;
    SbColorPicker sbTxtColor;

    ImageView ivTxtGradient;
    LinearLayout llTxtGradient;
    RecyclerView rcTxtGradient;
    ArrayList<String> gradientFiles;

    ImageView ivTxtShadow;
    LinearLayout llTxtShadow;
    SbColorPicker sbTxtShadowColor;
    /**
     * Shadow blur and opacity bars, whose progress the seek bar listener writes straight to
     * activeText.
     */
    SeekBar sbTxtShadow;

    ImageView ivTxtOpacity;
    LinearLayout llTxtOpacity;
    SeekBar sbTxtOpacity;

    /**
     * Shared with other screens. It is the image being edited, read in onCreate and replaced by
     * scaling, an effect pick or an edit result.
     */
    public static Bitmap currentBitmap;
    /**
     * Result of the last detectFaces run, written on the worker thread and read in onPostExecute.
     */
    public static SparseArray<Face> detectedFaces;

    // Debounce: track last click time to ignore rapid double-taps
    private long lastClickTime = 0;
    /**
     * While false, the next guarded click is taken even within 500 ms. Panel toggles clear it so
     * the same button can be tapped again at once to close its panel.
     */
    private boolean clickGuard = false;

    // Interstitial ad
    private MaxInterstitialAd interstitialAd;
    /**
     * Failed loads in a row, reset to zero on success. It sets the retry delay in onAdLoadFailed.
     */
    private int adRetryCount = 0;

    /**
     * Handles the dialog's OK button. Empty input keeps the dialog open, shows an error and brings
     * the keyboard back. For a new text, a 460 by 220 sticker is centered horizontally near the
     * top; a canvasWidth of 1080 gives leftMargin 540 - 230 = 310. The text tool bar then replaces
     * the main bar. For an edit, only the text of activeText changes.
     */
    private void saveTextInput(EditText editText, boolean isAddText, Dialog dialog, View v) {
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError("Please enter text");
            editText.requestFocus();
            GarmeViaUtils.showKeyboard(this, editText);
            return;
        }
        GarmeViaUtils.hideKeyboard(this, editText);
        if (isAddText) {
            activeText = new TextSticker(this, createTextListener());

            // A new sticker's font position indexes the sorted fontFiles, so the matching font
            // file is loaded before the text is drawn.
            activeText.setFont(fontFiles.get(activeText.getFontPos()));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(460, 220);
            lp.leftMargin = canvasWidth / 2 - lp.width / 2;
            lp.topMargin = GarmeViaUtils.dpToPx(4);
            activeText.setLayoutParams(lp);

            activeText.setText(editText.getText().toString());
            flEditor.addView(activeText);

            activeText.showControls();
            activeText.bringToFront();

            llBottom.setVisibility(View.GONE);
            llBottomTxtSticker.setVisibility(View.VISIBLE);

            // These steps load the new sticker's font, color, gradient, shadow and opacity into
            // the controls, the same sync that onTouchDown does for a touched sticker.
            rcStyle.getAdapter().notifyDataSetChanged();
            rcStyle.scrollToPosition(activeText.getFontPos());

            sbTxtColor.setTag("0");
            sbTxtColor.setColor(activeText.getColorText());

            rcTxtGradient.getAdapter().notifyDataSetChanged();
            rcTxtGradient.scrollToPosition(activeText.getGradientPos());

            sbTxtShadowColor.setColor(activeText.getShadowColor());
            sbTxtShadow.setProgress(activeText.getShadowBlur());
            sbTxtOpacity.setProgress(activeText.getOpacity());
        } else {
            activeText.setText(editText.getText().toString());
        }
        dialog.dismiss();
    }

    /**
     * Receives each filtered bitmap from ImageFilterView. List index matches filter index because
     * effectIndex advances only here. While filters remain, it renders the next one. After the
     * last of the twelve, it hides the progress bar, shows the strip with a new EffectAdapter and
     * marks position 0, the NONE entry, as selected.
     */
    private void addEffectBitmap(Bitmap filtered) {
        effectBitmaps.add(filtered);
        effectIndex++;

        if (filters.size() > effectIndex) {
            applyFilter();
        } else {
            pbEffect.setVisibility(View.GONE);
            rcEffect.setVisibility(View.VISIBLE);
            // This stores Integer 0, while other code stores strings. The adapter compares through
            // toString, which gives "0" in both cases.
            rcEffect.setTag(0);
            rcEffect.setAdapter(new EffectAdapter());
            rcEffect.scrollToPosition(0);
        }
    }

    /**
     * Closes the editor without writing the frame anywhere.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Result from EditActivity. 101 is the only request mode that handleResult acts on.
     */
    private void onEditResult(ActivityResult result) {
        handleResult(result, 101);
    }

    /**
     * Dispatches every tool button. A click within 500 ms of the last guarded click is dropped
     * while clickGuard is set. Each toggle first closes the open panel of its own group with
     * onBackPressed, then opens its own panel, or closes it if it was already open.
     */
    private void onToolClick(View v) {
        // Debounce: ignore rapid calls within 500ms
        long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastClickTime < 500 && clickGuard) {
            return;
        }
        lastClickTime = now;
        clickGuard = true;

        // Deselect active items before showing a new panel, but preserve state for eye stickers
        if (v != ivLaserEyes || activeSticker == null || (!activeSticker.isLeftEye && !activeSticker.isRightEye)) {
            deselectSticker();
        }
        // Text tools keep activeText selected because they edit it. Any other button clears the
        // text selection.
        if (v != ivStyle && v != ivTxtColor && v != ivTxtGradient && v != ivTxtShadow && v != ivTxtOpacity) {
            deselectText();
        }

        // Back closes the open panel or asks to leave
        if (v == ivBack) {
            onBackPressed();
            return;
        }
        // onBackPressed closes only the first open panel in its order. So one call is made for an
        // open text panel and one for an open main panel before the frame is captured.
        if (v == ivDone) {
            llBottomTxtSticker.setVisibility(View.GONE);
            llBottom.setVisibility(View.VISIBLE);
            if (ivStyle.isActivated() || ivTxtColor.isActivated() || ivTxtGradient.isActivated() || ivTxtShadow.isActivated() || ivTxtOpacity.isActivated()) {
                onBackPressed();
            }
            if (ivLaserEyes.isActivated() || ivEffect.isActivated() || ivSticker.isActivated()) {
                onBackPressed();
            }
            saveImage();
            return;
        }
        if (v == ivLaserEyes) {
            clickGuard = false; // Next click skips the debounce
            if (ivEffect.isActivated() || ivSticker.isActivated()) {
                onBackPressed();
            }
            if (!ivLaserEyes.isActivated()) {
                ivLaserEyes.setImageResource(R.drawable.laser_eyes_presed);
                ivLaserEyes.setActivated(true);
                llGarmeVia.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }
        if (v == ivEffect) {
            clickGuard = false;
            if (ivLaserEyes.isActivated() || ivSticker.isActivated()) {
                onBackPressed();
            }
            if (!ivEffect.isActivated()) {
                ivEffect.setImageResource(R.drawable.effect_presed);
                ivEffect.setActivated(true);
                llEffect.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }
        if (v == ivEdit) {
            if (ivLaserEyes.isActivated() || ivEffect.isActivated() || ivSticker.isActivated()) {
                onBackPressed();
            }
            // EditActivity works on a copy passed through its static field. currentBitmap changes
            // only when the result comes back through handleResult.
            EditActivity.editBitmap = currentBitmap.copy(currentBitmap.getConfig(), false);
            Intent intent = new Intent(EditorActivity.this, EditActivity.class);
            resultLauncher.launch(intent, this::onEditResult);
            return;
        }
        if (v == ivAddText) {
            if (ivLaserEyes.isActivated() || ivEffect.isActivated() || ivSticker.isActivated()) {
                onBackPressed();
            }
            // true puts the dialog in add mode, so OK creates a new text sticker.
            showTextDialog(true);
            return;
        }
        if (v == ivSticker) {
            clickGuard = false;
            if (ivLaserEyes.isActivated() || ivEffect.isActivated()) {
                onBackPressed();
            }
            if (!ivSticker.isActivated()) {
                ivSticker.setActivated(true);
                ivSticker.setImageResource(R.drawable.sticker_presed);
                llSticker.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }

        // The five text tools follow the same toggle pattern, but only within their own group of
        // panels.
        if (v == ivStyle) {
            clickGuard = false;
            if (ivTxtColor.isActivated() || ivTxtGradient.isActivated() || ivTxtShadow.isActivated() || ivTxtOpacity.isActivated()) {
                onBackPressed();
            }
            if (!ivStyle.isActivated()) {
                ivStyle.setActivated(true);
                ivStyle.setImageResource(R.drawable.font_presed);
                llStyle.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }
        if (v == ivTxtColor) {
            clickGuard = false;
            if (ivStyle.isActivated() || ivTxtGradient.isActivated() || ivTxtShadow.isActivated() || ivTxtOpacity.isActivated()) {
                onBackPressed();
            }
            if (!ivTxtColor.isActivated()) {
                ivTxtColor.setActivated(true);
                ivTxtColor.setImageResource(R.drawable.color_presed);
                llTxtColor.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }
        if (v == ivTxtGradient) {
            clickGuard = false;
            if (ivStyle.isActivated() || ivTxtColor.isActivated() || ivTxtShadow.isActivated() || ivTxtOpacity.isActivated()) {
                onBackPressed();
            }
            if (!ivTxtGradient.isActivated()) {
                ivTxtGradient.setActivated(true);
                ivTxtGradient.setImageResource(R.drawable.gradient_presed);
                llTxtGradient.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }
        if (v == ivTxtShadow) {
            clickGuard = false;
            if (ivStyle.isActivated() || ivTxtColor.isActivated() || ivTxtGradient.isActivated() || ivTxtOpacity.isActivated()) {
                onBackPressed();
            }
            if (!ivTxtShadow.isActivated()) {
                ivTxtShadow.setActivated(true);
                ivTxtShadow.setImageResource(R.drawable.shadow_presed);
                llTxtShadow.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
            return;
        }
        if (v == ivTxtOpacity) {
            clickGuard = false;
            if (ivStyle.isActivated() || ivTxtColor.isActivated() || ivTxtGradient.isActivated() || ivTxtShadow.isActivated()) {
                onBackPressed();
            }
            if (!ivTxtOpacity.isActivated()) {
                ivTxtOpacity.setActivated(true);
                ivTxtOpacity.setImageResource(R.drawable.opacity_presed);
                llTxtOpacity.setVisibility(View.VISIBLE);
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Choosing a solid color clears the gradient position to -1, so no gradient item stays
     * highlighted. It then applies the picker's third argument, bgColor, as the text color.
     */
    private void onTextColorChanged(int oldColor, int newColor, int bgColor) {
        if (activeText != null) {
            activeText.setGradientPos(-1);
            rcTxtGradient.getAdapter().notifyDataSetChanged();
            rcTxtGradient.scrollToPosition(activeText.getGradientPos());
            activeText.setColorText(bgColor);
        }
    }

    /**
     * Applies the picker's bgColor argument as the shadow color. Nothing happens when no text is
     * selected.
     */
    private void onShadowColorChanged(int oldColor, int newColor, int bgColor) {
        if (activeText != null) {
            activeText.setShadowColor(bgColor);
        }
    }

    /**
     * Called on every global layout pass of flEditor. The first pass scales the bitmap to fit the
     * frame and resizes flEditor to the scaled size. From then on canvasWidth holds that width, so
     * later passes skip the block. Face landmarks are found on this same bitmap, so their
     * coordinates map straight onto flEditor margins.
     */
    private void onLayoutReady() {
        if (canvasWidth == 0 || canvasHeight == 0) {
            canvasWidth = flEditor.getWidth();
            canvasHeight = flEditor.getHeight();

            currentBitmap = GarmeViaUtils.scaleBitmap(currentBitmap, canvasWidth, canvasHeight);
            ivEditor.setImageBitmap(currentBitmap);

            canvasWidth = currentBitmap.getWidth();
            canvasHeight = currentBitmap.getHeight();
            flEditor.getLayoutParams().width = canvasWidth;
            flEditor.getLayoutParams().height = canvasHeight;

            // init needs the final canvas size to size imageFilterView. Face detection needs
            // garmeViaFiles from init, so the order matters.
            init();
            detectFaces(currentBitmap);
        }
    }

    /**
     * Tapping the frame closes an open text panel, deselects all stickers and text, and brings
     * back the main bar. Returning false leaves the event unconsumed.
     */
    private boolean onCanvasTouch(View view, MotionEvent motionEvent) {
        if (view == flEditor) {
            if (ivStyle.isActivated() || ivTxtColor.isActivated() || ivTxtGradient.isActivated() || ivTxtShadow.isActivated() || ivTxtOpacity.isActivated()) {
                onBackPressed();
            }
            deselectSticker();
            deselectText();
            llBottom.setVisibility(View.VISIBLE);
            llBottomTxtSticker.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Each button gets its own lambda, and all of them route to onToolClick.
     */
    private View.OnClickListener createClickListener() {
        return v -> onToolClick(v);
    }

    private SbColorPicker.OnColorChangeListener createColorListener() {
        return (oldColor, newColor, bgColor) -> onTextColorChanged(oldColor, newColor, bgColor);
    }

    private SbColorPicker.OnColorChangeListener createShadowColorListener() {
        return (oldColor, newColor, bgColor) -> onShadowColorChanged(oldColor, newColor, bgColor);
    }

    /**
     * Shared listener for image stickers. Selecting one deselects every other sticker and text.
     * For an eye sticker, the laser eye strip is refreshed and scrolled to the sticker's
     * imageIndex so it highlights that image. Removing a sticker takes it out of flEditor and
     * clears the selection.
     */
    private StickerImageView.SelectionListener createStickerListener() {
        return new StickerImageView.SelectionListener() {
            @Override
            public void onSelect(StickerImageView stickerView) {
                deselectSticker();
                deselectText();

                activeSticker = stickerView;
                activeSticker.select();
                activeSticker.bringToFront();

                if (activeSticker.isLeftEye || activeSticker.isRightEye) {
                    rcGarmeVia.getAdapter().notifyDataSetChanged();
                    rcGarmeVia.scrollToPosition(activeSticker.imageIndex);
                }
            }

            @Override
            public void onRemove(StickerImageView stickerView) {
                flEditor.removeView(stickerView);
                activeSticker = null;
                deselectSticker();
            }
        };
    }

    /**
     * Each bar gets its own listener instance, and the bars are told apart by identity. It also
     * fires on setProgress calls, such as those in onTouchDown, which write the sticker's own
     * value back to it.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == sbTxtShadow) {
                    if (activeText != null)
                        activeText.setShadowBlur(sbTxtShadow.getProgress());
                } else if (seekBar == sbTxtOpacity) {
                    if (activeText != null)
                        activeText.setOpacity(sbTxtOpacity.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    /**
     * Listener for every text sticker. Touching one closes an open main panel, selects the
     * sticker, swaps in the text tool bar and loads the sticker's settings into the controls.
     * Editing reopens the dialog in update mode. Deleting closes any text panel, removes the
     * sticker and restores the main bar.
     */
    private TextSticker.StickerListener createTextListener() {
        return new TextSticker.StickerListener() {
            @Override
            public void onTouchDown(TextSticker textSticker) {
                if (ivLaserEyes.isActivated() || ivEffect.isActivated() || ivSticker.isActivated()) {
                    onBackPressed();
                }
                deselectSticker();
                deselectText();

                activeText = textSticker;
                activeText.bringToFront();
                activeText.showControls();

                llBottom.setVisibility(View.GONE);
                llBottomTxtSticker.setVisibility(View.VISIBLE);

                rcStyle.getAdapter().notifyDataSetChanged();
                rcStyle.scrollToPosition(activeText.getFontPos());

                sbTxtColor.setTag("0");
                sbTxtColor.setColor(activeText.getColorText());

                rcTxtGradient.getAdapter().notifyDataSetChanged();
                rcTxtGradient.scrollToPosition(activeText.getGradientPos());

                sbTxtShadowColor.setColor(activeText.getShadowColor());
                sbTxtShadow.setProgress(activeText.getShadowBlur());
                sbTxtOpacity.setProgress(activeText.getOpacity());
            }

            @Override
            public void onEdit(TextSticker textSticker) {
                activeText = textSticker;
                showTextDialog(false);
            }

            @Override
            public void onDelete(TextSticker textSticker) {
                if (ivStyle.isActivated() || ivTxtColor.isActivated() || ivTxtGradient.isActivated() || ivTxtShadow.isActivated() || ivTxtOpacity.isActivated()) {
                    onBackPressed();
                }
                deselectText();
                deselectSticker();

                flEditor.removeView(textSticker);

                llBottom.setVisibility(View.VISIBLE);
                llBottomTxtSticker.setVisibility(View.GONE);
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener createTouchListener() {
        return (view, motionEvent) -> onCanvasTouch(view, motionEvent);
    }

    /**
     * Shows the interstitial only when one is loaded. Otherwise nothing is shown and the caller
     * goes on.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
    }

    /**
     * Builds the four asset lists from subfolders of GarmeViaUtils.garmeViaDir and attaches their
     * adapters, then fills the twelve filters. It sizes the filter view to the canvas and starts
     * rendering previews after 500 ms. A missing folder makes listFiles return null, and
     * requireNonNull then throws.
     */
    private void init() {
        garmeViaFiles = new ArrayList<>();
        File[] garmeViaDir = new File(GarmeViaUtils.garmeViaDir, "LaserEyes").listFiles();
        for (File file : Objects.requireNonNull(garmeViaDir)) {
            garmeViaFiles.add(file.getAbsolutePath());
        }
        // Sorted by absolute path so positions stay stable. Index 0 is the image that detected
        // eyes start with.
        Collections.sort(garmeViaFiles, (s1, s2) -> s1.compareTo(s2));
        rcGarmeVia.setAdapter(new GarmeViaAdapter());

        fontFiles = new ArrayList<>();
        File[] fontDir = new File(GarmeViaUtils.garmeViaDir, "font").listFiles();
        for (File file : Objects.requireNonNull(fontDir)) {
            fontFiles.add(file.getAbsolutePath());
        }
        Collections.sort(fontFiles, (s1, s2) -> s1.compareTo(s2));
        rcStyle.setAdapter(new FontAdapter());

        gradientFiles = new ArrayList<>();
        File[] gradientDir = new File(GarmeViaUtils.garmeViaDir, "gradients").listFiles();
        for (File file : Objects.requireNonNull(gradientDir)) {
            gradientFiles.add(file.getAbsolutePath());
        }
        Collections.sort(gradientFiles, (s1, s2) -> s1.compareTo(s2));
        rcTxtGradient.setAdapter(new GradientAdapter());

        stickerFiles = new ArrayList<>();
        File[] stickerDir = new File(GarmeViaUtils.garmeViaDir, "stickers").listFiles();
        for (File file : Objects.requireNonNull(stickerDir)) {
            stickerFiles.add(file.getAbsolutePath());
        }
        Collections.sort(stickerFiles, (s1, s2) -> s1.compareTo(s2));
        rcSticker.setAdapter(new StickerAdapter());

        filters = new ArrayList<>();
        filters.add(FilterType.NONE);
        filters.add(FilterType.AUTO_FIX);
        filters.add(FilterType.BLACK_WHITE);
        filters.add(FilterType.BRIGHTNESS);
        filters.add(FilterType.CONTRAST);
        filters.add(FilterType.CROSS_PROCESS);
        filters.add(FilterType.FILL_LIGHT);
        filters.add(FilterType.SATURATE);
        filters.add(FilterType.SEPIA);
        filters.add(FilterType.SHARPEN);
        filters.add(FilterType.TEMPERATURE);
        filters.add(FilterType.GRAIN);

        // This needs the final canvas size, which is why onLayoutReady calls init only after
        // resizing.
        imageFilterView.getLayoutParams().width = canvasWidth;
        imageFilterView.getLayoutParams().height = canvasHeight;
        imageFilterView.setVisibility(View.VISIBLE);
        imageFilterView.setSourceBitmap(currentBitmap);
        effectIndex = 0;

        new Handler().postDelayed(this::applyFilter, 500);
    }

    /**
     * On RESULT_OK from EditActivity, the edited copy becomes currentBitmap, the effect selection
     * resets to position 0, and every preview is rendered again from the new image. Any other
     * result code leaves the editor unchanged.
     */
    private void handleResult(ActivityResult result, int requestMode) {
        if (result.getResultCode() == RESULT_OK) {
            if (requestMode == 101) {

                currentBitmap = EditActivity.editBitmap.copy(EditActivity.editBitmap.getConfig(), false);
                ivEditor.setImageBitmap(currentBitmap);

                rcEffect.setTag("0");
                rcEffect.scrollToPosition(0);
                rcEffect.getAdapter().notifyDataSetChanged();

                // With effectIndex at 0, applyFilter drops the old previews and swaps the strip
                // for the progress bar.
                effectIndex = 0;

                new Handler().postDelayed(this::applyFilter, 500);
            }
        }
    }

    /**
     * Builds the add or update text dialog. In update mode it is prefilled with the current text
     * and the cursor is placed at the end. Tapping outside does not dismiss it; only OK with text,
     * or Cancel, closes it.
     */
    private void showTextDialog(boolean isAddText) {
        Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_add_text);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        EditText editText = dialog.findViewById(R.id.et1);
        if (!isAddText) {
            editText.setText(activeText.getText());
            editText.setSelection(editText.getText().length());
            TextView textView = dialog.findViewById(R.id.tvTitle);
            textView.setText("Update Text");
        }
        editText.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.findViewById(R.id.ivOk).setOnClickListener(view -> saveTextInput(editText, isAddText, dialog, view));
        dialog.findViewById(R.id.ivCancel).setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Calls deselect on every child of flEditor that is a StickerImageView. Other children fail
     * the cast and the catch skips them. activeSticker is cleared afterwards.
     */
    private void deselectSticker() {
        int i = 0;
        while (true) {
            if (i >= flEditor.getChildCount()) {
                break;
            }
            try {
                StickerImageView stickerView = (StickerImageView) flEditor.getChildAt(i);
                stickerView.deselect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
        activeSticker = null;

        // With faces found, the laser eye strip falls back to the shared choice stored in
        // rcGarmeVia's tag as a decimal string. That tag is set to "0" once detection finds faces.
        if (hasFaces) {
            rcGarmeVia.getAdapter().notifyDataSetChanged();
            rcGarmeVia.scrollToPosition(Integer.parseInt(rcGarmeVia.getTag().toString()));
        }
    }

    /**
     * Hides the controls of every TextSticker child the same way, letting the catch skip other
     * views, then clears activeText.
     */
    private void deselectText() {
        int i = 0;
        while (true) {
            if (i >= flEditor.getChildCount()) {
                break;
            }

            try {
                TextSticker textSticker = (TextSticker) flEditor.getChildAt(i);
                textSticker.hideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }

            i++;
        }
        activeText = null;
    }

    /**
     * Runs in three steps. onPreExecute, on the main thread, shows a dialog and captures flEditor
     * into a bitmap scaled to the screen size. doInBackground writes the bitmap as a PNG.
     * onPostExecute either reports a failed write or waits one second under a second dialog before
     * opening the preview.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveImage() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            File outputFile;
            Bitmap bitmap;

            // Passes the saved path as extra p1 and true as p2, starts PreviewActivity, shows the
            // interstitial if one is ready and finishes the editor. Because the editor finishes,
            // going back from the preview does not return here.
            private void openPreview(ProgressDialog pd) {
                pd.dismiss();
                Intent intent = new Intent(EditorActivity.this, PreviewActivity.class);
                intent.putExtra("p1", outputFile.getAbsolutePath());
                intent.putExtra("p2", true);
                startActivity(intent);
                showInterstitialAd();
                finish();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The file goes to a folder named by the app_name string under the external
                // Pictures directory, named PHOTO- plus the current time in milliseconds. mkdirs
                // creates the folder when it is missing.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES;
                File savedImageDir = new File(path + "/" + getResources().getString(R.string.app_name));
                savedImageDir.mkdirs();
                outputFile = new File(savedImageDir, "PHOTO-" + System.currentTimeMillis() + ".png");
                try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No preview opens for a photo that was not written.
                    outputFile.delete();
                    outputFile = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                if (outputFile == null) {
                    Toast.makeText(EditorActivity.this, "Could not save the photo", Toast.LENGTH_SHORT).show();
                    return;
                }

                ProgressDialog fakeProgress = new ProgressDialog(EditorActivity.this);
                fakeProgress.setMessage("Showing ads...");
                fakeProgress.setCancelable(false);
                fakeProgress.show();
                // The second dialog stays up for one second, and openPreview dismisses it.
                new Handler().postDelayed(() -> openPreview(fakeProgress), 1000);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EditorActivity.this);
                progressDialog.setMessage("Please wait....");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The view is captured here on the main thread, before the background step runs.
                bitmap = GarmeViaUtils.captureView(flEditor);
                bitmap = GarmeViaUtils.scaleBitmap(bitmap, screenWidth, screenHeight);
            }
        }.execute();
    }

    /**
     * Runs the vision face detector once on the given bitmap in the background, with tracking off,
     * accurate mode and all landmarks, then releases it. Back on the main thread, it records
     * whether faces were found. For each face with both eye landmarks, it adds a left and a right
     * eye sticker using the first laser eye image. It then clicks the laser eye button, which
     * opens that panel since it starts closed.
     */
    @SuppressLint("StaticFieldLeak")
    private void detectFaces(Bitmap bitmap) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... voids) {
                FaceDetector faceDetectorSetting = new FaceDetector.Builder(EditorActivity.this)
                        .setTrackingEnabled(false)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .build();
                detectedFaces = faceDetectorSetting.detect(new Frame.Builder().setBitmap(bitmap).build());
                faceDetectorSetting.release();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                hasFaces = detectedFaces.size() > 0;
                if (hasFaces) {
                    // The shared choice starts at position 0, matching the image given to each new
                    // eye sticker below.
                    rcGarmeVia.setTag("0");
                    rcGarmeVia.getAdapter().notifyDataSetChanged();

                    // Create initial default laser eye stickers
                    StickerImageView leftEyeSticker = null;
                    StickerImageView rightEyeSticker = null;

                    for (int i = 0; i < detectedFaces.size(); i++) {
                        Face face = detectedFaces.valueAt(i);

                        Landmark leftEye = null;
                        Landmark rightEye = null;
                        for (Landmark landmark : face.getLandmarks()) {
                            if (landmark.getType() == Landmark.LEFT_EYE) {
                                leftEye = landmark;
                            } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                                rightEye = landmark;
                            }
                        }
                        // A face with an eye not found, such as a turned head, gets no eye stickers.
                        if (leftEye == null || rightEye == null) continue;

                        // Sticker side is half the face width, at least 150 px. A 400 px face
                        // gives 200; a 240 px face gives 120, which is raised to 150.
                        int eyeWidth = (int) (face.getWidth() * 0.5f);
                        eyeWidth = Math.max(eyeWidth, 150); // Minimum eye width

                        // Create left eye sticker
                        activeSticker = new StickerImageView(EditorActivity.this, createStickerListener());
                        leftEyeSticker = activeSticker;
                        leftEyeSticker.isLeftEye = true;
                        leftEyeSticker.setImageBitmap(BitmapFactory.decodeFile(garmeViaFiles.get(0)));
                        FrameLayout.LayoutParams lpLeft = new FrameLayout.LayoutParams(eyeWidth, eyeWidth);
                        // The margins center the square on the landmark. An eye at x 300 with side
                        // 200 gives leftMargin 300 - 100 = 200.
                        lpLeft.leftMargin = (int) (leftEye.getPosition().x - (lpLeft.width / 2));
                        lpLeft.topMargin = (int) (leftEye.getPosition().y - (lpLeft.height / 2));
                        // The sticker rotates by the negative of the face's Euler Z angle; the
                        // right eye below uses the same angle.
                        leftEyeSticker.setRotation(-face.getEulerZ());
                        leftEyeSticker.setLayoutParams(lpLeft);
                        flEditor.addView(leftEyeSticker);

                        // Create right eye sticker
                        activeSticker = new StickerImageView(EditorActivity.this, createStickerListener());
                        rightEyeSticker = activeSticker;
                        rightEyeSticker.isRightEye = true;
                        rightEyeSticker.setImageBitmap(BitmapFactory.decodeFile(garmeViaFiles.get(0)));
                        FrameLayout.LayoutParams lpRight = new FrameLayout.LayoutParams(eyeWidth, eyeWidth);
                        lpRight.leftMargin = (int) (rightEye.getPosition().x - (lpRight.width / 2));
                        lpRight.topMargin = (int) (rightEye.getPosition().y - (lpRight.height / 2));
                        rightEyeSticker.setRotation(-face.getEulerZ());
                        rightEyeSticker.setLayoutParams(lpRight);
                        flEditor.addView(rightEyeSticker);
                    }

                    // No sticker stays selected
                    activeSticker = null;
                }

                // Auto-open the laser eyes panel
                ivLaserEyes.callOnClick();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EditorActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Renders filters.get(effectIndex) into imageFilterView and registers addEffectBitmap as the
     * callback, which stores the result and triggers the next filter. At index 0 it restarts from
     * currentBitmap: it resets the source, swaps the strip for the progress bar and starts an
     * empty preview list.
     */
    private void applyFilter() {
        if (effectIndex == 0) {
            imageFilterView.setSourceBitmap(currentBitmap);

            rcEffect.setVisibility(View.GONE);
            pbEffect.setVisibility(View.VISIBLE);

            effectBitmaps = new ArrayList<>();
        }
        imageFilterView.setFilterEffect(filters.get(effectIndex));
        imageFilterView.setOnFilterReady(bitmap -> addEffectBitmap(bitmap));
    }

    /**
     * Creates the interstitial for the configured unit id and keeps one loaded. A hidden ad or a
     * failed display loads the next one. A failed load retries after 2 to the power of min(6,
     * failures) seconds: one failure waits 2 s, three wait 8 s, and six or more wait 64 s.
     */
    public void loadInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(getString(R.string.app_id_fullscrenn_applovin), this);
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                adRetryCount = 0;
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                adRetryCount++;
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adRetryCount)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A closed editor stops retrying.
                        if (!isDestroyed()) interstitialAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                interstitialAd.loadAd();
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Closes the first open panel in a fixed order, main panels before text panels, and resets its
     * icon. If no panel is open, a visible text bar is swapped back for the main bar and the text
     * is deselected. Otherwise a dialog asks before leaving: Yes finishes the activity and No only
     * dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        if (ivLaserEyes.isActivated()) {
            ivLaserEyes.setImageResource(R.drawable.laser_eyes_unpresed);
            ivLaserEyes.setActivated(false);
            llGarmeVia.setVisibility(View.GONE);
        } else if (ivEffect.isActivated()) {
            ivEffect.setImageResource(R.drawable.effect_unpresed);
            ivEffect.setActivated(false);
            llEffect.setVisibility(View.GONE);
        } else if (ivSticker.isActivated()) {
            ivSticker.setActivated(false);
            ivSticker.setImageResource(R.drawable.sticker_unpresed);
            llSticker.setVisibility(View.GONE);
        } else if (ivStyle.isActivated()) {
            ivStyle.setActivated(false);
            ivStyle.setImageResource(R.drawable.font_unpresed);
            llStyle.setVisibility(View.GONE);
        } else if (ivTxtColor.isActivated()) {
            ivTxtColor.setActivated(false);
            ivTxtColor.setImageResource(R.drawable.color_unpresed);
            llTxtColor.setVisibility(View.GONE);
        } else if (ivTxtGradient.isActivated()) {
            ivTxtGradient.setActivated(false);
            ivTxtGradient.setImageResource(R.drawable.gradient_unpresed);
            llTxtGradient.setVisibility(View.GONE);
        } else if (ivTxtShadow.isActivated()) {
            ivTxtShadow.setActivated(false);
            ivTxtShadow.setImageResource(R.drawable.shadow_unpresed);
            llTxtShadow.setVisibility(View.GONE);
        } else if (ivTxtOpacity.isActivated()) {
            ivTxtOpacity.setActivated(false);
            ivTxtOpacity.setImageResource(R.drawable.opacity_unpresed);
            llTxtOpacity.setVisibility(View.GONE);
        } else {
            if (llBottomTxtSticker.getVisibility() == View.VISIBLE) {
                llBottomTxtSticker.setVisibility(View.GONE);
                llBottom.setVisibility(View.VISIBLE);
                deselectText();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to go back without save photo?");
            builder.setPositiveButton("Yes", (dialog, which) -> onExitConfirmed(dialog, which));
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }

    /**
     * Binds views and listeners, starts loading an ad and registers the result launcher.
     * currentBitmap is shown unscaled until onLayoutReady scales it and runs the rest of the
     * setup. The filter view stays hidden until init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        loadInterstitialAd();

        resultLauncher = ResultLauncher.register(this);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        ivBack = findViewById(R.id.ivBack);
        ivDone = findViewById(R.id.ivDone);

        flEditor = findViewById(R.id.flEditor);
        imageFilterView = findViewById(R.id.imageFilterView);
        ivEditor = findViewById(R.id.ivEditor);

        llBottom = findViewById(R.id.llBottom);

        ivLaserEyes = findViewById(R.id.ivLaserEyes);
        llGarmeVia = findViewById(R.id.llGarmeVia);
        rcGarmeVia = findViewById(R.id.rcGarmeVia);
        rcGarmeVia.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ivEffect = findViewById(R.id.ivEffect);
        llEffect = findViewById(R.id.llEffect);
        rcEffect = findViewById(R.id.rcEffect);
        rcEffect.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pbEffect = findViewById(R.id.pbEffect);

        ivEdit = findViewById(R.id.ivEdit);
        ivAddText = findViewById(R.id.ivAddText);
        ivSticker = findViewById(R.id.ivSticker);
        llSticker = findViewById(R.id.llSticker);
        rcSticker = findViewById(R.id.rcSticker);
        rcSticker.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        llBottomTxtSticker = findViewById(R.id.llBottomTxtSticker);

        ivStyle = findViewById(R.id.ivStyle);
        llStyle = findViewById(R.id.llStyle);
        rcStyle = findViewById(R.id.rcStyle);
        rcStyle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ivTxtColor = findViewById(R.id.ivTxtColor);
        llTxtColor = findViewById(R.id.llTxtColor);
        sbTxtColor = findViewById(R.id.sbTxtColor);

        ivTxtGradient = findViewById(R.id.ivTxtGradient);
        llTxtGradient = findViewById(R.id.llTxtGradient);
        rcTxtGradient = findViewById(R.id.rcTxtGradient);
        rcTxtGradient.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        ivTxtShadow = findViewById(R.id.ivTxtShadow);
        llTxtShadow = findViewById(R.id.llTxtShadow);
        sbTxtShadowColor = findViewById(R.id.sbTxtShadowColor);
        sbTxtShadow = findViewById(R.id.sbTxtShadow);

        ivTxtOpacity = findViewById(R.id.ivTxtOpacity);
        llTxtOpacity = findViewById(R.id.llTxtOpacity);
        sbTxtOpacity = findViewById(R.id.sbTxtOpacity);

        ivBack.setOnClickListener(createClickListener());
        ivDone.setOnClickListener(createClickListener());
        ivLaserEyes.setOnClickListener(createClickListener());
        ivEffect.setOnClickListener(createClickListener());
        ivEdit.setOnClickListener(createClickListener());
        ivAddText.setOnClickListener(createClickListener());
        ivSticker.setOnClickListener(createClickListener());

        ivStyle.setOnClickListener(createClickListener());
        ivTxtColor.setOnClickListener(createClickListener());
        ivTxtGradient.setOnClickListener(createClickListener());
        ivTxtShadow.setOnClickListener(createClickListener());
        ivTxtOpacity.setOnClickListener(createClickListener());

        flEditor.setOnTouchListener(createTouchListener());

        sbTxtColor.setOnColorChangeListener(createColorListener());
        sbTxtShadowColor.setOnColorChangeListener(createShadowColorListener());

        sbTxtShadow.setOnSeekBarChangeListener(createSeekBarListener());
        sbTxtOpacity.setOnSeekBarChangeListener(createSeekBarListener());

        imageFilterView.setVisibility(View.GONE);
        ivEditor.setImageBitmap(currentBitmap);

        flEditor.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutReady());
    }

    /**
     * Shows one preview per rendered filter. The position stored in rcEffect's tag is drawn with
     * the normal color and the rest with c1.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
        /**
         * Picking an effect replaces currentBitmap with that preview, so later edits and saves
         * work on it. The same position is ignored, and so is a tap within 500 ms of a guarded
         * click. lastClickTime is updated before the same-position check, so that tap still
         * restarts the 500 ms window.
         */
        private void onItemClick(int position, View view) {
            // Debounce: ignore rapid taps and the already selected effect
            long now = android.os.SystemClock.elapsedRealtime();
            if (now - lastClickTime < 500 && clickGuard) return;
            lastClickTime = now;
            if (rcEffect.getTag().toString().equals("" + position)) return;
            clickGuard = true;

            deselectText();
            deselectSticker();

            currentBitmap = effectBitmaps.get(position);
            rcEffect.setTag("" + position);

            ivEditor.setImageBitmap(currentBitmap);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return effectBitmaps.size();
        }

        @Override
        public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
            Glide.with(EditorActivity.this).load(effectBitmaps.get(position)).into(holder.image);

            holder.frame.setBackgroundColor(getResources().getColor(rcEffect.getTag().toString().equals("" + position) ? R.color.normal : R.color.c1));

            holder.clickTarget.setOnClickListener(v -> onItemClick(position, v));
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false));
        }

        private class EffectViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frame;
            ImageView image, clickTarget;

            public EffectViewHolder(@NonNull View itemView) {
                super(itemView);

                frame = itemView.findViewById(R.id.flA);
                image = itemView.findViewById(R.id.ivA);
                clickTarget = itemView.findViewById(R.id.ivB);
            }
        }
    }

    /**
     * Lists the laser eye images. Without faces, each pick adds a new 450 px square sticker at the
     * canvas center.
     */
    private class GarmeViaAdapter extends RecyclerView.Adapter<GarmeViaAdapter.GarmeViaViewHolder> {
        /**
         * With faces, a selected eye sticker gets only its own image changed. With no eye sticker
         * selected, all stickers are deselected, every eye sticker gets the new image, and
         * rcGarmeVia's tag records the choice. If no eye stickers are left, a new sticker is
         * centered instead; on a 1080 by 1350 canvas its margins are 540 - 225 = 315 and (1350 -
         * 450) / 2 = 450.
         */
        private void onItemClick(int position, View view) {
            deselectText();

            boolean createNewSticker = true;

            if (hasFaces) {
                if (activeSticker != null && (activeSticker.isLeftEye || activeSticker.isRightEye)) {
                    // The file is decoded anew for this one sticker, and the index is stored for
                    // its highlight.
                    activeSticker.setImageBitmap(BitmapFactory.decodeFile(garmeViaFiles.get(position)));
                    activeSticker.imageIndex = position;
                    createNewSticker = false;
                } else {
                    // Deselect others first but don't remove
                    for (int i = 0; i < flEditor.getChildCount(); i++) {
                        try {
                            StickerImageView stickerView = (StickerImageView) flEditor.getChildAt(i);
                            stickerView.deselect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activeSticker = null;

                    // Decoded once and shared by all eye stickers.
                    Bitmap selectedEye = BitmapFactory.decodeFile(garmeViaFiles.get(position));
                    for (int i = 0; i < flEditor.getChildCount(); i++) {
                        try {
                            StickerImageView stickerView = (StickerImageView) flEditor.getChildAt(i);
                            if (stickerView.isLeftEye || stickerView.isRightEye) {
                                stickerView.setImageBitmap(selectedEye);
                                stickerView.imageIndex = position;
                                createNewSticker = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Decimal string of the shared choice, read back by deselectSticker and by the
                    // highlight in onBindViewHolder.
                    rcGarmeVia.setTag("" + position);
                }

                notifyDataSetChanged();
            }

            if (!hasFaces || createNewSticker) {
                activeSticker = new StickerImageView(EditorActivity.this, createStickerListener());
                activeSticker.setImageBitmap(BitmapFactory.decodeFile(garmeViaFiles.get(position)));

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(450, 450);
                lp.leftMargin = canvasWidth / 2 - lp.width / 2;
                lp.topMargin = (canvasHeight - lp.height) / 2;
                activeSticker.setLayoutParams(lp);

                flEditor.addView(activeSticker);

                activeSticker.bringToFront();
                activeSticker.select();
            }
        }

        @Override
        public int getItemCount() {
            return garmeViaFiles.size();
        }

        @Override
        public void onBindViewHolder(@NonNull GarmeViaViewHolder holder, @SuppressLint("RecyclerView") int position) {
            Glide.with(EditorActivity.this).load(garmeViaFiles.get(position)).into(holder.image);

            // The highlight follows the selected eye sticker's imageIndex, or the shared tag when
            // no eye sticker is selected. Without faces, no background color is set.
            if (hasFaces) {
                if (activeSticker != null && (activeSticker.isLeftEye || activeSticker.isRightEye)) {
                    holder.frame.setBackgroundColor(getResources().getColor(activeSticker.imageIndex == position ? R.color.selected : R.color.normal));
                } else {
                    holder.frame.setBackgroundColor(getResources().getColor(rcGarmeVia.getTag().toString().equals("" + position) ? R.color.selected : R.color.normal));
                }
            }

            holder.clickTarget.setOnClickListener(v -> onItemClick(position, v));
        }

        @NonNull
        @Override
        public GarmeViaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GarmeViaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_laser_eye, parent, false));
        }

        private class GarmeViaViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frame;
            ImageView image, clickTarget;

            public GarmeViaViewHolder(@NonNull View itemView) {
                super(itemView);

                frame = itemView.findViewById(R.id.flA);
                image = itemView.findViewById(R.id.ivA);
                clickTarget = itemView.findViewById(R.id.ivB);
            }
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        /**
         * Adds a new selected sticker at the canvas center, behind the same 500 ms debounce. The
         * image is scaled to fit the canvas first. The view is 450 px square when the screen is
         * wider than 720 px, else 350, so a 720 px screen gets 350 and a leftMargin of
         * (canvasWidth - 350) / 2.
         */
        private void onItemClick(int position, View view) {
            // Debounce: ignore rapid double-taps
            long now = android.os.SystemClock.elapsedRealtime();
            if (now - lastClickTime < 500 && clickGuard) return;
            lastClickTime = now;
            clickGuard = true;
            deselectText();
            deselectSticker();

            activeSticker = new StickerImageView(EditorActivity.this, createStickerListener());

            Bitmap bitmap = GarmeViaUtils.scaleBitmap(BitmapFactory.decodeFile(stickerFiles.get(position)), canvasWidth, canvasHeight);
            activeSticker.setImageBitmap(bitmap);

            FrameLayout.LayoutParams lp;
            if (screenWidth > 720)
                lp = new FrameLayout.LayoutParams(450, 450);
            else
                lp = new FrameLayout.LayoutParams(350, 350);
            lp.leftMargin = (canvasWidth - lp.width) / 2;
            lp.topMargin = (canvasHeight - lp.height) / 2;

            activeSticker.setLayoutParams(lp);

            flEditor.addView(activeSticker);

            activeSticker.bringToFront();
            activeSticker.select();
        }

        @Override
        public int getItemCount() {
            return stickerFiles.size();
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
            Glide.with(EditorActivity.this).load(stickerFiles.get(position)).into(holder.image);

            holder.clickTarget.setOnClickListener(v -> onItemClick(position, v));
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false));
        }

        private class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image, clickTarget;

            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.ivA);
                clickTarget = itemView.findViewById(R.id.ivB);
            }
        }
    }

    /**
     * Lists gradient images. The highlighted item is activeText's gradient position, which becomes
     * -1 after a solid color pick.
     */
    private class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.GradientViewHolder> {
        /**
         * Does nothing with no text selected, or for the gradient already in use.
         */
        private void onItemClick(int position, View view) {
            if (activeText == null || activeText.getGradientPos() == position)
                return;
            // The gradient image is decoded on each pick, and its position is stored so the list
            // can highlight it.
            activeText.setGradient(BitmapFactory.decodeFile(gradientFiles.get(position)));
            activeText.setGradientPos(position);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return gradientFiles.size();
        }

        @Override
        public void onBindViewHolder(@NonNull GradientViewHolder holder, int position) {
            // A null activeText means nothing is highlighted.
            Glide.with(EditorActivity.this).load(gradientFiles.get(position)).into(holder.image);

            if (activeText != null)
                holder.frame.setBackgroundColor(getResources().getColor(activeText.getGradientPos() == position ? R.color.normal : R.color.c1));

            holder.clickTarget.setOnClickListener(v -> onItemClick(position, v));
        }

        @NonNull
        @Override
        public GradientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GradientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_txt_gradient, parent, false));
        }

        private class GradientViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frame;
            ImageView image, clickTarget;

            public GradientViewHolder(@NonNull View itemView) {
                super(itemView);

                frame = itemView.findViewById(R.id.flA);
                image = itemView.findViewById(R.id.ivA);
                clickTarget = itemView.findViewById(R.id.ivB);
            }
        }
    }

    /**
     * Lists fonts, each label drawn in its own typeface, which is loaded from its file at bind
     * time.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        /**
         * Does nothing with no text selected. Position indexes the sorted fontFiles, and the same
         * font is not reloaded.
         */
        private void onItemClick(int position, View view) {
            if (activeText == null || activeText.getFontPos() == position)
                return;
            activeText.setFontPos(position);
            activeText.setFont(fontFiles.get(activeText.getFontPos()));
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return fontFiles.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
            holder.label.setTypeface(Typeface.createFromFile(fontFiles.get(position)));

            if (activeText != null) {
                // The selected font gets the normal background with white text, and the others get
                // the reverse.
                holder.frame.setBackgroundColor(getResources().getColor(activeText.getFontPos() == position ? R.color.normal : R.color.white));
                holder.label.setTextColor(getResources().getColor(activeText.getFontPos() == position ? R.color.white : R.color.normal));
            }

            holder.label.setOnClickListener(v -> onItemClick(position, v));
        }

        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_txt_style, parent, false));
        }

        private class FontViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frame;
            TextView label;

            public FontViewHolder(@NonNull View itemView) {
                super(itemView);

                frame = itemView.findViewById(R.id.flFont);
                label = itemView.findViewById(R.id.tvFont);
            }
        }
    }
}
