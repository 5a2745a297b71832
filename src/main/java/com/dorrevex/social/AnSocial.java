/*
 * Sends social-API requests through one shared client: the constructor checks the app key, sets a
 * 60000 ms timeout and, when a flag is set, runs a device step whose failure is only logged.
 * sendRequest checks the callback, may add a device id, builds a JSON body, then dispatches GET,
 * plain POST, or POST with a photo or file. The setters change the same client, so they affect
 * later requests.
 */
package com.dorrevex.social;

import android.content.Context;
import android.util.Log;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.bo;
import com.dorrevex.internals.cr;
import com.dorrevex.internals.cx;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnSocial {
	private cr client = null;

	public AnSocial(Context context, String appKey) throws ArrownockException {
		// A blank or whitespace-only key throws with code -200000 before any client is built.
		if (appKey == null || "".equals(appKey.trim()))
			throw new ArrownockException("Invalid value of com.dorrevex.APP_KEY", -200000);

		client = new cr(appKey, context);
		client.a(60000);

		if (cx.a_4) {
			try {
				bo.a(context, appKey).a_5();
			} catch (Exception e) {
				Log.w("DeviceManager", e.getMessage());
			}
		}
	}

	public void sendRequest(String path, AnSocialMethod httpMethod, Map<String, Object> parameters,
			IAnSocialCallback callback) throws ArrownockException {
		if (callback == null) {
			// Without a callback the error goes to cr.a and nothing is sent.
			cr.a("Invalid callback", -200001, callback);
			return;
		}
		
		if(cx.a_4 && ("users/create.json".equals(path) || "users/auth.json".equals(path))){
			String deviceId = bo.a(client.a,
					client.a_4).a_4();
			// An empty id leaves parameters unchanged; otherwise the map must accept put.
			if (!"".equals(deviceId)) {
				parameters.put("device_id", deviceId);
			}
		}

		JSONObject jsonBody = cr.a(httpMethod, parameters, path, callback);

		// A null body means no request is sent.
		if (jsonBody == null) {
			return;
		}

		// Methods other than GET and POST send nothing.
		if (AnSocialMethod.GET == httpMethod) {
			client.a_5.a(path, jsonBody, callback);
		} else if (AnSocialMethod.POST == httpMethod) {
			String key = null;
			// "photo" is checked before "file", so with both present only the photo is sent; the
			// value must be an AnSocialFile or the cast fails.
			if (parameters.get("photo") != null) {
				key = "photo";
				AnSocialFile photo = (AnSocialFile) parameters.get("photo");

				try {
					jsonBody.put(key, photo.getFileName());
				} catch (JSONException e) {
					cr.a("Invalid photo", -200007, callback);
					return;
				}

				// Byte data wins over the stream; if both are null nothing is sent.
				if (photo.getData() != null) {
					client.a_5.a(path, jsonBody, photo.getData(), callback);
				} else if (photo.getInputStream() != null) {
					client.a_5.a(path, jsonBody, photo.getInputStream(), callback);
				}
			} else if (parameters.get("file") != null) {
				key = "file";
				AnSocialFile file = (AnSocialFile) parameters.get("file");

				try {
					jsonBody.put(key, file.getFileName());
				} catch (JSONException e) {
					cr.a("Invalid file", -200008, callback);
					return;
				}

				if (file.getData() != null) {
					client.a_5.a(path, jsonBody, file.getData(), callback);
				} else if (file.getInputStream() != null) {
					client.a_5.a(path, jsonBody, file.getInputStream(), callback);
				}
			} else {
				client.a_5.b(path, jsonBody, callback);
			}
		}
	}

	public void setAPISecret(String apiSecret) throws ArrownockException {
		if (apiSecret == null || "".equals(apiSecret.trim()))
			throw new ArrownockException("Invalid API secret ", -200011);

		client.a_5.b(apiSecret);
	}

	public void setTimeout(int timeoutMillis) {
		client.a(timeoutMillis);
	}

	public void setHost(String host) throws ArrownockException {
		if (host == null || "".equals(host.trim()))
			throw new ArrownockException("Invalid host ", -200003);

		client.a_5.c(host);
	}

	public void setSecureConnection(Boolean isSecure) {
		client.a_5.a(isSecure);
	}
}
