/*
 * Receives a request's outcome as JSON through success or failure, and supplies the Context that
 * requests need.
 */
package lorbetor.czzs.util;

import android.content.Context;

import org.json.JSONObject;

public interface ArrownockResponse {
    void success(JSONObject jsonObject);

    void failure(JSONObject jsonObject);

    Context getContext();
}
