/*
 * Entry screen with two paths. A user who is already signed in is sent on at once, and nobody else
 * sees the form until then. signIn and register check the fields, call Firebase Auth, and on
 * success hand over to goToMain, which also finishes this activity. Any failure becomes a long
 * toast through showFailure. Registering also writes the User/<uid> record and the
 * UserByUsername/<username> index that other screens read.
 */
package com.gardalia.bamsemi.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.gardalia.bamsemi.MainActivity;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.intro.IntroActivity;
import com.gardalia.bamsemi.model.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Launcher: a signed-in user goes straight to MainActivity; anyone else gets the sign-in and
 * register form, with the intro shown over it.
 */
public class FrontActivity extends AppCompatActivity {

    private EditText mEmail;
    private EditText mPassword;
    private EditText mUsername;
    private Button mSignInButton;
    private Button mRegisterButton;

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    private SimpleDateFormat mDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();

        // Returning before setContentView means no view is bound. goToMain has already finished
        // this activity, so none of the fields are touched.
        if (mAuth.getCurrentUser() != null) {
            goToMain();
            return;
        }

        setContentView(R.layout.activity_front);

        mEmail = findViewById(R.id.activity_front_email);
        mPassword = findViewById(R.id.activity_front_password);
        mUsername = findViewById(R.id.activity_front_username);
        mSignInButton = findViewById(R.id.activity_front_sign_in_button);
        mRegisterButton = findViewById(R.id.activity_front_register_button);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mDateFormat = new SimpleDateFormat("yyyy.MM.dd, HH:mm");

        // Only on a fresh start, so turning the device does not bring the intro back.
        if (savedInstanceState == null) {
            // The intro is started on top, so the form stays underneath for when the intro is
            // closed.
            startActivity(new Intent(FrontActivity.this, IntroActivity.class));
        }

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void signIn() {
        // The email is trimmed but the password is not, so spaces inside or around a password
        // count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.front_fill_sign_in), Toast.LENGTH_SHORT).show();
            return;
        }

        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    goToMain();
                } else {
                    showFailure(task);
                }
            }
        });
    }

    private void register() {
        // These are final because the completion callback below reads them after this method has
        // returned.
        final String email = mEmail.getText().toString().trim();
        final String password = mPassword.getText().toString();
        final String username = mUsername.getText().toString().trim();

        if (email.isEmpty() || password.isEmpty() || username.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.front_fill_register), Toast.LENGTH_SHORT).show();
            return;
        }

        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    showFailure(task);
                    return;
                }

                // A successful create also signs the new account in, so the current user here is
                // the one just registered.
                String uid = mAuth.getCurrentUser().getUid();
                String timeRegistered = mDateFormat.format(Calendar.getInstance().getTime());

                // "default_thumb_image" is the marker ChatActivity and TraceDetailActivity test for
                // a user without an uploaded picture.
                User user = new User(uid, email, password, username, timeRegistered, "",
                        "default_profile_image", "default_thumb_image", "");
                // This write and the next are issued without waiting for them to finish.
                // MainActivity opens while they are still in flight.
                mDatabase.child("User").child(uid).setValue(user);
                // InfoActivity removes this entry, by username, when the user deregisters.
                mDatabase.child("UserByUsername").child(username).setValue(uid);

                goToMain();
            }
        });
    }

    private void showFailure(Task<AuthResult> task) {
        // Shows Firebase's own message when the task carries an exception, and the generic failure
        // string otherwise.
        String message = task.getException() != null
                ? task.getException().getMessage()
                : getResources().getString(R.string.front_failed);
        Toast.makeText(FrontActivity.this, message, Toast.LENGTH_LONG).show();
    }

    private void goToMain() {
        startActivity(new Intent(FrontActivity.this, MainActivity.class));
        // Finishing removes the form from the back stack, so back from MainActivity leaves the app
        // instead of showing sign-in.
        finish();
    }
}
