/*
 * Shows one user's traces on the profile screen with a live trace count, an empty-result message,
 * a like icon per row, and taps gated by each trace's seeLimit. The profile's uid comes from the
 * hosting ProfileActivity. onActivityCreated then starts the count listener and a one-time
 * emptiness check, and sets up an adapter on Trace/<userUid>. A tap reads the whole root once to
 * check friendship, then either does nothing or records the view and opens TraceDetailActivity.
 * Row like listeners are kept in mLikeListeners by holder, and onDestroy removes them, the count
 * listener and the adapter's listeners, so onActivityCreated must have run before onDestroy.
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
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.ProfileActivity;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.TraceDetailActivity;
import com.gardalia.bamsemi.model.Trace;
import com.gardalia.bamsemi.viewholder.TraceViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * ProfileActivity 액티비티에서 리스트를 보여주는 프래그먼트
 */

public class TraceListFragment extends Fragment {

    private DatabaseReference mDatabase;
    private RecyclerView mRecyclerView;
    private FirebaseRecyclerAdapter<Trace, TraceViewHolder> mTraceAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView mTraceCount, mNoResult;
    /**
     * Number of children under Trace/<userUid>, refreshed by the count listener.
     */
    private long traceCount;
    private String userUid;
    private FirebaseAuth mAuth;
    private int itemNotAvailableCount = 0;
    /**
     * Kept so onDestroy can remove the count listener from the root.
     */
    private ValueEventListener mTraceCountListener;
    // The like listener of each row, replaced when the row is bound again.
    private final Map<TraceViewHolder, ValueEventListener> mLikeListeners = new HashMap<>();

