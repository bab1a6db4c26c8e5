/*
 * Holds one friend-request row's views and attaches the accept and deny click listeners the caller
 * supplies at bind time. It creates a database root reference and an auth instance in its
 * constructor, but it reads and writes nothing itself.
 */
package com.gardalia.bamsemi.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.model.FriendRequest;

public class FriendRequestViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout mLayout;
    public TextView mUsername;
    public Button mAcceptButton;
    public Button mDenyButton;

    public DatabaseReference mDatabase;
    public FirebaseAuth mAuth;

    public FriendRequestViewHolder(View itemView) {
        super(itemView);

        mLayout = itemView.findViewById(R.id.fragment_friend_request_item_layout);
        mUsername = itemView.findViewById(R.id.fragment_friend_request_item_username);
        mAcceptButton = itemView.findViewById(R.id.fragment_friend_request_item_accept_button);
        mDenyButton = itemView.findViewById(R.id.fragment_friend_request_item_deny_button);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Each bind replaces the buttons' earlier listeners, so a recycled row acts only on what the
     * caller passes now. The holder passes friendRequest to neither listener, so they must capture
     * it themselves.
     */
    public void bindToFriendRequest(FriendRequest friendRequest, View.OnClickListener acceptButtonClickListener, View.OnClickListener denyButtonClickListener) {
        mUsername.setText(friendRequest.username);

        mAcceptButton.setOnClickListener(acceptButtonClickListener);
        mDenyButton.setOnClickListener(denyButtonClickListener);
    }

}
