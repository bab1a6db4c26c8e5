package com.gardalia.bamsemi.intro;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;

/**
 * Relies entirely on AppIntro defaults; no slides are added here.
 */
public class IntroActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