    public TraceListFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trace, container, false);

        //view 설정
        mRecyclerView = rootView.findViewById(R.id.fragment_trace_recycler_view);
        mTraceCount = rootView.findViewById(R.id.fragment_trace_trace_count );
        mNoResult = rootView.findViewById(R.id.fragment_trace_no_result);

        //Firebase: DB 설정
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Keeps the whole database tree cached and synced locally.
        mDatabase.keepSynced(true);

        // Firebase: 유저 설정
        mAuth = FirebaseAuth.getInstance();

        return rootView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // 레이아웃 매니저 설정
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws position 0 at the bottom, so the last trace under the user's node
        // appears at the top.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        /**
         * 트레이스 개수 설정
         */
        mTraceCountListener = mDatabase.addValueEventListener(new ValueEventListener() {
            // The listener sits on the root, so the count is recomputed after any change in the
            // database, not only after changes to this user's traces.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // traceCount는 long이라 문자열로 이어 붙여서 표시
                traceCount = dataSnapshot.child("Trace").child(userUid).getChildrenCount();
                mTraceCount.setText("" + traceCount);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        ProfileActivity profileActivity = (ProfileActivity) getActivity();
        // A null uid from the host is replaced by an empty string, so userUid is never null when
        // the paths below are built.
        if (profileActivity.getUserUid() != null) {
            userUid = profileActivity.getUserUid();
        } else {
            userUid = "";
        }

        // One-time check: the no-result text is shown when the user's node has no children, and
        // nothing here hides it again if traces are added later.
        mDatabase.child("Trace").child(userUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() == 0) {
                    mNoResult.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        /**
         * FirebaseRecyclerAdapter설정
         */
        mTraceAdapter = new FirebaseRecyclerAdapter<Trace, TraceViewHolder>(

                Trace.class, R.layout.fragment_trace_item,
                TraceViewHolder.class, mDatabase.child("Trace").child(userUid)) {


            @Override
            protected void populateViewHolder(final TraceViewHolder viewHolder, final Trace model, int position) {


                // RecyclerView 에 itemView 클릭 리스너
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        /**
                         * 프로필 액티비티에 들어가있는 경우따라 아래와 같이 작동
                         * 1) 제한 사항 중 '나만보기' 인경우 - 자기 글만 확인 가능
                         * 2) 제한 사항 중 '친구만보기' 인경우  - 친구 아니면 확인 불가
                         */


                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            // Each tap checks a fresh root snapshot. The profile owner always gets
                            // through, because both blocking branches require the viewer and the
                            // owner to differ. Another viewer is stopped when seeLimit is onlyMe,
                            // or when it is friendsOnly and Friend/<viewer uid> has no child for
                            // the owner. Example: viewer A on owner B's friendsOnly trace opens it
                            // only if Friend/A/B exists. Any other seeLimit value opens the trace.
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                //자기 자신인 경우라면 맨 아래를 통과해서 작동
                                //내가 아닌 경우에는 제한 설정에 따라서 결정
                                //나만 = 내가 아니면 작동 불가
                                if (!(mAuth.getCurrentUser().getUid().equals(userUid))
                                        && model.seeLimit.equals("onlyMe")) {

                                    //자기 자신 아님

                                //친구만 = 내가 아닌 경우 + 친구 아님 = 작동 불가
                                    // 내가 친구면 작동됨
                                } else if (!(mAuth.getCurrentUser().getUid().equals(userUid))
                                        && model.seeLimit.equals("friendsOnly")
                                        && !(dataSnapshot.child("Friend").child(mAuth.getCurrentUser().getUid()).hasChild(userUid))) {

                                    //친구 아님

                                } else {

                                    // Records the view at TraceViews/<traceKey>/<viewer uid>;
                                    // repeated visits by one viewer overwrite the same entry.
                                    addView(mDatabase.child("TraceViews").child(model.traceKey));
                                    Intent i = new Intent(getActivity(), TraceDetailActivity.class);
                                    i.putExtra("title", model.title);
                                    i.putExtra("traceKey", model.traceKey);
                                    // The owner's uid is taken from userUid, the profile being
                                    // shown, not from the trace data.
                                    i.putExtra("userUid", userUid);
                                    startActivity(i);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                });

                // put returns the listener this holder had from its previous binding; the new
                // listener watches the whole root and runs again on any database change.
                ValueEventListener oldListener = mLikeListeners.put(viewHolder, mDatabase.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The icon is on when TraceLikeCount/<traceKey> has a child for the
                        // signed-in uid, which is read again at each change.
                        if (dataSnapshot.child("TraceLikeCount").child(model.traceKey).hasChild(mAuth.getCurrentUser().getUid())) {
                            viewHolder.mLikeButton.setImageResource(R.drawable.like_on);
                        } else {
                            viewHolder.mLikeButton.setImageResource(R.drawable.like_off);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }));
                // Dropping the previous listener keeps one like listener per holder, so a recycled
                // row is not repainted for its old trace.
                if (oldListener != null) {
                    mDatabase.removeEventListener(oldListener);
                }
                //바인딩 하기
                viewHolder.bindToTrace(model, getContext());

            }
        };

        /*
         * FirebaseRecyclerAdapter 핸들러 설정
         */
        mTraceAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // This local count is the adapter's row count and hides the field of the same
                // name.
                int traceCount = mTraceAdapter.getItemCount();
                // Example: with 3 rows and position 2 fully visible, a new trace inserted at 3
                // gives a count of 4; 3 >= 3 and 2 == 3 - 1, so the list scrolls to 3. While
                // nothing is laid out yet, lastVisiblePosition is NO_POSITION and the list scrolls
                // to positionStart.
                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == RecyclerView.NO_POSITION || (positionStart >= (traceCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                    mRecyclerView.scrollToPosition(positionStart);
                }
            }

        });

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mTraceAdapter);
    }


    /**
     * 조회수 올리는 함수
     */
    private void addView(DatabaseReference mRef) {
        // toggle on
        mRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onActivityCreated ran, since the adapter and the count listener are both created
        // there.
        mTraceAdapter.cleanup();
        mDatabase.removeEventListener(mTraceCountListener);
        // Each entry holds the holder's current like listener, which is removed from the root, and
        // the holder's own cleanup is called as well.
        for (Map.Entry<TraceViewHolder, ValueEventListener> entry : mLikeListeners.entrySet()) {
            mDatabase.removeEventListener(entry.getValue());
            entry.getKey().cleanup();
        }
    }
}
