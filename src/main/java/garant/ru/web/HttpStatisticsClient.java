/*
 * Sends batches of key/value maps to a statistics web service as one blocking HTTPS POST and
 * returns the service's returnValue as a JSONObject. sendSyncRequest first checks that a network
 * is active and that a TCP connection to the host succeeds. It then builds the body with
 * constructRequest, adds a token header and an install id from StatisticsManager, and parses the
 * reply. Every failure ends in a null return rather than an exception, and the network I/O is
 * synchronous, so callers must run it off the main thread and treat null as not sent or rejected.
 */
package garant.ru.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import garant.ru.manager.StatisticsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpStatisticsClient {

	String mService;
	Context mContext;
	private static final String TAG = HttpStatisticsClient.class.getName();

	String mTargetUrl = "https://stats.example";
	String mHostName = "stats.example";
	int mHostPort = 443;
	String mSecurityToken = "YOUR_SECURITY_TOKEN";

	public HttpStatisticsClient(Context context, String sService) {
		this.mService = sService;
		this.mContext = context;

	}

	/**
	 * Empty maps are skipped and the rest are comma-joined inside a double array. For example,
	 * [{a=1}, {}, {b=2}] gives {"selector":"reg:","arguments":[[{"a":1},{"b":2}]]}, and an empty
	 * list gives "arguments":[[]].
	 */
	private String constructRequest(ArrayList<Map<String, Object>> args) {

		ArrayList<String> serializedJsonList = new ArrayList<String>();

		for (Map<String, Object> pack : args) {
			if (pack.size() > 0) {
				JSONObject currentJsonPack = new JSONObject(pack);
				serializedJsonList.add(currentJsonPack.toString());
			}
		}

		Iterator<String> iter = serializedJsonList.iterator();
		StringBuilder stringBuilder = new StringBuilder();

		while (iter.hasNext()) {
			stringBuilder.append(iter.next()).append(iter.hasNext() ? "," : "");
		}

		String jsonArgsList = stringBuilder.toString();

		String data = "{\"selector\":\"reg:\",\"arguments\":[[" + jsonArgsList + "]]}";

		return data;
	}

	/**
	 * Returns true only if a plain TCP connect completes within 1500 ms. Unknown hosts, timeouts
	 * and refused connections are caught and yield false, and the socket is closed either way.
	 */
	public static boolean getHostAvailability(String mHostName, int mHostPort) {

		boolean exists = false;
		try {
			SocketAddress sockaddr = new InetSocketAddress(mHostName, mHostPort);
			Socket sock = new Socket();
			int timeoutMs = 1500;
			try {
				sock.connect(sockaddr, timeoutMs);
				exists = true;
			} finally {
				sock.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public JSONObject sendSyncRequest(ArrayList<Map<String, Object>> args) {

		Log.d(TAG, "Try to send reg data" + args);
		try {

			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {

				if (getHostAvailability(mHostName, mHostPort)) {
					// The service name passed to the constructor becomes the last path segment of
					// the URL.
					String targetUrl = mTargetUrl + "/" + mService;

					URL url = new URL(targetUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

					int timeoutConnection = 10000;
					urlConnection.setConnectTimeout(timeoutConnection);

					int timeoutSocket = 10000;
					urlConnection.setReadTimeout(timeoutSocket);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setRequestProperty("token", mSecurityToken);

					String appInstallId = StatisticsManager.getInstance().getAppInstallId();

					// Prefers the verified install id, falls back to the unverified one, and omits
					// the header if both are null.
					if (appInstallId == null)
						appInstallId = StatisticsManager.getInstance().getUnverifyedAppInstallId();

					if (appInstallId != null)
						urlConnection.setRequestProperty("appInst", appInstallId);

					// data
					String data = constructRequest(args);

					// The length is counted in UTF-8 bytes, not chars. Cyrillic letters take two
					// bytes each, so a 10-char body containing 4 of them is 14 bytes.
					String dataLen = Integer.toString(data.getBytes("UTF-8").length);
					urlConnection.setRequestProperty("Content-Length", dataLen);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					byte[] outputInBytes = data.getBytes("UTF-8");
					OutputStream os = urlConnection.getOutputStream();
					os.write(outputInBytes);
					os.close();

					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.d(TAG, "http response code is " + urlConnection.getResponseCode());
						return null;
					}

					InputStream in = urlConnection.getInputStream();
					long streamLength = in.available();
					if (streamLength > Integer.MAX_VALUE) {
						Log.e(TAG, "File is too large:" + streamLength);
						return null;
					}
					StringBuilder sb = new StringBuilder();
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					String line;
					// readLine drops line breaks, so a multi-line reply is joined into one line
					// before parsing.
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					in.close();
					String responce = sb.toString();

					Log.d(TAG, "HTTP Responce:" + responce);
					JSONObject jsonResponce = null;

					try {
						jsonResponce = new JSONObject(responce);
					} catch (Throwable e) {
						Log.e(TAG, "Couldn't parse responce date and create JSON");
					}

					if (jsonResponce == null) {
						Log.e(TAG, "JSON Responce is NULL");
						return null;
					}

					// A reply carrying an "error" or "exception" key is logged and turned into a
					// null return.
					if (jsonResponce.has("error")) {
						String returnedError = jsonResponce.optString("error");
						if (returnedError != null) {
							Log.e(TAG, "Error in result:" + returnedError);
							return null;
						}
					}

					if (jsonResponce.has("exception")) {
						String returnedException = jsonResponce.optString("exception");
						if (returnedException != null) {
							Log.e(TAG, "Exception in result:" + returnedException);
							return null;
						}
					}

					// get throws if returnValue is absent, which lands in the outer catch and
					// returns null. A returnValue that is not a JSONObject fails the cast at the
					// end and also ends in null.
					Object returnedData = jsonResponce.get("returnValue");

					// A non-array outArguments is only logged; it does not stop the return.
					if (jsonResponce.has("outArguments")) {
						Object outArguments = jsonResponce.get("outArguments");
						if (outArguments != null && !(outArguments instanceof JSONArray)) {
							Log.e(TAG, "Error in result: out args must be JSONArray " + outArguments);
						}
					}

					Log.d(TAG, "Finish to send reg data");

					return returnedData == null ? null : (JSONObject) returnedData;
				} else {
					// This exception and the no-connection one are caught by the outer handler, so
					// both just print a stack trace and return null.
					throw new Exception("host " + mHostName + "doesn't available on port:" + mHostPort);
				}

			} else {
				throw new Exception("No Internet Connection!");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
