/*
 * Plays an animated GIF logo, then after three seconds opens MainActivity and finishes. When
 * MainActivity.exitRequested is already set, it opens MainActivity at once and skips the
 * animation.
 */
package com.garmevia.lasereyephotomaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class SplashActivity extends AppCompatActivity {
    ImageView logoImage;
    private void goToMain() {
        // Once back has closed the splash, the main screen is not opened.
        if (isFinishing()) return;
        startActivity(new Intent(this,MainActivity.class));
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        logoImage=findViewById(R.id.iv1);
        // When the flag is set, neither the GIF nor the delayed goToMain run, so no splash is
        // shown.
        if(!MainActivity.exitRequested){
            Glide.with(this).asGif().load(R.drawable.splash_animation).into(logoImage);
            new Handler().postDelayed(() -> goToMain(),3000);
        }else{
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }


    }
}
