/*
 * Exercises the two map screens. TraceOnMapActivity pins and lists a user's traces, and
 * UserOnMapActivity pins a user's stored location. Both are built with Robolectric, and map waits
 * on the SupportMapFragment for its GoogleMap so that the markers, icons and listeners the screen
 * set can be read. Which traces appear and which pin is used depend on whether the signed-in user
 * is the owner, a friend or neither, so each test changes the current user or the friendship
 * between building screens.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.gardalia.bamsemi.model.Local;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static GoogleMap map(AppCompatActivity activity, int id) {
        // getMapAsync delivers through a callback, so the one-element array carries the map out of
        // the lambda; idle runs the callback first, and null comes back if it never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static TraceOnMapActivity traceMap(String userUid) {
        // The coordinates travel as strings in the extras, matching the 37.5 and 127.0 that
        // Fixture.trace stores.
        Intent intent = new Intent().putExtra("userUid", userUid).putExtra("latitude", "37.5").putExtra("longitude", "127.0");
        TraceOnMapActivity activity = Robolectric.buildActivity(TraceOnMapActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> titles(TraceOnMapActivity activity) {
        // Titles keep the order in which the map holds its markers, and the assertions compare
        // them as an ordered list.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map(activity, R.id.activity_trace_on_map_map).getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static View row(TraceOnMapActivity activity, String title) {
        return Fixture.row(activity.findViewById(R.id.activity_trace_on_map_recycler_view),
                R.id.fragment_trace_item_for_map_title, title);
    }

    @Test
    public void tracesOnTheMapFollowTheVisibilityRulesAndASecondTapOpensTheDetail() {
        String bob = user("bob@example.com", "bob");
        // Times 1, 2 and 3 give the traces a fixed order. bob is still signed in and sees all
        // three, onlyMe included.
        trace(bob, "bob", "secret", "onlyMe", 0, 1);
        trace(bob, "bob", "pub", "publicSee", 0, 2);
        String key = trace(bob, "bob", "friends", "friendsOnly", 0, 3);
        assertEquals(Arrays.asList("secret", "pub", "friends"), titles(traceMap(bob)));

        // Once me is created and signed in, only the public trace shows; after befriending, the
        // friends-only trace is added, but onlyMe stays hidden.
        String me = user("me@example.com", "me");
        assertEquals(Collections.singletonList("pub"), titles(traceMap(bob)));
        Fixture.befriend(me, "me", bob, "bob");
        TraceOnMapActivity activity = traceMap(bob);
        assertEquals(Arrays.asList("pub", "friends"), titles(activity));

        // The hidden trace is listed first; choosing a row leaves only that row highlighted.
        row(activity, "friends").performClick();
        idle();
        // Each tap on a different row moves the selection; the checks below expect exactly one
        // highlighted row.
        row(activity, "pub").performClick();
        idle();
        assertTrue(row(activity, "pub").findViewById(R.id.fragment_trace_item_for_map_layout).isSelected());
        assertFalse(row(activity, "friends").findViewById(R.id.fragment_trace_item_for_map_layout).isSelected());
        row(activity, "friends").performClick();
        idle();
        assertTrue(row(activity, "friends").findViewById(R.id.fragment_trace_item_for_map_layout).isSelected());
        assertFalse(row(activity, "pub").findViewById(R.id.fragment_trace_item_for_map_layout).isSelected());
        // So far each tap only selected a row, and nothing has been started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // friends is already selected, so this second tap opens the detail with the trace key and
        // owner and records me as a viewer under TraceViews.
        row(activity, "friends").performClick();
        idle();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TraceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(key, detail.getStringExtra("traceKey"));
        assertEquals(bob, detail.getStringExtra("userUid"));
        assertEquals(true, Fixture.value("TraceViews/" + key + "/" + me));
    }

    @Test
    public void aFriendGetsAGreenPinAnotherAYellowOneAndTheInfoWindowOpensTheProfile() {
        String bob = user("bob@example.com", "bob");
        // Local is written directly so that UserOnMapActivity has a location to pin for bob; me,
        // created next, is the viewer and is not yet a friend.
        Fixture.db().child("Local").child(bob).setValue(new Local(bob, "bob", "here", 37.5, 127.0));
        String me = user("me@example.com", "me");
        Intent intent = new Intent().putExtra("userUid", bob);

        UserOnMapActivity other = Robolectric.buildActivity(UserOnMapActivity.class, intent).setup().get();
        GoogleMap map = map(other, R.id.activity_user_on_map_map);
        // Without a friendship the pin is owlpin_y, with bob's username as its snippet.
        assertEquals(R.drawable.owlpin_y, map.getMarkers().get(0).getOptions().getIcon().getResourceId());
        assertEquals("bob", map.getMarkers().get(0).getSnippet());
        // The listener is called directly, since there is no rendered info window to tap.
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
        Intent profile = shadowOf(other).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getStringExtra("userUid"));

        Fixture.befriend(me, "me", bob, "bob");
        // A fresh screen is built after befriending, because the earlier one already placed its
        // marker; it must show a single marker, now owlpin_g.
        UserOnMapActivity friend = Robolectric.buildActivity(UserOnMapActivity.class, intent).setup().get();
        map = map(friend, R.id.activity_user_on_map_map);
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.owlpin_g, map.getMarkers().get(0).getOptions().getIcon().getResourceId());
    }

    @Test
    public void mapsOfAUserWithNoLocationOrUsernameOpenEmpty() {
        String bob = user("bob@example.com", "bob");
        // bob keeps his account but loses his username, and no Local node is ever written for him.
        Fixture.db().child("User").child(bob).child("username").removeValue();
        user("me@example.com", "me");

        UserOnMapActivity where = Robolectric.buildActivity(UserOnMapActivity.class,
                new Intent().putExtra("userUid", bob)).setup().get();
        // With no location the user map opens with no marker at all.
        assertTrue(map(where, R.id.activity_user_on_map_map).getMarkers().isEmpty());
        // The trace map's heading is expected to show empty text when the username is missing,
        // rather than fail.
        TextView heading = traceMap(bob).findViewById(R.id.activity_trace_on_map_username);
        assertEquals("", heading.getText().toString());
    }
}
