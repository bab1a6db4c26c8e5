/*
 * Checks with Robolectric that the ranking list in MainActivity shows ten rows out of eleven
 * public traces, ordered from most likes down, and that a trace marked onlyMe does not head it
 * despite having 99 likes.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.column;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.gardalia.bamsemi.fragment.AllTraceRankingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TraceTabsTest {

    @Test
    public void popularShowsTheTenMostLikedPublicTracesMostLikedFirst() {
        String bob = user("bob@example.com", "bob");
        long now = System.currentTimeMillis();
        // Likes run from 1 to 11, so eleven public traces overflow the ten-row limit and the
        // expected top three titles are liked 11, 10 and 9.
        for (int likes = 1; likes <= 11; likes++) {
            trace(bob, "bob", "liked " + likes, "publicSee", likes, now);
        }
        // With 99 likes this trace would come first if it were shown, so a first title of liked 11
        // proves it is left out.
        trace(bob, "bob", "hidden", "onlyMe", 99, now);
        user("me@example.com", "me");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        RecyclerView list = Fixture.fragment(main, AllTraceRankingFragment.class).getView()
                .findViewById(R.id.fragment_trace_entire_recycler_view);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("liked 11", "liked 10", "liked 9"),
                column(list, R.id.fragment_trace_entire_item_title).subList(0, 3));
    }
}
