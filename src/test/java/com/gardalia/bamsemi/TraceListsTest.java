package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.befriend;
import static com.gardalia.bamsemi.Fixture.column;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardalia.bamsemi.fragment.AllTraceFriendFragment;
import com.gardalia.bamsemi.fragment.TraceAllFragment;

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
        assertEquals(6, list.getChildCount());
        HashSet<String> shown = new HashSet<>();
        int collapsed = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.fragment_trace_friend_item_title)).getText().toString();
            if (row.findViewById(R.id.fragment_trace_friend_item_main_layout).getLayoutParams().height == 0) {
                assertEquals("", title);
                collapsed++;
            } else {
                shown.add(title);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("ann public", "ann friends")), shown);
        assertEquals(4, collapsed);
    }
}
