/*
 * Keeps two kinds of local state: a version marker in the shared_data preferences and the
 * logged-in user's profile in the user preferences. alterVersion writes the current versionCode on
 * log-in and 0 on quit, and decideIsFirstStart compares the stored value with the installed
 * versionCode, so a fresh install, an update or a quit makes the next start count as first.
 * saveUserData and saveUserIcon finish ArrownockUtil.login: the profile is committed, the avatar
 * is downloaded to icon.png, and only then does the caller's success run.
 */
package lorbetor.czzs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import lorbetor.czzs.MyApplication;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShreadData {
    public static final int LOG_IN = 1;
    public static final int QUIT = 2;
    /**
     * Used to look up the installed versionCode for each comparison or write.
     */
    Context mContext;

    SharedPreferences sp;

    SharedPreferences.Editor sp_editor;


    public ShreadData(Context mContext) {
        this.mContext = mContext;
        // Mode 0 is MODE_PRIVATE, so only this app can read the marker.
        sp = mContext.getSharedPreferences("shared_data", 0);
        // One editor lasts as long as this object, and each alterVersion call commits through it.
        sp_editor = sp.edit();
    }

    /**
     * 返回值为true说明记录的版本号与当前版本号不同（第一次启动），false说明不是第一次启动
     */
    public boolean decideIsFirstStart() {
        boolean flag = false;
        // The default of 0 matches what QUIT writes. For example, a stored 0 with versionCode 7
        // returns true, and a stored 7 with versionCode 7 returns false.
        int now = sp.getInt("version", 0);
        if (now == ShreadData.getVersionCode(mContext)) {
            Log.i("Start", "不是第一次启动");
        } else {
            Log.i("Start", "第一次启动");
            flag = true;
        }
        return flag;
    }

    /**
     * @param act
     *          1代表登录，2代表退出。
     */
    public void alterVersion(int act) {
        switch (act) {
            case LOG_IN:
                // commit writes synchronously, so the marker is on disk before login goes on to
                // saveUserData.
                sp_editor.putInt("version", ShreadData.getVersionCode(mContext));
                sp_editor.commit();
                break;
            case QUIT:
                sp_editor.putInt("version", 0);
                sp_editor.commit();
                break;

            default:
                break;
        }
    }

    public static int getVersionCode(Context context) {// 获取版本号
        return getPackageInfo(context).versionCode;
    }

    /**
     * Returns null when the package lookup throws; the exception is only printed.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Any missing field throws before commit, so nothing is saved, saveUserIcon never runs and the
     * caller gets failure with the response. background is written only when non-null; otherwise
     * any old value stays.
     */
    static void saveUserData(ArrownockResponse arrownockResponse, final JSONObject jsonObject, String username, String password) {
        final Context context = arrownockResponse.getContext();
        // login reads the saved credentials from this file, and createLike reads the user id from
        // it.
        SharedPreferences sp = context.getSharedPreferences("user",Context.MODE_PRIVATE);
        SharedPreferences.Editor sp_editor = sp.edit();
        String name;//用户自己设置的昵称
        String id;//用户的id（arrownock后台中存储的数据库列名）
        String extUserId;//数据表中另一用户id列名
        String gender;//性别
        String photourl;//头像url地址
        String photouid;//头像id
        String sign;//签名
        try {
            //第一个response
            JSONObject jResponse = jsonObject.getJSONObject("response");
            //第二个user
            JSONObject jUser = jResponse.getJSONObject("user");
            //第三个photo和properties
            JSONObject jPhoto = jUser.getJSONObject("photo");
            JSONObject jProperties = jUser.getJSONObject("properties");
            //取数值
            name = jUser.getString("username");
            id = jUser.getString("id");
            extUserId = jUser.getString("extUserId");
            gender = jUser.getString("gender");
            photourl = jPhoto.getString("url");
            photouid = jPhoto.getString("id");
            sign = jProperties.getString("sign");
            if (!jProperties.isNull("background")) {
                String background = jProperties.getString("background");
                sp_editor.putString("background", background);
            }
            //连键值对放入。
            sp_editor.putString("username", name);//自己设置的昵称
            // The password is saved so that the next login call can send it again.
            sp_editor.putString("password", password);
            sp_editor.putString("id", id);//用户id
            sp_editor.putString("extUserId",extUserId);
            sp_editor.putString("gender", gender);//性别
            sp_editor.putString("photourl", photourl);//头像url
            sp_editor.putString("photoid", photouid);//头像id
            sp_editor.putString("sign", sign);
            // The profile is committed before the avatar download, so it stays saved even if the
            // download fails and the caller gets failure.
            sp_editor.commit();
                // The caller's success now depends only on the download callback.
                saveUserIcon(arrownockResponse,photourl,jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            arrownockResponse.failure(jsonObject);
        }
    }

    /**
     * Downloads the avatar with request what=1 and writes it to filesDir/icon.png, replacing any
     * earlier icon. A failed download reaches the caller as failure with an empty object, which
     * the log-in screens show as a network fault.
     */
    public static void saveUserIcon(final ArrownockResponse arrownockResponse,String photourl,final JSONObject jsonObject) {
        final Context context = arrownockResponse.getContext();
        Request<Bitmap> request = NoHttp.createImageRequest(photourl);
        // The request goes on the queue shared through MyApplication, and the caller learns the
        // result only in the listener.
        MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>() {
            @Override
            public void onSucceed(int what, Response<Bitmap> response) {
                Bitmap bitmap = response.get();
                // 将这个bitmap保存到应用文件目录下的icon.png
                File file = new File(context.getFilesDir() + "/icon.png");
                try {
                    // If the file already exists this does nothing, and the stream opened next
                    // overwrites it anyway.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // success receives the log-in response, not the image, so callers read the profile
                // from it.
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                arrownockResponse.failure(new JSONObject());
            }
        });
    }
}
