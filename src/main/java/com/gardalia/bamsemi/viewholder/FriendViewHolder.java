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
import com.gardalia.bamsemi.model.Friend;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Row for the friend list; status and avatar are read live from the friend's User node.
 */
public class FriendViewHolder extends RecyclerView.ViewHolder {
    public TextView mUsername;
    public TextView mStatus;
    public CircleImageView mProfileImage;

    public DatabaseReference mDatabase;
    public FirebaseAuth mAuth;

    public String status;
    public String profileImage;
    private ValueEventListener mFriendListener;

    public FriendViewHolder(View itemView) {
        super(itemView);

        mUsername = itemView.findViewById(R.id.fragment_friend_item_username);
        mStatus = itemView.findViewById(R.id.fragment_friend_item_status);
        mProfileImage = itemView.findViewById(R.id.fragment_friend_item_profile_image);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    /** Stops the listener of the friend this row shows: on the next bind, and when the list is gone. */
    public void cleanup() {
        if (mFriendListener != null) {
            mDatabase.removeEventListener(mFriendListener);
        }
    }

    public void bindToFriend(final Friend friend, final Context context) {
        mUsername.setText(friend.username);

        // Root-level listener: any database change refreshes this row. The one of the friend this
        // row showed before stops, so it cannot write into the row.
        cleanup();
        mFriendListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing status or thumbImage reads as null: no text, and the default image.
                status = dataSnapshot.child("User").child(friend.uid).child("status").getValue(String.class);
                profileImage = dataSnapshot.child("User").child(friend.uid).child("thumbImage").getValue(String.class);

                Picasso.with(context).load(profileImage)
                        .placeholder(R.drawable.default_profile_image)
                        .into(mProfileImage);

                mStatus.setText(status);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
