/*
 * Shows a trace row in a friends list and collapses the row to zero height unless the trace's
 * owner is in the signed-in user's Friend node. bindToTrace hides onlyMe traces at once. For
 * friendsOnly and publicSee traces it makes a one-shot database read and decides in the callback.
 * A trace that passes goes to update, which restores the row height, sets title, username and
 * photo, and makes a second read for the time and counts. getTimeAgo uses the context that update
 * stores.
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

public class TraceFriendViewHolder extends RecyclerView.ViewHolder {
    public FirebaseAuth mAuth;

    public DatabaseReference mDatabase;

    public TextView mTitle;

    public TextView mUsername;

    public TextView mTime;

    public TextView mLikeCount;

    public TextView mCommentCount;

    public TextView mViewCount;

    public ImageView mImage;

    public ImageView mLikeButton;

    /**
     * The row view collapsed to height 0 to hide a trace and reset to WRAP_CONTENT by update.
     */
    public RelativeLayout mMainLayout;

    public long time;

    public long likeCount;

    public long commentCount;

    public long viewCount;

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public Context context;

    public TraceFriendViewHolder(View itemView) {
        super(itemView);

        mImage = itemView.findViewById(R.id.fragment_trace_friend_item_image);
        mLikeButton = itemView.findViewById(R.id.fragment_trace_friend_item_like_button);
        mMainLayout = itemView.findViewById(R.id.fragment_trace_friend_item_main_layout);
        mUsername = itemView.findViewById(R.id.fragment_trace_friend_item_username);
        mTitle = itemView.findViewById(R.id.fragment_trace_friend_item_title);
        mTime = itemView.findViewById(R.id.fragment_trace_friend_item_time);
        mCommentCount = itemView.findViewById(R.id.fragment_trace_friend_item_comment_count);
        mLikeCount = itemView.findViewById(R.id.fragment_trace_friend_item_like_count);
        mViewCount = itemView.findViewById(R.id.fragment_trace_friend_item_view_count);


        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Requires a signed-in user, because both friendship checks call getCurrentUser().getUid().
     * The viewer's own traces get no special case here, so they pass only through the same
     * friendship test.
     */
    public void bindToTrace(final Trace trace, final Context context) {

        // Only traces of friends are shown; others are collapsed to zero height
        if(trace.seeLimit.equals("friendsOnly")){

            // The visibility decision waits for this snapshot, so the row keeps its previous
            // height and content until the callback runs.
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The trace owner counts as a friend when Friend/<viewer uid> has a child
                    // keyed by the owner's uid.
                    if(dataSnapshot.child("Friend").child(mAuth.getCurrentUser().getUid()).hasChild(trace.uid)) {
                        update(trace, context);
                    }else{
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
                        params.height = 0;
                        mMainLayout.setLayoutParams(params);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        // seeLimit holds a single value, so at most one of the friendsOnly, onlyMe and publicSee
        // branches runs. Any other value leaves the row unchanged.
        if(trace.seeLimit.equals("onlyMe")) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
            params.height = 0;
            mMainLayout.setLayoutParams(params);
        }
        else if(trace.seeLimit.equals("publicSee")){
            // Public traces also pass only when the owner is a friend, the same test as
            // friendsOnly.
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if(dataSnapshot.child("Friend").child(mAuth.getCurrentUser().getUid()).hasChild(trace.uid)) {
                        update(trace, context);
                    }else{
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
                        params.height = 0;
                        mMainLayout.setLayoutParams(params);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Sets the text and photo at once, while the time and counts wait for the database snapshot
     * below.
     */
    public void update(final Trace trace, final Context context){
        this.context = context;
        // A row collapsed for a hidden trace may be rebound to a visible one.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mMainLayout.getLayoutParams();
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        mMainLayout.setLayoutParams(params);

        mTitle.setText(trace.title);
        mUsername.setText(trace.username);

        Picasso.with(context)
                .load(trace.compressedPhoto)
                .into(mImage);

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The timestamp must exist at Trace/<owner uid>/<traceKey>/timeStamp/timeStamp and
                // parse as a long. The count nodes may be absent, giving 0.
                time = Long.parseLong(dataSnapshot.child("Trace").child(trace.uid).child(trace.traceKey).child("timeStamp").child("timeStamp").getValue().toString());
                // Each count is the number of direct children under the trace key, for example one
                // child per comment entry.
                commentCount = dataSnapshot.child("TraceComment").child(trace.traceKey).getChildrenCount();
                viewCount = dataSnapshot.child("TraceViews").child(trace.traceKey).getChildrenCount();
                likeCount = dataSnapshot.child("TraceLikeCount").child(trace.traceKey).getChildrenCount();

                mTime.setText(getTimeAgo(time)+"  \u2022  ");

                mLikeCount.setText(likeCount + "");

                // The singular label is used only at exactly 1, so 0 and 2 both take the plural.
                // Each label ends with a spaced bullet.
                if(viewCount==1){
                    mViewCount.setText(viewCount + " view"+"  \u2022  ");
                }else {
                    mViewCount.setText(viewCount + " views"+"  \u2022  ");
                }

                if(commentCount==1){
                    mCommentCount.setText(commentCount + " comment"+"  \u2022  ");
                }else {
                    mCommentCount.setText(commentCount + " comments"+"  \u2022  ");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Relative-age label. It needs the context field that update stores, so it must not run before
     * update.
     */
    public String getTimeAgo(long time) {
        // Values under 10^12 are seconds: 1,500,000,000 becomes 1,500,000,000,000 ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // A timestamp later than the device clock, or zero or negative, returns just now rather
        // than a negative age.
        if (time > now || time <= 0) {
            return context.getResources().getString(R.string.just_now);
        }

        final long diff = now - time;
        String string;

        if (diff < MINUTE_MILLIS) {
            string = context.getString(R.string.just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            string = context.getResources().getString(R.string.one_minute_ago);
        } else if(diff < 50 * MINUTE_MILLIS) {
            // Minutes are floored: 150,000 ms gives 2, and 49 minutes 59 seconds still gives 49.
            string = (diff / MINUTE_MILLIS) + " "+ context.getResources().getString(R.string.minutes_ago);
        }  else if (diff < 90 * MINUTE_MILLIS) {
            // Covers 50 up to 90 minutes of age.
            string = context.getResources().getString(R.string.one_hour_ago)+" ";
        }  else if(diff< 24 * HOUR_MILLIS) {
            // For example, 5 hours (18,000,000 ms) gives 5, and 23.9 hours gives 23.
            string = (diff / HOUR_MILLIS) + " "+ context.getResources().getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            string = context.getResources().getString(R.string.yesterday);
        } else {
            // 48 hours and beyond are shown in whole days: 100 hours is 360,000,000 ms, and
            // dividing by 86,400,000 gives 4.
            string = (diff / DAY_MILLIS) + " "+ context.getResources().getString(R.string.days_ago);
        }
        return string;
    }
}
