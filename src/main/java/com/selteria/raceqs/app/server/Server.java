/*
 * The static methods build a new SyncHttpClient per call and pass results out of their handlers
 * through one-element arrays, which hold the values by the time the call returns. Every request
 * carries the user id, guid and version from App.state. uploadMarks picks the marks that need
 * sending, creates an anonymous user first when no user id is stored, posts the marks through
 * App.rest, and applies the returned ids in order.
 */
package com.selteria.raceqs.app.server;

import android.content.Context;

import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.models.Mark;
import com.selteria.raceqs.app.utils.NetworkState;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Client of the tracker's server. The instance sends requests from screens asynchronously; the
 * static methods are synchronous and run from the upload service's thread. All URLs come from
 * the State settings.
 */
public class Server extends AsyncHttpClient {

    static final String TAG = "Server";

    private static Server instance;

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Synchronized so that two threads asking at once cannot each make an instance.
     */
    public static synchronized Server instance() {
        if (instance == null)
            instance = new Server();
        return instance;
    }

    /**
     * Every Java runtime must support UTF-8, so the exception is not expected to be thrown.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String separator(String url) {
        return url.contains("?") ? "&" : "?";
    }

    public static String addStandardParams(String url) {
        return url + separator(url) + "userId=" + App.state.userId().get()
                + "&guid=" + encode(App.state.guid().get())
                + "&v=" + encode(App.state.version().get());
    }

    /**
     * Encoded so spaces or ampersands in a boat name cannot break the query; "Blue Fin" becomes
     * boat=Blue+Fin.
     */
    public static String addBoatToUrl(String url, String boat) {
        return url + separator(url) + "boat=" + encode(boat);
    }

    /**
     * Sends a GET and waits for it. Returns the body of a 200 answer, otherwise null.
     */
    static String getSync(String url, RequestParams params) {
        // An array because the anonymous handler can only write into a final variable; the
        // synchronous client runs the callback before get returns, so body[0] is already set when
        // it is read.
        final String[] body = { null };
        new SyncHttpClient().get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any other status, or a missing body, leaves null for the caller.
                if (statusCode == 200 && responseBody != null)
                    body[0] = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w(TAG, "GET failed, status=" + statusCode, error);
            }
        });
        return body[0];
    }

    /**
     * Makes a user with no e-mail for this device and keeps its id. False when the server gives no
     * id.
     */
    public static boolean createAnonymousUser() {
        RequestParams params = new RequestParams();
        params.add("v", App.state.version().get());
        params.add("guid", App.state.guid().get());
        // getSync returns null on failure; Integer.parseInt then throws NumberFormatException, as
        // it does for a non-numeric answer, so both cases return false.
        String response = getSync(App.state.CREATE_USER_URL().get(), params);
        try {
            int userId = Integer.parseInt(response);
            App.state.userId().put(userId);
            Log.i(TAG, "anonymous userId=" + userId);
            return true;
        } catch (NumberFormatException e) {
            Log.e(TAG, "anonymous user not created: " + response);
            return false;
        }
    }

    /**
     * Keeps the Facebook id on the user with the Facebook user's e-mail. Nothing is sent without a
     * Facebook user.
     */
    public void createUserWithFacebookData(Context context, GraphUser user, State_ state) {
        if (user == null)
            return;
        RequestParams params = new RequestParams();
        params.add("facebookId", user.getId());
        params.add("name", user.getFirstName());
        params.add("email", (String) user.getProperty("email"));
        params.add("v", state.version().get());
        params.add("guid", state.guid().get());
        get(state.CREATE_USER_URL().get() + "?", params, new RaceQsResponseHandler(context));
    }

    /**
     * Posts one file, multipart in part "file", and waits for it. True on a 200 answer.
     */
    public static boolean postFile(String path, String url, final ProgressListener listener) {
        // Stays false unless a 200 answer arrives, so failures and any other status return false.
        final boolean[] done = { false };
        RequestParams params = new RequestParams();
        try {
            // Fails here, before any request is sent, when the file cannot be opened.
            params.put("file", new File(path));
        } catch (Exception e) {
            Log.e(TAG, "can't read " + path, e);
            return false;
        }
        new SyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                done[0] = statusCode == 200;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w(TAG, "POST failed, status=" + statusCode, error);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // 100L makes the product a long, so large files do not overflow int; 512 of 2048
                // bytes reports 25.
                if (totalSize > 0)
                    listener.onProgress((int) (100L * bytesWritten / totalSize));
            }
        });
        return done[0];
    }

    /**
     * Sends new, changed and deleted marks. With the ids the server answers, deleted marks are
     * dropped, new marks get their ids, changes are cleared, and the marks are saved.
     */
    public static void uploadMarks() {
        try {
            List<Mark> sync = new ArrayList<Mark>();
            // A mark needs sending when it has no server id yet (negative), was changed, or was
            // deleted. The order of sync is the order the server's ids come back in.
            for (Mark m : Mark.marks)
                if (m.id < 0 || m.update || m.delete)
                    sync.add(m);
            if (sync.isEmpty() || !NetworkState.isConnected())
                return;
            // A user id of 0 means no user yet; without one the marks wait for a later call.
            if (App.state.userId().get() == 0 && !createAnonymousUser())
                return;

            // Only fields marked @Expose on Mark go into the JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String response = App.rest.marks(gson.toJson(sync), App.state.userId().get(), App.state.guid().get());
            int[] ids = gson.fromJson(response, int[].class);
            // Index i pairs sync[i] with ids[i], and the shorter of the two bounds the loop, so
            // marks beyond the answer keep their flags and are sent again next time.
            for (int i = 0; i < sync.size() && i < ids.length; i++) {
                Mark m = sync.get(i);
                if (m.delete) {
                    Mark.marks.remove(m);
                } else {
                    m.id = ids[i];
                    m.update = false;
                }
            }
            Mark.save();
            Log.i(TAG, "marks synced: " + ids.length);
        } catch (Exception e) {
            // A failure before the loop changes no mark, so the same marks are picked up again on
            // the next call.
            Log.e(TAG, "marks upload failed", e);
        }
    }
}
