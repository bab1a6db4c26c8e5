/*
 * Adds one comment to the trace named by the "traceKey" extra. submitComment rejects blank text,
 * then reads the database root once to find the writer's username. It then pushes a TraceComment
 * under TraceComment/<traceKey> and closes the screen. Each comment carries two times: a
 * device-formatted text and a map that the server fills with its own millisecond clock.
 */
package com.gardalia.bamsemi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.model.TraceComment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Writes a comment on a trace under TraceComment/<traceKey>; the detail screen's comment list
 * shows it.
 */
public class TraceCommentActivity extends AppCompatActivity {

    private ImageView mBackButton;
    private EditText mBody;
    private Button mSubmitButton;

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    private SimpleDateFormat mDateFormat;

    private String traceKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_comment);

        mBackButton = findViewById(R.id.activity_trace_comment_back_button);
        mBody = findViewById(R.id.activity_trace_comment_body);
        mSubmitButton = findViewById(R.id.activity_trace_comment_submit_button);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        mDateFormat = new SimpleDateFormat("yyyy.MM.dd, HH:mm");

        // Every write goes under this key. The screen that starts this one has to supply it.
        traceKey = getIntent().getStringExtra("traceKey");

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });
    }

    private void submitComment() {
        final String body = mBody.getText().toString();

        // The blank check uses the trimmed text, but the untrimmed body is what gets stored. "  hi
        // " passes and is saved with its spaces.
        if (body.trim().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.trace_comment_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        final String uid = mAuth.getCurrentUser().getUid();
        // Like the uid, the time is fixed at the tap, not when the read returns.
        final String time = mDateFormat.format(Calendar.getInstance().getTime());

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String username = dataSnapshot.child("User").child(uid).child("username").getValue().toString();

                // TraceCommentViewHolder reads this back as timeStamp/timeStamp.
                HashMap<String, Object> timeStamp = new HashMap<>();
                // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own
                // time in milliseconds when it applies the write.
                timeStamp.put("timeStamp", ServerValue.TIMESTAMP);

                // push() only generates a new time-ordered key without writing anything. The
                // comment is then set at that child, so comments list in creation order.
                String key = mDatabase.child("TraceComment").child(traceKey).push().getKey();
                mDatabase.child("TraceComment").child(traceKey).child(key)
                        .setValue(new TraceComment(uid, username, body, time, timeStamp));

                // The screen closes as soon as setValue is issued. Firebase keeps the write queued
                // locally and sends it even after the activity is gone.
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
