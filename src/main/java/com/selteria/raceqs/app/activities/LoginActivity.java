/*
 * Signs a user in, either with an email and password typed into the form or through a Facebook
 * session whose profile email is sent to the same server check. Both paths meet in
 * launchLoginRequest, which sends a GET with the email, app version and guid, and passes the reply
 * to onSuccessLoginRequest. A reply that parses as an integer is taken as the user id and stored
 * in the shared preferences with the email (and, for Facebook, the Facebook id and name). The
 * activity then finishes with RESULT_OK. The Facebook status callback and onActivityResult move
 * the session flow between the SDK screens and this activity.
 */
package com.selteria.raceqs.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.server.RaceQsResponseHandler;
import com.selteria.raceqs.app.server.Server;
import com.selteria.raceqs.app.utils.EmailUtil;
import com.selteria.raceqs.app.utils.MyFont;
import com.selteria.raceqs.app.utils.NetworkState;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.http.Header;

@EActivity(R.layout.activity_login)
public class LoginActivity extends SherlockActivity {
	
	final static String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance; true between onStart and onStop and used only to
	 * decide whether the progress dialog may be shown.
	 */
	private static boolean isActive = false;

	@Pref
	State_ appPrefs;

	/**
	 * Null unless the /me request has returned a profile; onSuccessLoginRequest stores Facebook
	 * data only when this is set.
	 */
	private GraphUser facebookUser;

	@ViewById
	EditText editEmail;
	@ViewById
	EditText editPassword;
	@ViewById
	Button btnLogin;
	@ViewById
	Button btnFacebook;
	@ViewById
	TextView tvDontHaveAnAccount;
	@ViewById
	TextView tvSkipLogin;

