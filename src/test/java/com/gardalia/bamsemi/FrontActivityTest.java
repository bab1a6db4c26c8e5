/*
 * Runs FrontActivity's register and sign-in buttons and checks what each one leaves behind: the
 * current user, the User and UserByUsername nodes, toasts and the next activity started. open
 * asserts that the intro screen is launched on creation. That call also consumes the intro intent,
 * so later getNextStartedActivity calls see only what the buttons start.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.gardalia.bamsemi.authentication.FrontActivity;
import com.gardalia.bamsemi.intro.IntroActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {

    private FrontActivity open() {
        FrontActivity activity = Robolectric.buildActivity(FrontActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity;
    }

    /**
     * All three fields are set every time, so an empty string clears whatever an earlier fill
     * left.
     */
    private void fill(FrontActivity activity, String email, String password, String username) {
        ((EditText) activity.findViewById(R.id.activity_front_email)).setText(email);
        ((EditText) activity.findViewById(R.id.activity_front_password)).setText(password);
        ((EditText) activity.findViewById(R.id.activity_front_username)).setText(username);
    }

    @Test
    public void registersThenSignsIn() {
        FrontActivity front = open();
        // An empty username is refused before any account is made: the toast is shown, and neither
        // a current user nor a User node exists.
        fill(front, "ann@example.com", "pw1234", "");
        front.findViewById(R.id.activity_front_register_button).performClick();
        idle();
        assertEquals(front.getString(R.string.front_fill_register), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(value("User"));

        fill(front, "ann@example.com", "pw1234", "ann");
        front.findViewById(R.id.activity_front_register_button).performClick();
        idle();

        // Registering signs the new account in, so its uid is the key under which the User and
        // UserByUsername nodes are checked.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("ann", value("User/" + uid + "/username"));
        assertEquals("default_thumb_image", value("User/" + uid + "/thumbImage"));
        assertEquals(uid, value("UserByUsername/ann"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(front).getNextStartedActivity().getComponent().getClassName());
        assertTrue(front.isFinishing());

        // Signing out before reopening makes the second FrontActivity start with no current user,
        // as on first launch.
        FirebaseAuth.getInstance().signOut();
        FrontActivity again = open();
        // A wrong password leaves no current user, keeps the screen open and starts nothing.
        fill(again, "ann@example.com", "wrong", "");
        again.findViewById(R.id.activity_front_sign_in_button).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());

        // The same password as at registration signs back in to the same uid and moves on to
        // MainActivity.
        fill(again, "ann@example.com", "pw1234", "");
        again.findViewById(R.id.activity_front_sign_in_button).performClick();
        idle();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
