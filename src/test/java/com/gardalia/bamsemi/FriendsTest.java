/*
 * Drives the friends screens of MainActivity and SearchActivity through Robolectric, checking the
 * lists, counters and the database nodes left behind. Each test first seeds users, friendships and
 * requests through Fixture, then builds the screen and calls idle so that listener callbacks and
 * layout run before any view is read. The order of seeding matters: user signs each new account
 * in, so the account created last is the one the screens treat as the current user. The helpers
 * below write a pending request and read back what the screens show.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.column;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.user;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardalia.bamsemi.fragment.AllFriendFragment;
import com.gardalia.bamsemi.fragment.AllFriendRequestFragment;
import com.gardalia.bamsemi.fragment.AllSearchFragment;
import com.gardalia.bamsemi.model.FriendRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /** Writes both copies of a request, as ProfileActivity does when the sender asks. */
    private static void request(String from, String fromName, String to, String toName) {
        // The sender's copy is keyed sender then receiver and names the receiver, while the
        // receiver's copy is keyed the other way and names the sender, so each side can list its
        // own requests.
        Fixture.db().child("FriendRequest").child(from).child(to).setValue(new FriendRequest(to, toName, "2026.01.01, 10:00"));
        Fixture.db().child("FriendRequestReceived").child(to).child(from).setValue(new FriendRequest(from, fromName, "2026.01.01, 10:00"));
        idle();
    }

    /**
     * Reads the text a TextView under root shows, such as a counter.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static MainActivity main() {
        // setup runs the activity through create, start and resume; the idle after it lets the
        // database listeners it registered deliver before the caller reads views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void theFriendsTabListsFriendsRequestsAndMeAndSearches() {
        // me is created last, so it is the signed-in user; bob becomes a friend and cat a pending
        // requester, giving one entry in each list.
        String bob = user("bob@example.com", "bob");
        String cat = user("cat@example.com", "cat");
        String me = user("me@example.com", "me");
        Fixture.befriend(me, "me", bob, "bob");
        request(cat, "cat", me, "me");

        MainActivity main = main();
        // The three lists sit inside AllFriendFragment, which Fixture.fragment finds even when it
        // is nested.
        View tab = Fixture.fragment(main, AllFriendFragment.class).getView();
        assertEquals(Collections.singletonList("bob"),
                column(tab.findViewById(R.id.fragment_friend_recycler_view), R.id.fragment_friend_item_username));
        assertEquals(Collections.singletonList("cat"),
                column(tab.findViewById(R.id.fragment_friend_request_recycler_view), R.id.fragment_friend_request_item_username));
        // The current user shows in a list of its own, drawn with the search item layout.
        assertEquals(Collections.singletonList("me"),
                column(tab.findViewById(R.id.fragment_me_recycler_view), R.id.fragment_search_item_username));
        // This tab shows bare counts, unlike the request tab's bracketed "(2)" form.
        assertEquals("1", text(tab, R.id.fragment_friend_friend_count));
        assertEquals("1", text(tab, R.id.fragment_friend_request_request_count));
        // A friend whose profile has lost its status and picture stays listed.
        Fixture.db().child("User").child(bob).child("status").removeValue();
        // Both removals happen while the screen is open, so the empty status text expected below
        // must come from a live update of bob's row, not from a first load.
        Fixture.db().child("User").child(bob).child("thumbImage").removeValue();
        idle();
        assertEquals(Collections.singletonList(""),
                column(tab.findViewById(R.id.fragment_friend_recycler_view), R.id.fragment_friend_item_status));

        ((EditText) tab.findViewById(R.id.fragment_friend_search_input)).setText("cat");
        // The search button only hands the typed text to SearchActivity in the "input" extra; the
        // lookup itself is tested in searchFindsTheExactUsernameOnly.
        tab.findViewById(R.id.fragment_friend_search_button).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("cat", search.getStringExtra("input"));
    }

    @Test
    public void acceptsOneRequestAndDeclinesAnother() {
        // Two senders point at me, so the counter starts at "(2)" and should fall by one for each
        // handled request.
        String bob = user("bob@example.com", "bob");
        String cat = user("cat@example.com", "cat");
        String me = user("me@example.com", "me");
        request(bob, "bob", me, "me");
        request(cat, "cat", me, "me");

        View tab = Fixture.fragment(main(), AllFriendRequestFragment.class).getView();
        ViewGroup list = tab.findViewById(R.id.fragment_friend_request_recycler_view);
        assertEquals("(2)", text(tab, R.id.fragment_friend_request_request_count));
        // Rows are found by their username text, so the test does not depend on the order in which
        // the adapter shows them.
        row(list, "bob").findViewById(R.id.fragment_friend_request_item_accept_button).performClick();
        idle();
        // Accepting writes the friendship under both users and deletes both request copies; value
        // returns null for a deleted path.
        assertEquals("bob", ((Map<?, ?>) value("Friend/" + me + "/" + bob)).get("username"));
        assertEquals("me", ((Map<?, ?>) value("Friend/" + bob + "/" + me)).get("username"));
        assertNull(value("FriendRequest/" + bob + "/" + me));
        assertNull(value("FriendRequestReceived/" + me + "/" + bob));

        row(list, "cat").findViewById(R.id.fragment_friend_request_item_deny_button).performClick();
        idle();
        // Declining writes no friendship at all. The whole FriendRequestReceived/me node is null
        // because bob's copy was already removed by the accept above.
        assertNull(value("Friend/" + me + "/" + cat));
        assertNull(value("Friend/" + cat));
        assertNull(value("FriendRequest/" + cat + "/" + me));
        assertNull(value("FriendRequestReceived/" + me));
        // The counter reaching "(0)" shows that the tab follows removals, not only additions.
        assertEquals("(0)", text(tab, R.id.fragment_friend_request_request_count));
    }

    /**
     * Request rows are matched by their username view.
     */
    private static View row(ViewGroup list, String username) {
        return Fixture.row(list, R.id.fragment_friend_request_item_username, username);
    }

    @Test
    public void searchFindsTheExactUsernameOnly() {
        // me, made last, is the signed-in user who searches for someone else.
        user("bob@example.com", "bob");
        user("me@example.com", "me");

        // The query arrives only through the "input" extra, as the friends tab sends it.
        SearchActivity found = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("input", "bob")).setup().get();
        idle();
        View view = Fixture.fragment(found, AllSearchFragment.class).getView();
        assertEquals(Collections.singletonList("bob"),
                column(view.findViewById(R.id.fragment_search_recycler_view), R.id.fragment_search_item_username));
        assertEquals(View.GONE, view.findViewById(R.id.fragment_search_no_result).getVisibility());

        // A prefix of an existing username must return no rows, so matching is on the whole
        // username.
        SearchActivity none = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("input", "bo")).setup().get();
        idle();
        view = Fixture.fragment(none, AllSearchFragment.class).getView();
        // An empty result is checked through the adapter count, because column would simply return
        // an empty list; the no-result view is expected to turn visible instead.
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.fragment_search_recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fragment_search_no_result).getVisibility());
    }
}
