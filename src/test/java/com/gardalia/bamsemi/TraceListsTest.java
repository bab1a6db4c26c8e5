/*
 * Tests the trace lists. The "new" list in TraceAllFragment shows only publicSee traces, newest
 * first. The friends list in AllTraceFriendFragment has a row for every trace but collapses the
 * ones the viewer may not see. The last test binds the three view holder types directly, checking
 * that a row collapsed for a hidden trace expands again when rebound and keeps only one new
 * listener.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.befriend;
import static com.gardalia.bamsemi.Fixture.column;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardalia.bamsemi.fragment.AllTraceFriendFragment;
import com.gardalia.bamsemi.fragment.TraceAllFragment;
import com.gardalia.bamsemi.model.Trace;
import com.gardalia.bamsemi.viewholder.TraceForMapViewHolder;
import com.gardalia.bamsemi.viewholder.TraceFriendViewHolder;
import com.gardalia.bamsemi.viewholder.TraceViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class TraceListsTest {

    @Test
    public void newShowsPublicTracesNewestFirst() {
        String bob = user("bob@example.com", "bob");
        long now = System.currentTimeMillis();
        // The times are milliseconds before now. The like counts 5, 9 and 1 would order the titles
        // second, first, third if sorting used likes, so the asserted order shows sorting by time.
        trace(bob, "bob", "first", "publicSee", 5, now - 3000);
        trace(bob, "bob", "second", "publicSee", 9, now - 2000);
        trace(bob, "bob", "mine only", "onlyMe", 0, now - 1500);
        trace(bob, "bob", "friends only", "friendsOnly", 0, now - 1200);
        trace(bob, "bob", "third", "publicSee", 1, now - 1000);
        user("me@example.com", "me");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        RecyclerView list = Fixture.fragment(main, TraceAllFragment.class).getView()
                .findViewById(R.id.fragment_trace_entire_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("third", "second", "first"),
                column(list, R.id.fragment_trace_entire_item_title));
    }

    @Test
    public void friendsPostsShowOnlyFriendsPublicAndFriendsOnlyTraces() {
        String ann = user("ann@example.com", "ann");
        long now = System.currentTimeMillis();
        trace(ann, "ann", "ann public", "publicSee", 0, now);
        trace(ann, "ann", "ann friends", "friendsOnly", 0, now);
        trace(ann, "ann", "ann private", "onlyMe", 0, now);
        String bob = user("bob@example.com", "bob");
        trace(bob, "bob", "bob public", "publicSee", 0, now);
        trace(bob, "bob", "bob friends", "friendsOnly", 0, now);
        String me = user("me@example.com", "me");
        trace(me, "me", "my own", "publicSee", 0, now);
        befriend(me, "me", ann, "ann");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        RecyclerView list = Fixture.fragment(main, AllTraceFriendFragment.class).getView()
                .findViewById(R.id.fragment_trace_friend_recycler_view);
        // Six rows for six seeded traces: hidden traces are collapsed in place rather than
        // filtered out of the adapter.
        assertEquals(6, list.getChildCount());
        HashSet<String> shown = new HashSet<>();
        int collapsed = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.fragment_trace_friend_item_title)).getText().toString();
            // A main layout of height 0 marks a collapsed row, and such a row must also have a
            // blank title.
            if (row.findViewById(R.id.fragment_trace_friend_item_main_layout).getLayoutParams().height == 0) {
                assertEquals("", title);
                collapsed++;
            } else {
                shown.add(title);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("ann public", "ann friends")), shown);
        // The four collapsed rows are ann's onlyMe trace, both of bob's traces (bob is not a
        // friend) and the user's own trace.
        assertEquals(4, collapsed);
    }

    /** A trace as the lists bind it. */
    private static Trace bound(String uid, String key, String seeLimit) {
        // The fields are set directly, as the lists bind them. The title reuses seeLimit only so
        // that each trace is easy to tell apart.
        Trace trace = new Trace();
        trace.uid = uid;
        trace.username = "bob";
        trace.title = seeLimit;
        trace.compressedPhoto = "none";
        trace.traceKey = key;
        trace.seeLimit = seeLimit;
        return trace;
    }

    @Test
    public void aRowCollapsedForAHiddenTraceShowsTheNextTraceAndListensForItAlone() {
        String bob = user("bob@example.com", "bob");
        // Both traces are bob's and bob is befriended, so seeLimit alone decides which one me may
        // see. The times 1 and 2 only keep the two traces distinct.
        Trace hidden = bound(bob, trace(bob, "bob", "hidden", "onlyMe", 0, 1), "onlyMe");
        Trace shown = bound(bob, trace(bob, "bob", "shown", "publicSee", 0, 2), "publicSee");
        String me = user("me@example.com", "me");
        befriend(me, "me", bob, "bob");
        // The plain activity and the detached RecyclerView give the inflated rows a context and a
        // parent, so their layout params are RecyclerView ones.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        LayoutInflater inflater = LayoutInflater.from(activity);
        TraceViewHolder row = new TraceViewHolder(inflater.inflate(R.layout.fragment_trace_item, list, false));
        TraceForMapViewHolder mapRow = new TraceForMapViewHolder(
                inflater.inflate(R.layout.fragment_trace_item_for_map, list, false));
        TraceFriendViewHolder friendRow = new TraceFriendViewHolder(
                inflater.inflate(R.layout.fragment_trace_friend_item, list, false));

        row.bindToTrace(hidden, activity);
        mapRow.bindToTrace(hidden, activity);
        friendRow.bindToTrace(hidden, activity);
        idle();
        // All three holder types collapse a hidden trace by setting their main layout's height to
        // 0.
        assertEquals(0, row.mMainLayout.getLayoutParams().height);
        assertEquals(0, mapRow.mMainLayout.getLayoutParams().height);
        assertEquals(0, friendRow.mMainLayout.getLayoutParams().height);
        // This is the listener count after the hidden binds, the baseline for the rebinds below.
        int listening = Fixture.listeners();

        row.bindToTrace(shown, activity);
        // row is bound twice to the same trace. The check at the end allows only one listener more
        // than the baseline, so a repeated bind must not add its own.
        row.bindToTrace(shown, activity);
        mapRow.bindToTrace(shown, activity);
        friendRow.bindToTrace(shown, activity);
        idle();
        assertEquals(RecyclerView.LayoutParams.WRAP_CONTENT, row.mMainLayout.getLayoutParams().height);
        assertEquals(RecyclerView.LayoutParams.WRAP_CONTENT, mapRow.mMainLayout.getLayoutParams().height);
        assertEquals(RecyclerView.LayoutParams.WRAP_CONTENT, friendRow.mMainLayout.getLayoutParams().height);
        // The like count of the row's last trace is the one listener a row keeps.
        assertEquals(listening + 1, Fixture.listeners());
    }
}
