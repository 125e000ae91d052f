/*
 * Shows the privacy policy page bundled in the app's assets in a WebView with JavaScript enabled.
 * The back icon calls onBackPressed, so it closes the screen the same way as the system back key.
 */
package com.garmevia.lasereyephotomaker;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
    private void onBackClicked(View it) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
       WebView webView= findViewById(R.id.webPrivacy);
        webView.getSettings().setJavaScriptEnabled(true);
       webView.loadUrl("file:///android_asset/"+"privacy_policy.html");
        findViewById(R.id.ivBack).setOnClickListener(it -> onBackClicked(it));
    }
}
