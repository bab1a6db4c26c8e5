package com.gardalia.bamsemi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.gardalia.bamsemi.fragment.AllSearchFragment;

/**
 * Hosts the user search results for the text typed in the friends tab; SearchFragment reads it
 * through getInput().
 */
public class SearchActivity extends AppCompatActivity {

    private ImageView mBackButton;

    private String input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mBackButton = findViewById(R.id.activity_search_back_button);

        // The text is kept for the whole activity. The fragment pulls it through getInput()
        // instead of receiving it as an argument.
        input = getIntent().getStringExtra("input");

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_search_container, new AllSearchFragment())
                    .commit();
        }
    }

    /**
     * Returns the "input" extra as it was passed, untrimmed, or null when the starter passed none.
     */
    public String getInput() {
        return input;
    }
}
