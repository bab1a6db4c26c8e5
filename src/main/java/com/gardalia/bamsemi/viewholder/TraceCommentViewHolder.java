/*
 * Fills one comment row. bindToTraceComment sets the username and body and shows the report or the
 * delete button, depending on whether the author is the signed-in user. It wires the three click
 * listeners from the caller and reads the whole database once for the author's thumbnail and the
 * comment's stored time. getTimeAgo formats that time and reads the context field the bind sets,
 * so it only works after bindToTraceComment.
 */
package com.gardalia.bamsemi.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.model.TraceComment;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class TraceCommentViewHolder extends RecyclerView.ViewHolder {
    public TextView mUsername;
    public TextView mBody;
    public TextView mTime;

    public TextView mReportButton;
    public TextView mDeleteButton;

    public CircleImageView mProfileImage;

    public DatabaseReference mDatabase;
    public FirebaseAuth mAuth;

    /**
     * Set by each bind and read by getTimeAgo; null until the first bind.
     */
    public Context context;

    public String profileImage;
    public String time;
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public TraceCommentViewHolder(View itemView) {
        super(itemView);

        mUsername = itemView.findViewById(R.id.fragment_trace_comment_item_username);
        mBody = itemView.findViewById(R.id.fragment_trace_comment_item_body);
        mTime = itemView.findViewById(R.id.fragment_trace_comment_item_time);

        mReportButton = itemView.findViewById(R.id.fragment_trace_comment_item_report);
        mDeleteButton = itemView.findViewById(R.id.fragment_trace_comment_item_delete_button);

        mProfileImage = itemView.findViewById(R.id.fragment_trace_comment_item_profile_image);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
    }

    public void bindToTraceComment(final TraceComment traceComment,
                                   final Context context,
                                   final String traceKey, final String traceCommentKey,
                                   View.OnClickListener reportButtonClickListener,
                                   View.OnClickListener deleteButtonClickListener,
                                   View.OnClickListener usernameClickListener) {
        this.context = context;

        mUsername.setText(traceComment.username);
        mBody.setText(traceComment.body);

        // Each branch hides one button and shows the other, so a recycled row keeps exactly one.
        if (!traceComment.uid.equals(mAuth.getCurrentUser().getUid())) {
            mDeleteButton.setVisibility(View.GONE);
            mReportButton.setVisibility(View.VISIBLE);
        } else {
            mReportButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.VISIBLE);
        }

        // A one-shot read leaves nothing attached, so no cleanup is needed, but the time and
        // thumbnail don't change until the row is bound again.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The stored timeStamp is itself a map whose value sits under a timeStamp key,
                // which is why the path repeats that child. toString and then parseLong accept a
                // number or digit text.
                long time = Long.parseLong(dataSnapshot
                        .child("TraceComment")
                        .child(traceKey)
                        .child(traceCommentKey)
                        .child("timeStamp")
                        .child("timeStamp")
                        .getValue()
                        .toString());

                // A missing thumbImage reads as null, and Picasso then shows only the placeholder.
                profileImage = dataSnapshot
                        .child("User")
                        .child(traceComment.uid)
                        .child("thumbImage")
                        .getValue(String.class);

                Picasso.with(context).load(profileImage)
                        .placeholder(R.drawable.default_profile_image)
                        .into(mProfileImage);

                mTime.setText(getTimeAgo(time));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The listeners are set on every bind, replacing those of the comment the row showed
        // before, whichever button is visible.
        mReportButton.setOnClickListener(reportButtonClickListener);
        mDeleteButton.setOnClickListener(deleteButtonClickListener);
        mUsername.setOnClickListener(usernameClickListener);
    }

    /**
     * Uses the same buckets as the chat rows, but here the single-phrase results end in a space.
     * For example, a gap of 277,200,000 ms (3 days 5 hours) reaches the last branch and gives
     * 277,200,000 / 86,400,000 = 3, so the result is "3 " plus days_ago.
     */
    public String getTimeAgo(long time) {
        // The cut-off is 10^12: 1,500,000,000 is read as seconds and becomes 1,500,000,000,000 ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // A time of zero or below, or one later than this device's clock, shows just now instead
        // of a negative age.
        if (time > now || time <= 0) {
            return context.getResources().getString(R.string.just_now) + " ";
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return context.getString(R.string.just_now) + " ";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getResources().getString(R.string.one_minute_ago) + " ";
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Minutes are floored: a gap of 2,999,999 ms gives 49.
            return diff / MINUTE_MILLIS + " " + context.getResources().getString(R.string.minutes_ago);
        } else if (diff < 90 * MINUTE_MILLIS) {
            // From 50 up to 90 minutes this says one hour. From 90 to 120 minutes the next branch
            // floors to 1, giving "1 " plus hours_ago.
            return context.getResources().getString(R.string.one_hour_ago) + " ";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " " + context.getResources().getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            // From 24 hours to just under 48 hours, that is below 172,800,000 ms, the row shows
            // yesterday.
            return context.getResources().getString(R.string.yesterday) + " ";
        } else {
            return diff / DAY_MILLIS + " " + context.getResources().getString(R.string.days_ago);
        }
    }
}
