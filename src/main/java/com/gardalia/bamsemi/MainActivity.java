/*
 * Builds the home screen from a ViewPager and a SmartTabLayout. The pager gets a
 * FragmentPagerItemAdapter that creates the four tab fragments from their classes, and the tab
 * strip is drawn from that adapter's titles. The two title-row buttons only start other screens.
 * The profile button passes the signed-in user's uid, so ProfileActivity opens the user's own
 * profile. onStart runs on every return to this screen, so the sign-in check repeats after the
 * user comes back from settings.
 */
package com.gardalia.bamsemi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.gardalia.bamsemi.authentication.FrontActivity;
import com.gardalia.bamsemi.fragment.AllChatFragment;
import com.gardalia.bamsemi.fragment.AllFriendFragment;
import com.gardalia.bamsemi.fragment.AllFriendRequestFragment;
import com.gardalia.bamsemi.fragment.EntireTraceFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * Home screen: four tabs (traces, friends, friend requests, chats) under a title row with buttons
 * to the signed-in user's profile and to the settings.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private SmartTabLayout mTabLayout;
    private Button mProfileButton;
    private Button mSettingsButton;

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mViewPager = findViewById(R.id.activity_main_view_pager);
        mTabLayout = findViewById(R.id.activity_main_tab_layout);
        mProfileButton = findViewById(R.id.activity_main_profile_button);
        mSettingsButton = findViewById(R.id.activity_main_settings_button);

        mAuth = FirebaseAuth.getInstance();

        // Tab order is the order of the add calls, and each title comes from a string resource.
        // Moving a line here changes both the tab's position and its title.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(getResources().getString(R.string.main_tab_trace), EntireTraceFragment.class)
                .add(getResources().getString(R.string.main_tab_friend), AllFriendFragment.class)
                .add(getResources().getString(R.string.main_tab_friend_request), AllFriendRequestFragment.class)
                .add(getResources().getString(R.string.main_tab_chat), AllChatFragment.class)
                .create());

        // A limit of 3 keeps all four tabs alive, so their Firebase adapters are not rebuilt when
        // switching tabs.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(adapter);

        // The tab layout builds its tabs from the pager's adapter, so this call has to come after
        // setAdapter.
        mTabLayout.setViewPager(mViewPager);

        mProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                // ProfileActivity compares this "userUid" extra with the signed-in uid. Passing
                // our own uid makes it show the status button and hide chat and friend request.
                i.putExtra("userUid", mAuth.getCurrentUser().getUid());
                startActivity(i);
            }
        });

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After log out or deregistration nobody is signed in: back to the front screen.
        if (mAuth.getCurrentUser() == null) {
            startActivity(new Intent(MainActivity.this, FrontActivity.class));
            // Finishing removes the home screen from the back stack, so pressing back on the front
            // screen does not return to it.
            finish();
        }
    }
}
