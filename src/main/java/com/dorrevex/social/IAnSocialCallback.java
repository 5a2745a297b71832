package com.dorrevex.social;

import org.json.JSONObject;

/** Answer of a social request, called on the main thread. */
public interface IAnSocialCallback {
    /** The server answered with meta.code 200; the whole body. */
    void onSuccess(JSONObject response);

    /** Any other answer body, or {"errorCode":..,"message":..} for client-side and network faults. */
    void onFailure(JSONObject response);
}
