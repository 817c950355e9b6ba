/*
 * Shortens a URL through a web API on a background thread and reports the result on the main
 * thread. When called on the main thread, getTinyUrl hands itself to the AsyncTask pool and runs
 * again there. On the worker thread it opens a GET connection, fills a ResponseVals from the
 * status, headers and body, and accepts the body as the short URL only if it looks like a web URL.
 * Each outcome, including failures, ends in exactly one callback posted to the main looper, with
 * null as the short URL on any failure.
 */
package com.nortatro.blueprint.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Helpers for creating tiny urls
 *
 */
public final class TinyUrlUtil {
	/**
	 * The shortening service's api-create URL, a setting the app sets at start.
	 */
	public static String apiCreateUrl = "https://tinyurl.com/api-create.php";
	public interface TinyUrlCallback {
		/**
		 * FUNC(CALLBACK): called after a tiny url is created.
		 * Note: if the request fails then result tinyUrl will be null.
		 */
        void onTinyUrlCreated(@NonNull String originalUrl, @Nullable String tinyUrl);
	}





	/**
	 * FUNC: creates a tiny url using the TinyUrl service
	 * Note: the request is executed on a worker thread, the callback is called on the main thread.
	 * OriginalUrl: the url to create a tiny url for
	 * Callback: what to call with the created tiny url (result tinyUrl will be null on error)
	 * UseWeak: if true the callback is only held through a weak reference
	 */
	public static void getTinyUrl(@NonNull final String fullUrl, @NonNull TinyUrlCallback cb, boolean useWeak) {
		final boolean weakCb = useWeak;
		// Only one of these two holders is set, chosen by useWeak; in weak mode the caller can be
		// garbage collected while the request runs, and then no callback is delivered.
		final TinyUrlCallback callback = weakCb ? null : cb;
		final WeakReference<TinyUrlCallback> reference = weakCb ? new WeakReference<>(cb) : null;
		// Network calls on the main thread are refused by Android, so the request moves to the
		// thread pool and the method returns at once.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			try {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						// If a weakly held callback is already gone, the request is skipped
						// entirely; otherwise the second call runs on the worker thread, so it
						// skips this branch and does the request.
						TinyUrlCallback callback1 = weakCb ? reference.get() : callback;
						if (callback1 == null) {
							return;
						}
						TinyUrlUtil.getTinyUrl(fullUrl, callback1, weakCb);
					}
				});
			} catch (Exception ex) {
				// If the pool rejects the task, the caller still gets a null result on the main
				// thread.
				Timber.e(ex, "Failed AsyncTask.THREAD_POOL_EXECUTOR.execute");
				new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						TinyUrlCallback callback1 = weakCb ? reference.get() : callback;
						if (callback1 != null) {
							callback1.onTinyUrlCreated(fullUrl, null);
						}
					}
				});
			}
			return;
		}

		String tinyUrl;

		HttpURLConnection connection;
		try {
			connection = createTinyUrlConnection(fullUrl);
		} catch (Exception ex) {
			Timber.e(ex, "createTinyUrlConnection failed.");
			new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					TinyUrlCallback callback1 = weakCb ? reference.get() : callback;
					if (callback1 != null) {
						callback1.onTinyUrlCreated(fullUrl, null);
					}
				}
			});
			return;
		}

		// ResponseVals starts at code 0 with empty strings, so any path that fills nothing leaves
		// an empty body, which fails the URL check below.
		ResponseVals responseVals = new ResponseVals();
		InputStream is;
		try {
			is = connection.getInputStream();
			populateResponseMessageAndCodeFromConnection(connection, responseVals);
			// Integer division picks the status class: 200 and 204 give 2, while 301 gives 3 and
			// 404 gives 4.
			if ((responseVals.responseCode / 100) == 2) { // it's in the 2xx range
				populateResponseHeadersFromConnection(connection, responseVals);
				populateResponseBodyFromStream(is, responseVals);
			} else {
				is = connection.getErrorStream();
				populateResponseHeadersFromConnection(connection, responseVals);
				populateResponseBodyFromStream(is, responseVals);
			}
		} catch (SocketTimeoutException ste) {
			// A timeout is recorded as 504 with an empty body, which makes the caller receive
			// null.
			responseVals.setToTimeout();
		} catch (Exception e) {
			// For other failures, the error stream, status and headers are read so that the log
			// line below can show the server's reply.
			try {
				is = connection.getErrorStream();
				populateResponseMessageAndCodeFromConnection(connection, responseVals);
				populateResponseHeadersFromConnection(connection, responseVals);
				populateResponseBodyFromStream(is, responseVals);
			} catch (Exception e2) {
				// If the error details cannot be read either, the code is reset to 0.
				responseVals.setToNoConnection(); // no connection
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		tinyUrl = responseVals.responseBody;
		// The body becomes the result only if it matches Android's web-URL pattern, so an error
		// page or empty reply yields null.
		if (tinyUrl == null || tinyUrl.isEmpty() || !Patterns.WEB_URL.matcher(tinyUrl).matches()) {
			Timber.e("getTinyUrl request err: " + responseVals);
			new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					TinyUrlCallback callback1 = weakCb ? reference.get() : callback;
					if (callback1 != null) {
						callback1.onTinyUrlCreated(fullUrl, null);
					}
				}
			});
			return;
		}

		final String finResult = tinyUrl;
		new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TinyUrlCallback callback1 = weakCb ? reference.get() : callback;
				if (callback1 != null) {
					callback1.onTinyUrlCreated(fullUrl, finResult);
				}
			}
		});
	}

	private static HttpURLConnection createTinyUrlConnection(String fullUrl) throws IOException {
		HttpURLConnection connection;
		// The target URL is form-encoded as UTF-8 into the url query parameter; for example "a
		// b&c" becomes "a+b%26c".
		connection = (HttpURLConnection) new URL(apiCreateUrl + "?url=" + URLEncoder.encode(fullUrl, "UTF-8")).openConnection();
		// Connecting and reading each time out after one second, which raises the
		// SocketTimeoutException handled above.
		connection.setConnectTimeout(1000);
		connection.setReadTimeout(1000);
		connection.setRequestMethod("GET");
		return connection;
	}

	/**
	 * Holds one HTTP reply; headerKeys and headerVals are parallel lists whose entries at the same
	 * index form one header.
	 */
	private static class ResponseVals {
        int responseCode = 0;
        String responseMessage = "";
        String responseBody = "";
        ArrayList<String> headerKeys;
        ArrayList<String> headerVals;

        ResponseVals() {
        }

		void setCodeAndMsg(int responseCode, String responseMessage) {
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}

		/**
		 * Both lists are created together on first use, so their indexes stay aligned.
		 */
		void addHeader(String key, String val) {
			if (headerKeys == null) {
				headerKeys = new ArrayList<>();
				headerVals = new ArrayList<>();
			}
			headerKeys.add(key);
			headerVals.add(val);
		}

		void clearHeaders() {
			headerKeys = null;
			headerVals = null;
		}

		void setResponseBody(String body) {
			responseBody = (body == null) ? "" : body;
		}

		/**
		 * Clears headers and body and stores a synthetic 504 status in their place.
		 */
		void setToTimeout() {
			responseCode = 504;
			responseMessage = "Gateway Timeout";
			responseBody = "";
			headerKeys = null;
			headerVals = null;
		}

		void setToNoConnection() {
			responseCode = 0;
			responseMessage = "";
			responseBody = "";
			headerKeys = null;
			headerVals = null;
		}

		public String toString() {
			return "responseCode=" + responseCode + ", responseMessage='" + responseMessage + ", " + "responseBody='" + responseBody + "\'";
		}
	}

    /**
     * If reading the status throws, the code stays 0; a negative code, which HttpURLConnection
     * returns when no valid status line exists, is also stored as 0.
     */
    private static void populateResponseMessageAndCodeFromConnection(HttpURLConnection connection, ResponseVals out) {
        int code = 0;
        String msg = null;
        try {
            code = connection.getResponseCode();
            msg = connection.getResponseMessage();
        } catch (Exception e) {
        }
        if (code < 0) {
            code = 0;
        }
        if (msg == null || msg.length() == 0) {
            msg = null;
        }
        out.setCodeAndMsg(code, msg);
    }

    /**
     * Header entries with a null key, such as a status line, are skipped; a null value is stored
     * as an empty string.
     */
    private static void populateResponseHeadersFromConnection(HttpURLConnection connection, ResponseVals out) {
        try {
            out.clearHeaders();
            int headerFieldSize = connection.getHeaderFields().size();
            for (int i = 0; i < headerFieldSize; i++) {
                String key = connection.getHeaderFieldKey(i);
                String val = connection.getHeaderField(i);
                if (key != null) {
                    if (val == null) {
                        val = "";
                    }
                    out.addHeader(key, val);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * FUNC(PRIVATE): reads the given stream into the response body of the given response values and closes the stream
     * WARNING: this closes stream
     */
    private static void populateResponseBodyFromStream(InputStream is, ResponseVals out) {
        // getErrorStream can return null, and that case gives an empty body.
        if (is == null) {
            out.setResponseBody("");
            return;
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
        String line;
        try {
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line).append("\n");
                }
            } catch (OutOfMemoryError outOfMem) {
                Timber.e(outOfMem, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
                System.gc();
                out.setResponseBody("");
                return;
            } catch (Exception e) {
            }
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        // readLine strips line endings and a newline is appended after each line, so the final one
        // is removed: lines "a" and "b" give "a\nb".
        if (total.length() > 0 && total.charAt(total.length() - 1) == '\n') {
            total.deleteCharAt(total.length() - 1);
        }
        out.setResponseBody(total.toString());
    }

	private TinyUrlUtil() {

	}
}
