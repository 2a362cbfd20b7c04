/*
 * Networking and JSON helpers for the offer SDK. Requests are built either as an encrypted access
 * query (buildSignedUrl with append) or as plain query strings, each carrying OffersSdk's common
 * parameters. Responses are fetched over HttpURLConnection with gzip or deflate handling,
 * decrypted with the data cipher and parsed leniently. The JSON getters return defaults instead of
 * throwing and log read errors, so callers check for null or default values rather than catching.
 */
package com.jalvedex.offer.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebUtils2 {

	private static final byte[] saltA = new byte[8];
	private static final byte[] saltB = new byte[8];

	static {
		for (int i = 0; i < 8; i++) {
			saltA[i] = 0;
			saltB[i] = 0;
		}
	}

	/**
	 * Outgoing query payloads and response bodies each use their own cipher, locked separately
	 * because PbeCipher reuses one Cipher across calls.
	 */
	private static final PbeCipher cipherAccess = new PbeCipher("PBE_PASSPHRASE", saltA, 1);
	private static final PbeCipher cipherData = new PbeCipher("PBE_PASSPHRASE", saltB, 1);

	private WebUtils2() {
	}

	/**
	 * Returns defValue when obj is null, the key is absent or the value can't be read as an int.
	 */
	public static int getJsonInt(JSONObject obj, String name, int defValue) {
		if (obj != null && obj.has(name)) {
			try {
				return obj.getInt(name);
			} catch (JSONException e) {
				OfferListCallback.logError("Failed to getJsonInt %s", e);
			}
		}
		return defValue;
	}

	/**
	 * Null for a null URL, a failed connection or undecodable data; the stream is closed in every
	 * case.
	 */
	public static Bitmap loadBitmap(URL url) {
		Bitmap ret = null;
		if (url != null) {
			InputStream is = null;
			try {
				is = openStream(url);
				ret = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				OfferListCallback.logWarning(null, "failed to decode bitmap, %s", e);
			} finally {
				SrConfigCallback.closeQuietly(is);
			}
		}
		return ret;
	}

	/**
	 * Default request form: an encrypted access query that includes the common params.
	 */
	public static String buildUrl(String query, Map params) {
		return buildSignedUrl(query, params, true, true);
	}

	public static String buildSignedUrl(String query, Map params, boolean append,
			boolean addCommonParams) {
		// In append mode the query is an action name rather than a URL, so a '?' is refused.
		if (append && query.contains("?")) {
			throw new IllegalArgumentException();
		}
		if (append) {
			// Action, caller params and common params go into one JSON object; common params are
			// put last, so on a key clash they overwrite caller values.
			JSONObject jo = new JSONObject();
			StringBuilder sb = new StringBuilder("access?");
			try {
				jo.put("action", query);
				// add params
				if (params != null) {
					for (Map.Entry param : (Set<Map.Entry>) params.entrySet()) {
						jo.put((String) param.getKey(), param.getValue());
					}
				}
				// add common params
				for (Map.Entry param : (Set<Map.Entry>) OffersSdk.commonParams.entrySet()) {
					jo.put((String) param.getKey(), param.getValue());
				}
				// encrypt
				synchronized (cipherAccess) {
					// The result has the form access?api_version=...&x= followed by the
					// URI-encoded ciphertext, resolved later against the base URL.
					sb.append("api_version=").append("0.9.1").append("&x=");
					sb.append(Uri.encode(cipherAccess.encrypt(jo.toString())));
				}
			} catch (Exception e) {
				// On a JSON error, sb keeps the prefix built so far and that partial string is
				// returned.
				OfferListCallback.logError("web utils internal error, %s", e);
			}
			query = sb.toString();
		} else {
			// Plain mode, e.g. query "list" with {p=1} and addCommonParams gives "list?p=1&"
			// followed by OffersSdk.queryString.
			StringBuilder sb = new StringBuilder(query);
			int paramsSize = params == null ? 0 : params.size();
			if (paramsSize > 0) {
				if (!query.contains("?")) {
					sb.append('?');
				} else {
					sb.append('&');
				}
				Set entrySet = params.entrySet();
				int i = 0;
				for (Map.Entry entry : (Set<Map.Entry>) entrySet) {
					i++;
					// Keys are appended as they are; only values are URI-encoded, and null values
					// become empty.
					sb.append((String) entry.getKey()).append('=')
							.append(entry.getValue() == null ? "" : urlEncode(entry.getValue().toString()));
					// Counting against the set size puts '&' between entries but not after the
					// last.
					if (i < entrySet.size()) {
						sb.append('&');
					}
				}
			}
			// append the common query string
			if (addCommonParams) {
				if (sb.indexOf("?") == -1) {
					sb.append('?').append(OffersSdk.queryString);
				} else {
					sb.append('&').append(OffersSdk.queryString);
				}
			}
			query = sb.toString();
		}
		return query;
	}

	/**
	 * download content from given url, data should be utf-8 char sequence.
	 */
	private static String fetchText(URL url, boolean hasParams) {
		// Reads the whole body as UTF-8, then decrypts it; a body that fails decryption comes back
		// unchanged because PbeCipher.decrypt returns its input. Returns null if the stream can't
		// be opened or read.
		String ret = null;
		InputStreamReader isReader = null;
		try {
			isReader = new InputStreamReader(openStream(url), "utf-8");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			int len = -1;
			while ((len = isReader.read(buffer)) != -1) {
				sb.append(buffer, 0, len);
			}
			ret = sb.toString();
			// it is server text, decode it
			synchronized (cipherData) {
				ret = cipherData.decrypt(ret);
			}
		} catch (Exception e) {
			OfferListCallback.logError("failed to get content from url: %s,%s", String.valueOf(url), e);
		} finally {
			SrConfigCallback.closeQuietly(isReader);
		}
		return ret;
	}

	public static String getJsonString(JSONObject json, String name) {
		return getJsonString(json, name, null);
	}

	/**
	 * As getJsonString, but defValue also when the field is missing.
	 */
	public static String getJsonStringOr(JSONObject json, String name, String defValue) {
		String ret = getJsonString(json, name, defValue);
		return ret == null ? defValue : ret;
	}

	public static String getJsonString(JSONObject json, String name, String defValue) {
		if (json != null) {
			// For a non-null json, a missing key or a JSON error yields null rather than defValue.
			String ret = null;
			try {
				if (json.has(name)) {
					ret = json.getString(name);
					if (ret == null) {
						ret = defValue;
					}
				}
			} catch (JSONException e) {
				OfferListCallback.logError("Failed to get JsonString: %s", e);
			}
			return ret;
		}
		return defValue;
	}

	/**
	 * Resolves url against baseUrl: a null url gives baseUrl itself and a malformed one gives
	 * null; e.g. "img/a.png" against a base ending in "/offer/" gives ".../offer/img/a.png".
	 */
	public static URL toUrl(String url, URL baseUrl) {
		URL ret = baseUrl;
		if (url != null) {
			try {
				if (baseUrl == null) {
					ret = new URL(url);
				} else {
					ret = new URL(baseUrl, url);
				}
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Null for a null array, an out-of-range index or a non-object element.
	 */
	public static JSONObject getJsonObjectAt(JSONArray json, int index) {
		JSONObject ret = null;
		if (json != null) {
			try {
				ret = json.getJSONObject(index);
			} catch (JSONException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * On failure, the alert shows title and the reply's "error" text, which is null when absent.
	 */
	public static boolean showErrorIfFailed(Activity a, JSONObject jo, String title) {
		boolean ret = false;
		if (!isSuccess(jo)) {
			ret = false;
			DialogHelper.showAlertDialog(a, android.R.drawable.ic_dialog_alert, title, WebUtils2.getJsonString(jo, "error"));
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Success is a positive "status"; an "error" field is only logged and does not change the
	 * result, so a null or empty object counts as failure.
	 */
	public static boolean isSuccess(JSONObject jo) {
		int status = getJsonInt(jo, "status", 0);
		String error = getJsonString(jo, "error", null);
		if (error != null) {
			OfferListCallback.logWarning(null, "failed to get response for query: %s", error);
		}
		if (status > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 stands for a missing or unreadable value.
	 */
	public static int getJsonIntOrDefault(JSONObject json, String name) {
		return getJsonInt(json, name, -1);
	}

	/**
	 * Returns the body stream only for HTTP 200, wrapped to decompress when Content-Encoding names
	 * gzip or deflate; any other code or failure yields null. The caller owns the stream and must
	 * close it.
	 */
	public static InputStream openStream(URL url) {
		InputStream ret = null;
		if (url != null) {
			try {
				// init connection
				HttpURLConnection urlConConnection = (HttpURLConnection) url.openConnection();
				urlConConnection.setRequestProperty("Accept-Encoding", "gzip");
				// Timeouts are in milliseconds: 10 s to connect, 30 s per read.
				urlConConnection.setConnectTimeout(10000);
				urlConConnection.setReadTimeout(30000);
				urlConConnection.setInstanceFollowRedirects(true);
				urlConConnection.connect();
				// read input stream
				if (urlConConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String header = urlConConnection.getContentEncoding();
					InputStream in = urlConConnection.getInputStream();
					// The header is matched case-insensitively; other encodings pass through
					// unwrapped.
					if (header != null && header.toLowerCase().contains("gzip")) {
						in = new GZIPInputStream(in);
					} else if (header != null && header.toLowerCase().contains("deflate")) {
						in = new InflaterInputStream(in);
					}
					ret = in;
				} else {
					OfferListCallback.logWarning(null, "inputstream error code %d", urlConConnection.getResponseCode());
				}
			} catch (Exception e) {
				OfferListCallback.logWarning(null, "failed to open inputstream, %s", e);
			}
		}
		return ret;
	}

	/**
	 * Null for a null json, a missing key or a non-object value, the last case also logged.
	 */
	public static JSONObject getJsonObject(JSONObject json, String name) {
		JSONObject ret = null;
		if (json != null) {
			try {
				if (json.has(name)) {
					ret = json.getJSONObject(name);
				}
			} catch (JSONException e) {
				OfferListCallback.logError("Failed to getJsonObject %s", e);
			}
		}
		return ret;
	}

	/**
	 * Null for a null json, a missing key or a non-array value.
	 */
	public static JSONArray getJsonArray(JSONObject json, String name) {
		JSONArray ret = null;
		if (json != null) {
			try {
				if (json.has(name)) {
					ret = json.getJSONArray(name);
				}
			} catch (JSONException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Relative paths resolve against OfferUrls.baseUrl; returns decrypted text or null.
	 */
	public static String fetchServerText(String url) {
		return fetchText(toUrl(url, OfferUrls.baseUrl), true);
	}

	public static String urlEncode(String value) {
		return Uri.encode(value);
	}

	/**
	 * Text that isn't valid JSON yields an empty object, which isSuccess treats as failure.
	 */
	public static JSONObject parseJsonOrEmpty(String str) {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

}
