/*
 * Tests trace comments from writing to display. A comment is written in TraceCommentActivity and
 * read back in the list of AllTraceCommentFragment inside TraceDetailActivity. Another user's
 * comment is reported with a reason, and the user's own comment is deleted, including when the
 * detail screen is destroyed before the delete completes. The Fixture helpers seed users, traces
 * and comments, and the user created last is the one acting in each test.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.comment;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardalia.bamsemi.fragment.AllTraceCommentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TraceCommentTest {

    /** Intent extras as TraceDetailActivity puts them for both screens. */
    private static Intent intent(Class<?> screen, String traceKey, String userUid) {
        // Both screens read the trace key and the trace owner's uid from these extras. The viewer
        // is never passed; it is whoever is signed in.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("traceKey", traceKey);
        i.putExtra("userUid", userUid);
        return i;
    }

    /** The comment list of the detail of that trace. */
    private static RecyclerView comments(String traceKey, String userUid) {
        TraceDetailActivity detail = Robolectric.buildActivity(TraceDetailActivity.class,
                intent(TraceDetailActivity.class, traceKey, userUid)).setup().get();
        idle();
        // The list lives inside the fragment's view, so the fragment is looked up only after idle
        // has let the detail load.
        return Fixture.fragment(detail, AllTraceCommentFragment.class).getView()
                .findViewById(R.id.fragment_trace_comment_recycler_view);
    }

    /** The row of the list whose comment has that body. */
    private static View row(RecyclerView list, String body) {
        return Fixture.row(list, R.id.fragment_trace_comment_item_body, body);
    }

    /**
     * Searches depth first and returns the first EditText found, or null if there is none. It is
     * used to reach the reason field of the report dialog without knowing its id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void writtenCommentShowsInTheDetailAndAnEmptyOneWritesNothing() {
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "walk", "publicSee", 0, System.currentTimeMillis());
        String me = user("me@example.com", "me");

        TraceCommentActivity write = Robolectric.buildActivity(TraceCommentActivity.class,
                intent(TraceCommentActivity.class, key, bob)).setup().get();
        EditText body = write.findViewById(R.id.activity_trace_comment_body);
        // A body of spaces only counts as empty: a toast is shown, nothing is stored and the
        // screen stays open.
        body.setText("   ");
        write.findViewById(R.id.activity_trace_comment_submit_button).performClick();
        idle();
        assertEquals(write.getString(R.string.trace_comment_empty), ShadowToast.getTextOfLatestToast());
        // The whole TraceComment root must still be absent, not just this trace's node.
        assertNull(value("TraceComment"));
        assertFalse(write.isFinishing());

        body.setText("Lovely view");
        write.findViewById(R.id.activity_trace_comment_submit_button).performClick();
        idle();
        // Comments sit under TraceComment, then the trace key, then a generated key. Exactly one
        // child means the click stored one comment.
        Map<?, ?> written = (Map<?, ?>) value("TraceComment/" + key);
        assertEquals(1, written.size());
        Map<?, ?> comment = (Map<?, ?>) written.values().iterator().next();
        assertEquals("Lovely view", comment.get("body"));
        assertEquals(me, comment.get("uid"));
        assertEquals("me", comment.get("username"));
        // A successful write finishes the screen.
        assertTrue(write.isFinishing());

        // A fresh detail screen must list the stored comment under the writer's username.
        View row = row(comments(key, bob), "Lovely view");
        assertEquals("me", ((TextView) row.findViewById(R.id.fragment_trace_comment_item_username)).getText().toString());
    }

    @Test
    public void reportsAnotherCommentWithAReason() {
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "walk", "publicSee", 0, System.currentTimeMillis());
        String bobs = comment(key, bob, "bob", "rude words");
        String me = user("me@example.com", "me");
        comment(key, me, "me", "my reply");

        RecyclerView list = comments(key, bob);
        View own = row(list, "my reply");
        // In the user's own row, report is hidden and delete is shown. In another user's row
        // below, delete is hidden.
        assertEquals(View.GONE, own.findViewById(R.id.fragment_trace_comment_item_report).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.fragment_trace_comment_item_delete_button).getVisibility());
        View other = row(list, "rude words");
        assertEquals(View.GONE, other.findViewById(R.id.fragment_trace_comment_item_delete_button).getVisibility());

        other.findViewById(R.id.fragment_trace_comment_item_report).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("insults");
        // In this dialog the report is sent by the negative button, as the stored reason below
        // shows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The reason is stored under the trace, the reported comment and the reporter's uid.
        assertEquals("insults", value("TraceCommentReport/" + key + "/" + bobs + "/" + me));
    }

    @Test
    public void deletesOwnComment() {
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "walk", "publicSee", 0, System.currentTimeMillis());
        String bobs = comment(key, bob, "bob", "first!");
        String me = user("me@example.com", "me");
        String mine = comment(key, me, "me", "oops");

        row(comments(key, bob), "oops").findViewById(R.id.fragment_trace_comment_item_delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(value("TraceComment/" + key + "/" + mine));
        // The other comment on the same trace must be left untouched.
        assertEquals("first!", value("TraceComment/" + key + "/" + bobs + "/body"));

        // Leaving the detail before the delete has completed.
        String again = comment(key, me, "me", "oops again");
        // The controller is kept so that the detail screen can be destroyed right after the delete
        // is confirmed.
        ActivityController<TraceDetailActivity> detail = Robolectric.buildActivity(TraceDetailActivity.class,
                intent(TraceDetailActivity.class, key, bob)).setup();
        idle();
        row(Fixture.fragment(detail.get(), AllTraceCommentFragment.class).getView()
                .findViewById(R.id.fragment_trace_comment_recycler_view), "oops again")
                .findViewById(R.id.fragment_trace_comment_item_delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The screen is destroyed before idle lets the delete complete, yet the node below must
        // still be gone.
        detail.pause().stop().destroy();
        idle();
        assertNull(value("TraceComment/" + key + "/" + again));
    }
}
