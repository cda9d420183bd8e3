/*
 * Success only logs the status code and ignores headers and body, so a subclass that needs the
 * answer overrides onSuccess. TAG has the same value as Server's, so both write under one log tag.
 */
package com.selteria.raceqs.app.server;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Log;

import org.apache.http.Header;

/**
 * Response handler for requests made from a screen: a failed request is logged and the user is
 * told with a toast.
 */
public class RaceQsResponseHandler extends AsyncHttpResponseHandler {

    static final String TAG = "Server";

    /**
     * Protected so subclasses can use it too; it must be a context able to show a toast when a
     * failure arrives.
     */
    protected final Context context;

    public RaceQsResponseHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Log.d(TAG, "response status=" + statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.e(TAG, "request failed, status=" + statusCode, error);
        Toast.makeText(context, R.string.message_server_error, Toast.LENGTH_LONG).show();
    }
}
