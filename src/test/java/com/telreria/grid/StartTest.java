/*
 * Drives LoginActivity's sign-up, sign-in and forgot-password buttons against a fresh GridServer
 * per test that starts with no users. It checks what is kept locally: the current user in
 * UserPreference, contacts in GridDBHelper, the home grid on GridApplication and the
 * Utility.isAlreadyLoggedIn flag. submit fills the form and waits until the activity finishes or a
 * toast appears, the two ways an answer is handled. assertOpensHome then checks that the finish
 * led to HomeActivity.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.activity.LoginActivity;
import com.telreria.grid.application.GridApplication;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Contact;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.GridServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final GridApplication app = (GridApplication) RuntimeEnvironment.getApplication();
    private GridServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the form and presses the button; returns once the answer is handled. */
    private static void submit(LoginActivity form, int button, String mobile, String password, String first) {
        ((TextView) form.findViewById(R.id.login_edt_mobile)).setText(mobile);
        ((TextView) form.findViewById(R.id.login_edt_password)).setText(password);
        ((TextView) form.findViewById(R.id.login_edt_firstName)).setText(first);
        // Clearing the last toast first stops a toast from an earlier submit from ending this wait
        // early.
        ShadowToast.reset();
        form.findViewById(button).performClick();
        Host.until(() -> form.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    private static void assertOpensHome(Activity form) {
        assertTrue(form.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpThenSignInOpensHomeAndStoresTheUser() {
        LoginActivity form = launch();
        // The server strips spaces from the mobile, so "41 79 555" is stored as "4179555", the
        // number the later sign-in uses.
        submit(form, R.id.login_btn_signUp, "41 79 555", "secret", "Ann");
        assertOpensHome(form);
        String id = UserPreference.getCurrentUser(app).getUserId();
        assertEquals("4179555", server.user(id).get("mobile_num"));

        // Clearing the stored user makes LoginActivity show the form again instead of going
        // straight to Home.
        UserPreference.clearCurrentUser(app);
        form = launch();
        submit(form, R.id.login_btn_signIn, "4179555", "secret", "");
        assertOpensHome(form);
        // The server issues a new access token on each sign-in, so a match shows the app stored
        // the sign-in's answer and not the token from sign-up.
        assertEquals(server.user(id).get("access_token"), UserPreference.getCurrentUser(app).getAccess_token());
    }

    @Test
    public void wrongPasswordShowsTheServersTextAndStays() {
        server.addUser("100", "pw", "Ann", "Lee");
        LoginActivity form = launch();
        submit(form, R.id.login_btn_signIn, "100", "wrong", "");
        // The toast shows the server's failure text unchanged, and the form stays open with no
        // user stored.
        assertEquals("Invalid mobile number or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(UserPreference.getCurrentUser(app));
    }

    @Test
    public void signingInAsAnotherUserClearsTheStoredContacts() {
        server.addUser("100", "pw", "Ann", "Lee");
        server.addUser("200", "pw", "Bob", "Ray");
        submit(launch(), R.id.login_btn_signIn, "100", "pw", "");
        GridDBHelper db = new GridDBHelper(app);
        // One contact is stored while 100 is signed in. The count stays at one when 100 signs in
        // again and drops to zero when 200 does.
        db.insertContact(new Contact("9", "Cy", "Lo", "300", "no", ""));
        UserPreference.clearCurrentUser(app);
        submit(launch(), R.id.login_btn_signIn, "100", "pw", "");
        assertEquals(1, db.numberOfRows());
        UserPreference.clearCurrentUser(app);
        submit(launch(), R.id.login_btn_signIn, "200", "pw", "");
        assertEquals(0, db.numberOfRows());
    }

    @Test
    public void forgotPasswordShowsTheServersText() {
        server.addUser("100", "pw", "Ann", "Lee");
        // Only the mobile is needed here. Each server text is shown as a toast: one for a known
        // number, and one for 999, which no user has.
        submit(launch(), R.id.login_btn_forgotPassword, "100", "", "");
        assertEquals("Your password has been sent to your mobile number by SMS.", ShadowToast.getTextOfLatestToast());
        submit(launch(), R.id.login_btn_forgotPassword, "999", "", "");
        assertEquals("No account is registered with this mobile number.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoredUserGoesStraightToHome() {
        // With a user already signed in through Host.signIn, launching LoginActivity must finish
        // at once and open Home.
        Host.signIn(server, server.addUser("100", "pw", "Ann", "Lee"));
        LoginActivity start = launch();
        assertOpensHome(start);
        assertTrue(Utility.isAlreadyLoggedIn);
    }

    @Test
    public void signOutClearsTheUserAndGridsAndShowsTheForm() {
        Host.signIn(server, server.addUser("100", "pw", "Ann", "Lee"));
        app.setHomeGrid("2222-2222");
        app.setHomeGridTitle("Flat");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idle();
        // Sign-out must clear the stored user and the home grid, reset the title to an empty
        // string rather than null, clear the flag and start LoginActivity. That activity's form
        // must then build with its sign-in button.
        shadowOf(home).clickMenuItem(R.id.item_home_signOut);
        assertNull(UserPreference.getCurrentUser(app));
        assertNull(app.getHomeGrid());
        assertEquals("", app.getHomeGridTitle());
        assertFalse(Utility.isAlreadyLoggedIn);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, next).setup().get().findViewById(R.id.login_btn_signIn));
    }
}
