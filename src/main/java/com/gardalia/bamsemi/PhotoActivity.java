/*
 * Shows one image in full view, loaded by Picasso from the "photo" string passed in the starting
 * intent. A progress dialog covers the screen from the start of the load until Picasso reports
 * either success or error. The back button just finishes the activity.
 */
package com.gardalia.bamsemi;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PhotoActivity extends AppCompatActivity {

    private ImageView mBackButton;
    private ImageView mImage;

    private ProgressDialog mProgressDialog;

    private String photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        mBackButton = findViewById(R.id.activity_photo_back_button);
        mImage = findViewById(R.id.activity_photo_image);

        // The extra is handed straight to Picasso's load() below with no checks.
        photo = getIntent().getStringExtra("photo");

        mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        // Touching outside cannot dismiss the dialog, so only the end of the load removes it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        Picasso.with(this).load(photo).into(mImage, new Callback() {
            @Override
            public void onSuccess() {

                // Dismissing here and in onError means the progress dialog ends on both outcomes
                // of the load.
                mProgressDialog.dismiss();

            }

            @Override
            public void onError() {

                mProgressDialog.dismiss();

            }
        });

    }
}
