/*
 * Fills one chat row: bindToChat sets the username and keeps a listener on the database root that
 * reloads the thumbnail of the user at chat.uid, plus the last message and its age for the
 * signed-in user. getTimeAgo turns the stored time into a relative phrase. It reads the context
 * field that bindToChat sets, so it only works after a bind.
 */
package com.gardalia.bamsemi.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.model.Chat;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatViewHolder extends RecyclerView.ViewHolder {
    public TextView mUsername;
    public TextView mShortChat;
    public TextView mShortTime;
    public CircleImageView mProfileImage;

    public DatabaseReference mDatabase;
    public FirebaseAuth mAuth;

    public Context context;

    public String profileImage;
    public String shortChat;
    /**
     * Holds the last message time as read, in seconds or milliseconds; getTimeAgo accepts both.
     */
    public long time;
    private ValueEventListener mChatListener;
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public ChatViewHolder(View itemView) {
        super(itemView);

        mUsername = itemView.findViewById(R.id.fragment_chat_item_username);
        mShortChat = itemView.findViewById(R.id.fragment_chat_item_short_chat);
        mShortTime = itemView.findViewById(R.id.fragment_chat_item_short_time);
        mProfileImage = itemView.findViewById(R.id.fragment_chat_item_profile_image);

        // Each holder keeps the database root, so every path the listener reads comes from one
        // snapshot of the whole tree.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    /** Stops the listener of the chat this row shows: on the next bind, and when the list is gone. */
    public void cleanup() {
        if (mChatListener != null) {
            mDatabase.removeEventListener(mChatListener);
        }
    }

    /**
     * Stores context first, because the listener's callback and getTimeAgo both read this field.
     */
    public void bindToChat(final Chat chat, final Context context) {
        this.context = context;

        mUsername.setText(chat.username);

        // Listens on the database root, so every change anywhere reruns this and reloads the row.
        // The listener of the chat this row showed before stops, so it cannot write into the row.
        cleanup();
        mChatListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing thumbImage reads as null, which shows the default image.
                profileImage = dataSnapshot.child("User").child(chat.uid).child("thumbImage").getValue(String.class);

                Picasso.with(context).load(profileImage)
                        .placeholder(R.drawable.default_profile_image)
                        .into(mProfileImage);

                // A chat whose first message is not written yet shows no message and time.
                if (!dataSnapshot.child("LastMessage").child(chat.uid).child(mAuth.getCurrentUser().getUid()).hasChild("lastTime")) {
                    return;
                }
                // The path is LastMessage, then chat.uid, then the signed-in user's uid. A missing
                // lastMessage reads as null and shows no text.
                shortChat = dataSnapshot.child("LastMessage").child(chat.uid).child(mAuth.getCurrentUser().getUid()).child("lastMessage").getValue(String.class);
                // The check above means lastTime exists, so getValue is not null here. toString
                // and then parseLong accept it whether it is stored as a number or as digit text,
                // but a value with a fraction fails to parse.
                time = Long.parseLong(dataSnapshot.child("LastMessage").child(chat.uid).child(mAuth.getCurrentUser().getUid()).child("lastTime").getValue().toString());

                mShortChat.setText(shortChat);
                mShortTime.setText(getTimeAgo(time));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Values under 10^12 are taken as seconds and scaled up, and the gap from now is then sorted
     * into buckets. For example, a gap of 9,000,000 ms passes the 90-minute check and gives
     * 9,000,000 / 3,600,000 = 2, so the result is "2 " plus hours_ago.
     */
    public String getTimeAgo(long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // After scaling, a time of 0 or below stays non-positive, and a stored time ahead of this
        // device's clock lies in the future; both show just now.
        if (time > now || time <= 0) {
            return context.getResources().getString(R.string.just_now);
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getResources().getString(R.string.one_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division floors the count: a gap of 49 minutes 59 seconds shows 49.
            return diff / MINUTE_MILLIS + " " + context.getResources().getString(R.string.minutes_ago);
        } else if (diff < 90 * MINUTE_MILLIS) {
            // Gaps from 50 minutes to just under 90 all say one hour. From 90 to 120 minutes the
            // next branch floors to 1, giving "1 " plus hours_ago.
            return context.getResources().getString(R.string.one_hour_ago) + " ";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " " + context.getResources().getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getResources().getString(R.string.yesterday);
        } else {
            // Counts whole days from 48 hours on: a gap of 60 hours gives 2, and 72 hours gives 3.
            return diff / DAY_MILLIS + " " + context.getResources().getString(R.string.days_ago);
        }
    }
}
