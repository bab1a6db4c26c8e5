/*
 * Shows the comments of one trace in a list fed by a Firebase query, and lets the user report or
 * delete a comment or open its author's profile. onCreateView must run before onActivityCreated,
 * because it sets the database root, auth and RecyclerView fields that the later steps use.
 * onActivityCreated takes the trace key from the hosting TraceDetailActivity and reads the whole
 * database root once to get the current user's username. Only then does it ask the subclass's
 * getQuery for the comment query and attach the adapter. onDestroy releases the adapter's database
 * listeners if the adapter was ever built.
 */
package com.gardalia.bamsemi.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.ProfileActivity;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.TraceDetailActivity;
import com.gardalia.bamsemi.model.TraceComment;
import com.gardalia.bamsemi.viewholder.TraceCommentViewHolder;

/**
 * 상세 글에 있는 댓글을 보여주는 추상클래스
 */

abstract public class TraceCommentFragment extends Fragment {
    /**
     * Built by the subclass inside the one-time root read, so it stays null until that read
     * returns.
     */
    private Query traceCommentQuery;
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private FirebaseRecyclerAdapter<TraceComment, TraceCommentViewHolder> mTraceCommentAdapter;
    /**
     * traceKey comes from the host activity; username is taken from the root snapshot before
     * getQuery is called with it.
     */
    private String traceKey, username;

    public TraceCommentFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_trace_comment, container, false);

        //Firebase
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // RecyclerView 설정
        mRecyclerView = rootView.findViewById(R.id.fragment_trace_comment_recycler_view);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Stack from end places the last comment at the bottom of the view, so a short list sits
        // against the bottom edge.
        mLinearLayoutManager.setStackFromEnd(true);

        // The cast ties this fragment to TraceDetailActivity; any other host throws
        // ClassCastException here.
        TraceDetailActivity traceDetailActivity = (TraceDetailActivity) getActivity();
        traceKey = traceDetailActivity.getTraceKey();

        // The adapter is only created inside this one-time read, so the list stays empty until the
        // snapshot arrives. It also stays empty if the read is cancelled, since onCancelled does
        // nothing.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //username 데이터 가져오기
                username = dataSnapshot.child("User").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("username").getValue().toString();

                // Set up FirebaseRecyclerAdapter with the Query
                traceCommentQuery = getQuery(mDatabase.child("TraceComment").child(traceKey), username);
                // The query gets the TraceComment/<traceKey> node and the username read just
                // above, so the subclass decides which of this trace's comments are listed;
                // keepSynced keeps that query's data cached and updated locally.
                traceCommentQuery.keepSynced(true);

                /**
                 * traceComment 보여주는 adapter 설정
                 */
                mTraceCommentAdapter = new FirebaseRecyclerAdapter<TraceComment, TraceCommentViewHolder>(TraceComment.class, R.layout.fragment_trace_comment_item,
                        TraceCommentViewHolder.class, traceCommentQuery) {
                    @Override
                    protected void populateViewHolder(TraceCommentViewHolder viewHolder, final TraceComment model, int position) {
                        // getRef(position) is this row's database reference, and its key is the
                        // comment key that the report and delete dialogs use.
                        final DatabaseReference mTraceCommentRef = getRef(position);
                        final String traceCommentKey = mTraceCommentRef.getKey();

                        // The three listeners are passed in the order report, delete, open
                        // profile, and this must match the parameter order of bindToTraceComment.
                        viewHolder.bindToTraceComment(model, getContext(), traceKey, traceCommentKey,

                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showAlertDialog(getResources().getString(R.string.report_reason), traceKey, traceCommentKey);
                                    }
                                },

                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showDeleteDialog(getResources().getString(R.string.delete_confirm_meessage), traceKey, traceCommentKey);
                                    }
                                },

                                 new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         Intent i = new Intent(getActivity(), ProfileActivity.class);
                                         // The comment author's uid is passed to ProfileActivity
                                         // under the extra key userUid.
                                         i.putExtra("userUid", model.uid);
                                         startActivity(i);
                                     }
                                 }
                        );
                    }
                };

                mRecyclerView.setLayoutManager(mLinearLayoutManager);
                mRecyclerView.setAdapter(mTraceCommentAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Subclasses return the query over the given TraceComment/<traceKey> reference and receive the
     * current user's username alongside it.
     */
    abstract public Query getQuery(DatabaseReference databaseReference, String username);

    /**
     * The typed reason is written to TraceCommentReport/<traceKey>/<commentKey>/<current uid>, so
     * each user keeps one report per comment and reporting again overwrites the earlier reason.
     */
    private void showAlertDialog(String message, final String traKey, final String traComKey) {

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        final EditText editText = new EditText(getContext());
        editText.setHint(message);
        alertDialog.setTitle(getResources().getString(R.string.report));

        alertDialog.setView(editText, 50, 0, 50, 0);
        // The report action is the dialog's only button; closing the dialog any other way writes
        // nothing.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.report), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String reason = editText.getText().toString();
                mDatabase.child("TraceCommentReport").child(traKey).child(traComKey).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(reason);
                // The toast appears as soon as the write is issued, without waiting for the
                // database to confirm it.
                Toast.makeText(getActivity(), getResources().getString(R.string.report_finished), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Confirming removes TraceComment/<traceKey>/<commentKey>; there is no cancel button, so
     * backing out of the dialog is the only way to decline.
     */
    private void showDeleteDialog(String message, final String traKey, final String traComKey) {

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                mDatabase.child("TraceComment").child(traKey).child(traComKey).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onComplete fires whether the removal succeeded or failed, so the dialog
                        // closes and the screen reloads in both cases.
                        dialog.dismiss();
                        // The user may have left the screen before the delete completed.
                        if (getActivity() != null) {
                            // Recreating the activity rebuilds this fragment, which repeats the
                            // root read and builds a fresh adapter.
                            getActivity().recreate();
                        }
                    }
                });

            }
        });
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null when the root read never returned; cleanup detaches the listeners
        // the adapter holds on the query.
        if (mTraceCommentAdapter != null) {
            mTraceCommentAdapter.cleanup();
        }
    }
}
