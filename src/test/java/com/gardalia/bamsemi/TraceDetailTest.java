/*
 * Tests the trace detail screen. Opening a row of the main list records a view and passes on the
 * trace key and owner, and the detail then shows the trace's texts and counts. The like button
 * toggles the stored like count in AllTrace, and also in AllPublicTrace when the trace is public,
 * together with a per-user marker. Only the owner sees delete, which removes every node keyed by
 * the trace.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.comment;
import static com.gardalia.bamsemi.Fixture.db;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardalia.bamsemi.fragment.TraceAllFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class TraceDetailTest {

    /** The detail as the lists start it. */
    private TraceDetailActivity detail(String traceKey, String userUid) {
        // These are the same two extras that a list row puts, as checked in the first test.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TraceDetailActivity.class);
        i.putExtra("traceKey", traceKey);
        i.putExtra("userUid", userUid);
        TraceDetailActivity activity = Robolectric.buildActivity(TraceDetailActivity.class, i).setup().get();
        // Idle lets the screen's database reads fill its views before a test inspects them.
        idle();
        return activity;
    }

    private static String text(TraceDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingARowRecordsTheViewAndTheDetailShowsTheTrace() {
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "Lake walk", "publicSee", 1, System.currentTimeMillis());
        String cy = user("cy@example.com", "cy");
        // One like marker and one comment by cy, so the detail shows 1 for each.
        db().child("TraceLikeCount").child(key).child(cy).setValue(true);
        comment(key, cy, "cy", "nice");
        String me = user("me@example.com", "me");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = Fixture.fragment(main, TraceAllFragment.class).getView()
                .findViewById(R.id.fragment_trace_entire_recycler_view);
        // The only public trace seeded is bob's, so the first row is that trace.
        list.getChildAt(0).performClick();
        idle();

        // The view is recorded at the click, under the trace key and the viewer's uid, before the
        // detail opens.
        assertEquals(true, value("TraceViews/" + key + "/" + me));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TraceDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(key, started.getStringExtra("traceKey"));
        assertEquals(bob, started.getStringExtra("userUid"));

        TraceDetailActivity shown = Robolectric.buildActivity(TraceDetailActivity.class, started).setup().get();
        idle();
        assertEquals("Lake walk", text(shown, R.id.activity_trace_detail_title));
        assertEquals("Lake walk described", text(shown, R.id.activity_trace_detail_description));
        assertEquals("bob", text(shown, R.id.activity_trace_detail_username));
        // The only view recorded is the click above. The singular wording, the bullet and the
        // padding are all matched exactly.
        assertEquals("  •  1 view    ", text(shown, R.id.activity_trace_detail_view_count));
        assertEquals("1", text(shown, R.id.activity_trace_detail_like_count));
        assertEquals("1", text(shown, R.id.activity_trace_detail_comment_count));
    }

    @Test
    public void likeThenUnlikeMovesTheCountsAndTheMarker() {
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "public", "publicSee", 3, System.currentTimeMillis());
        String friendsKey = trace(bob, "bob", "friends", "friendsOnly", 0, System.currentTimeMillis());
        String me = user("me@example.com", "me");

        TraceDetailActivity activity = detail(key, bob);
        View like = activity.findViewById(R.id.activity_trace_detail_like_button);
        like.performClick();
        idle();
        // The stored likeCount moves from the seeded 3 to 4 in both copies, yet the screen shows
        // 1. The displayed count therefore follows the markers, not the stored field.
        assertEquals(4L, value("AllTrace/" + key + "/likeCount"));
        assertEquals(4L, value("AllPublicTrace/" + key + "/likeCount"));
        assertEquals(true, value("TraceLikeCount/" + key + "/" + me));
        assertEquals("1", text(activity, R.id.activity_trace_detail_like_count));

        like.performClick();
        idle();
        assertEquals(3L, value("AllTrace/" + key + "/likeCount"));
        assertEquals(3L, value("AllPublicTrace/" + key + "/likeCount"));
        // The second click reverses every step. With its single marker gone, the trace's whole
        // TraceLikeCount node disappears and the screen reads 0.
        assertNull(value("TraceLikeCount/" + key));
        assertEquals("0", text(activity, R.id.activity_trace_detail_like_count));

        // A trace that is not public has no public copy to count in.
        detail(friendsKey, bob).findViewById(R.id.activity_trace_detail_like_button).performClick();
        idle();
        // The friendsOnly trace's stored count goes from 0 to 1, and no AllPublicTrace entry is
        // created for it.
        assertEquals(1L, value("AllTrace/" + friendsKey + "/likeCount"));
        assertNull(value("AllPublicTrace/" + friendsKey));
    }

    @Test
    public void deletingOwnTraceRemovesEveryNodeKeyedByItAndOthersCannot() {
        String bob = user("bob@example.com", "bob");
        String bobsKey = trace(bob, "bob", "bob's", "publicSee", 0, System.currentTimeMillis());
        String me = user("me@example.com", "me");
        String key = trace(me, "me", "mine", "publicSee", 1, System.currentTimeMillis());
        comment(key, bob, "bob", "nice");
        db().child("TraceViews").child(key).child(bob).setValue(true);
        db().child("TraceLikeCount").child(key).child(bob).setValue(true);
        idle();

        // me is signed in, so the detail of bob's trace must hide the delete button.
        assertEquals(View.GONE, detail(bobsKey, bob).findViewById(R.id.activity_trace_detail_delete_button).getVisibility());

        TraceDetailActivity activity = detail(key, me);
        View delete = activity.findViewById(R.id.activity_trace_detail_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        for (String path : new String[]{"Trace/" + me + "/" + key, "TraceComment/" + key, "TraceViews/" + key,
                "AllPublicTrace/" + key, "AllTrace/" + key, "TraceLikeCount/" + key}) {
            // The path is passed as the message, so a failure names the node that was left behind.
            assertNull(path, value(path));
        }
        // The other trace's public copy must not be touched by this delete.
        assertEquals("bob's", value("AllPublicTrace/" + bobsKey + "/title"));
        assertTrue(activity.isFinishing());
    }
}
