package com.dorrevex.internals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds the context, app key and HTTP part of one AnSocial; checks requests and reports faults. */
public class cr {
    /** Context given to AnSocial. */
    public Context a;
    /** App key. */
    public String a_4;
    /** HTTP part. */
    public HttpSender a_5;

    public cr(String appKey, Context context) {
        a = context;
        a_4 = appKey;
        a_5 = new HttpSender(appKey);
    }

    /** Connect and read timeout of the HTTP part, in milliseconds. */
    public void a(int timeoutMillis) {
        a_5.setTimeout(timeoutMillis);
    }

    /** Reports a fault as {"errorCode":code,"message":message} to onFailure on the main thread; logged when cb is null. */
    public static void a(String message, int code, final IAnSocialCallback cb) {
        if (cb == null) {
            Log.w("AnSocial", code + ": " + message);
            return;
        }
        final JSONObject fault = new JSONObject();
        try {
            fault.put("errorCode", code);
            fault.put("message", message);
        } catch (JSONException e) {
            // cannot happen for these keys and values
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onFailure(fault);
            }
        });
    }

    /**
     * Checks method and path and turns the parameters into a JSON body (AnSocialFile values left out).
     * Returns null after reporting a fault.
     */
    public static JSONObject a(AnSocialMethod method, Map<String, Object> params, String path, IAnSocialCallback cb) {
        if (method == null) {
            a("Invalid method", -200004, cb);
            return null;
        }
        if (path == null || "".equals(path.trim())) {
            a("Invalid path", -200005, cb);
            return null;
        }
        JSONObject body = new JSONObject();
        if (params != null) {
            try {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    if (!(e.getValue() instanceof AnSocialFile)) {
                        body.put(e.getKey(), e.getValue());
                    }
                }
            } catch (JSONException e) {
                a("Invalid parameters: " + e.getMessage(), -200006, cb);
                return null;
            }
        }
        return body;
    }
}
