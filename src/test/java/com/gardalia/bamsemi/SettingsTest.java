/*
 * Robolectric tests of the settings screen, InfoActivity. They check that each policy row starts
 * its own page and that the page's WebView loads a named HTML file. They also check that a Korean
 * default locale hides two of those rows, that logout is offered to some accounts and signs out,
 * that deregistering clears the user's database nodes and deletes the account, and that the intro
 * finishes on its done button. Some tests change the JVM-wide default locale, so each test ends by
 * restoring the value captured when its instance was built.
 */
package com.gardalia.bamsemi;

import static com.gardalia.bamsemi.Fixture.idle;
import static com.gardalia.bamsemi.Fixture.user;
import static com.gardalia.bamsemi.Fixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardalia.bamsemi.authentication.FrontActivity;
import com.gardalia.bamsemi.intro.IntroActivity;
import com.gardalia.bamsemi.model.Local;
import com.gardalia.bamsemi.policy.EarningsDisclaimerActivity;
import com.gardalia.bamsemi.policy.PrivacyPolicyActivity;
import com.gardalia.bamsemi.policy.TermsOfServiceActivity;
import com.gardalia.bamsemi.policy.TermsOfUseActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a fresh instance for every test, so this holds the default locale as it was
     * before that test's body ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Without this, the Korean default set in one test would still be in force for every later
        // test in the same JVM.
        Locale.setDefault(locale);
    }

    private static InfoActivity info() {
        // setup() runs the activity through create, start and resume, so its views are inflated
        // and its listeners are set by the time it is returned.
        return Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    /** Clicks the row, opens the page it starts and returns the URL the page's WebView loaded. */
    private static String page(InfoActivity info, int row, Class<? extends Activity> page, int webView) {
        info.findViewById(row).performClick();
        // getNextStartedActivity removes the intent it returns, so each call of page sees only the
        // intent produced by its own click.
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The page is built from the very intent the row started, so it receives exactly the
        // extras the row put in.
        Activity opened = Robolectric.buildActivity(page, intent).setup().get();
        return shadowOf((WebView) opened.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void eachPolicyRowOpensItsPageAndAKoreanLocaleHidesTwo() {
        user("me@example.com", "me");
        InfoActivity info = info();
        assertTrue(page(info, R.id.activity_info_privacy_policy_layout, PrivacyPolicyActivity.class,
                R.id.activity_privacy_policy_webview).endsWith("/privacy_policy.html"));
        assertTrue(page(info, R.id.activity_info_terms_of_service_layout, TermsOfServiceActivity.class,
                R.id.activity_terms_of_service_webview).endsWith("/terms_of_service.html"));
        assertTrue(page(info, R.id.activity_info_terms_of_use_layout, TermsOfUseActivity.class,
                R.id.activity_terms_of_use_webview).endsWith("/terms_of_use.html"));
        assertTrue(page(info, R.id.activity_info_earnings_disclaimer_layout, EarningsDisclaimerActivity.class,
                R.id.activity_earnings_disclaimer_webview).endsWith("/earnings_disclaimer.html"));

        // Only activities created after this line see the Korean locale, which is why a new
        // InfoActivity is built instead of reusing the first one.
        Locale.setDefault(Locale.KOREAN);
        InfoActivity korean = info();
        assertEquals(View.GONE, korean.findViewById(R.id.activity_info_terms_of_service_layout).getVisibility());
        assertEquals(View.GONE, korean.findViewById(R.id.activity_info_earnings_disclaimer_layout).getVisibility());
        assertEquals(View.VISIBLE, korean.findViewById(R.id.activity_info_privacy_policy_layout).getVisibility());
        assertEquals(View.VISIBLE, korean.findViewById(R.id.activity_info_terms_of_use_layout).getVisibility());
    }

    @Test
    public void logoutIsOfferedOnlyToTheFixedAccountsAndSignsOut() {
        user("me@example.com", "me");
        assertEquals(View.GONE, info().findViewById(R.id.activity_info_logout).getVisibility());

        user("a@a.com", "a");
        // The settings screen is opened through main's own button and intent, so InfoActivity is
        // started the way it is on a device, with main behind it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.activity_main_settings_button).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Main is paused and stopped, as it would be while covered. It is brought back with
        // restart, start and resume once logout is done.
        main.pause().stop();
        View logout = info.findViewById(R.id.activity_info_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logout has to clear the signed-in user and finish the settings screen as well.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(info.isFinishing());

        // The main screen it returns to hands over to the front screen.
        main.restart().start().resume();
        // When main comes back with no signed-in user, it starts FrontActivity and finishes
        // itself.
        assertEquals(FrontActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void deregisterRemovesTheUsersNodesMarksItAndDeletesTheAccount() {
        String me = user("me@example.com", "me");
        // The Visibility and Local nodes are seeded under the uid so that the test can prove
        // deregistering removes them.
        Fixture.db().child("Visibility").child(me).setValue(true);
        Fixture.db().child("Local").child(me).setValue(new Local(me, "me", "here", 37.5, 127.0));
        idle();

        InfoActivity info = info();
        info.findViewById(R.id.activity_info_deregister_layout).performClick();
        // Deregistering only starts once the dialog is confirmed with its positive button. The
        // idle call after it lets the asynchronous work settle before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(value("Visibility/" + me));
        assertNull(value("UserByUsername/me"));
        assertNull(value("Local/" + me));
        // The Deregister entry is set to true and kept, unlike the other nodes, which are removed.
        assertEquals(true, value("Deregister/" + me));
        assertEquals(FrontActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // A fresh sign-in attempt with the same address leaves no current user, which shows the
        // account was deleted and not merely signed out.
        Fixture.signIn("me@example.com");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void theIntroShowsItsSlideAndDoneFinishesIt() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        // The title is read after idle, so the slide has been built before its text is compared
        // with the string resource.
        assertEquals(intro.getString(R.string.intro_title),
                ((TextView) intro.findViewById(R.id.title)).getText().toString());
        assertFalse(intro.isFinishing());
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
    }
}
