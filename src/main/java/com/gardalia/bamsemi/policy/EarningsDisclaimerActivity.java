/*
 * Shows one of two remote web pages in the layout's WebView and picks between them by the device's
 * display language. The back button only finishes the activity.
 */
package com.gardalia.bamsemi.policy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.gardalia.bamsemi.R;

import java.util.Locale;

public class EarningsDisclaimerActivity extends AppCompatActivity {
    private ImageView mBackButton;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings_disclaimer);

        mBackButton = findViewById(R.id.activity_earnings_disclaimer_back_button);
        mWebView = findViewById(R.id.activity_earnings_disclaimer_webview);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getDisplayLanguage gives the language's name as written for the default locale, so only
        // that exact name matches; every other language gets the second page.
        if (Locale.getDefault().getDisplayLanguage().equals("\uD55C\uad6D\uC5B4")) { //"한국어";
            mWebView.loadUrl("http://www.app-site.example/earnings_disclaimer-kor.html");
        } else {
            mWebView.loadUrl("http://www.app-site.example/earnings_disclaimer.html");
        }
    }
}
