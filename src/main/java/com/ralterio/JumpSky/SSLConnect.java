/*
 * Sends one POST with the given JSON body and reports only the HTTP status. It writes the body as
 * UTF-8, reads the response code and disconnects. An IOException anywhere along the way is logged
 * and leaves the code at -1.
 */
package com.ralterio.JumpSky;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body over https. The returned object's "responseCode" is the HTTP status, or -1 when
 * the connection fails.
 */
public class SSLConnect {
	static final String TAG = "Unity-SSLConnect";

	public JSONObject Connect(String url, String jsonBody) {
		int responseCode = -1;
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(jsonBody.getBytes("UTF-8"));
			os.close();
			// getResponseCode waits for the answer and returns 4xx and 5xx statuses without
			// throwing, so a 404 comes back as 404, not -1.
			responseCode = conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			CustumLog.d(TAG, e.toString());
		}
		JSONObject result = new JSONObject();
		try {
			result.put("responseCode", responseCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
