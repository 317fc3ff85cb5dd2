package vn.lanbevan.sdk.googleplus;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base user info task.
 */
public abstract class BaseUserInfoTask extends AsyncTask<Void, Void, JSONObject>
{
	/** Parent activity. */
	protected Activity mActivity;

	/** Selected account name. */
	protected String accountName;

	/** URL prefix of the user info request. */
	protected String urlPrefix;

	/** Auth scope. */
	protected String scope;

	/** Listener object. */
	protected LoginListener listener;

	/**
	 * Set by the step that failed and passed to onFail. It stays null when no step recorded one,
	 * for example when getAuthToken returns null without setting an error.
	 */
	private String errorMessage;

	/** Default constructor. */
	public BaseUserInfoTask(Activity activity, String accountName, String urlPrefix, String scope, LoginListener listener)
	{
		this.mActivity = activity;
		this.accountName = accountName;
		this.urlPrefix = urlPrefix;
		this.scope = scope;
		this.listener = listener;
	}

	/**
	 * Gets auth token.
	 *
	 * @return - auth token
	 * @throws IOException
	 */
	protected abstract String getAuthToken() throws IOException;

	/**
	 * Utility method to read input stream into string.
	 *
	 * @param inputStream - the input stream
	 * @return - string representation of the input stream
	 * @throws IOException
	 */
	private static String readStream(InputStream inputStream) throws IOException
	{
		// Reads until read returns -1 and decodes only at the end, so multi-byte UTF-8 characters
		// split across 2048-byte chunks stay intact.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int count;
		do
		{
			count = inputStream.read(buffer, 0, buffer.length);
			if (count >= 0)
			{
				outputStream.write(buffer, 0, count);
			} else
			{
				break;
			}
		} while (true);
		return new String(outputStream.toByteArray(), "UTF-8");
	}

	/**
	 * Attempts connection to google profile API and returns JSON response as a
	 * JSONObject.
	 *
	 * @param baseProfileUrl - the base profile url
	 * @return - JSON representation of the response
	 * @throws IOException
	 * @throws JSONException
	 */
	private JSONObject requestUserInfo(String baseProfileUrl) throws IOException, JSONException
	{

		JSONObject toReturn = null;
		String token = getAuthToken();

		// A null or empty token skips the request and yields null, which deliverResult reports as
		// a failure.
		if (!TextUtils.isEmpty(token))
		{
			// The token is appended as is, so baseProfileUrl must end with the parameter name, for
			// example "...userinfo?access_token=".
			URL profileUrl = new URL(baseProfileUrl + token);

			HttpURLConnection connection = (HttpURLConnection) profileUrl.openConnection();
			int statusCode = connection.getResponseCode();

			if (statusCode == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = connection.getInputStream();
				toReturn = new JSONObject(readStream(inputStream));
				// The token is stored under "accesstoken" so SdkConnectionHelper can read it back
				// from the profile JSON.
				toReturn.put("accesstoken", token);

				inputStream.close();
			} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				// On 401 the cached token is invalidated so the next attempt gets a fresh one from
				// GoogleAuthUtil.
				GoogleAuthUtil.invalidateToken(mActivity, token);
				connection.getErrorStream().close();
				setErrorMessage("Server auth error, please try again.", null);
			} else
			{
				setErrorMessage("Server returned the following error code: " + statusCode, null);
			}
		}
		return toReturn;
	}

	/**
	 * Sets the error message.
	 *
	 * @param msg - the error message
	 * @param throwable - the throwable
	 */
	protected void setErrorMessage(String msg, Exception throwable)
	{
		errorMessage = msg;
	}

	/**
	 * Runs off the UI thread. IO and JSON errors become an error message and a null result instead
	 * of an exception.
	 */
	@Override
	protected JSONObject doInBackground(Void... params)
	{
		try
		{
			return requestUserInfo(urlPrefix);
		} catch (IOException e)
		{
			setErrorMessage("Following Error occured, please try again. " + e.getMessage(), e);
		} catch (JSONException jsone)
		{
			setErrorMessage("Bad response: " + jsone.getMessage(), jsone);
		}
		return null;
	}

	/**
	 * Called on the UI thread with the response from the server.
	 *
	 * @param jsonData - user info json object
	 */
	protected void deliverResult(JSONObject jsonData)
	{

		// Called on the UI thread from onPostExecute. A null result is reported as a failure with
		// the last recorded message. With no listener the result is dropped.
		super.onPostExecute(jsonData);

		if (listener != null)
		{
			if (jsonData == null)
			{
				listener.onFail(errorMessage);
			} else
			{
				listener.onSucceed(jsonData);
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject jsonData)
	{
		deliverResult(jsonData);
	}
}