	private ProgressDialog progressDialog;

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Login");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog from staying attached while the activity is in the
		// background; the response handlers dismiss again later, inside a try.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@AfterViews
	void initializeUI() {
		getSupportActionBar().setTitle(R.string.login_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Typeface oswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
		editEmail.setTypeface(oswaldLight);
		editPassword.setTypeface(oswaldLight);
		btnLogin.setTypeface(oswaldLight);
		btnFacebook.setTypeface(oswaldLight);
		tvDontHaveAnAccount.setTypeface(oswaldLight);
		tvDontHaveAnAccount
				.setText(getUnderlineString(R.string.login_dont_have_an_account));
		tvSkipLogin.setTypeface(oswaldLight);

		// Built once and reused for every request; launchLoginRequest shows it without a null
		// check, so no request may start before the views are injected.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
	}

	private SpannableString getUnderlineString(int stringResourceId) {
		SpannableString str = new SpannableString(getString(stringResourceId));
		// The span runs from index 0 to the full length, so the whole text is underlined.
		str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
		return str;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Click
	void btnLoginClicked() {
		Ga.event("Account", "Tap", "Login", null);
		
		String email = editEmail.getText().toString();
		// Checks run in the order email, password, network; the first failure shows its toast and
		// returns, so no request is sent with input that fails them.
		if (!EmailUtil.isValid(email)) {
			Toast.makeText(this, R.string.message_email_incorrect,
					Toast.LENGTH_LONG).show();
			return;
		}
		String password = editPassword.getText().toString();
		if (password.isEmpty()) {
			Toast.makeText(this, R.string.message_password_incorrect,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (NetworkState.isConnected()) {
			RequestParams params = new RequestParams();
			params.add("email", email);
			params.add("password", password);
			params.add("v", appPrefs.version().get());
			params.add("guid", appPrefs.guid().get());
			launchLoginRequest(params, editEmail.getText().toString());
		} else {
			Toast.makeText(this, R.string.message_internet_disabled,
					Toast.LENGTH_LONG).show();
		}
	}

	private void launchLoginRequest(RequestParams params, final String email) {
		// params may carry the password, so only the login is logged
		Log.d(TAG, "login request email=" + email);
		// When the activity is stopped, the request is still sent, just without the dialog.
		if (isActive)
			progressDialog.show();

		// The base URL comes from shared app state, and a "?" is appended before the client adds
		// the parameters.
		String url = App.state.CHECK_USER_URL().get()+"?";
		Log.d(TAG, "login base url=" + url);		

		Server.instance().get(url, params, new RaceQsResponseHandler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				super.onSuccess(statusCode, headers, response);
				// Any exception from dismiss is swallowed so that handling the reply still goes
				// ahead.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				onSuccessLoginRequest(response, email);
			}
			
			// Only logs and dismisses the dialog; any further reporting is whatever the base
			// handler's onFailure does.
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
			{
				Log.e(TAG,"Login failed");
				super.onFailure(statusCode, headers, response, error);
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				} 
			}
		});
	}

	private void onSuccessLoginRequest(byte[] response, String email) {
		// A body of "42" yields userId 42; any non-numeric body, such as a server message, goes to
		// the catch below.
		String str = new String(response);
		try {
			int userId = Integer.parseInt(str);
			Log.d(TAG, "logged in userId=" + userId);
			String name;
			if (facebookUser != null) {
				appPrefs.facebookUserId().put(facebookUser.getId());
				Server.instance()
						.createUserWithFacebookData(this, facebookUser, appPrefs);
				// First and last name give, for example, "Ann Lee"; if either is null, the first
				// name alone is stored, and it may itself be null.
				if (facebookUser.getFirstName() != null
						&& facebookUser.getLastName() != null)
					name= facebookUser.getFirstName() + " "
							+ facebookUser.getLastName();
				else
					name=facebookUser.getFirstName();
				appPrefs.userName().put(name);
			}

			appPrefs.userId().put(userId);
			appPrefs.login().put(email);
			// The result is set before finish so the caller receives RESULT_OK.
			setResult(RESULT_OK);
			finish();
		} catch (NumberFormatException e) {
			Log.e(TAG, "unexpected response" + str, e);
			try {
				// A rejected login closes the Facebook session and clears its token so the next
				// attempt starts fresh; the NullPointerException covers having no active session.
				// The server's text is then shown as the toast.
				Session.getActiveSession().closeAndClearTokenInformation();
			} catch (NullPointerException e2) {
			}
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}
	}

	@Click
	void tvDontHaveAnAccountClicked() {
		// No result is set, so the caller gets RESULT_CANCELED without the "skiped" extra, unlike
		// the skip path.
		finish();
	}

	@Click
	void tvSkipLoginClicked() {
		Bus.fire("Account", "Tap", "Skip");
		Intent intent = new Intent();
		// The caller has to read this exact key to tell a skip from another cancel.
		intent.putExtra("skiped", true);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Click
	void btnFacebookClicked() {
		Bus.fire("Account", "Tap", "Login with Facebook");
		
		if (NetworkState.isConnected()) {
			Log.d(TAG, "connecting..");
			// Passing true lets the SDK show its login UI; state changes arrive at statusCallback,
			// and results from that UI come back through onActivityResult.
			Session.openActiveSession(this, true, statusCallback);
		} else {
			Log.d(TAG, "not connected");
			Toast.makeText(this, R.string.message_internet_disabled,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on every session state change. A failed login with an exception shows a toast. An open
	 * session with email permission fetches the profile. An open session without it asks for the
	 * permission using this same callback, so the callback runs again once the session changes.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, String.format("FB session.isOpened=%s, state=%s",
					session.isOpened(), state));
			if (exception != null) {
				Log.e("Login", "FB login failed", exception);
			}

			if (state == SessionState.CLOSED_LOGIN_FAILED && exception != null) {
				Toast.makeText(LoginActivity.this,
						R.string.message_internet_disabled, Toast.LENGTH_LONG)
						.show();
			} else if (session.isOpened()) {
				// make request to the /me API
				if (hasEmailPermission()) {
					Log.d(TAG, "FB has permission");
					Request.newMeRequest(session,
							new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									Log.d(TAG, "FB user=" + (user != null ? user : "null"));
									facebookUser = user;
									if (user != null) {
										// If the profile has no email, nothing further happens,
										// with no request and no message, although facebookUser is
										// already set.
										String email = (String) user.getProperty("email"); 
										if (email != null) {
											Log.d(TAG, "FB email=" + email);
											// No password is sent on this path; the server is
											// checked with the email, version and guid alone.
											RequestParams params = new RequestParams();
											params.add("email", email);
											params.add("v",
													appPrefs.version().get());
											params.add("guid",
													appPrefs.guid().get());	
											launchLoginRequest(params, email);
										}
									}
								}
							}).executeAsync();
				} else {
					List<String> permissions = new ArrayList<String>();
					permissions.add("email");
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
							LoginActivity.this, permissions)
							.setCallback(statusCallback));
				}
			}
		}
	};

	private boolean hasEmailPermission() {
		Session session = Session.getActiveSession();
		// Returns false rather than throwing when there is no active session.
		return session != null && session.getPermissions().contains("email");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded so a session opened through the SDK's UI can complete; the
		// NullPointerException covers having no active session.
		try {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		} catch (NullPointerException e) {
		}
	}
}
