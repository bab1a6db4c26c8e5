/*
 * Lets the signed-in user type a status and saves it under User/<uid>/status in the Realtime
 * Database, then closes. The uid is read once in onCreate and used by submitStatus when the submit
 * button is pressed. The back button closes without saving.
 */
package com.gardalia.bamsemi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class PostStatusActivity extends Activity {

    private ImageView mBackButton;
    private EditText mBody;
    private Button mSubmitStatusButton;

    private DatabaseReference mDatabase;

    private String body, userUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_status);

        mBody = findViewById(R.id.activity_post_status_body);
        mBackButton = findViewById(R.id.activity_post_status_back_button);
        mSubmitStatusButton = findViewById(R.id.activity_post_status_submit_button);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user this stays null, and submitStatus then skips the write but still
        // closes.
        userUid = user != null ? user.getUid() : null;

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        mSubmitStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitStatus();

            }
        });

    }

    private void submitStatus() {

        // The text is read at submit time; an empty field is saved as an empty string.
        body = mBody.getText().toString();

        if (userUid != null) {
            mDatabase.child("User").child(userUid).child("status").setValue(body);
        }

        // The screen closes right after the write is started, without waiting for it to complete,
        // whether or not anything was written.
        finish();

    }
}
