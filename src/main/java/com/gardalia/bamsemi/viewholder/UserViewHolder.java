/*
 * Fills one search-result row with a user. The user name comes straight from the model. The status
 * and thumbnail come from a live listener on the database root that reads User/<uid>. Each bind
 * first calls cleanup to drop the listener of the previous bind, then stores the new one so
 * cleanup can remove it when the row is bound again or the list goes away.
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
import com.gardalia.bamsemi.model.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserViewHolder extends RecyclerView.ViewHolder {
    public TextView mUsername;
    public TextView mStatus;
    public CircleImageView mProfileImage;
    public String status;
    public String profileImage;
    public DatabaseReference mDatabase;
    public FirebaseAuth mAuth;
    /**
     * The one live listener of this row, replaced on each bind and detached from mDatabase by
     * cleanup.
     */
    private ValueEventListener mUserListener;

    public UserViewHolder(View itemView) {
        super(itemView);
        mUsername = itemView.findViewById(R.id.fragment_search_item_username);
        mStatus = itemView.findViewById(R.id.fragment_search_item_status);
        mProfileImage = itemView.findViewById(R.id.fragment_search_item_profile_image);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mAuth = FirebaseAuth.getInstance();
    }

    /** Stops the listener of the user this row shows: on the next bind, and when the list is gone. */
    public void cleanup() {
        if (mUserListener != null) {
            mDatabase.removeEventListener(mUserListener);
        }
    }

    /**
     * The name shows at once; the status and image arrive when the listener first fires and again
     * on each change in the database.
     */
    public void bindToUser(final User user, final Context context) {

        mUsername.setText(user.username);


        // The listener of the user this row showed before stops, so it cannot write into the row.
        cleanup();
        mUserListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Without a User entry for this uid, the status and image stay as they were.
                if (dataSnapshot.child("User").hasChild(user.uid)){
                    status = dataSnapshot.child("User").child(user.uid).child("status").getValue(String.class);
                    profileImage = dataSnapshot.child("User").child(user.uid).child("thumbImage").getValue(String.class);


                    // The default profile image shows until the thumbnail finishes loading.
                    Picasso.with(context)
                            .load(profileImage)
                            .placeholder(R.drawable.default_profile_image)
                            .into(mProfileImage);

                    mStatus.setText(status);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
