// Stand-in for Facebook login (SDK 3.x), which can't be had here. There is no Facebook account on
// this device: opening a session with login UI fails with CLOSED_LOGIN_FAILED and an exception,
// and no session is active. Only a test's own call to signIn gives it a signed-in user.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        /**
         * The activity is ignored; the SDK uses it to show its permissions dialog.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    final GraphUser user;
    private SessionState state;
    private final List<String> permissions;

    private Session(GraphUser user, SessionState state, List<String> permissions) {
        this.user = user;
        this.state = state;
        this.permissions = permissions;
    }

    /** For tests only: makes the active session one signed in as this user, with e-mail access. */
    public static Session signIn(GraphUser user) {
        activeSession = new Session(user, SessionState.OPENED, new ArrayList<String>(Arrays.asList("email")));
        return activeSession;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (activeSession != null && activeSession.isOpened()) {
            callback.call(activeSession, SessionState.OPENED, null);
            return activeSession;
        }
        if (allowLoginUI) {
            Session failed = new Session(null, SessionState.CLOSED_LOGIN_FAILED, new ArrayList<String>());
            callback.call(failed, SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook account on this device"));
        }
        return null;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * Grants the permissions at once and calls back directly, where the SDK asks the user and
     * reports back through onActivityResult.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        request.callback.call(this, state, null);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false, where the SDK returns true for a login result it handled.
        return false;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        if (activeSession == this) {
            activeSession = null;
        }
    }
}
