/*
 * Covers ProfileActivity, PostStatusActivity and the photo path from TraceDetailActivity to
 * PhotoActivity. Traces and users are seeded through Fixture, each screen is built with
 * Robolectric and idled, and results are read from views, started intents and database values. Who
 * is signed in decides what a profile allows, so the tests create the viewer after the owner's
 * data and befriend the two midway when a rule depends on friendship. TemporaryFolder supplies a
 * real PNG file for the photo test and deletes it afterwards.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ProfileActivity profile(String userUid) {
        // The viewed user comes only from the "userUid" extra; whether it matches the signed-in
        // user decides what the screen offers.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userUid", userUid)).setup().get();
        idle();
        return activity;
    }

    /** Clicks the trace list's row at that adapter position (traces in the order posted); the started activity's class or null. */
    private static String click(ProfileActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.fragment_trace_recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // getNextStartedActivity also removes the intent it returns, so each click sees only what
        // that click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void onlyMeAndFriendsOnlyTracesOpenOnlyForThoseAllowed() {
        String bob = user("bob@example.com", "bob");
        // bob, still signed in, may open his own onlyMe trace.
        trace(bob, "bob", "secret", "onlyMe", 0, 1);
        String friendsKey = trace(bob, "bob", "friends", "friendsOnly", 0, 2);
        assertEquals(TraceDetailActivity.class.getName(), click(profile(bob), 0));

        // me is now signed in and is not a friend, so neither trace opens and no view is recorded
        // under TraceViews.
        String me = user("me@example.com", "me");
        ProfileActivity activity = profile(bob);
        assertNull(click(activity, 0));
        assertNull(click(activity, 1));
        assertNull(value("TraceViews/" + friendsKey));

        // Befriending while the same screen stays open checks that the friends-only row follows
        // the live friendship. onlyMe stays closed, and opening friends records me as a viewer.
        Fixture.befriend(me, "me", bob, "bob");
        assertNull(click(activity, 0));
        assertEquals(TraceDetailActivity.class.getName(), click(activity, 1));
        assertEquals(true, value("TraceViews/" + friendsKey + "/" + me));
    }

    @Test
    public void postsAStatus() {
        String me = user("me@example.com", "me");
        // The status is written for whoever is signed in, here me, and the screen finishes after
        // submitting.
        Activity activity = Robolectric.buildActivity(PostStatusActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activity_post_status_body)).setText("walking");
        activity.findViewById(R.id.activity_post_status_submit_button).performClick();
        idle();
        assertEquals("walking", value("User/" + me + "/status"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsAFriendRequestFromAnotherUsersProfileOnly() {
        String bob = user("bob@example.com", "bob");
        String cat = user("cat@example.com", "cat");
        String me = user("me@example.com", "me");
        // cat is already a friend and bob is not, which gives one profile of each kind besides
        // me's own.
        Fixture.befriend(me, "me", cat, "cat");

        ProfileActivity own = profile(me);
        assertEquals("me", ((TextView) own.findViewById(R.id.activity_profile_username)).getText().toString());
        // The add button is hidden both on one's own profile and on a friend's.
        assertEquals(View.GONE, own.findViewById(R.id.activity_profile_add_friend_button).getVisibility());
        ProfileActivity friend = profile(cat);
        assertEquals("cat", ((TextView) friend.findViewById(R.id.activity_profile_username)).getText().toString());
        assertEquals(View.GONE, friend.findViewById(R.id.activity_profile_add_friend_button).getVisibility());

        ProfileActivity other = profile(bob);
        View add = other.findViewById(R.id.activity_profile_add_friend_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        // The request stores two copies, each naming the other side by uid and username, and the
        // button hides once the request is sent.
        add.performClick();
        idle();
        assertEquals("bob", ((Map<?, ?>) value("FriendRequest/" + me + "/" + bob)).get("username"));
        assertEquals(bob, ((Map<?, ?>) value("FriendRequest/" + me + "/" + bob)).get("uid"));
        assertEquals("me", ((Map<?, ?>) value("FriendRequestReceived/" + bob + "/" + me)).get("username"));
        assertEquals(me, ((Map<?, ?>) value("FriendRequestReceived/" + bob + "/" + me)).get("uid"));
        assertEquals(View.GONE, add.getVisibility());
    }

    @Test
    public void theDetailsPhotoOpensFullSize() throws Exception {
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "view", "publicSee", 0, 1);
        File png = folder.newFile("photo.png");
        // A 3 by 2 image gives a known width that the decoded bitmap can be checked against.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // The photo URI is set on the owner's Trace node only; the detail screen is expected to
        // pass it on in the "photo" extra.
        Fixture.db().child("Trace").child(bob).child(key).child("photo").setValue(Uri.fromFile(png).toString());
        user("me@example.com", "me");

        Intent intent = new Intent().putExtra("title", "view").putExtra("traceKey", key).putExtra("userUid", bob);
        TraceDetailActivity detail = Robolectric.buildActivity(TraceDetailActivity.class, intent).setup().get();
        idle();
        detail.findViewById(R.id.activity_trace_detail_photo).performClick();
        idle();
        Intent photo = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(Uri.fromFile(png).toString(), photo.getStringExtra("photo"));

        // The intent the detail screen started is reused, so PhotoActivity gets the same extra.
        ImageView image = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get()
                .findViewById(R.id.activity_photo_image);
        // Picasso decodes on its own threads and hands the image over on the main Looper.
        for (int i = 0; i < 300 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            // Sleeping gives the loader threads time to work, and idle then delivers what they
            // posted; up to 300 rounds of 10 ms are tried before the check below fails.
            Thread.sleep(10);
            idle();
        }
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // A width of 3 shows that the file was decoded at its full size.
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The latest dialog shown is expected to have closed once the image is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
