/*
 * Shows the signed-in user's incoming friend requests from the Firebase Realtime Database as a
 * list with a live count, and lets each one be accepted or declined. onCreateView inflates the
 * views and caches the database root, auth and the current uid. onActivityCreated then attaches a
 * count listener and builds a FirebaseUI adapter over the query a subclass returns from getQuery.
 * Accepting writes a Friend record for each side and deletes the request pair; declining only
 * deletes the pair. onDestroy detaches both listeners.
 */
package com.gardalia.bamsemi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.ProfileActivity;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.model.Friend;
import com.gardalia.bamsemi.model.FriendRequest;
import com.gardalia.bamsemi.viewholder.FriendRequestViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class FriendRequestFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private FirebaseAuth mAuth;
    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseRecyclerAdapter<FriendRequest, FriendRequestViewHolder> mFriendRequestAdapter;
    private DatabaseReference mDatabase;
    private Query friendRequestQuery;

    private TextView mRequestCount;

    private String timeBecameFriend;
    private String myUid;
    private SimpleDateFormat mDateFormat;
    private String userUsername;
    private String myUsername;

    private long requestCount;
    private ValueEventListener mRequestCountListener;

    public FriendRequestFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_friend_request, container, false);
        mRecyclerView = rootView.findViewById(R.id.fragment_friend_request_recycler_view);
        mRequestCount = rootView.findViewById(R.id.fragment_friend_request_request_count);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // keepSynced on the root mirrors the whole tree in the local cache, so later single-value
        // reads of User can be served from it.
        mDatabase.keepSynced(true);

        mAuth = FirebaseAuth.getInstance();

        mRecyclerView.setHasFixedSize(true);
        // getCurrentUser() is assumed non-null here; with no signed-in user this line throws a
        // NullPointerException.
        myUid = mAuth.getCurrentUser().getUid();
        mDateFormat = new SimpleDateFormat("yyyy.MM.dd, HH:mm");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener sits on the root, so any change anywhere delivers a full snapshot; the
        // count is the number of sender keys under FriendRequestReceived/<myUid>, so three pending
        // senders show "(3)".
        mRequestCountListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                requestCount = dataSnapshot.child("FriendRequestReceived").child(myUid).getChildrenCount();
                mRequestCount.setText("("+requestCount+")");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });

        // Set up Layout Manager, reverse layout
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Together these two settings place the query's last child at the top of the list.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        //get the request list
        friendRequestQuery = getQuery(mDatabase.child("FriendRequestReceived").child(myUid));
        friendRequestQuery.keepSynced(true);

        // build friend request view
        mFriendRequestAdapter = new FirebaseRecyclerAdapter<FriendRequest, FriendRequestViewHolder>(FriendRequest.class, R.layout.fragment_friend_request_item, FriendRequestViewHolder.class, friendRequestQuery) {
            @Override
            protected void populateViewHolder(final FriendRequestViewHolder viewHolder, final FriendRequest model, final int position) {
                //click to profile activity
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        i.putExtra("userUid", model.uid);
                        startActivity(i);
                    }
                });


                viewHolder.bindToFriendRequest(model, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The time is taken once at click time, before the read, so both Friend
                        // records carry the same string.
                        timeBecameFriend = mDateFormat.format(Calendar.getInstance().getTime());
                        // One read of the root supplies both usernames; if either user has no
                        // username, getValue() returns null and toString() throws.
                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                userUsername = dataSnapshot.child("User").child(model.uid).child("username").getValue().toString();
                                myUsername = dataSnapshot.child("User").child(myUid).child("username").getValue().toString();
                                Friend myFriend = new Friend(model.uid, userUsername, timeBecameFriend);
                                // Each user gets a Friend entry under their own node keyed by the
                                // other's uid, so accepting the same request twice overwrites the
                                // same two records.
                                mDatabase.child("Friend").child(myUid).child(model.uid).setValue(myFriend);

                                Friend userFriend = new Friend(myUid, myUsername, timeBecameFriend);
                                mDatabase.child("Friend").child(model.uid).child(myUid).setValue(userFriend);

                                // A request lives as FriendRequest/<sender>/<receiver> and its
                                // mirror FriendRequestReceived/<receiver>/<sender>; removing the
                                // mirror also drops the item from this adapter and lowers the
                                // count.
                                mDatabase.child("FriendRequest").child(model.uid).child(myUid).removeValue();
                                mDatabase.child("FriendRequestReceived").child(myUid).child(model.uid).removeValue();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) { }
                        });
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining removes the same pair as accepting, without writing any Friend
                        // records.
                        mDatabase.child("FriendRequest").child(model.uid).child(myUid).removeValue();
                        mDatabase.child("FriendRequestReceived").child(myUid).child(model.uid).removeValue();
                    }
                });
            }
        };

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mFriendRequestAdapter);
    }

    /**
     * Must return a query over the given reference; the adapter shows whatever it yields.
     */
    public abstract Query getQuery(DatabaseReference databaseReference);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both must be detached, or the root listener and the adapter keep firing after the
        // fragment is gone and touch its dead views.
        mDatabase.removeEventListener(mRequestCountListener);
        mFriendRequestAdapter.cleanup();
    }
}
