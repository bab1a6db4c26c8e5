/*
 * Shows the terms of use page in a WebView. The back button closes the screen.
 */
package com.gardalia.bamsemi.policy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.gardalia.bamsemi.R;

public class TermsOfUseActivity extends AppCompatActivity {
    private ImageView mBackButton;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        mBackButton = findViewById(R.id.activity_terms_of_use_back_button);
        mWebView = findViewById(R.id.activity_terms_of_use_webview);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The page is fetched each time the screen is created, because nothing is cached in code
        // or saved between visits.
        mWebView.loadUrl("http://www.app-site.example/terms_of_use.html");
    }
}
