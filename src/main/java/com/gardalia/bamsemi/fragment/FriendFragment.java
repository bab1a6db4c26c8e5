/*
 * Shows three lists for the signed-in user: friends, received friend requests and the user's own
 * User entry, each in its own RecyclerView. It also shows friend and request counts and has a
 * search box. onCreateView resolves the views, the database root, the current uid and a timestamp
 * format, and onActivityCreated then wires the search button, one root-level count listener and
 * three FirebaseRecyclerAdapters whose queries come from the subclass hooks. Accepting a request
 * writes a Friend record under each user's Friend node and deletes both request records, while
 * declining only deletes the request records. onDestroy detaches the count listener, the three
 * adapters and the friend and self row holders.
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
import android.widget.EditText;
import android.widget.ImageView;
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
import com.gardalia.bamsemi.SearchActivity;
import com.gardalia.bamsemi.model.Friend;
import com.gardalia.bamsemi.model.FriendRequest;
import com.gardalia.bamsemi.model.User;
import com.gardalia.bamsemi.viewholder.FriendRequestViewHolder;
import com.gardalia.bamsemi.viewholder.FriendViewHolder;
import com.gardalia.bamsemi.viewholder.UserViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public abstract class FriendFragment extends Fragment {
    /**
     * Applied to both Friend/<uid> and FriendRequestReceived/<uid>, so any ordering or filter it
     * adds affects both lists alike.
     */
    public abstract Query getQuery(DatabaseReference databaseReference);
    /**
     * Receives the User node and the current uid; the query it returns feeds the third list.
     */
    public abstract Query getQueryMe(DatabaseReference databaseReference, String uid);

    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerViewRequest;
    private RecyclerView mRecyclerViewMe;
    private LinearLayoutManager mLinearLayoutManager;
    private LinearLayoutManager mLinearLayoutManagerRequest;
    private LinearLayoutManager mLinearLayoutManagerMe;

    private FirebaseRecyclerAdapter<Friend, FriendViewHolder> mFriendAdapter;
    private FirebaseRecyclerAdapter<FriendRequest, FriendRequestViewHolder> mFriendRequestAdapter;
    private FirebaseRecyclerAdapter<User, UserViewHolder> mMeAdapter;

    private DatabaseReference mDatabase;
    private Query friendQuery;
    private Query friendRequestQuery;
    private Query meQuery;

    private FirebaseAuth mAuth;

    private String myUid;
    private String myUsername;
    private String userUsername;
    private String timeBecameFriend;

    /**
     * Produces text in the form year.month.day, hour:minute on a 24-hour clock, in the device's
     * default locale and time zone.
     */
    private SimpleDateFormat mDateFormat;

    private TextView mFriendCount;
    private TextView mRequestCount;

    private ImageView mSearchButton;
    private EditText mSearchInput;

    private long friendCount;
    private long requestCount;
    // Every row bound, so their listeners stop with the fragment.
    private final Set<FriendViewHolder> mFriendHolders = new HashSet<>();
    private final Set<UserViewHolder> mMeHolders = new HashSet<>();
    /**
     * Holds the one root listener so onDestroy can remove exactly what onActivityCreated added.
     */
    private ValueEventListener mCountListener;

    public FriendFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_friend, container, false);

        mRecyclerView = rootView.findViewById(R.id.fragment_friend_recycler_view);
        mRecyclerViewRequest = rootView.findViewById(R.id.fragment_friend_request_recycler_view);
        mRecyclerViewMe = rootView.findViewById(R.id.fragment_me_recycler_view);
        mFriendCount = rootView.findViewById(R.id.fragment_friend_friend_count);
        mRequestCount = rootView.findViewById(R.id.fragment_friend_request_request_count);
        mSearchButton = rootView.findViewById(R.id.fragment_friend_search_button);
        mSearchInput = rootView.findViewById(R.id.fragment_friend_search_input);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // keepSynced on the root keeps the entire database cached locally and current, beyond the
        // nodes this fragment shows.
        mDatabase.keepSynced(true);

        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when no one is signed in, so this line throws in that case;
        // every Friend and request path below is keyed by this uid.
        myUid = mAuth.getCurrentUser().getUid();

        mDateFormat = new SimpleDateFormat("yyyy.MM.dd, HH:mm");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw text to SearchActivity in the input extra, even when the box is
                // empty.
                String input = mSearchInput.getText().toString();
                Intent i = new Intent(getActivity(), SearchActivity.class);
                i.putExtra("input", input);
                startActivity(i);
            }
        });

        // A single listener on the whole root reads both counts in one callback, so any change
        // anywhere in the database triggers it and delivers the full tree.
        mCountListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Direct children of each node, with 0 for a missing node; for example, two
                // friends and one pending request show 2 and 1.
                friendCount = dataSnapshot.child("Friend")
                        .child(myUid)
                        .getChildrenCount();
                requestCount = dataSnapshot.child("FriendRequestReceived")
                        .child(myUid)
                        .getChildrenCount();
                mFriendCount.setText(""+friendCount);
                mRequestCount.setText(""+requestCount);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // Each RecyclerView needs its own LayoutManager instance, so the three are built
        // separately; all three are reversed so the query's last child sits at the top.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        mLinearLayoutManagerRequest = new LinearLayoutManager(getActivity());
        mLinearLayoutManagerRequest.setReverseLayout(true);
        mLinearLayoutManagerRequest.setStackFromEnd(true);

        mLinearLayoutManagerMe = new LinearLayoutManager(getActivity());
        mLinearLayoutManagerMe.setReverseLayout(true);
        mLinearLayoutManagerMe.setStackFromEnd(true);

        // Friend/<uid> holds one Friend per friend, keyed by that friend's uid, as the accept
        // handler below writes it.
        friendQuery = getQuery(mDatabase.child("Friend")
                .child(myUid));
        friendQuery.keepSynced(true);
        // FriendRequestReceived/<uid> is keyed by the sender's uid, which is the key that the
        // accept and decline handlers delete.
        friendRequestQuery = getQuery(mDatabase.child("FriendRequestReceived")
                .child(myUid));
        friendRequestQuery.keepSynced(true);

        meQuery = getQueryMe(mDatabase.child("User"), myUid);
        // keepSynced on each query keeps its data cached locally even while no adapter is
        // listening.
        meQuery.keepSynced(true);

        mFriendAdapter = new FirebaseRecyclerAdapter<Friend, FriendViewHolder>(Friend.class, R.layout.fragment_friend_item, FriendViewHolder.class, friendQuery) {
            @Override
            protected void populateViewHolder(FriendViewHolder viewHolder, final Friend model, int position) {
                // Holders are reused while scrolling, so the Set keeps each one once for cleanup
                // in onDestroy.
                mFriendHolders.add(viewHolder);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The model is final, so each click opens the profile of the uid bound to
                        // this row at that moment.
                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        i.putExtra("userUid", model.uid);
                        startActivity(i);
                    }
                });
                viewHolder.bindToFriend(model, getContext());
            }
        };

        mFriendRequestAdapter = new FirebaseRecyclerAdapter<FriendRequest, FriendRequestViewHolder>(FriendRequest.class, R.layout.fragment_friend_request_item, FriendRequestViewHolder.class, friendRequestQuery) {
            @Override
            protected void populateViewHolder(FriendRequestViewHolder viewHolder, final FriendRequest model, int position) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        i.putExtra("userUid", model.uid);
                        startActivity(i);
                    }
                });
                // Takes two listeners; by the code below, the first accepts the request and the
                // second declines it.
                viewHolder.bindToFriendRequest(model, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Taken at click time, before the database read, so both Friend records
                        // get the same time string.
                        timeBecameFriend = mDateFormat.format(Calendar.getInstance().getTime());

                        // Reads the whole root once to fetch both usernames; this listener fires a
                        // single time and does not stay attached.
                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // getValue returns null when User/<uid>/username is missing, so
                                // toString throws there and none of the writes below runs.
                                userUsername = dataSnapshot.child("User")
                                        .child(model.uid)
                                        .child("username")
                                        .getValue()
                                        .toString();

                                myUsername = dataSnapshot.child("User")
                                        .child(myUid)
                                        .child("username")
                                        .getValue()
                                        .toString();

                                // Each side stores the other user's uid and name: with users A and
                                // B, Friend/A/B holds B's name and Friend/B/A holds A's name.
                                Friend myFriend = new Friend(model.uid, userUsername, timeBecameFriend);
                                mDatabase.child("Friend")
                                        .child(myUid)
                                        .child(model.uid)
                                        .setValue(myFriend);

                                Friend userFriend = new Friend(myUid, myUsername, timeBecameFriend);
                                mDatabase.child("Friend")
                                        .child(model.uid)
                                        .child(myUid)
                                        .setValue(userFriend);

                                // Removes the sender's outgoing record FriendRequest/<sender>/<me>
                                // and then this user's incoming copy; together with the two Friend
                                // writes, these are four separate calls.
                                mDatabase.child("FriendRequest")
                                        .child(model.uid)
                                        .child(myUid)
                                        .removeValue();
                                mDatabase.child("FriendRequestReceived")
                                        .child(myUid)
                                        .child(model.uid)
                                        .removeValue();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {}
                        });
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining removes the same two request records as accepting, but writes
                        // nothing under Friend.
                        mDatabase.child("FriendRequest")
                                .child(model.uid)
                                .child(myUid)
                                .removeValue();
                        mDatabase.child("FriendRequestReceived")
                                .child(myUid)
                                .child(model.uid)
                                .removeValue();
                    }
                });
            }
        };

        // Reuses the search row layout and view holder to show the current user's own record.
        mMeAdapter = new FirebaseRecyclerAdapter<User, UserViewHolder>(User.class, R.layout.fragment_search_item, UserViewHolder.class, meQuery) {
            @Override
            protected void populateViewHolder(UserViewHolder viewHolder, final User model, int position) {
                mMeHolders.add(viewHolder);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        i.putExtra("userUid", model.uid);
                        startActivity(i);
                    }
                });
                viewHolder.bindToUser(model, getContext());
            }
        };

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mFriendAdapter);

        mRecyclerViewRequest.setLayoutManager(mLinearLayoutManagerRequest);
        mRecyclerViewRequest.setAdapter(mFriendRequestAdapter);

        mRecyclerViewMe.setLayoutManager(mLinearLayoutManagerMe);
        mRecyclerViewMe.setAdapter(mMeAdapter);
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onActivityCreated has run, since it creates all of these; removes the root
        // listener, then the three adapters' query listeners, then the listeners held by friend
        // and self rows.
        mDatabase.removeEventListener(mCountListener);
        mFriendAdapter.cleanup();
        mFriendRequestAdapter.cleanup();
        mMeAdapter.cleanup();
        for (FriendViewHolder holder : mFriendHolders) {
            holder.cleanup();
        }
        for (UserViewHolder holder : mMeHolders) {
            holder.cleanup();
        }
    }
}
