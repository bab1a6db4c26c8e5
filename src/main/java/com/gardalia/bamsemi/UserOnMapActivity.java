/*
 * Shows one user's stored location as a pin on a Google map, with a banner ad above it. onCreate
 * loads the ad, takes the target id from the userUid extra and the signed-in id from FirebaseAuth,
 * and requests the map. onMapReady calls loadMarker, which reads the database once and takes
 * coordinates and username from Local/<userUid>. It moves the camera there and adds a pin whose
 * icon depends on whether Friend/<signed-in uid> lists the target. The info window shows the
 * username, and a click on it opens ProfileActivity for that user.
 */
package com.gardalia.bamsemi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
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

public class UserOnMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    // AdMob
    private AdView mAdview;

    // Firebase
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    // Default Map
    protected GoogleMap mMap;

    // Location relative
    private double latitude;
    private double longitude;
    private String uid;
    private String userUid;

    // Button
    private ImageView mBackButton;
    private Marker mMarker;
    private TextView mUsername;
    private String userUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_on_map);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Load ads
        mAdview = findViewById(R.id.activity_user_on_map_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);

        mBackButton = findViewById(R.id.activity_user_on_map_back_button);
        mUsername = findViewById(R.id.activity_user_on_map_username);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_user_on_map_map);
        mapFragment.getMapAsync(this);

        userUid = getIntent().getStringExtra("userUid");
        // Requires a signed-in user; getCurrentUser() is dereferenced without a check.
        uid = mAuth.getCurrentUser().getUid();

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The marker can only be placed after the map exists, so loading starts here rather than in
     * onCreate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        loadMarker(mMap);
    }

    public void loadMarker(final GoogleMap mMap) {
        // One read of the root supplies both the Local entry and the Friend list used below.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user with no stored location gets no marker.
                if (!dataSnapshot.child("Local").hasChild(userUid)) {
                    return;
                }
                // toString before parseDouble accepts coordinates stored as numbers or as strings:
                // a stored Long 37 becomes "37" and then 37.0. A missing latitude or longitude
                // child makes getValue() null and throws.
                latitude = Double.parseDouble(dataSnapshot.child("Local")
                        .child(userUid).
                                child("latitude")
                        .getValue()
                        .toString());

                longitude = Double.parseDouble(dataSnapshot.child("Local")
                        .child(userUid).
                                child("longitude")
                        .getValue()
                        .toString());

                // getValue(String.class) gives null when the username child is absent, and the
                // info window then shows empty text.
                userUsername = dataSnapshot.child("Local")
                        .child(userUid)
                        .child("username")
                        .getValue(String.class);

                LatLng ll = new LatLng(latitude, longitude);
                // Requests a very close zoom; the map limits it to its maximum zoom level.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 100));

                mMap.setInfoWindowAdapter(new UserOnMapActivity.CustomInfoWindowAdapter());

                // Put user marker on map; friends get a green pin, others a yellow one
                if (dataSnapshot.child("Friend").child(uid).hasChild(userUid)) {
                    // Title carries the user id and snippet carries the username; the info window
                    // displays the snippet.
                    mMarker = mMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(latitude, longitude))
                                    .title(userUid)
                                    .snippet(userUsername)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.owlpin_g))
                    );
                } else {
                    mMarker = mMap.addMarker(
                            new MarkerOptions()
                                    .position(new LatLng(latitude, longitude))
                                    .title(userUid)
                                    .snippet(userUsername)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.owlpin_y))
                    );
                }

                // Every info-window click opens the profile of userUid, the only user placed on
                // this map.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Intent i = new Intent(UserOnMapActivity.this, ProfileActivity.class);
                        i.putExtra("userUid", getUserUid());
                        startActivity(i);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private String getUserUid() {
        return userUid;
    }

    /**
     * Same refresh approach as the trace map's adapter, except the displayed text is the marker
     * snippet (the username) rather than its title.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View view;

        public CustomInfoWindowAdapter() {
            view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            if (mMarker != null && mMarker.isInfoWindowShown()) {
                mMarker.hideInfoWindow();
                mMarker.showInfoWindow();
            }
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Remembers the marker being drawn so getInfoWindow can reopen its window to refresh
            // it; a null snippet is shown as empty text.
            mMarker = marker;
            String title = mMarker.getSnippet();
            TextView titleUi = view.findViewById(R.id.custom_info_window_title);

            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            return view;
        }
    }
}
