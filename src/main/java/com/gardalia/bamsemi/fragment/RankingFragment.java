/*
 * Shows a list of traces picked by a subclass's query, with later query items drawn above earlier
 * ones. onCreateView grabs the database root and the signed-in user's uid. onActivityCreated
 * builds the layout manager and calls updateDatabase, which waits for one read of the whole root
 * before it builds the adapter over getQuery and attaches it. Each bound row opens
 * TraceDetailActivity on tap, after recording a view, and keeps a root listener that switches its
 * like icon. onDestroy stops the adapter and every like listener still held in mLikeListeners.
 */
package com.gardalia.bamsemi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.gardalia.bamsemi.viewholder.TraceEntireViewHolder;

import java.util.HashMap;
import java.util.Map;

public abstract class RankingFragment extends Fragment {
    private DatabaseReference mDatabase;
    private FirebaseRecyclerAdapter<Trace, TraceEntireViewHolder> mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private Query rankingQuery;
    private FirebaseAuth mAuth;
    private String myUid;
    private SwipeRefreshLayout mRefreshLayout;
    // The like listener of each row, replaced when the row is bound again.
    private final Map<TraceEntireViewHolder, ValueEventListener> mLikeListeners = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_trace_entire, container, false);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Keeps the whole database cached and synced locally, which the root-level like listeners
        // below read from on every change.
        mDatabase.keepSynced(true);
        mAuth = FirebaseAuth.getInstance();

        mRecyclerView = rootView.findViewById(R.id.fragment_trace_entire_recycler_view);
        // Needs a signed-in user, since getCurrentUser() returns null otherwise; the uid is
        // captured once and used by every like check.
        myUid = mAuth.getCurrentUser().getUid();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout the highest adapter position is placed at the top, so the last items
        // of the query show first.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        updateDatabase();
    }


    private void updateDatabase () {
        // The adapter is only created once this single read of the root returns, so until then the
        // list has no adapter and shows nothing.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                // getQuery must return a non-null query, because keepSynced is called on it right
                // away.
                rankingQuery = getQuery(mDatabase);
                rankingQuery.keepSynced(true);


                mAdapter = new FirebaseRecyclerAdapter<Trace, TraceEntireViewHolder>(Trace.class, R.layout.fragment_trace_entire_item,
                        TraceEntireViewHolder.class, rankingQuery) {

                    @Override
                    protected void populateViewHolder(final TraceEntireViewHolder viewHolder, final Trace model,
                                                      final int position) {


                        // The row's own key comes from the adapter's reference, while the click
                        // handler uses the model's traceKey field instead.
                        final DatabaseReference mTraceRef = getRef(position);
                        final String traceKey = mTraceRef.getKey();

                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addViewCount(mDatabase.child("TraceViews").child(model.traceKey));
                                Intent i = new Intent(getActivity(), TraceDetailActivity.class);
                                i.putExtra("title", model.title);
                                i.putExtra("traceKey", model.traceKey);
                                i.putExtra("userUid", model.uid);
                                startActivity(i);
                            }
                        });

                        // Each bind adds a listener on the database root and stops the one the row
                        // had before.
                        ValueEventListener oldListener = mLikeListeners.put(viewHolder, mDatabase.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The icon is on only when TraceLikeCount/<traceKey> has a child
                                // named by the user's uid; any change anywhere under the root runs
                                // this check again.
                                if (dataSnapshot.child("TraceLikeCount").child(traceKey).hasChild(myUid)) {
                                    viewHolder.mLikeButton.setImageResource(R.drawable.like_on);
                                } else {
                                    viewHolder.mLikeButton.setImageResource(R.drawable.like_off);
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) { }
                        }));
                        // put returns null on a holder's first bind, when there is no earlier
                        // listener to stop.
                        if (oldListener != null) {
                            mDatabase.removeEventListener(oldListener);
                        }

                        viewHolder.bindToEntireTrace(model, getContext());


                    }

                };


                mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                        int count = mAdapter.getItemCount();
                        int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        // Scrolls to new rows when nothing is fully visible yet, or when they were
                        // added at the end while the row just before them was in view. Example:
                        // after an insert at 9 the count is 10; if row 8 was fully visible, the
                        // list scrolls to 9. An insert at 3 with a count of 10 does not scroll.
                        boolean loading = lastVisiblePosition == RecyclerView.NO_POSITION ||
                                (positionStart >= (count -1) && lastVisiblePosition == (positionStart -1));
                        if(loading) {
                            mRecyclerView.scrollToPosition(positionStart);
                        }
                    }
                });

                mRecyclerView.setLayoutManager(mLinearLayoutManager);
                mRecyclerView.setAdapter(mAdapter);

            }

            // On a failed read no adapter is built, which is why onDestroy checks mAdapter for
            // null.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Writes true under TraceViews/<traceKey>/<uid>, so repeated opens by the same user set the
     * same key and leave one entry per user.
     */
    private void addViewCount(DatabaseReference mRef) {
        mRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).
                setValue(true);
    }

    /**
     * Called once per updateDatabase with the root reference; the returned query decides which
     * traces are listed and in what order.
     */
    public abstract Query getQuery (DatabaseReference mRef);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
        for (ValueEventListener listener : mLikeListeners.values()) {
            mDatabase.removeEventListener(listener);
        }
    }
}
