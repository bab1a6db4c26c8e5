/*
 * Lists public traces from AllPublicTrace in windows that grow by 30 items, with the newest at the
 * top. onActivityCreated attaches an adapter over the last 30 traces and a scroll listener. When a
 * drag brings adapter position 0 into view and the row count is a multiple of 30, the listener
 * asks for a bigger window. refreshList then tears down the old adapter and its like listeners,
 * attaches a new one over limitToLast of the larger size, and scrolls to a computed position 200
 * ms later. Rows open TraceDetailActivity after recording a view, and hold root listeners that
 * switch the like icon; mLikeListeners tracks these until the adapter is replaced or the fragment
 * ends.
 */
package com.gardalia.bamsemi.fragment;

import android.app.ProgressDialog;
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

public class TraceAllFragment extends Fragment {
    private DatabaseReference mDatabase;
    private FirebaseRecyclerAdapter<Trace, TraceEntireViewHolder> mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseAuth mAuth;
    private String myUid;
    private SwipeRefreshLayout mRefreshLayout;
    // The like listener of each row, replaced when the row is bound again.
    private final Map<TraceEntireViewHolder, ValueEventListener> mLikeListeners = new HashMap<>();

    /**
     * Set by a touch drag and cleared when a load starts, so one drag gives at most one load.
     */
    private boolean userScrolled = false;
    /** Max numbers of items to be displayed in a page **/
    private final int TOTAL_PAGE_COUNT = 30;
    /**
     * Scroll target chosen after each refresh; when no branch in refreshList applies it keeps its
     * previous value.
     */
    private int lastVisibleItemPosition = 0;


    private ProgressDialog pd;

