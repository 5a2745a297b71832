// Stand-in for the NoHttp library (not served here): makes the image and JSON requests the app uses
// and the queue that runs them.
package com.yolanda.nohttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

public class NoHttp {

    public static Request<Bitmap> createImageRequest(String url) {
        return createImageRequest(url, RequestMethod.GET);
    }

    public static Request<Bitmap> createImageRequest(String url, RequestMethod method) {
        return new Request<Bitmap>(url, method) {
            @Override
            protected Bitmap parse(byte[] body) throws Exception {
                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap == null) {
                    throw new IOException("图片无法解码");
                }
                return bitmap;
            }
        };
    }

    public static Request<JSONObject> createJsonObjectRequest(String url, RequestMethod method) {
        return new Request<JSONObject>(url, method) {
            @Override
            protected JSONObject parse(byte[] body) throws Exception {
                return new JSONObject(new String(body, "UTF-8"));
            }
        };
    }

    public static Request<JSONArray> createJsonArrayRequest(String url, RequestMethod method) {
        return new Request<JSONArray>(url, method) {
            @Override
            protected JSONArray parse(byte[] body) throws Exception {
                return new JSONArray(new String(body, "UTF-8"));
            }
        };
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(3);
    }
}
