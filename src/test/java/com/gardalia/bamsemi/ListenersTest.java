/*
 * Checks that every screen reading the database removes all its listeners once destroyed, counting
 * them through Fixture.listeners. The setup writes data for each screen opened: a public and a
 * friends-only trace, a friendship, a comment, a chat entry and its last message. With that data,
 * each screen has something to load and registers listeners before it is closed.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.db;
import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.listeners;
import static com.gardalia.bamsemi.Fixture.trace;
import static com.gardalia.bamsemi.Fixture.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {

    /** Opens the screen, which listens to the database, closes it, and finds nothing left listening. */
    private static void openAndClose(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        // The screen must register at least one listener, or the zero count after destroy would
        // prove nothing; the simple class name labels whichever screen fails.
        assertTrue(screen.getSimpleName(), listeners() > 0);
        // Steps the lifecycle in order down to destroy; the idle after it lets any removal posted
        // to the main Looper finish before counting.
        controller.pause().stop().destroy();
        idle();
        assertEquals(screen.getSimpleName(), 0, listeners());
    }

    @Test
    public void everyScreenStopsListeningWhenClosed() {
        long now = System.currentTimeMillis();
        String bob = user("bob@example.com", "bob");
        String key = trace(bob, "bob", "walk", "publicSee", 0, now);
        trace(bob, "bob", "pals", "friendsOnly", 0, now);
        // me is created after bob's traces, so every screen below is opened signed in as me,
        // viewing bob's data.
        String me = user("me@example.com", "me");
        Fixture.befriend(me, "me", bob, "bob");
        Fixture.comment(key, bob, "bob", "nice");
        db().child("Chat").child(me).child(bob).child("uid").setValue(bob);
        db().child("Chat").child(me).child(bob).child("username").setValue("bob");
        db().child("LastMessage").child(bob).child(me).child("lastMessage").setValue("hi");
        db().child("LastMessage").child(bob).child(me).child("lastTime").setValue(now);
        idle();

        openAndClose(MainActivity.class, new Intent());
        openAndClose(TraceDetailActivity.class, new Intent().putExtra("title", "walk").putExtra("traceKey", key)
                .putExtra("userUid", bob));
        openAndClose(ProfileActivity.class, new Intent().putExtra("userUid", bob));
        openAndClose(TraceOnMapActivity.class, new Intent().putExtra("userUid", bob).putExtra("latitude", "37.5")
                .putExtra("longitude", "127.0"));
        openAndClose(ChatActivity.class, new Intent().putExtra("userUid", bob).putExtra("userUsername", "bob"));
        openAndClose(SearchActivity.class, new Intent().putExtra("input", "bob"));
    }
}
