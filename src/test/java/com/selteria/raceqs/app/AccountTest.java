/*
 * Robolectric tests of the account flow against the TrackerServer stub returned by useServer:
 * registering, logging in by password or Facebook, the account screen's login and logout button,
 * and the daily offer to log in. Each test drives activities with the base class's type and click
 * helpers and uses waitFor while requests run asynchronously. It then checks what the stub
 * recorded and what App.state now holds, such as userId, login, userName and facebookUserId.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.AccountActivity_;
import com.selteria.raceqs.app.activities.LoginActivity_;
import com.selteria.raceqs.app.activities.RegisterActivity_;
import com.selteria.raceqs.stubs.TrackerServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends RaceQsTestBase {

    /**
     * A fake Facebook user whose names are fixed at Ann and Sailor, which is why the stored user
     * name is checked as "Ann Sailor". Only the "email" property answers; any other property is
     * null.
     */
    static GraphUser facebookUser(final String id, final String email) {
        return new GraphUser() {
            public String getId() { return id; }
            public String getFirstName() { return "Ann"; }
            public String getLastName() { return "Sailor"; }
            public Object getProperty(String name) { return "email".equals(name) ? email : null; }
        };
    }

    static void goOffline() {
        // Clearing the active network makes the device look offline for the rest of the test.
        shadowOf((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Builds a fresh register screen, fills its three fields and presses Register. Any request it
     * sends runs asynchronously, so callers wait on the returned activity or on a toast.
     */
    static RegisterActivity_ register(String name, String email, String password) {
        RegisterActivity_ activity = Robolectric.buildActivity(RegisterActivity_.class).setup().get();
        type(activity, R.id.editName, name);
        type(activity, R.id.editEmail, email);
        type(activity, R.id.editPassword, password);
        click(activity, R.id.btnRegister);
        return activity;
    }

    @Test
    public void registerMakesUserAndKeepsIt() throws Exception {
        for (String url : new String[] { App.state.CREATE_USER_URL().get(), App.state.CHECK_USER_URL().get() })
            assertTrue(url, url.startsWith("https://")); // the settings' own servers, before the test's
        TrackerServer server = useServer();
        final RegisterActivity_ activity = register("Ann", "ann@boats.test", "secret");
        // The request is asynchronous, so the test waits until the screen closes itself before
        // reading results.
        waitFor(() -> activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.findUser("ann@boats.test").id, (int) App.state.userId().get());
        assertEquals("ann@boats.test", App.state.login().get());
        assertEquals("Ann", App.state.userName().get());
    }

    @Test
    public void registerChecksItsFieldsBeforeSending() throws Exception {
        TrackerServer server = useServer();
        // Counted first, to prove that none of the three invalid forms reaches the server.
        int requests = server.requests.size();
        register("", "bob@boats.test", "secret");
        assertEquals(App.context.getString(R.string.message_user_name_is_empty), ShadowToast.getTextOfLatestToast());
        register("Bob", "bob-at-boats", "secret");
        assertEquals(App.context.getString(R.string.message_email_incorrect), ShadowToast.getTextOfLatestToast());
        register("Bob", "bob@boats.test", "");
        assertEquals(App.context.getString(R.string.message_password_incorrect), ShadowToast.getTextOfLatestToast());
        // Gives any request sent by mistake time to arrive before the count is compared.
        Thread.sleep(200);
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void registerWithTakenEmailShowsServersMessage() throws Exception {
        useServer().newUser("Cid", "cid@boats.test", "pw");
        final RegisterActivity_ activity = register("Cid", "cid@boats.test", "other");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The server's own message is shown word for word, the screen stays open and no user id is
        // stored.
        assertEquals("E-mail cid@boats.test is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, (int) App.state.userId().get());
    }

    @Test
    public void loginChecksPasswordAndSkipCancels() throws Exception {
        int id = useServer().newUser("Dee", "dee@boats.test", "right").id;

        // A wrong password must leave login empty and userId at 0; only the right password
        // afterwards stores the server's id and e-mail.
        final LoginActivity_ wrong = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        type(wrong, R.id.editEmail, "dee@boats.test");
        type(wrong, R.id.editPassword, "wrong");
        click(wrong, R.id.btnLogin);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("", App.state.login().get());
        assertEquals(0, (int) App.state.userId().get());

        final LoginActivity_ right = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        type(right, R.id.editEmail, "dee@boats.test");
        type(right, R.id.editPassword, "right");
        click(right, R.id.btnLogin);
        waitFor(() -> right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        assertEquals(id, (int) App.state.userId().get());
        assertEquals("dee@boats.test", App.state.login().get());

        LoginActivity_ skip = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // Skip finishes at once with RESULT_CANCELED and the "skiped" extra, spelled as the screen
        // sets it, so no waitFor is needed here.
        click(skip, R.id.tvSkipLogin);
        assertTrue(skip.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skip).getResultCode());
        assertTrue(shadowOf(skip).getResultIntent().getBooleanExtra("skiped", false));
    }

    @Test
    public void facebookWithoutAccountSaysSo() throws Exception {
        useServer();
        RegisterActivity_ activity = Robolectric.buildActivity(RegisterActivity_.class).setup().get();
        // No Session is signed in here; the test expects the internet-disabled message, and still
        // no active session after the click.
        click(activity, R.id.btnFacebook);
        assertEquals(App.context.getString(R.string.message_internet_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(Session.getActiveSession());
    }

    @Test
    public void facebookRegisterAndLoginKeepFacebookId() throws Exception {
        final TrackerServer server = useServer();
        Session.signIn(facebookUser("fb-17", "eve@boats.test"));
        final RegisterActivity_ reg = Robolectric.buildActivity(RegisterActivity_.class).setup().get();
        click(reg, R.id.btnFacebook);
        // Waits for the server record's facebookId as well as the screen closing, since the two
        // need not happen together.
        waitFor(() -> reg.isFinishing() && server.findUser("eve@boats.test").facebookId != null);
        assertEquals(server.findUser("eve@boats.test").id, (int) App.state.userId().get());
        assertEquals("fb-17", App.state.facebookUserId().get());
        assertEquals("Ann Sailor", App.state.userName().get());

        // Clears the local ids so the Facebook login below has to get them back from the same
        // server user.
        App.state.edit().userId().put(0).facebookUserId().put("").apply();
        final LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        click(login, R.id.btnFacebook);
        waitFor(() -> login.isFinishing());
        assertEquals(server.findUser("eve@boats.test").id, (int) App.state.userId().get());
        assertEquals("fb-17", App.state.facebookUserId().get());
    }

    @Test
    public void accountScreenLogsInAndOut() throws Exception {
        useServer();
        // The account screen is built only once the image loader is ready.
        waitFor(() -> ImageLoader.getInstance().isInited());
        AccountActivity_ account = Robolectric.buildActivity(AccountActivity_.class).setup().get();
        Button button = (Button) account.findViewById(R.id.btnLoginLogout);
        assertEquals("LOGIN", button.getText().toString());
        button.performClick();
        Intent started = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity_.class.getName(), started.getComponent().getClassName());

        // Registers on a separate screen so the stub and App.state hold a user, then hands the
        // account screen RESULT_OK for the intent it started.
        final RegisterActivity_ reg = register("Fay", "fay@boats.test", "pw");
        waitFor(() -> reg.isFinishing());
        // Set only to prove that logout clears it as well.
        App.state.facebookUserId().put("fb-3");
        shadowOf(account).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("LOGOUT", button.getText().toString());

        button.performClick();
        assertEquals("LOGIN", button.getText().toString());
        assertEquals("", App.state.login().get());
        assertEquals("", App.state.userName().get());
        assertEquals(0, (int) App.state.userId().get());
        assertEquals("", App.state.facebookUserId().get());

        // Drops the earlier started activities so the check below sees only what the offline click
        // starts.
        shadowOf(account).clearNextStartedActivities();
        goOffline();
        button.performClick();
        assertEquals(App.context.getString(R.string.message_internet_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void loginOfferOpensRegisterOncePerDayWhenLoggedOutAndOnline() {
        App.proposeToLogin();
        Intent offered = shadowOf(App.context).getNextStartedActivity();
        assertEquals(RegisterActivity_.class.getName(), offered.getComponent().getClassName());
        App.proposeToLogin();
        assertNull(shadowOf(App.context).getNextStartedActivity());

        // Two days back, 172,800,000 ms, so the once-a-day rule no longer holds the offer back.
        // Each check that follows tests one other condition: first logged in, then offline.
        App.state.loginLastProposed().put(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        App.state.login().put("gus@boats.test");
        App.proposeToLogin();
        assertNull(shadowOf(App.context).getNextStartedActivity());

        App.state.login().put("");
        goOffline();
        App.proposeToLogin();
        assertNull(shadowOf(App.context).getNextStartedActivity());
    }
}
