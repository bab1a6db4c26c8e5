/*
 * Checks ChatActivity.getTimeAgo at both sides of each boundary between its wording buckets, with
 * inputs computed from the real clock. It also checks two unusual inputs: a value in seconds and a
 * time in the future. The chat is opened with ann as the other party and me as the user created
 * last.
 */
package com.gardalia.bamsemi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoTest {
    private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE;

    private ChatActivity chat;

    @Before
    public void openChat() {
        String ann = Fixture.user("ann@example.com", "ann");
        Fixture.user("me@example.com", "me");
        Intent intent = new Intent().putExtra("userUid", ann).putExtra("userUsername", "ann");
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** The text for a time that long ago; the real clock runs on, so a lower edge is taken a second early. */
    private String ago(long millis) {
        // A lower edge is taken a second early because time passes before getTimeAgo reads the
        // clock. For example, MINUTE - SECOND must still read "just now" even if up to a second
        // goes by first.
        return chat.getTimeAgo(System.currentTimeMillis() - millis);
    }

    @Test
    public void eachBucketAtItsEdges() {
        assertEquals("just now", ago(MINUTE - SECOND));
        assertEquals("a minute ago", ago(MINUTE));
        assertEquals("a minute ago", ago(2 * MINUTE - SECOND));
        assertEquals("2 minutes ago", ago(2 * MINUTE));
        // The minute count is truncated, so 49 minutes 59 seconds reads 49, and 50 minutes already
        // reads "an hour ago".
        assertEquals("49 minutes ago", ago(50 * MINUTE - SECOND));
        assertEquals("an hour ago", ago(50 * MINUTE));
        assertEquals("an hour ago", ago(90 * MINUTE - SECOND));
        assertEquals("23 hours ago", ago(24 * HOUR - SECOND));
        assertEquals("yesterday", ago(24 * HOUR));
        assertEquals("yesterday", ago(48 * HOUR - SECOND));
        assertEquals("2 days ago", ago(48 * HOUR));
    }

    @Test
    public void secondsReadAsMillisecondsAndAFutureTimeIsJustNow() {
        long now = System.currentTimeMillis();
        // now/1000 - 10800 is a time in seconds. It reading "3 hours ago" shows that such a small
        // value is scaled by 1000 into now - 10,800,000 ms.
        assertEquals("3 hours ago", chat.getTimeAgo(now / 1000 - 3 * 3600));
        // A time ten minutes in the future falls into "just now" rather than producing a negative
        // age.
        assertEquals("just now", chat.getTimeAgo(now + 10 * MINUTE));
    }
}
