/*
 * Shows one user's profile, chosen by the "userUid" intent extra. onCreate binds the views and
 * click handlers and adds TraceListFragment once. onResume reads the whole database root once and
 * fills in the username, status and picture. The same read sets which buttons show: chat and
 * friend request for others, status for yourself, and location when a Local entry exists.
 * userUsername is filled only by that read, and the chat button then hands it to ChatActivity.
 * sendFriendRequest makes a second root read to collect both usernames before it writes the
 * request pair.
 */
package com.gardalia.bamsemi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.fragment.TraceListFragment;
import com.gardalia.bamsemi.model.FriendRequest;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A user's profile: picture, username, status and traces (TraceListFragment reads getUserUid()),
 * with buttons for chat, location, status and friend requests shown only where they apply.
 */
public class ProfileActivity extends AppCompatActivity {

    private CircleImageView mThumbImage;
    private TextView mUsername;
    private TextView mStatus;
    private Button mChatButton;
    private Button mLocationButton;
    private Button mStatusButton;
    private Button mAddFriendButton;

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    private SimpleDateFormat mDateFormat;

    private String userUid, userUsername, myUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mThumbImage = findViewById(R.id.activity_profile_thumb_image);
        mUsername = findViewById(R.id.activity_profile_username);
        mStatus = findViewById(R.id.activity_profile_status);
        mChatButton = findViewById(R.id.activity_profile_chat_button);
        mLocationButton = findViewById(R.id.activity_profile_location_button);
        mStatusButton = findViewById(R.id.activity_profile_status_button);
        mAddFriendButton = findViewById(R.id.activity_profile_add_friend_button);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // Pattern is a four-digit year, month and day, then a 24-hour clock, with every field
        // zero-padded. The request time below is stored in this shape.
        mDateFormat = new SimpleDateFormat("yyyy.MM.dd, HH:mm");

        // Both ids are read once here. The listeners below use them without reading the intent or
        // auth again.
        userUid = getIntent().getStringExtra("userUid");
        myUid = mAuth.getCurrentUser().getUid();

        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, ChatActivity.class);
                // ChatActivity takes the partner from these two extras; the chat tests open it the
                // same way.
                i.putExtra("userUid", userUid);
                i.putExtra("userUsername", userUsername);
                startActivity(i);
            }
        });

        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, UserOnMapActivity.class);
                i.putExtra("userUid", userUid);
                startActivity(i);
            }
        });

        mStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extra is passed. The status button shows only on your own profile, so the
                // post is always your own.
                startActivity(new Intent(ProfileActivity.this, PostStatusActivity.class));
            }
        });

        mAddFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFriendRequest();
            }
        });

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_profile_trace_container, new TraceListFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every return, so a status just posted or a request just answered shows.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user without a User entry leaves every view and button as the layout set it.
                if (!dataSnapshot.child("User").hasChild(userUid)) {
                    return;
                }
                DataSnapshot user = dataSnapshot.child("User").child(userUid);

                userUsername = user.child("username").getValue().toString();
                String thumbImage = user.child("thumbImage").getValue().toString();

                mUsername.setText(userUsername);
                mStatus.setText(user.child("status").getValue().toString());

                // "default_thumb_image" marks a user without a picture; the layout's image stays.
                if (!thumbImage.equals("default_thumb_image")) {
                    Picasso.with(ProfileActivity.this).load(thumbImage)
                            .placeholder(R.drawable.default_profile_image)
                            .into(mThumbImage);
                }

                boolean isMe = userUid.equals(myUid);
                // Example: viewing ann while Friend/<me>/ann exists gives false and hides the
                // button. Viewing yourself always gives false.
                boolean canRequest = !isMe && !dataSnapshot.child("Friend").child(myUid).hasChild(userUid);

                mChatButton.setVisibility(isMe ? View.GONE : View.VISIBLE);
                // The status button is the opposite of chat: only on your own profile.
                mStatusButton.setVisibility(isMe ? View.VISIBLE : View.GONE);
                mAddFriendButton.setVisibility(canRequest ? View.VISIBLE : View.GONE);
                // UserOnMapActivity reads Local/<userUid>, so the button needs it to exist.
                mLocationButton.setVisibility(dataSnapshot.child("Local").hasChild(userUid) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the request in both places FriendFragment and FriendRequestFragment read:
     * FriendRequest/<me>/<them> and FriendRequestReceived/<them>/<me>.
     */
    private void sendFriendRequest() {
        // The time is taken at the tap, before the read, so both stored copies carry the same
        // text.
        final String timeRequested = mDateFormat.format(Calendar.getInstance().getTime());

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String theirUsername = dataSnapshot.child("User").child(userUid).child("username").getValue().toString();
                String myUsername = dataSnapshot.child("User").child(myUid).child("username").getValue().toString();

                // Each side stores the other party's uid and username, so each list can show the
                // other person without reading User again.
                mDatabase.child("FriendRequest").child(myUid).child(userUid)
                        .setValue(new FriendRequest(userUid, theirUsername, timeRequested));
                // The receiving side is keyed first by their uid, so FriendRequestReceived/<them>
                // gathers every request sent to them.
                mDatabase.child("FriendRequestReceived").child(userUid).child(myUid)
                        .setValue(new FriendRequest(myUid, myUsername, timeRequested));

                // onResume does not run again while this screen stays open, so the button is
                // hidden here to stop a second tap.
                mAddFriendButton.setVisibility(View.GONE);
                Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_request_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Holds the "userUid" extra, which is null if the intent carried none.
     */
    public String getUserUid() {
        return userUid;
    }
}
