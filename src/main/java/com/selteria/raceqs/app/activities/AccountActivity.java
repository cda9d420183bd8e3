/*
 * Shows the signed-in account and uses one button to either log in or log out. When the views are
 * bound, the stored login picks the starting state of a small state machine. An empty login means
 * the button opens registration, and a non-empty one means it logs out. Clicks pass a network
 * check and then go to the current state. The registration result returns through onLoginRequest,
 * which re-reads the login so the machine can pick its state again. The Facebook avatar is loaded
 * from the stored Facebook user id whenever the views are built or a registration result returns.
 */
package com.selteria.raceqs.app.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.utils.MyFont;
import com.selteria.raceqs.app.utils.NetworkState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_account)
public class AccountActivity extends SherlockActivity
{

    static final String TAG = AccountActivity.class.getSimpleName();
    public static final int REQUEST_REGISTER = 100;

    @ViewById
    Button btnLoginLogout;

    @ViewById
    TextView tvLogin;

    @ViewById
    TextView tvName;

    @ViewById
    ImageView imgAvatar;

    @Pref
    State_ appPrefs;

    /**
     * Set only in initializeUI; every other method here assumes it already exists.
     */
    private AccountStateMachine accountStateMachine;

    @Override
    protected void onResume()
    {
        super.onResume();
        Ga.screen("Settings: Account");
    }

    @AfterViews
    void initializeUI()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Typeface oswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
        tvName.setTypeface(oswaldLight);
        tvLogin.setTypeface(oswaldLight);
        btnLoginLogout.setTypeface(oswaldLight);

        String login = appPrefs.login().get();
        // The stored login must be non-null, because the state machine calls isEmpty on it to
        // choose the starting state.
        accountStateMachine = new AccountStateMachine(login);
        displayFacebookAvatar();
    }

    private void displayFacebookAvatar()
    {
        try
        {
            String facebookUserId = appPrefs.facebookUserId().get();
            // A missing or empty id loads nothing and leaves whatever image the view already
            // shows.
            if (facebookUserId != null && !facebookUserId.isEmpty())
            {
                String avatarUrl = "http://graph.facebook.com/" + appPrefs.facebookUserId().get() + "/picture?type=large";
                // The default avatar drawable is shown both while loading and on failure;
                // downloaded images go to the disc cache, which logout clears.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisc(true)
                        .showImageOnFail(R.drawable.avatar)
                        .showStubImage(R.drawable.avatar)
                        .build();
                ImageLoader.getInstance().displayImage(avatarUrl, imgAvatar, options);
            }
        }
        catch (Exception ex)
        {
            // Any failure is only logged, so a broken avatar never stops the screen from showing.
            Log.e(TAG, "can't load FB avatar", ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Click
    void btnLoginLogoutClicked()
    {
        // Both logging in and logging out need the network, so without a connection no state
        // action runs and only a toast appears.
        if (NetworkState.isConnected())
        {
            accountStateMachine.onButtonClicked();
        }
        else
        {
            Toast.makeText(this, R.string.message_internet_disabled, Toast.LENGTH_LONG).show();
        }
    }

    @OnActivityResult(REQUEST_REGISTER)
    void onLoginRequest(int resultCode, Intent data)
    {
        // The login is read from preferences rather than from the returned intent, so the labels
        // show whatever is stored at this moment.
        String login = appPrefs.login().get();
        accountStateMachine.handleAccountRequest(resultCode, login);
        displayFacebookAvatar();
    }

    /**
     * Behaviour of one button mode: updateControls refreshes the labels for a given login, and
     * onButtonClicked performs that mode's action.
     */
    private interface AccountState
    {
        void updateControls(String login);

        void onButtonClicked();
    }

    /**
     * State for a signed-out user: the button reads as login and opens the registration screen for
     * a result.
     */
    private class LoginState implements AccountState
    {
        @Override
        public void updateControls(String login)
        {
            btnLoginLogout.setText(R.string.account_login);
            tvName.setText(appPrefs.userName().get());
            tvLogin.setText(login);
        }

        @Override
        public void onButtonClicked()
        {
            // The result returns to onLoginRequest under REQUEST_REGISTER.
            RegisterActivity_.intent(AccountActivity.this).startForResult(REQUEST_REGISTER);
        }
    }

    /**
     * State for a signed-in user; it keeps the owning machine so it can switch back to the login
     * state after clearing the account.
     */
    private class LogoutState implements AccountState
    {
        private AccountStateMachine stateMachine;

        public LogoutState(AccountStateMachine aStateMachine)
        {
            stateMachine = aStateMachine;
        }

        @Override
        public void updateControls(String login)
        {
            btnLoginLogout.setText(R.string.account_logout);
            tvName.setText(appPrefs.userName().get());
            tvLogin.setText(login);
        }

        @Override
        public void onButtonClicked()
        {
            Bus.fire("Account", "Tap", "Logout");
            // reset account details
            ImageLoader.getInstance().clearDiscCache();
            // The avatar and stored account fields are cleared before the state switch, because
            // setState reads the login back from preferences and must see the empty value.
            imgAvatar.setImageResource(R.drawable.avatar);
            appPrefs.edit().login().put("").apply();
            appPrefs.edit().userName().put("").apply();
            appPrefs.edit().userId().put(0).apply();
            appPrefs.edit().facebookUserId().put("").apply();
            // If no session is active, one is opened from cached tokens without showing login UI
            // (the false argument), and it is closed in the callback once it opens, so a cached
            // session is cleared too.
            if (Session.getActiveSession() != null)
            {
                Session.getActiveSession().closeAndClearTokenInformation();
            }
            else
            {
                Session.openActiveSession(AccountActivity.this, false, new Session.StatusCallback()
                {
                    @Override
                    public void call(Session session, SessionState state, Exception exception)
                    {
                        if (session.isOpened())
                        {
                            Session.getActiveSession().closeAndClearTokenInformation();
                        }
                    }
                });
            }
            tvName.setText("");
            tvLogin.setText("");

            stateMachine.setState(stateMachine.getLoginState());
        }
    }

    /**
     * Holds one instance of each state and the current one; the starting state follows from the
     * login, and later states come from registration results or the logout action.
     */
    private class AccountStateMachine
    {
        private AccountState loginState = new LoginState();
        private AccountState logoutState = new LogoutState(this);
        private AccountState currentState;

        public AccountStateMachine(String login)
        {
            if (login.isEmpty())
                currentState = loginState;
            else
                currentState = logoutState;
            currentState.updateControls(login);
        }

        public void handleAccountRequest(int resultCode, String login)
        {
            // For example, registration returning RESULT_OK switches to the logout state so the
            // button now offers logout, while any other result code selects the login state.
            if (resultCode == RESULT_OK)
            {
                currentState = logoutState;
            }
            else
            {
                currentState = loginState;
            }
            currentState.updateControls(login);
        }

        public void onButtonClicked()
        {
            currentState.onButtonClicked();
        }

        /**
         * Called by the logout state; updateControls receives the login read from preferences now,
         * which is empty right after logout.
         */
        public void setState(AccountState state)
        {
            currentState = state;
            String login = appPrefs.login().get();
            currentState.updateControls(login);
        }

        public AccountState getLoginState()
        {
            return loginState;
        }
    }
}
