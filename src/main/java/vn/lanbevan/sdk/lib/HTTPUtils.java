/*
 * Runs HTTP work for the SDK on newly started threads and reports each outcome through a
 * ResultListener's onSuccess or onFail, so each request method returns at once and its callbacks
 * run on the worker thread, not the caller's. The request methods cover bitmap download, multipart
 * file upload, and text requests with or without a body and an optional single header, plus
 * retrying variants. All of them build an HttpURLConnection with the shared timeout. Text
 * responses are read line by line and joined with no separators. The sendLog methods encode
 * request and response text into a query string and pass it to the three-argument sendHttpRequest,
 * which only logs the outcome.
 */
package vn.lanbevan.sdk.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HTTPUtils {
	/**
	 * Milliseconds (20 s), applied separately to connecting and to each read in every request
	 * method.
	 */
	private static final int socketTimeout = 20000;

	/**
	 * Downloads and decodes an image on a new thread. Any IOException, including a malformed URL,
	 * reaches onFail with a "Fail: " prefix. BitmapFactory.decodeStream returns null for bytes it
	 * cannot decode, and that null is passed to onSuccess, so listeners must check it.
	 */
	public static void getBitmapFromURL(final String imageUrl, final ResultListener<Bitmap> listenner) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(imageUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.setConnectTimeout(socketTimeout);
					connection.setReadTimeout(socketTimeout);
					connection.connect();
					InputStream input = connection.getInputStream();
					Bitmap response = BitmapFactory.decodeStream(input);
					if (listenner != null) {
						listenner.onSuccess(response);
					}
				} catch (IOException e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Uploads one file as a multipart/form-data POST body with a single part named avatar, then
	 * delivers the response body as a string. Although declared to throw Exception, all work runs
	 * inside the thread, so failures reach the listener rather than the caller.
	 */
	public static void putFileHttpRequest(final String targetURL, final File targetFile,
			final ResultListener<String> listenner) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL(targetURL);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);

					urlConnection.setConnectTimeout(socketTimeout);
					urlConnection.setReadTimeout(socketTimeout);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Connection", "Keep-Alive");
					urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
					// This boundary must match the delimiter lines written into the body below:
					// the part opens with "--" plus the boundary, and the body closes with "--"
					// boundary "--".
					String boundary = "*****";
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					// The file name is also sent as a request header named avatar, separate from
					// the filename in the part header.
					urlConnection.setRequestProperty("avatar", targetFile.getName());

					DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes(
							"Content-Disposition: form-data; name=avatar;filename=" + targetFile.getName() + "\r\n");
					// The empty line ends the part headers, and raw file bytes follow directly
					// with no Content-Type for the part.
					dos.writeBytes("\r\n");
					FileInputStream inputStream = new FileInputStream(targetFile);

					// create a buffer of maximum size
					int bytesAvailable = inputStream.available();
					// Chunk size is whatever available() reports, capped at 1 MB. For a 3 MB local
					// file, three 1 MB chunks are sent; then available() gives 0, a read of length
					// 0 returns 0, and the loop stops.
					int maxBufferSize = 1024 * 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];
					int bytesRead = inputStream.read(buffer, 0, bufferSize); // read file and write it into form...
					while (bytesRead > 0) {
						dos.write(buffer, 0, bufferSize);
						bytesAvailable = inputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = inputStream.read(buffer, 0, bufferSize);
					}
					// CRLF ends the file data, and the boundary with trailing "--" tells the
					// server that no more parts follow.
					dos.writeBytes("\r\n");
					dos.writeBytes("--" + boundary + "--" + "\r\n");

					// getResponseCode completes the request and waits for the status. Only exactly
					// 200 counts as success, so 201 or 204 go to onFail with the code and URL.
					int responseCode = urlConnection.getResponseCode();
					Log.i("uploadFile", "HTTP Response is : " + urlConnection.getResponseMessage() + ": " + responseCode);
					if (responseCode != 200) {
						if (listenner != null) {
							listenner.onFail(
									String.format("Received the response code %d from the URL %s", responseCode, url));
						}
						// Returning here still runs the finally block, so the connection is
						// disconnected.
						return;
					}
					InputStream is = urlConnection.getInputStream();
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					int i;
					// The response is copied into memory in 1 KB reads until read returns -1.
					byte[] save = new byte[1024];
					for (;;) {
						i = is.read(save);
						if (i == -1) {
							break;
						}
						bo.write(save, 0, i);
					}
					byte[] res = bo.toByteArray();
					bo.close();
					is.close();
					inputStream.close();
					// new String(byte[]) decodes with the platform default charset, unlike the
					// UTF-8 request writers elsewhere in this class.
					String response = new String(res);
					if (listenner != null) {
						listenner.onSuccess(response);
					}
				} catch (Exception e) {
					// Covers a missing file, a refused connection and read timeouts alike. If the
					// exception has no message, the listener receives "Fail: null".
					Log.e("HTTPUTILS", "" + e.getMessage());
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}

				finally {
					// Runs on success, on the non-200 return and after any exception.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Sends urlParameters as a UTF-8 body with the given method. When httpBasicAuthKey is
	 * non-empty, it also adds one request header whose name is that key and whose value is
	 * httpBasicAuthValue.
	 */
	public static void sendHttpRequest(final String httpBasicAuthKey, final String httpBasicAuthValue,
			final String link, final String urlParameters, final String httpMethod,
			final ResultListener<String> listenner) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(httpMethod);
					connection.setConnectTimeout(socketTimeout);
					connection.setReadTimeout(socketTimeout);
					// A null or empty key skips the header entirely; the value itself is never
					// checked.
					if (httpBasicAuthKey != null && !"".equals(httpBasicAuthKey)) {
						connection.setRequestProperty(httpBasicAuthKey, httpBasicAuthValue);
					}
					// Must be set before connect(), or opening the output stream below fails.
					connection.setDoOutput(true);
					connection.connect();

					// The body is written unchanged, so any form or URL encoding of urlParameters
					// is the caller's job.
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
					writer.write(urlParameters);
					writer.flush();

					// getInputStream throws for error statuses of 400 and above, so those reach
					// onFail, not onSuccess.
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					int contentLength = connection.getContentLength();

					StringBuilder stringBuilder;
					// Content-Length only presizes the builder. It is -1 for unknown or chunked
					// lengths, which falls back to the default capacity.
					if (contentLength > 0) {
						stringBuilder = new StringBuilder(contentLength);
					} else {
						stringBuilder = new StringBuilder();
					}

					String line;
					// readLine strips line terminators, so a body "a\nb" reaches the listener as
					// "ab".
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					String response = stringBuilder.toString();
					if (listenner != null) {
						listenner.onSuccess("" + response);
					}
					connection.disconnect();
				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Sends a request without a body, with the same optional single header. Beware the overload
	 * taking three strings: there, the second argument is urlParameters, not a header name.
	 */
	public static void sendHttpRequest(final String link, final String httpBasicAuthKey,
			final String httpBasicAuthValue, final String httpMethod, final ResultListener<String> listenner) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(httpMethod);
					if (httpBasicAuthKey != null && !"".equals(httpBasicAuthKey)) {
						connection.setRequestProperty(httpBasicAuthKey, httpBasicAuthValue);
					}
					// The timeouts are set after the header but still before connect(), which is
					// all they need.
					connection.setConnectTimeout(socketTimeout);
					connection.setReadTimeout(socketTimeout);

					connection.connect();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					int contentLength = connection.getContentLength();

					StringBuilder stringBuilder;
					if (contentLength > 0) {
						stringBuilder = new StringBuilder(contentLength);
					} else {
						stringBuilder = new StringBuilder();
					}

					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					String response = stringBuilder.toString();
					if (listenner != null) {
						listenner.onSuccess(response);
					}
					connection.disconnect();
				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Sends urlParameters as a UTF-8 body with no extra header. A call shaped (link, key, value,
	 * method, listener) resolves to the header overload instead.
	 */
	public static void sendHttpRequest(final String link, final String urlParameters, final String httpMethod,
			final ResultListener<String> listenner) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(httpMethod);
					connection.setConnectTimeout(socketTimeout);
					connection.setReadTimeout(socketTimeout);
					// Enables the request body stream, which must happen before connect().
					connection.setDoOutput(true);

					connection.connect();
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
					writer.write(urlParameters);
					writer.flush();

					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					int contentLength = connection.getContentLength();

					StringBuilder stringBuilder;
					if (contentLength > 0) {
						stringBuilder = new StringBuilder(contentLength);
					} else {
						stringBuilder = new StringBuilder();
					}

					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					String response = stringBuilder.toString();
					if (listenner != null) {
						listenner.onSuccess("" + response);
					}

					connection.disconnect();
				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Plain request with no body and no extra header. sendLog uses it with POST, so log data
	 * travels only in the query string.
	 */
	public static void sendHttpRequest(final String link, final String httpMethod,
			final ResultListener<String> listenner) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(httpMethod);

					connection.setConnectTimeout(socketTimeout);
					connection.setReadTimeout(socketTimeout);

					connection.connect();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					int contentLength = connection.getContentLength();

					StringBuilder stringBuilder;
					if (contentLength > 0) {
						stringBuilder = new StringBuilder(contentLength);
					} else {
						stringBuilder = new StringBuilder();
					}

					String line;
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
					String response = stringBuilder.toString();
					if (listenner != null) {
						listenner.onSuccess("" + response);
					}
					connection.disconnect();
				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Repeats the header-and-body request for up to times attempts and stops at the first one that
	 * yields a readable response. Attempts run back to back with no pause. Each failure is logged
	 * with its zero-based index, and only the last failure's message reaches onFail. With times of
	 * zero or less, no attempt runs and neither callback fires.
	 */
	public static void sendHttpRequestRetry(final String httpBasicAuthKey, final String httpBasicAuthValue,
			final String link, final String urlParameters, final String httpMethod,
			final ResultListener<String> listenner, final int times) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// A malformed link fails here, before any attempt, and goes straight to the
					// outer catch.
					URL url = new URL(link);
					int i = 0;
					HttpURLConnection connection = null;
					String failMsg = null;
					boolean success = false;
					while (i < times) {
						try {
							// Each attempt opens a fresh connection; a used HttpURLConnection
							// cannot be reconnected.
							connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod(httpMethod);
							connection.setConnectTimeout(socketTimeout);
							connection.setReadTimeout(socketTimeout);
							if (httpBasicAuthKey != null && !"".equals(httpBasicAuthKey)) {
								connection.setRequestProperty(httpBasicAuthKey, httpBasicAuthValue);
							}
							connection.setDoOutput(true);
							connection.connect();

							OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
							writer.write(urlParameters);
							writer.flush();

							BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
							int contentLength = connection.getContentLength();

							StringBuilder stringBuilder;
							if (contentLength > 0) {
								stringBuilder = new StringBuilder(contentLength);
							} else {
								stringBuilder = new StringBuilder();
							}

							String line;
							while ((line = reader.readLine()) != null) {
								stringBuilder.append(line);
							}
							String response = stringBuilder.toString();
							// onSuccess runs inside the attempt's try. An exception thrown by the
							// listener therefore counts as a failed attempt, and the request is
							// sent again.
							if (listenner != null) {
								listenner.onSuccess("" + response);
							}
							success = true;
							break;
						} catch (Exception e) {
							Log.d("HTTPUTILS", "Fail at the " + i + " reason: " + e.getMessage());
							failMsg = "Fail: " + e.getMessage();
						} finally {
							// Runs after every attempt, including the successful one, because
							// break still passes through finally.
							if (connection != null) {
								connection.disconnect();
							}
						}
						i++;
					}
					// failMsg is set only when an attempt failed, and its "Fail: " prefix keeps it
					// non-empty. With times = 3 and all three failing, the third message is
					// reported once.
					if (!success && failMsg != null && !"".equals(failMsg)) {
						if (listenner != null) {
							listenner.onFail(failMsg);
						}
					}
				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Retrying form of the no-body request with the optional header. It follows the same rules for
	 * attempts, per-attempt logging and the final onFail as the body variant.
	 */
	public static void sendHttpRequestRetry(final String link, final String httpBasicAuthKey,
			final String httpBasicAuthValue, final String httpMethod, final ResultListener<String> listenner,
			final int times) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(link);
					String failMess = null;
					int i = 0;
					HttpURLConnection connection = null;
					boolean success = false;

					while (i < times) {
						try {
							connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod(httpMethod);
							if (httpBasicAuthKey != null && !"".equals(httpBasicAuthKey)) {
								connection.setRequestProperty(httpBasicAuthKey, httpBasicAuthValue);
							}
							connection.setConnectTimeout(socketTimeout);
							connection.setReadTimeout(socketTimeout);

							connection.connect();
							BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
							int contentLength = connection.getContentLength();

							StringBuilder stringBuilder;
							if (contentLength > 0) {
								stringBuilder = new StringBuilder(contentLength);
							} else {
								stringBuilder = new StringBuilder();
							}

							String line;
							while ((line = reader.readLine()) != null) {
								stringBuilder.append(line);
							}
							String response = stringBuilder.toString();
							if (listenner != null) {
								listenner.onSuccess("" + response);
							}
							success = true;
							break;
						} catch (Exception e) {
							Log.d("HTTPUTILS", "sendHttpRequestRetry Acme>> Fail at the " + i + " reason: " + e.getMessage());
							failMess = "Fail: " + e.getMessage();
						} finally {
							if (connection != null) {
								connection.disconnect();
							}
						}
						i++;
					}
					if (!success && failMess != null && !"".equals(failMess)) {
						if (listenner != null) {
							listenner.onFail(failMess);
						}
					}
					return;

				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Retrying form of the plain request with neither body nor extra header. For times = 2 with
	 * the first attempt timing out and the second succeeding, only onSuccess fires.
	 */
	public static void sendHttpRequestRetry(final String link, final String httpMethod,
			final ResultListener<String> listenner, final int times) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(link);
					String failMess = null;
					int i = 0;
					HttpURLConnection connection = null;
					boolean success = false;

					while (i < times) {
						try {
							connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod(httpMethod);

							connection.setConnectTimeout(socketTimeout);
							connection.setReadTimeout(socketTimeout);

							connection.connect();
							BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
							int contentLength = connection.getContentLength();

							StringBuilder stringBuilder;
							if (contentLength > 0) {
								stringBuilder = new StringBuilder(contentLength);
							} else {
								stringBuilder = new StringBuilder();
							}

							String line;
							while ((line = reader.readLine()) != null) {
								stringBuilder.append(line);
							}
							String response = stringBuilder.toString();
							if (listenner != null) {
								listenner.onSuccess("" + response);
							}
							success = true;
							break;
						} catch (Exception e) {
							Log.d("HTTPUTILS", "Fail at the " + i + " reason: " + e.getMessage());
							failMess = "Fail: " + e.getMessage();
						} finally {
							if (connection != null) {
								connection.disconnect();
							}
						}

						i++;
					}
					if (!success && failMess != null && !"".equals(failMess)) {
						if (listenner != null) {
							listenner.onFail(failMess);
						}
					}
					return;
				} catch (Exception e) {
					if (listenner != null) {
						listenner.onFail("Fail: " + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * Sends a POST whose data sit in the query string. Both texts are URL-encoded as UTF-8 and
	 * joined as request:<req>response:<resp>, with no separator before the response label. The
	 * outcome is only logged, and the caller receives nothing back.
	 */
	public static void sendLog(String logStringRequest, String logStringResponse){
		try {
			// A null text makes URLEncoder.encode throw before any thread starts; the catch below
			// only logs it.
			sendHttpRequest("https://log.sdk.example:6868/sdk-web-api/api/log/data/?android=request:" + URLEncoder.encode(logStringRequest, "UTF-8") + "response:" + URLEncoder.encode(logStringResponse, "UTF-8"), "POST", new ResultListener<String>() {
					@Override
					public void onFail(String message) {
						Log.e("LOGAPI", "Error: " + message);
					}
					@Override
					public void onSuccess(String message) {
						Log.d("LOGAPI" , "Success result = " + message);
					}
			});
		} catch (Exception e) {
			Log.d("LOGAPI" , "Send log error: " + e.getMessage());
		}
	}

	/**
	 * Same as the other sendLog but targets serverUrl plus the fixed log path. serverUrl is joined
	 * directly, so a trailing slash on it yields "//" in the path.
	 */
	public static void sendLog(String serverUrl, String logStringRequest, String logStringResponse){
		String link = serverUrl + "/sdk-web-api/api/log/data/";
		try {
			sendHttpRequest(link + "?android=request:" + URLEncoder.encode(logStringRequest, "UTF-8") + "response:" + URLEncoder.encode(logStringResponse, "UTF-8"), "POST", new ResultListener<String>() {
					@Override
					public void onFail(String message) {
						Log.e("LOGAPI", "Error: " + message);
					}
					
					@Override
					public void onSuccess(String message) {
						Log.d("LOGAPI", "Success result = " + message);
					}
			});
		} catch (Exception e) {
			Log.d("LOGAPI", "Send log error: " + e.getMessage());
		}
	}

	/**
	 * Empty instance method; it is not a Java entry point, since it is neither static nor takes
	 * String[].
	 */
	public void main() {
	}
}
