/*
 * Lists traces from a query chosen by the subclass. Tapping a row records that the current user
 * viewed it and opens its detail screen, and each row's like icon follows the database live.
 * onCreateView sets the database root, auth and the current uid, and onActivityCreated waits for
 * one read of the root before building the query and adapter. Each bound row adds a value listener
 * on the whole root and stores it in mLikeListeners by view holder, so a rebound holder swaps out
 * its previous listener. onDestroy removes the listeners still stored there along with the
 * adapter's.
 */
package com.gardalia.bamsemi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.TraceDetailActivity;
import com.gardalia.bamsemi.model.Trace;
import com.gardalia.bamsemi.viewholder.TraceFriendViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * 친구 보기할 때 사용하는 추상클래스
 * 쿼리가 다르게 구성되야 하기 때문에 추상 클래스 선언
 */

abstract public class TraceFriendFragment extends Fragment {

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    /**
     * Null until the one-time root read returns and getQuery is called.
     */
    private Query query;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private FirebaseRecyclerAdapter<Trace, TraceFriendViewHolder> mAdapter;
    /**
     * Read once in onCreateView, so a signed-in user is needed before this fragment is shown.
     */
    private String myUid;
    // The like listener of each row, replaced when the row is bound again.
    private final Map<TraceFriendViewHolder, ValueEventListener> mLikeListeners = new HashMap<>();

    public TraceFriendFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trace_friend, container, false);

        // Firebase 설정
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Keeps the whole database tree cached and synced locally.
        mDatabase.keepSynced(true);
        mAuth = FirebaseAuth.getInstance();

        //Recycler View 설정
        mRecyclerView = rootView.findViewById(R.id.fragment_trace_friend_recycler_view);
        myUid = mAuth.getCurrentUser().getUid();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 레이아웃 매니저 설정
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout, position 0 is drawn at the bottom and the query's last child at the
        // top.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        // The snapshot is not used; the read only delays building the query and adapter until the
        // database answers. A cancelled read leaves the list without an adapter.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Trace Query 설정, Set up FirebaseRecyclerAdapter with the Query
                query = getQuery(mDatabase);
                query.keepSynced(true);

                /**
                 * Trace Query를 보여주는 Adapter
                 */
                mAdapter = new FirebaseRecyclerAdapter<Trace, TraceFriendViewHolder>(Trace.class, R.layout.fragment_trace_friend_item,
                        TraceFriendViewHolder.class, query) {
                    @Override
                    protected void populateViewHolder(final TraceFriendViewHolder viewHolder, final Trace model, int position) {
                        final DatabaseReference mTraceRef = getRef(position);
                        // traceKey comes from the row's reference key and drives the like lookup,
                        // while the click handler uses model.traceKey from the stored data.
                        final String traceKey = mTraceRef.getKey();

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Writes true at TraceViews/<traceKey>/<current uid>, so repeated
                                // taps by one user keep a single entry there.
                                addView(mDatabase.child("TraceViews").child(model.traceKey));

                                Intent i = new Intent(getActivity(), TraceDetailActivity.class);
                                i.putExtra("title", model.title);
                                i.putExtra("traceKey", model.traceKey);
                                i.putExtra("userUid", model.uid);
                                startActivity(i);
                            }
                        });

                        // put returns the listener this holder had from an earlier binding; the
                        // new listener watches the entire root, so it runs again on any change in
                        // the database.
                        ValueEventListener oldListener = mLikeListeners.put(viewHolder, mDatabase.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The like icon is on when TraceLikeCount/<traceKey> has a child
                                // named by the current uid, and off otherwise.
                                if (dataSnapshot.child("TraceLikeCount").child(traceKey).hasChild(myUid)) {
                                    viewHolder.mLikeButton.setImageResource(R.drawable.like_on);
                                } else {
                                    viewHolder.mLikeButton.setImageResource(R.drawable.like_off);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }));
                        // Removing the previous listener keeps at most one like listener per
                        // holder, so a recycled row is not repainted for the trace it showed
                        // before.
                        if (oldListener != null) {
                            mDatabase.removeEventListener(oldListener);
                        }

                        viewHolder.bindToTrace(model, getContext());
                    }
                };

                //adapter핸들러 설정
                mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                        // Example: with 4 rows and the last one fully visible at position 3, a new
                        // item at positionStart 4 makes count 5; 4 >= 4 and 3 == 4 - 1, so the
                        // list scrolls to 4. On first load lastVisiblePosition is NO_POSITION, and
                        // the list scrolls to positionStart.
                        int count = mAdapter.getItemCount();
                        int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        // If the recycler view is initially being loaded or the
                        // user is at the bottom of the list, scroll to the bottom
                        // of the list to show the newly added message.
                        if (lastVisiblePosition == RecyclerView.NO_POSITION || (positionStart >= (count - 1) && lastVisiblePosition == (positionStart - 1))) {
                            mRecyclerView.scrollToPosition(positionStart);
                        }
                    }
                });

                mRecyclerView.setLayoutManager(mLinearLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    // Trace 가져오기
    abstract public Query getQuery(DatabaseReference databaseReference);

    // 조회수 추가
    private void addView(DatabaseReference mRef) {
        // toggle on
        mRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if the root read never returned; cleanup detaches its query
        // listeners.
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
        // Removes each holder's current like listener; listeners that were swapped out were
        // already removed when their row was rebound.
        for (ValueEventListener listener : mLikeListeners.values()) {
            mDatabase.removeEventListener(listener);
        }
    }
}
