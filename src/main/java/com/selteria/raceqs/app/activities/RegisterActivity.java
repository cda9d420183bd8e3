/*
 * Registers an account, either with a name, email and password or through a Facebook login that
 * supplies the email. Both paths meet in `launchRegisterRequest`, which sends a GET request. An
 * all-digit response body is read as the new user id, saved to preferences, and the activity
 * finishes with `RESULT_OK`. Facebook session callbacks, permission requests and the login
 * screen's result all return through `statusCallback` and `onActivityResult`. The static
 * `isActive` flag and the shared `progressDialog` tie the network work to the screen's lifecycle.
 */
package com.selteria.raceqs.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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

@EActivity(R.layout.activity_register)
public class RegisterActivity extends SherlockActivity {
	
	final static String TAG = RegisterActivity.class.getSimpleName();

	/**
	 * Request code used for `LoginActivity_`, and matched again in `onActivityResult`.
	 */
	private static final int REQUEST_LOGIN = 2000;
	
	@Pref State_ appPrefs;
	@ViewById EditText editName, editEmail, editPassword;
	@ViewById TextView tvAlreadyHaveAnAccount, tvSkipRegister;
	@ViewById Button btnRegister, btnFacebook;

	private ProgressDialog progressDialog;
	/**
	 * Static, so it belongs to the class, not one instance. It is true between `onStart` and
	 * `onStop`, and `launchRegisterRequest` checks it before showing the dialog.
	 */
	private static boolean isActive = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Register");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the dialog here keeps it from outliving the visible window. The response
		// handlers dismiss it again, and that is harmless when it is already hidden.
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
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Typeface font = MyFont.get(this, "fonts/oswald_light.otf");
		editName.setTypeface(font);
		editEmail.setTypeface(font);
		editPassword.setTypeface(font);
		btnRegister.setTypeface(font);
		btnFacebook.setTypeface(font);
		tvAlreadyHaveAnAccount.setTypeface(font);
		tvAlreadyHaveAnAccount.setText(getUnderlineString(R.string.reg_already_have_an_account));
		tvSkipRegister.setTypeface(font);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
	}
	
	private SpannableString getUnderlineString(int resourceId) {
		SpannableString text = new SpannableString(getString(resourceId));
		// The underline spans from index 0 to the text's length, so it covers the whole string.
		text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		return text;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Click
	void btnRegisterInfoClicked() {
		showDialogMessage(R.string.register_info);
	}
	
	private void showDialogMessage(int resourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resourceId)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               dialog.dismiss();
		           }
		       });
		builder.show();
	}
	
	@Click
	void btnFacebookInfoClicked() {
		showDialogMessage(R.string.register_facebook_info);
	}
	
	@Click
	void btnRegisterClicked() {
		
		Bus.fire("Account", "Tap", "Register");
		
		String name = editName.getText().toString();
		// The checks run in order: name, email, password, then network. The first one that fails
		// shows its toast and stops, so no request is sent.
		if (name.isEmpty()) {
			Toast.makeText(this, R.string.message_user_name_is_empty, Toast.LENGTH_LONG).show();
			return;
		}		
		
		String email = editEmail.getText().toString();
		if (!EmailUtil.isValid(email)) {
			Toast.makeText(this, R.string.message_email_incorrect, Toast.LENGTH_LONG).show();
			return;
		}
		
		String password = editPassword.getText().toString();
		if (password.isEmpty()) {
			Toast.makeText(this, R.string.message_password_incorrect, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!NetworkState.isConnected()) {
			Toast.makeText(this, R.string.message_internet_disabled, Toast.LENGTH_LONG).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		params.add("name", name);
		params.add("email", email);
		params.add("password", password);
		params.add("v", appPrefs.version().get());
		params.add("guid", appPrefs.guid().get());
		
		// The name and email are read again from the fields. They are passed separately so the
		// success handler can save them without reading them back out of `params`.
		launchRegisterRequest(params, editName.getText().toString(), editEmail.getText().toString());
	}
	
	private void launchRegisterRequest(RequestParams params, final String username, final String email) {
		// params may hold the password, so they are not logged
		Log.d(TAG, "register request");
		
		if (isActive) {
			progressDialog.show();
		}
		
		// The trailing "?" comes before the query that the HTTP client builds from `params`.
		String url = App.state.CREATE_USER_URL().get() + "?";
		Server.instance().get(url, params, new RaceQsResponseHandler(this) {
			
			@Override
			public void onSuccess(int status, Header[] headers, byte[] responseBody) {
				super.onSuccess(status, headers, responseBody);
				progressDialog.dismiss();
				String response = new String(responseBody);
				Log.d(TAG, "Register response=" + response + ", status=" + status);
				try {
					// A body that is a plain integer means success. Anything else throws
					// `NumberFormatException` and is handled below as server error text.
					int userId = Integer.parseInt(response);
					Log.i(TAG, "userId=" + userId);
					
					Server.instance().createUserWithFacebookData(RegisterActivity.this, facebookUser, appPrefs);					
					
					// Each field is saved through its own `edit()` and `apply()`. After this,
					// `login` holds the email, which `SettingsActivity` shows on the account row.
					appPrefs.edit().userId().put(userId).apply();
					appPrefs.edit().login().put(email).apply();
					appPrefs.edit().userName().put(username).apply();
					
					setResult(Activity.RESULT_OK);
					finish();
						
				} catch (NumberFormatException e) {
					Log.e(TAG, "unexpected response " + response, e);
					
					try {
						// The Facebook session is closed and cleared so that the next Facebook
						// attempt starts over. The catch covers the case where there is no active
						// session.
						Session session = Session.getActiveSession();
						session.closeAndClearTokenInformation();
					} catch (NullPointerException npe) {
						
					}
					
					// Shows the raw server response as the error message.
					Toast.makeText(RegisterActivity.this, response, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int status, Header[] header, byte[] responseBody, Throwable error) {
				Log.e(TAG, "Registration failed:");
				super.onFailure(status, header, responseBody, error);
				progressDialog.dismiss();
			}
		});
	}
	
	@Click
	void btnFacebookClicked() {
		
		Bus.fire("Account", "Tap", "Register with Facebook");
		
		if (NetworkState.isConnected()) {
			Log.d(TAG, "connecting..");
			// Passing `true` allows the Facebook login UI to be shown. `statusCallback` runs each
			// time the session state changes.
			Session.openActiveSession(this, true ,statusCallback);
		} else {
			Log.d(TAG, "not connected");
			Toast.makeText(this, R.string.message_internet_disabled, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Set by the Facebook "me" request. The success handler in `launchRegisterRequest` reads it,
	 * and until that request completes it is null.
	 */
	private GraphUser facebookUser;
	
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			Log.d(TAG, String.format("FB session.isOpened=%s, state=%s", session.isOpened(), state));
			
			if (exception != null) { 
				Log.e(TAG, "FB login failed", exception);
			}
			
			// A failed login with an exception is reported with the no-internet message. Other
			// closed or opening states fall through and do nothing.
			if (state == SessionState.CLOSED_LOGIN_FAILED && exception != null ) {
				Toast.makeText(RegisterActivity.this, R.string.message_internet_disabled, Toast.LENGTH_LONG).show();
				
			} else if (session.isOpened()) {
			
				if (hasEmailPermission()) {
					
					Log.d(TAG, "FB has permission");
					
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							Log.d(TAG, "FB user=" + (user != null ? user : "null"));
							facebookUser = user;
							
							if (user != null) {
								appPrefs.facebookUserId().put(user.getId());
								
								// Without an email the flow stops silently and does not register.
								String email = (String)user.getProperty("email");
								
								if (email != null) {

									String name;
									// Both names give "First Last". Otherwise only the first name
									// is used, and it may be null.
									if (user.getFirstName() != null && user.getLastName() != null) {
										name = user.getFirstName() + " " + user.getLastName();
									} else {
										name = user.getFirstName();
									}
									
									// Unlike the form path, these parameters have no password. The
									// server request carries only the Facebook name and email.
									RequestParams params = new RequestParams();
									params.add("name", user.getFirstName());
									params.add("email", email);
									params.add("v", appPrefs.version().get());
									params.add("guid", appPrefs.guid().get());
									
									launchRegisterRequest(params, name, email);
								}
							}
						}
					}).executeAsync();
					
				} else {
					List<String> permissions = new ArrayList<>();
					permissions.add("email");
					
					Log.d(TAG, "FB request permission");
					
					// `statusCallback` is passed again, so once the user grants the permission the
					// callback runs once more and takes the "me" request branch above.
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(RegisterActivity.this, permissions).setCallback(RegisterActivity.this.statusCallback));
					
				}
			}
		}
	};
	
	private boolean hasEmailPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("email");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			Session session = Session.getActiveSession();
			// The result is forwarded to the Facebook session first so that a login started from
			// this screen can finish. The catch covers the case where there is no active session.
			session.onActivityResult(this, requestCode, resultCode, data);
		} catch (NullPointerException e) {
			
		}
		
		Log.d(TAG, "onActivityResult");
		
		switch (requestCode) {
		case REQUEST_LOGIN:
			switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			
			case Activity.RESULT_CANCELED:
				if (data != null) {
					// A cancelled login finishes this screen only when `LoginActivity` reports
					// that the user skipped. The result then stays at the default
					// `RESULT_CANCELED`.
					boolean isSkiped = data.getBooleanExtra("skiped", false);
					if (isSkiped) {
						finish();
					}
				}
				break;
			}
			break;
		}
	}
	
	@Click
	void tvAlreadyHaveAnAccountClicked() {
		LoginActivity_.intent(this).startForResult(REQUEST_LOGIN);
	}
	
	@Click
	void tvSkipRegisterClicked() {
		finish();
	}
}
