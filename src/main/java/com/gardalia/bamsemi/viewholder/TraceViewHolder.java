/*
 * Fills one list row with a trace, or collapses the row when the signed-in user may not see it.
 * bindToTrace decides this from the trace's seeLimit. The owner's own traces and publicSee traces
 * go straight to update. onlyMe traces of other users get a zero-height row. friendsOnly traces
 * wait for one database read that checks the Friend entries. update sets the title, user name and
 * photo, reads the time, comment count and view count once, and keeps a live listener for the like
 * count, which cleanup removes. getTimeAgo turns a timestamp into a relative phrase from string
 * resources and needs the context that update stores.
 */
package com.gardalia.bamsemi.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.model.Trace;
import com.squareup.picasso.Picasso;

public class TraceViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitle;
    public TextView mTime;
    public TextView mLikeCount;
    public TextView mOnlyMe;
    public TextView mFriendsOnly;
    public TextView mUsername;
    public TextView mCommentCount;
    public TextView mViewCount;

    public RelativeLayout mMainLayout;
    public ImageView mImage;
    public ImageView mLikeButton;
    public long commentCount;
    public long viewCount;
    public long likeCount;
    /**
     * Timestamp from the last read in update, kept so the time text can be rebuilt from it.
     */
    public long time;
    /**
     * Set by update and read by getTimeAgo, so getTimeAgo needs update to have run before it.
     */
    public Context context;
    public DatabaseReference mDatabase;
    public FirebaseAuth mAuth;
    /**
     * The one live like-count listener of this row: update replaces it and cleanup detaches it
     * from mDatabase.
     */
    private ValueEventListener mLikeCountListener;

    public TraceViewHolder(View itemView) {
        super(itemView);
        mTitle = itemView.findViewById(R.id.fragment_trace_item_title);
        mTime = itemView.findViewById(R.id.fragment_trace_item_time);
        mLikeCount = itemView.findViewById(R.id.fragment_trace_item_like_count);
        mOnlyMe = itemView.findViewById(R.id.fragment_trace_item_only_me);
        mFriendsOnly = itemView.findViewById(R.id.fragment_trace_item_friends_only);
        mUsername = itemView.findViewById(R.id.fragment_trace_item_username);
        mCommentCount = itemView.findViewById(R.id.fragment_trace_item_comment_count);
        mViewCount = itemView.findViewById(R.id.fragment_trace_item_view_count);

        mMainLayout = itemView.findViewById(R.id.fragment_trace_item_main_layout);
        mImage = itemView.findViewById(R.id.fragment_trace_item_image);
        mLikeButton = itemView.findViewById(R.id.fragment_trace_item_like_button);

        // Root reference: every read below walks down from it by child names, so each listener
        // receives the snapshot of the whole tree.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    /** Stops the listener of the trace this row shows: on the next bind, and when the list is gone. */
    public void cleanup() {
        if (mLikeCountListener != null) {
            mDatabase.removeEventListener(mLikeCountListener);
        }
    }

    public void bindToTrace(final Trace trace, final Context context) {
        // The owner sees their own trace whatever its seeLimit; a user must be signed in for
        // getCurrentUser to return non-null here.
        if (trace.uid.equals(mAuth.getCurrentUser().getUid())) {
            update(trace, context);
        } else if (trace.seeLimit.equals("onlyMe")) {
            // Hide traces the current user may not see by collapsing the row
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
            params.height = 0;
            mMainLayout.setLayoutParams(params);
        } else if (trace.seeLimit.equals("friendsOnly")) {

            // A single read, not a listener: the row shows only if Friend/<current uid> has a
            // child keyed by the trace owner's uid.
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.child("Friend").child(mAuth.getCurrentUser().getUid()).hasChild(trace.uid)) {
                        update(trace, context);
                    } else {
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
                        params.height = 0;
                        mMainLayout.setLayoutParams(params);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else if (trace.seeLimit.equals("publicSee")){
            // publicSee traces show to everyone; a seeLimit matching none of the three values
            // leaves the row as its previous bind left it.
            update(trace, context);
        }
    }
    /**
     * Shows a trace that passed the visibility check, called from bindToTrace directly or after
     * the friend check succeeds.
     */
    public void update(final Trace trace, Context context) {
        this.context = context;
        // A row collapsed for a hidden trace may be rebound to a visible one.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        mMainLayout.setLayoutParams(params);

        mTitle.setText(trace.title);
        mUsername.setText(trace.username);
        // Loads the compressed photo URL into the image view without blocking the bind.
        Picasso.with(context)
                .load(trace.compressedPhoto)
                .into(mImage);

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The timestamp sits at Trace/<owner uid>/<traceKey>/timeStamp/timeStamp and is
                // parsed from its string form.
                time = Long.parseLong(dataSnapshot.child("Trace").child(trace.uid).child(trace.traceKey).child("timeStamp").child("timeStamp").getValue().toString());
                // Each comment and each view is one child under the trace key, so the child counts
                // are the totals.
                commentCount = dataSnapshot.child("TraceComment").child(trace.traceKey).getChildrenCount();
                viewCount = dataSnapshot.child("TraceViews").child(trace.traceKey).getChildrenCount();
                mTime.setText(getTimeAgo(time)+"  \u2022  ");
                // Singular only for exactly one, so 0 gives "0 comments" and 2 gives "2 comments".
                if (commentCount == 1) {
                    mCommentCount.setText(commentCount + " comment  \u2022  ");
                } else {
                    mCommentCount.setText(commentCount + " comments  \u2022  ");
                }
                if (viewCount == 1) {
                    mViewCount.setText(viewCount + " view  \u2022  ");
                } else {
                    mViewCount.setText(viewCount + " views  \u2022  ");
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The listener of the trace this row showed before stops, so it cannot write into the row.
        cleanup();
        // A persistent listener, so the like count on screen follows changes to
        // TraceLikeCount/<traceKey> while this row stays bound.
        mLikeCountListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                likeCount = dataSnapshot.child("TraceLikeCount").child(trace.traceKey).getChildrenCount();
                mLikeCount.setText(likeCount + "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Millisecond units for the elapsed-time thresholds in getTimeAgo.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public String getTimeAgo(long time) {
        // Timestamps given in seconds are converted to milliseconds
        if (time < 1000000000000L) {
            // Values below 10^12 are treated as seconds: 1500000000 becomes 1500000000000 ms,
            // while values of 10^12 and up are taken as milliseconds already.
            time *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // Zero, negative and future timestamps all read as just now.
        if (time <= 0 || time > now) {
            return context.getResources().getString(R.string.just_now);
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getResources().getString(R.string.one_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division floors the result: a diff of 49 min 59 s shows 49 before the
            // minutes_ago text.
            return diff / MINUTE_MILLIS + " " + context.getResources().getString(R.string.minutes_ago);
        } else if (diff < 90 * MINUTE_MILLIS) {
            // From 50 up to 89 minutes the one_hour_ago text is used.
            return context.getResources().getString(R.string.one_hour_ago);
        } else if (diff < 24 * HOUR_MILLIS) {
            // 90 minutes floors to 1 and 23 h 59 min floors to 23, each followed by the hours_ago
            // text.
            return diff / HOUR_MILLIS + " " + context.getResources().getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getResources().getString(R.string.yesterday);
        } else {
            // 48 hours floors to 2 and 71 hours also gives 2, followed by the days_ago text.
            return diff / DAY_MILLIS + " " + context.getResources().getString(R.string.days_ago);
        }
    }
}
