/*
 * Shows one trace, identified by the "userUid" and "traceKey" intent extras, and lets the viewer
 * like it, comment on it, see it on a map, open the full photo or the author's profile, and delete
 * it if they are its author. All data comes from listeners on the database root. A one-shot read
 * fills in the title, description, author, time, view count and photos, while two persistent
 * listeners keep the comment count and like state current until onDestroy detaches them. Likes
 * change a per-user marker under TraceLikeCount plus the stored likeCount totals under AllTrace
 * and, for public traces, AllPublicTrace. A progress dialog stays up until the compressed photo
 * finishes loading, or at once if the trace has no photo.
 */
package com.gardalia.bamsemi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.fragment.AllTraceCommentFragment;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class TraceDetailActivity extends AppCompatActivity {

    private ImageView mBackButton;
    private ImageView mPhoto;
    private ImageView mLikeButton;

    private CircleImageView mProfileImage;

    private TextView mUsername;
    private TextView mTime;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mTraceCommentButton;
    private TextView mViewCount;
    private TextView mLikeCount;
    private TextView mTraceCommentCount;
    private TextView mDeleteButton;
    private TextView mFindLocationButton;

    private ViewPager mViewPager;

    private FragmentPagerAdapter mPagerAdapter;

    private ProgressDialog mProgressDialog;

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    private RelativeLayout mProfileLayout;

    /**
     * Values read from Trace/{userUid}/{traceKey} by the one-shot load; compressedPhoto is the
     * image shown here, while photo holds the full-size URL.
     */
    private String photo;
    private String description;
    private String username;
    private String title;
    private String profileImage;
    /**
     * Key of the displayed trace and the child key in every path used below: TraceComment,
     * TraceViews, TraceLikeCount, AllTrace and AllPublicTrace.
     */
    private String traceKey;
    private String compressedPhoto;

    /**
     * Author's uid from the intent; Trace and User nodes are keyed by it, and comparing it with
     * the signed-in uid decides whether deletion is offered.
     */
    private String userUid;

    private long time;
    private long viewCount;
    private long likeCount;
    private long traceCommentCount;
    /**
     * Kept so onDestroy can detach the two persistent root listeners, since addValueEventListener
     * returns the listener it was given.
     */
    private ValueEventListener mCommentCountListener, mLikeListener;

    private AdView mAdview;

    /**
     * Millisecond units for getTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_detail);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdview = findViewById(R.id.activity_trace_detail_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);

        mBackButton = findViewById(R.id.activity_trace_detail_back_button);
        mPhoto = findViewById(R.id.activity_trace_detail_photo);

        mLikeButton = findViewById(R.id.activity_trace_detail_like_button);

        mProfileImage = findViewById(R.id.activity_trace_detail_profile_image);

        mUsername = findViewById(R.id.activity_trace_detail_username);
        mTime = findViewById(R.id.activity_trace_detail_time);
        mTitle = findViewById(R.id.activity_trace_detail_title);
        mDescription = findViewById(R.id.activity_trace_detail_description);
        mTraceCommentButton = findViewById(R.id.activity_trace_detail_comment_button);
        mViewCount = findViewById(R.id.activity_trace_detail_view_count);
        mLikeCount = findViewById(R.id.activity_trace_detail_like_count);
        mTraceCommentCount = findViewById(R.id.activity_trace_detail_comment_count);
        mDeleteButton = findViewById(R.id.activity_trace_detail_delete_button);
        mFindLocationButton = findViewById(R.id.activity_trace_detail_see_location_button);


        mViewPager = findViewById(R.id.activity_trace_detail_view_pager);

        mProfileLayout = findViewById(R.id.activity_trace_detail_clickable_layout);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // Both extras must be present: userUid is dereferenced with equals below, and traceKey is
        // used as a child key in every database path.
        userUid = getIntent().getStringExtra("userUid");
        traceKey = getIntent().getStringExtra("traceKey");

        mProgressDialog = new ProgressDialog(TraceDetailActivity.this);
        mProgressDialog.setMessage("Loading");
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Stays up until the Picasso callback for the compressed photo or the no-photo branch of
        // the one-shot read dismisses it; touching outside does not cancel it.
        mProgressDialog.show();

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TraceDetailActivity.this.finish();
            }
        });

        // Only the author sees the delete button; a signed-in user is required here because
        // getCurrentUser is dereferenced.
        if (userUid.equals(mAuth.getCurrentUser().getUid())) {
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mDeleteButton.setVisibility(View.GONE);
        }

        // Listens on the database root, so it fires again on any change anywhere; the count is the
        // number of children under TraceComment/{traceKey}, and zero if that node is absent.
        mCommentCountListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                traceCommentCount = dataSnapshot.child("TraceComment").child(traceKey).getChildrenCount();
                mTraceCommentCount.setText(traceCommentCount+"");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mFindLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Coordinates are read at click time from AllTrace, not from the Trace copy, and
                // are passed to the map screen as strings; both fields must exist.
                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        final String latitude = dataSnapshot.child("AllTrace").child(traceKey).child("latitude").getValue().toString();
                        final String longitude = dataSnapshot.child("AllTrace").child(traceKey).child("longitude").getValue().toString();

                        Intent i = new Intent(TraceDetailActivity.this, TraceOnMapActivity.class);
                        i.putExtra("userUid", userUid);
                        i.putExtra("latitude", latitude);
                        i.putExtra("longitude", longitude);
                        startActivity(i);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted until the user confirms in showAlertDialog.
                showAlertDialog(getResources().getString(R.string.delete_confirm_meessage));
            }
        });

        mTraceCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TraceDetailActivity.this, TraceCommentActivity.class);
                i.putExtra("traceKey", traceKey);
                i.putExtra("userUid", userUid);
                startActivity(i);
            }
        });

        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onLikeClicked decides the toggle from a fresh read; the icon and count then
                // refresh through mLikeListener, not here.
                onLikeClicked(mDatabase, traceKey);
            }
        });

        // Both the profile layout and the username open the author's profile with the same extra.
        mProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(TraceDetailActivity.this, ProfileActivity.class);
                i.putExtra("userUid", userUid);
                startActivity(i);

            }
        });

        mUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(TraceDetailActivity.this, ProfileActivity.class);
                i.putExtra("userUid", userUid);
                startActivity(i);

            }
        });


        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the full-size photo URL again at click time instead of using the photo
                // field, and hands it to PhotoActivity.
                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String image = dataSnapshot.child("Trace").child(userUid).child(traceKey).child("photo").getValue().toString();

                        Intent i = new Intent(TraceDetailActivity.this, PhotoActivity.class);
                        i.putExtra("photo", image);
                        startActivity(i);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });

        // One-shot read of the root fills in the static details, so later edits to the trace are
        // not reflected until the activity is opened again.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When photo exists, compressedPhoto is read alongside it; the smaller image is
                // what this screen loads, while the full one opens from the photo tap.
                if (dataSnapshot.child("Trace").child(userUid).child(traceKey).hasChild("photo")) {
                    photo = dataSnapshot.child("Trace").child(userUid).child(traceKey).child("photo").getValue().toString();
                    compressedPhoto = dataSnapshot.child("Trace").child(userUid).child(traceKey).child("compressedPhoto").getValue().toString();

                    // The dialog is dismissed on both success and error, so a failed image load
                    // does not leave it on screen.
                    Picasso.with(TraceDetailActivity.this).load(compressedPhoto).into(mPhoto, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void onError() {
                            mProgressDialog.dismiss();
                        }
                    });

                } else {
                    mProgressDialog.dismiss();
                }

                username = dataSnapshot.child("Trace").child(userUid).child(traceKey).child("username").getValue().toString();
                // The value sits one level deeper, under a child with the same name; getTimeAgo
                // accepts it in seconds or milliseconds.
                time = Long.parseLong(dataSnapshot.child("Trace").child(userUid).child(traceKey).child("timeStamp").child("timeStamp").getValue().toString());
                title = dataSnapshot.child("Trace").child(userUid).child(traceKey).child("title").getValue().toString();
                description = dataSnapshot.child("Trace").child(userUid).child(traceKey).child("description").getValue().toString();
                // View count is the number of children under TraceViews/{traceKey}; nothing on
                // this screen adds a view.
                viewCount = dataSnapshot.child("TraceViews").child(traceKey).getChildrenCount();

                mUsername.setText(username);
                mTime.setText(getTimeAgo(time));
                mTitle.setText(title);
                mDescription.setText(description);

                profileImage = dataSnapshot.child("User").child(userUid).child("thumbImage").getValue().toString();

                // The literal default_thumb_image marks a user without an uploaded thumbnail, in
                // which case the layout's own image stays in place.
                if (!profileImage.equals("default_thumb_image")) {
                    Picasso.with(TraceDetailActivity.this).load(profileImage).into(mProfileImage);
                }

                // Singular only for exactly one, so zero reads as "0 views".
                if (viewCount == 1) {
                    mViewCount.setText("  •  " + viewCount + " view" + "    ");
                } else {
                    mViewCount.setText("  •  " + viewCount + " views" + "    ");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Also on the root: the icon reflects whether the signed-in uid is a child of
        // TraceLikeCount/{traceKey}, and the shown count is that node's child count, not the
        // stored likeCount totals.
        mLikeListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.child("TraceLikeCount").child(traceKey).hasChild(mAuth.getCurrentUser().getUid())) {
                    mLikeButton.setImageResource(R.drawable.like_on);
                } else {
                    mLikeButton.setImageResource(R.drawable.like_off);
                }

                likeCount = dataSnapshot.child("TraceLikeCount").child(traceKey).getChildrenCount();
                mLikeCount.setText(likeCount + "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // A single fixed page; the fragment is created once with the adapter and returned by
        // index, so getItem only accepts position 0.
        mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            private final Fragment[] mFragments = new Fragment[]{
                    new AllTraceCommentFragment(),
            };

            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }
        };
        mViewPager.setAdapter(mPagerAdapter);

    }

    /**
     * Returns the key taken from the intent in onCreate; it is null before onCreate has run.
     */
    public String getTraceKey() {
        return traceKey;
    }

    /**
     * Toggles the signed-in user's like from one read of the root. If the user's marker exists,
     * the stored totals drop by one and the marker is removed; otherwise they rise by one and the
     * marker is set to true. Totals are computed from the snapshot and written back whole, not
     * incremented on the server.
     */
    private void onLikeClicked(final DatabaseReference mRef, final String traceKey) {

        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.child("TraceLikeCount").child(traceKey).hasChild(mAuth.getCurrentUser().getUid())) {

                    // Example: a stored likeCount of 5 with an existing marker writes 4 to
                    // AllTrace/{traceKey}/likeCount.
                    long likeCount = Long.parseLong(dataSnapshot.child("AllTrace").child(traceKey).child("likeCount").getValue().toString()) - 1;
                    mDatabase.child("AllTrace").child(traceKey).child("likeCount").setValue(likeCount);

                    // AllPublicTrace keeps its own likeCount, updated only when seeLimit is
                    // publicSee, so for public traces both totals move together.
                    if(dataSnapshot.child("AllTrace").child(traceKey).child("seeLimit").getValue().toString().equals("publicSee")) {
                        long publicLikeCount = Long.parseLong(dataSnapshot.child("AllPublicTrace").child(traceKey).child("likeCount").getValue().toString()) - 1;
                        mDatabase.child("AllPublicTrace").child(traceKey).child("likeCount").setValue(publicLikeCount);
                    }

                    mRef.child("TraceLikeCount").child(traceKey).child(mAuth.getCurrentUser().getUid()).removeValue();

                } else {

                    // Example: a stored likeCount of 5 with no marker writes 6.
                    long likeCount = Long.parseLong(dataSnapshot.child("AllTrace").child(traceKey).child("likeCount").getValue().toString()) + 1;
                    mDatabase.child("AllTrace").child(traceKey).child("likeCount").setValue(likeCount);

                    if(dataSnapshot.child("AllTrace").child(traceKey).child("seeLimit").getValue().toString().equals("publicSee")) {
                        long publicLikeCount = Long.parseLong(dataSnapshot.child("AllPublicTrace").child(traceKey).child("likeCount").getValue().toString()) + 1;
                        mDatabase.child("AllPublicTrace").child(traceKey).child("likeCount").setValue(publicLikeCount);
                    }

                    mRef.child("TraceLikeCount").child(traceKey).child(mAuth.getCurrentUser().getUid()).setValue(true);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds a confirm dialog whose one button, in the negative slot, deletes every node of the
     * trace and closes the screen; dismissing the dialog deletes nothing.
     */
    private void showAlertDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // These three removals need no prior read and are issued at once.
                        mDatabase.child("Trace").child(userUid).child(traceKey).removeValue();
                        mDatabase.child("TraceComment").child(traceKey).removeValue();
                        mDatabase.child("TraceViews").child(traceKey).removeValue();

                        // Whether the public copy exists depends on AllTrace's seeLimit. That
                        // value is fetched in a separate read before the public copy is
                        // conditionally removed, and AllTrace is removed only after that read.
                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if(dataSnapshot.child("AllTrace").child(traceKey).child("seeLimit").getValue().toString().equals("publicSee")) {
                                    mDatabase.child("AllPublicTrace").child(traceKey).removeValue();
                                }
                                mDatabase.child("AllTrace").child(traceKey).removeValue();

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // Like markers are removed without waiting for the seeLimit read above to
                        // finish.
                        mDatabase.child("TraceLikeCount").child(traceKey).removeValue();
                        // The activity closes at once. Nothing here waits for the deletes to
                        // complete.
                        finish();
                    }
                });
        alertDialog.show();
    }


    /**
     * Turns an epoch time into a relative label using fixed thresholds: under 1 minute is just
     * now, under 2 is one minute, under 50 is N minutes, under 90 is one hour, under 24 hours is N
     * hours, under 48 hours is yesterday, and anything older is N days. Integer division
     * truncates, so 2 h 59 min gives 2 hours.
     */
    public String getTimeAgo(long time) {

        // timestamps given in seconds are converted to milliseconds
        if (time < 1000000000000L) {
            // Example: 1,600,000,000 seconds becomes 1,600,000,000,000 ms.
            time *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // Future times and non-positive values fall back to just now instead of producing a
        // negative difference.
        if (time > now || time <= 0) {
            return getResources().getString(R.string.just_now);
        }

        final long diff = now - time;

        if (diff < MINUTE_MILLIS) {
            return getString(R.string.just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return getResources().getString(R.string.one_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Between 50 and 89 minutes the label jumps to one hour, so 49 is the largest minute
            // count shown.
            return diff / MINUTE_MILLIS + " " + getResources().getString(R.string.minutes_ago);
        } else if (diff < 90 * MINUTE_MILLIS) {
            return getResources().getString(R.string.one_hour_ago);
        } else if (diff < 24 * HOUR_MILLIS) {
            // Reached only from 90 minutes on, so the smallest value shown is 1 hour (90/60
            // truncated) and the largest is 23.
            return diff / HOUR_MILLIS + " " + getResources().getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            return getResources().getString(R.string.yesterday);
        } else {
            // Reached at 48 hours or more; for example, 71 hours shows 2 days.
            return diff / DAY_MILLIS + " " + getResources().getString(R.string.days_ago);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching both root listeners stops callbacks that would otherwise keep updating the
        // views of a finished activity.
        mDatabase.removeEventListener(mCommentCountListener);
        mDatabase.removeEventListener(mLikeListener);
    }
}
