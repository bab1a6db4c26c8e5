/*
 * Shows an account info screen whose rows open the policy screens, sign the user out or deregister
 * the account. onCreate wires every view, and sets up mAuth and the root database reference that
 * showAlertDialog later relies on. Confirming deregistration reads the whole database once and
 * removes the user's Visibility, UserByUsername and Local entries. It then sets a Deregister flag
 * and deletes the Firebase account. If that delete fails, the removed entries are written back
 * from the earlier snapshot and the flag is cleared.
 */
package com.gardalia.bamsemi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.authentication.FrontActivity;
import com.gardalia.bamsemi.policy.EarningsDisclaimerActivity;
import com.gardalia.bamsemi.policy.PrivacyPolicyActivity;
import com.gardalia.bamsemi.policy.TermsOfServiceActivity;
import com.gardalia.bamsemi.policy.TermsOfUseActivity;

import java.util.Locale;

public class InfoActivity extends AppCompatActivity {

    private ImageView mBackButton;
    private TextView mLogout;
    private RelativeLayout mPrivacyPolicyLayout;
    private RelativeLayout mTermsOfServiceLayout;
    private RelativeLayout mTermsOfUseLayout;
    private RelativeLayout mEarningsDisclaimerLayout;
    private RelativeLayout mDeregisterLayout;

    /**
     * Root of the Realtime Database; every read and write below reaches its path through child()
     * calls on this reference.
     */
    private DatabaseReference mDatabase;

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        mBackButton = findViewById(R.id.activity_info_back_button);
        mLogout = findViewById(R.id.activity_info_logout);
        mPrivacyPolicyLayout = findViewById(R.id.activity_info_privacy_policy_layout);
        mTermsOfServiceLayout = findViewById(R.id.activity_info_terms_of_service_layout);
        mTermsOfUseLayout = findViewById(R.id.activity_info_terms_of_use_layout);
        mEarningsDisclaimerLayout = findViewById(R.id.activity_info_earnings_disclaimer_layout);
        mDeregisterLayout = findViewById(R.id.activity_info_deregister_layout);

        // Because this is the root, the single-value read in showAlertDialog gets a snapshot of
        // the entire tree, which serves both to find the username and as the backup for restoring.
        mDatabase = FirebaseDatabase.getInstance().getReference();

        mAuth = FirebaseAuth.getInstance();

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getDisplayLanguage() gives the language name in the default locale itself, so a Korean
        // device yields the Korean word tested below.
        final String language = Locale.getDefault().getDisplayLanguage();