    public TraceAllFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_trace_entire, container, false);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.keepSynced(true);
        mAuth = FirebaseAuth.getInstance();

        mRecyclerView = rootView.findViewById(R.id.fragment_trace_entire_recycler_view);
        // Needs a signed-in user; the uid is captured once and used by every like check.
        myUid = mAuth.getCurrentUser().getUid();


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout puts the highest adapter position, the newest trace returned by
        // limitToLast, at the top, and position 0 at the far end.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // mAdapter is still null here, so getPageSize returns 30 and the first window is the last
        // 30 traces.
        Query query = mDatabase.child("AllPublicTrace").limitToLast(getPageSize());

        mAdapter = new FirebaseRecyclerAdapter<Trace, TraceEntireViewHolder>(Trace.class, R.layout.fragment_trace_entire_item,
                TraceEntireViewHolder.class, query) {
            @Override
            protected void populateViewHolder(final TraceEntireViewHolder viewHolder, final Trace model,
                                              final int position) {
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
                // Each bind adds a listener on the database root and stops the one this holder had
                // before; put returns null on the holder's first bind.
                ValueEventListener oldListener = mLikeListeners.put(viewHolder, mDatabase.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The icon is on only when TraceLikeCount/<traceKey> has a child named by
                        // the user's uid; any change under the root runs this check again.
                        if (dataSnapshot.child("TraceLikeCount").child(traceKey).hasChild(myUid)) {
                            viewHolder.mLikeButton.setImageResource(R.drawable.like_on);
                        } else {
                            viewHolder.mLikeButton.setImageResource(R.drawable.like_off);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) { }
                }));
                if (oldListener != null) {
                    mDatabase.removeEventListener(oldListener);
                }
                viewHolder.bindToEntireTrace(model, getContext());
            }
        };

        mRecyclerView.setAdapter(mAdapter);
        // The listener field is set when the fragment is constructed, so it is ready here.
        mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);
    }


    /**
     * Rounds the current row count down to whole pages and adds one page. Examples: 30 rows give
     * 60, 45 rows give 1 * 30 + 30 = 60, and no adapter or 0 rows give 30.
     */
    private int getPageSize() {
        // mAdapter is tested first, so on the first call the RecyclerView's adapter, not yet set,
        // is never asked for its count.
        if(mAdapter == null || mRecyclerView.getAdapter().getItemCount() == 0) {
            return TOTAL_PAGE_COUNT;
        }

        int totalItemCount = mRecyclerView.getAdapter().getItemCount() / TOTAL_PAGE_COUNT;
        return (totalItemCount + 1) * TOTAL_PAGE_COUNT;

    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int
                newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // If scroll state is touch scroll then set userScrolled
            // true
            if (newState ==
                    RecyclerView.SCROLL_STATE_DRAGGING) {

                userScrolled = true;

            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Position 0 is the oldest loaded trace, which reverse layout places at the far end of
            // the list.
            int scrollOutItems = mLinearLayoutManager.findFirstVisibleItemPosition();

            // And then if it is scrolling, fetch next set of items
            if (userScrolled && scrollOutItems == 0) {

                    int totalItemCount = mRecyclerView.getAdapter().getItemCount();
                    // A count that is a whole number of pages means the last window came back
                    // full, so more traces may exist. Example: 60 rows load 90, while 47 rows mean
                    // fewer came back than asked and nothing is loaded.
                    if(totalItemCount % TOTAL_PAGE_COUNT == 0) {
                        userScrolled = false;
                        loadMoreItems();
                    }
            }
        }
    };

    /**
     * Replaces the adapter with one over the last pageSize traces of AllPublicTrace; rows are
     * bound the same way as in onActivityCreated.
     */
    protected void refreshList(final int pageSize ) {
        if(mAdapter != null) {
            // Stops the old adapter's listeners, and its rows', before it is replaced.
            mAdapter.cleanup();
            removeLikeListeners();
        }


        mAdapter = new FirebaseRecyclerAdapter<Trace, TraceEntireViewHolder>(Trace.class, R.layout.fragment_trace_entire_item,
                TraceEntireViewHolder.class, mDatabase.child("AllPublicTrace").limitToLast(pageSize)) {
            @Override
            protected void populateViewHolder(final TraceEntireViewHolder viewHolder, final Trace model,
                                              final int position) {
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
                ValueEventListener oldListener = mLikeListeners.put(viewHolder, mDatabase.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.child("TraceLikeCount").child(traceKey).hasChild(myUid)) {
                            viewHolder.mLikeButton.setImageResource(R.drawable.like_on);
                        } else {
                            viewHolder.mLikeButton.setImageResource(R.drawable.like_off);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) { }
                }));
                if (oldListener != null) {
                    mDatabase.removeEventListener(oldListener);
                }
                viewHolder.bindToEntireTrace(model, getContext());
            }
        };

        // The new adapter starts empty, so the count is read 200 ms later, after the query has had
        // time to deliver rows; rows that arrive later are not counted.
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.postDelayed (new Runnable() {
            @Override
            public void run() {

                // On a full window the list jumps to position 30, which is the oldest of the rows
                // shown before the load; with 60 or 90 rows those earlier rows sit at 30 and
                // above. With exactly 30 rows it goes to 28. A window that came back short, such
                // as 47 of 60, goes to 0.
                if(mRecyclerView.getAdapter().getItemCount() % TOTAL_PAGE_COUNT == 0) {
                    if (mRecyclerView.getAdapter().getItemCount() / TOTAL_PAGE_COUNT == 1) {
                        lastVisibleItemPosition = mRecyclerView.getAdapter().getItemCount() - 2;
                    } else
                        lastVisibleItemPosition = TOTAL_PAGE_COUNT;
                }else if(mRecyclerView.getAdapter().getItemCount() < pageSize) {
                    lastVisibleItemPosition = 0;
                }

                mLinearLayoutManager.scrollToPosition(lastVisibleItemPosition);
            }
        }, 200);

    }

    /**
     * getPageSize reads the current row count before refreshList replaces the adapter, so each
     * load asks for one more page than is shown now.
     */
    private void loadMoreItems() {
        loadData(getPageSize());
    }

    private void loadData(int pageSize) {
        refreshList(pageSize);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdapter is set in onActivityCreated, so this expects that step to have run before the
        // fragment is destroyed.
        mAdapter.cleanup();
        removeLikeListeners();
    }

    private void removeLikeListeners() {
        for (ValueEventListener listener : mLikeListeners.values()) {
            mDatabase.removeEventListener(listener);
        }
        // Clearing drops the old holders as well, so a later removeLikeListeners call cannot
        // remove the same listener twice.
        mLikeListeners.clear();
    }

    /**
     * Writes true under TraceViews/<traceKey>/<uid>, so repeated opens by the same user set the
     * same key and leave one entry per user.
     */
    private void addViewCount(DatabaseReference mRef) {
        mRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).
                setValue(true);
    }
}
