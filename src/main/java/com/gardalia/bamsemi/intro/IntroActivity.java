package com.gardalia.bamsemi.intro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gardalia.bamsemi.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

/**
 * One slide saying what the app is for; Done closes the intro.
 */
public class IntroActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppIntro's pager throws when it has no slide, so at least this one must be added.
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_title),
                getString(R.string.intro_description), R.drawable.intro_image,
                Color.parseColor("#3F51B5")));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }
}