        // The logout option is only shown for these fixed accounts
        if(mAuth.getCurrentUser().getEmail().equals("a@a.com")||
                mAuth.getCurrentUser().getEmail().equals("b@b.com")||
                mAuth.getCurrentUser().getEmail().equals("c@c.com")||
                mAuth.getCurrentUser().getEmail().equals("d@d.com")||
                mAuth.getCurrentUser().getEmail().equals("e@e.com")||
                mAuth.getCurrentUser().getEmail().equals("f@f.com")||
                mAuth.getCurrentUser().getEmail().equals("g@g.com")||
                mAuth.getCurrentUser().getEmail().equals("h@h.com")||
                mAuth.getCurrentUser().getEmail().equals("i@i.com")||
                mAuth.getCurrentUser().getEmail().equals("j@j.com")||
                mAuth.getCurrentUser().getEmail().equals("k@k.com")||
                mAuth.getCurrentUser().getEmail().equals("l@l.com")||
                mAuth.getCurrentUser().getEmail().equals("m@m.com")||
                mAuth.getCurrentUser().getEmail().equals("n@n.com")||
                mAuth.getCurrentUser().getEmail().equals("o@o.com")||
                mAuth.getCurrentUser().getEmail().equals("p@p.com")||
                mAuth.getCurrentUser().getEmail().equals("q@q.com")||
                mAuth.getCurrentUser().getEmail().equals("r@r.com")||
                mAuth.getCurrentUser().getEmail().equals("s@s.com")||
                mAuth.getCurrentUser().getEmail().equals("t@t.com")||
                mAuth.getCurrentUser().getEmail().equals("u@u.com")||
                mAuth.getCurrentUser().getEmail().equals("v@v.com")||
                mAuth.getCurrentUser().getEmail().equals("w@w.com")||
                mAuth.getCurrentUser().getEmail().equals("x@x.com")||
                mAuth.getCurrentUser().getEmail().equals("y@y.com")||
                mAuth.getCurrentUser().getEmail().equals("z@z.com")) {
            // Visibility is only ever switched on here; other accounts keep whatever visibility
            // the layout gives the logout view.
            mLogout.setVisibility(View.VISIBLE);
        }

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signing out before finish means later getCurrentUser() calls in the app return
                // null until someone signs in again.
                mAuth.signOut();
                finish();
            }
        });


        // Korean display language hides the terms of service and earnings disclaimer
        if (language.equals("한국어")) {

            // GONE takes the rows out of the layout entirely, so the remaining rows close up
            // rather than leaving gaps.
            mTermsOfServiceLayout.setVisibility(View.GONE);
            mEarningsDisclaimerLayout.setVisibility(View.GONE);

        }

        mPrivacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(InfoActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);

            }
        });

        mTermsOfServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(InfoActivity.this, TermsOfServiceActivity.class);
                startActivity(i);

            }
        });

        mTermsOfUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(InfoActivity.this, TermsOfUseActivity.class);
                startActivity(i);

            }
        });

        mEarningsDisclaimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(InfoActivity.this, EarningsDisclaimerActivity.class);
                startActivity(i);

            }
        });

        mDeregisterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is changed at this point; deregistration only starts when the dialog's
                // positive button is pressed.
                showAlertDialog(getResources().getString(R.string.deregister_message));

            }
        });


    }

    /**
     * Builds a two-button dialog around the given message: the negative button only closes it, and
     * the positive button runs the whole deregistration sequence.
     */
    private void showAlertDialog(final String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(InfoActivity.this, R.style.myAlertDialog).create();

        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling leaves the account and all database entries untouched.
                dialogInterface.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A single-value listener reads the tree once and is then removed, so later
                // database changes, including the removals below, do not call it again.
                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        // The user is captured now so the account deleted later is the same one
                        // whose data is removed here.
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                        final String uid = mAuth.getCurrentUser().getUid();
                        // UserByUsername is keyed by username rather than uid, so the name must be
                        // looked up first; for uid "u1" whose User/u1/username is "kim", the entry
                        // removed is UserByUsername/kim.
                        final String username = dataSnapshot.child("User").child(uid).child("username").getValue().toString();

                        // These removals and the flag write below are started without waiting for
                        // them to finish before the account delete is requested.
                        mDatabase.child("Visibility").child(uid).removeValue();
                        mDatabase.child("UserByUsername").child(username).removeValue();
                        mDatabase.child("Local").child(uid).removeValue();

                        // The Deregister flag for this uid is set true here and removed again if
                        // the account delete fails.
                        mDatabase.child("Deregister").child(uid).setValue(true);

                        // Delete comes last because database writes after it may no longer be
                        // allowed for this user. Once it is done the front screen is started; if it
                        // fails, the account stays, so its data is put back and the user is told.
                        user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // On success the front screen is started and the return skips the
                                // restore; this activity itself is not finished here.
                                if (task.isSuccessful()) {
                                    Intent i = new Intent(InfoActivity.this, FrontActivity.class);
                                    startActivity(i);
                                    return;
                                }
                                // Values come from the snapshot taken before the removals. A path
                                // that was absent gives a null value, and setValue(null) leaves it
                                // absent, so the restore puts back exactly the earlier state of
                                // each path.
                                mDatabase.child("Visibility").child(uid).setValue(dataSnapshot.child("Visibility").child(uid).getValue());
                                mDatabase.child("UserByUsername").child(username).setValue(dataSnapshot.child("UserByUsername").child(username).getValue());
                                mDatabase.child("Local").child(uid).setValue(dataSnapshot.child("Local").child(uid).getValue());
                                mDatabase.child("Deregister").child(uid).removeValue();
                                // The front_failed string tells the user the deregistration did
                                // not complete.
                                Toast.makeText(InfoActivity.this, getResources().getString(R.string.front_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // If the read is cancelled, nothing has been removed yet and the user gets no
                    // message.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });
        // The dialog is only shown after both buttons are set, so neither button can be pressed
        // before it has a handler.
        alertDialog.show();
    }
}
