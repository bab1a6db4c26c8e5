/*
 * Shows one user's traces both as flag markers on a Google map and as a list in a bottom sliding
 * panel, both read from Trace/<userUid>, where userUid comes from the intent. onCreate reads the
 * intent extras, sizes the panel from the screen height, loads the username heading and binds a
 * FirebaseRecyclerAdapter to the list; onMapReady centers the camera and calls loadMarker. Tapping
 * a row selects it and moves the camera through goToFlag. Tapping an already selected row, or
 * tapping a marker's info window, records a view under TraceViews and opens TraceDetailActivity.
 * Like listeners for each row live in mLikeListeners and are removed when a row is rebound and
 * again in onDestroy.
 */
package com.gardalia.bamsemi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.model.Trace;
import com.gardalia.bamsemi.viewholder.TraceForMapViewHolder;

import java.util.HashMap;
import java.util.Map;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class TraceOnMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    // Firebase
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    // Default Map
    protected GoogleMap mMap;
    private TextView mNoResult;

    // Location relative
    private double latitude;
    private double longitude;
    private String userUid;

    // Buttons
    private ImageView mBackButton, mArrow;
    private RelativeLayout mExpandButton;

    // Bottom up panel
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private RelativeLayout mMainContentLayout;
    private RecyclerView mBottomSheetRecyclerView;
    private TextView mUsername;

    // RecyclerView related
    private FirebaseRecyclerAdapter<Trace, TraceForMapViewHolder> mTraceAdapter;
    // The like listener of each row, replaced when the row is bound again.
    private final Map<TraceForMapViewHolder, ValueEventListener> mLikeListeners = new HashMap<>();
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Maps adapter position to selected state; the row click handler clears it before each put, so
     * it holds at most one selected position.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    private Context context;
    /**
     * Last marker added by loadMarker, later replaced by whichever marker getInfoContents is
     * drawing, so the info window adapter can refresh it.
     */
    private Marker mMarker;
    /**
     * seeLimit holds the visibility value of the trace loadMarker is currently processing;
     * userUsername is filled by the one-time username read.
     */
    private String seeLimit, userUsername;

    /**
     * Screen height in density-independent pixels, for example 1920 px at density 3.0 gives 640
     * dp.
     */
    private float screenHeightInDp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_on_map);

        mBackButton = findViewById(R.id.activity_trace_on_map_back_button);
        mArrow = findViewById(R.id.activity_trace_on_map_arrow);
        mExpandButton = findViewById(R.id.activity_trace_on_map_expand_button);
        mUsername = findViewById(R.id.activity_trace_on_map_username);
        mNoResult = findViewById(R.id.activity_trace_on_map_no_result);
        mSlidingUpPanelLayout = findViewById(R.id.sliding_layout);
        mMainContentLayout = findViewById(R.id.activity_trace_on_map_main_content_layout);
        mBottomSheetRecyclerView = findViewById(R.id.activity_trace_on_map_recycler_view);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_trace_on_map_map);
        mapFragment.getMapAsync(this);

        context = getApplicationContext();
        // latitude and longitude arrive as string extras; parseDouble throws on a missing or
        // non-numeric extra, so the caller must send both as numbers.
        userUid = getIntent().getStringExtra("userUid");
        latitude = Double.parseDouble(getIntent().getStringExtra("latitude"));
        longitude = Double.parseDouble(getIntent().getStringExtra("longitude"));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenHeightInDp = displayMetrics.heightPixels / displayMetrics.density;

        final float scale = context.getResources().getDisplayMetrics().density;
        // Both heights convert a share of the dp height back to pixels and round: at 640 dp and
        // density 3.0, expanded is 640*0.6*3+0.5 = 1152.5 → 1152 px and peek is 640*0.36*3+0.5 =
        // 691.7 → 691 px.
        final int expandedHeight = (int) ((screenHeightInDp * 0.6) * scale + 0.5);
        final int peekHeight = (int) ((screenHeightInDp * 0.36) * scale + 0.5);

        // Initialize Linear Layout Manager
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout with stackFromEnd shows the list in reverse database order, starting from
        // the top.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        // Make SlidingUpPanelLayout unable to drag
        mSlidingUpPanelLayout.setPanelHeight(peekHeight);
        mSlidingUpPanelLayout.setTouchEnabled(false);

        // To resize the map
        SlidingUpPanelLayout.LayoutParams mainContentParams = new SlidingUpPanelLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight);
        mainContentParams.height = expandedHeight;
        mMainContentLayout.setLayoutParams(mainContentParams);

        // To expand or collapse bottom sheet panel
        mExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing gives the list a fixed 200 dp height in pixels (at density 3.0,
                // round(600.5) = 601 px). Expanding lets the list fill the panel; the arrow icon
                // always shows which way the next tap goes.
                if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mArrow.setImageResource(R.drawable.arrow_up);

                    ViewGroup.LayoutParams params = mBottomSheetRecyclerView.getLayoutParams();
                    params.height = Math.round(200 * scale + 0.5f);

                    mBottomSheetRecyclerView.setLayoutParams(params);
                    mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    mArrow.setImageResource(R.drawable.arrow_down);

                    ViewGroup.LayoutParams params = mBottomSheetRecyclerView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;

                    mBottomSheetRecyclerView.setLayoutParams(params);
                    mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        // Finish current activity
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Display user name
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user with no username entry gets no heading.
                if (!dataSnapshot.child("User").child(userUid).hasChild("username")) {
                    return;
                }
                userUsername = dataSnapshot.child("User").child(userUid)
                        .child("username")
                        .getValue()
                        .toString();

                // The heading is the username followed by the whose_flag string resource.
                mUsername.setText(userUsername + getResources().getString(R.string.whose_flag));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mBottomSheetRecyclerView.setHasFixedSize(true);

        // If there is no data to display in recycler view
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

        // Builds the list from Trace/<userUid>; populateViewHolder runs each time a row is bound
        // or rebound, so everything set there must be set again for recycled holders.
        mTraceAdapter = new FirebaseRecyclerAdapter<Trace, TraceForMapViewHolder>(
                Trace.class, R.layout.fragment_trace_item_for_map, TraceForMapViewHolder.class,
                mDatabase.child("Trace").child(userUid)) {
            @Override
            protected void populateViewHolder(final TraceForMapViewHolder viewHolder, final Trace model, final int position) {
                // Restores the highlight from selectedItems, because a recycled holder may still
                // carry another row's selected state.
                viewHolder.mLayout.setSelected(selectedItems.get(position, false));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check if the touched item is already selected
                        if (selectedItems.get(viewHolder.getAdapterPosition(), false)) {
                            // Check if the item has moved since it was bound
                            if (viewHolder.getAdapterPosition() != position) {
                                // So remove from selectedItems
                                selectedItems.delete(viewHolder.getAdapterPosition());
                                viewHolder.mLayout.setSelected(false);
                            } else {
                                // Second tap on a selected item opens its detail page
                                addView(mDatabase.child("TraceViews").child(model.traceKey));

                                Intent i = new Intent(TraceOnMapActivity.this, TraceDetailActivity.class);
                                i.putExtra("title", model.title);
                                i.putExtra("traceKey", model.traceKey);
                                i.putExtra("userUid", getUserUid());

                                startActivity(i);
                            }
                        } else {
                            // If not selected
                            // Reset all
                            for (int i = 0; i < mBottomSheetRecyclerView.getAdapter().getItemCount(); i++) {
                                mBottomSheetRecyclerView.getAdapter().notifyItemChanged(i);
                            }
                            selectedItems.clear();
                            selectedItems.put(viewHolder.getAdapterPosition(), true);
                            viewHolder.mLayout.setSelected(true);
                        }
                        // Move to the location
                        goToFlag(model);
                    }
                });

                // Each row listens on the database root and checks
                // TraceLikeCount/<traceKey>/<current uid> to pick the like icon. put returns the
                // listener this holder had before, which is removed so each holder keeps one live
                // listener.
                ValueEventListener oldListener = mLikeListeners.put(viewHolder, mDatabase.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Requires a signed-in user; getCurrentUser() is dereferenced without a
                        // check.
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
                if (oldListener != null) {
                    mDatabase.removeEventListener(oldListener);
                }

                viewHolder.bindToTrace(model, context);
            }
        };

        mBottomSheetRecyclerView.setLayoutManager(mLinearLayoutManager);
        mBottomSheetRecyclerView.setAdapter(mTraceAdapter);
    }

    /**
     * Map setup: zoom buttons are shown, rotation is disabled, and markers load only once the map
     * object exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // Locate to destination
        if(latitude!=0 || longitude!=0){
            LatLng ll = new LatLng(latitude, longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 17));
        }

        loadMarker(mMap);
    }

    public void loadMarker(final GoogleMap mMap) {
        // One read of the root is used, because the visibility check needs both Trace/<userUid>
        // and Friend/<current uid> from the same snapshot.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterable<DataSnapshot> dataSnapshots = dataSnapshot.child("Trace").child(userUid).getChildren();
                for (DataSnapshot childSnapshot : dataSnapshots) {
                    Trace trace = childSnapshot.getValue(Trace.class);

                    // Set inside the loop, so a new adapter is created for each trace and the last
                    // one set stays in effect.
                    mMap.setInfoWindowAdapter(new TraceOnMapActivity.CustomInfoWindowAdapter());

                    seeLimit = trace.seeLimit;

                    // Put trace on map
                    if (trace.uid.equals(mAuth.getCurrentUser().getUid())) {
                        mMarker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(new LatLng(trace.latitude, trace.longitude))
                                        .title(trace.title)
                                        .snippet(trace.traceKey)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.flag))
                        );
                    } else {
                        if (seeLimit.equals("publicSee")) {
                            // show marker
                            mMarker = mMap.addMarker(
                                    new MarkerOptions()
                                            .position(new LatLng(trace.latitude, trace.longitude))
                                            .title(trace.title)
                                            .snippet(trace.traceKey)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.flag))
                            );
                        }

                        if (seeLimit.equals("friendsOnly")) {
                            if (dataSnapshot.child("Friend").child(mAuth.getCurrentUser().getUid()).hasChild(trace.uid)) {
                                mMarker = mMap.addMarker(
                                        new MarkerOptions()
                                                .position(new LatLng(trace.latitude, trace.longitude))
                                                .title(trace.title)
                                                .snippet(trace.traceKey)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.flag))
                                );
                            }
                        }
                    }

                    // Replaced on each iteration; the final listener serves every marker and reads
                    // the trace key back from the marker snippet and the title from the marker
                    // title.
                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            addView(mDatabase.child("TraceViews").child(marker.getSnippet()));

                            Intent i = new Intent(TraceOnMapActivity.this, TraceDetailActivity.class);
                            i.putExtra("title", marker.getTitle());
                            i.putExtra("traceKey", marker.getSnippet());
                            i.putExtra("userUid", getUserUid());

                            startActivity(i);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Needs mMap, so it must only run after onMapReady; the list can be tapped before that.
     */
    public void goToFlag(Trace model) {
        LatLng ll = new LatLng(model.latitude, model.longitude);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 17));
    }

    public String getUserUid() {
        return userUid;
    }

    /**
     * Marks the trace as viewed by the current user; one entry per user avoids duplicate views.
     */
    private void addView(DatabaseReference mRef) {
        mRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(true);
    }

    /**
     * Returning null from getInfoWindow keeps the default window frame and fills it through
     * getInfoContents with a reused inflated view.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View view;

        public CustomInfoWindowAdapter() {
            view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // If the tracked marker's window is already open, hiding and showing it again makes
            // the map ask for its contents again.
            if (mMarker != null && mMarker.isInfoWindowShown()) {
                mMarker.hideInfoWindow();
                mMarker.showInfoWindow();
            }
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Remembers the marker being drawn so getInfoWindow can refresh it later; a null title
            // is shown as empty text.
            mMarker = marker;
            String title = mMarker.getTitle();
            TextView titleUi = view.findViewById(R.id.custom_info_window_title);

            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            return view;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's database listening, then removes every like listener still stored,
        // since they are attached to the root and outlive the rows.
        mTraceAdapter.cleanup();
        for (ValueEventListener listener : mLikeListeners.values()) {
            mDatabase.removeEventListener(listener);
        }
    }
}
