/*
 * Runs one HTTP request on an AsyncTask and passes the response body to a ResultListener.
 * onPreExecute can show the shared waiting dialog, then doInBackground runs doRequest, which
 * stores the body or the exception in fields. onPostExecute calls handleResult, which hides the
 * dialog and reports to the callback. Parameters must come in the order url, header name, header
 * value, body, method.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.sdk.lib.ResultListener;

public class RequestTask extends AsyncTask<String, Void, Void> {
    private ResultListener<String> callback = null;
    private String result = null;
    private Exception exception = null;

    private boolean showDialog = false;

    public RequestTask(boolean showDialog, ResultListener<String> callback) {
        this.showDialog = showDialog;
        this.callback = callback;
    }

    /**
     * The body is always written, so params[3] must be non-null. A status that makes
     * getInputStream throw ends up as the stored exception. Line breaks in the response are
     * dropped when lines are joined, and cancellation stops the read early.
     */
    protected Void doRequest(String... params) { //params = {url, headerKey, headerValue, postData, requestMethod}
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(params[4]);
            connection.setDoOutput(true);
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);

            // No header is sent when the name is null or empty.
            if (!TextUtils.isEmpty(params[1])) {
                connection.setRequestProperty(params[1], params[2]);
            }

            connection.connect();

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(params[3]);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            int contentLength = connection.getContentLength();

            StringBuilder buffer = (contentLength > 0) ?
                    new StringBuilder(contentLength) :
                    new StringBuilder();

            String line;
            while (((line = reader.readLine()) != null) && !isCancelled()) {
                buffer.append(line);
            }
            result = buffer.toString();


        } catch (Exception e) {
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * A non-empty body goes to onSuccess. An empty body or a failure goes to onFail, with the
     * exception's message when there is one. The dialog is hidden whether or not it was shown, and
     * the callback must be non-null.
     */
    protected void handleResult(Void data) {
        super.onPostExecute(data);

        AppUtils.hideWatingDialog();
        if (!TextUtils.isEmpty(result)) {
            callback.onSuccess(result);
        }
        else {
            callback.onFail((exception != null) ? exception.getMessage() : ("Undefined exception. Result: " + result));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //show progress dialog
        if (showDialog) {
            AppUtils.showWaitingDialog();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        return doRequest(params);
    }

    @Override
    protected void onPostExecute(Void data) {
        handleResult(data);
    }
}
