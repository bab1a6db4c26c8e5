package com.gardalia.bamsemi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalia.bamsemi.model.Friend;
import com.gardalia.bamsemi.model.Trace;
import com.gardalia.bamsemi.model.TraceComment;
import com.gardalia.bamsemi.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared by the tests: signs users in through the auth stand-in, writes data through the database
 * stand-in as another client would, and reads what the screens show.
 */
final class Fixture {
    /**
     * Every account shares this password, so signIn needs only the email; user() also stores it in
     * the User node.
     */
    static final String PASSWORD = "secret1";

    private Fixture() {
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Runs what is due on the main Looper, frames included, until nothing is left. */
    static void idle() {
        // Five rounds of 20 ms, 100 ms in all, so work posted while earlier work runs also gets
        // its turn before the test reads anything.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The value at a path ("User/uid/username"), read as any client would: a String, Long, Map, or null. */
    static Object value(String path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals. It stays null if the read is cancelled or has not arrived by the end of idle().
        final Object[] value = new Object[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The answer arrives through the main Looper, so without idling here value[0] can still be
        // null when returned.
        idle();
        return value[0];
    }

    /** How many listeners the app keeps on the database now, counted in the stand-in. */
    static int listeners() {
        try {
            Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            return ((List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers an account, which signs it in, with the User nodes that FrontActivity writes. */
    static String user(String email, String username) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        // Registering signs the new account in, so the last user() call decides who is signed in.
        // The tests register "me" last for that reason.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db().child("User").child(uid).setValue(new User(uid, email, PASSWORD, username, "2026.01.01, 10:00", "",
                "default_profile_image", "default_thumb_image", ""));
        // This maps the username to the uid; a second account with the same username overwrites
        // the first mapping.
        db().child("UserByUsername").child(username).setValue(uid);
        idle();
        return uid;
    }

    static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        idle();
    }

    static void befriend(String uid, String username, String otherUid, String otherUsername) {
        // Friendship is written in both directions, each copy named by the other party. Writing
        // only one side would leave it one-sided.
        db().child("Friend").child(uid).child(otherUid).setValue(new Friend(otherUid, otherUsername, "2026.01.01, 10:00"));
        db().child("Friend").child(otherUid).child(uid).setValue(new Friend(uid, username, "2026.01.01, 10:00"));
        idle();
    }

    /** Posts a trace where the lists read it: Trace/uid, AllTrace and, when public, AllPublicTrace. */
    static String trace(String uid, String username, String title, String seeLimit, long likeCount, long time) {
        // The key comes from an AllTrace push and is reused for every copy, so Trace/uid, AllTrace
        // and AllPublicTrace all share it.
        String key = db().child("AllTrace").push().getKey();
        HashMap<String, Object> timeStamp = new HashMap<>();
        // Callers pass small times such as 1, 2 and 3 to fix the order in which traces are listed.
        timeStamp.put("timeStamp", time);
        Trace trace = new Trace(uid, username, title, title + " described", "none", "none", "2026.01.01, 10:00",
                37.5, 127.0, key, timeStamp, likeCount, seeLimit);
        db().child("Trace").child(uid).child(key).setValue(trace);
        db().child("AllTrace").child(key).setValue(trace);
        // Only the exact string "publicSee" reaches AllPublicTrace. "onlyMe" and "friendsOnly" go
        // only to Trace and AllTrace, and a null seeLimit throws.
        if (seeLimit.equals("publicSee")) {
            db().child("AllPublicTrace").child(key).setValue(trace);
        }
        idle();
        return key;
    }

    /** Writes a comment on a trace where TraceCommentActivity writes it, timed now; its key. */
    static String comment(String traceKey, String uid, String username, String body) {
        HashMap<String, Object> timeStamp = new HashMap<>();
        timeStamp.put("timeStamp", System.currentTimeMillis());
        String key = db().child("TraceComment").child(traceKey).push().getKey();
        db().child("TraceComment").child(traceKey).child(key).setValue(
                new TraceComment(uid, username, body, "2026.01.01, 10:00", timeStamp));
        idle();
        return key;
    }

    /** The fragment of that class anywhere in the activity, nested ones included. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Searches depth first and returns the first match, parent before its children. Returns null
     * when nothing matches.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T found = find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a list whose view with that id shows that text. */
    static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row must hold a TextView with that id, or this throws before the
            // AssertionError below.
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of the view with that id in each row of a list, in the order shown. */
    static List<String> column(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Child index need not match the order on screen, so rows are sorted by vertical position.
        // Rows at equal height keep their child order.
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        for (View row : rows) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
