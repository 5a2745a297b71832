/*
 * Sends requests through one AnSocial client, created on first use and kept in a static field.
 * login runs in three steps: it posts the saved credentials to users/auth.json, logs into the chat
 * server with the same pair, and then passes the response to ShreadData, which saves the profile
 * and downloads the avatar before success runs. The other methods build a parameter map, send it,
 * and pass the client's success or failure straight to the ArrownockResponse, except the two like
 * methods, which ignore the result. All methods except login and uploadImage use the static field
 * directly, so getAnSocial must have created the client before they are called.
 */
package lorbetor.czzs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrownockUtil {

    private static String app_key = "YOUR_ARROWNOCK_APP_KEY";
    /**
     * Stays null if the constructor threw, so the next getAnSocial call tries to build the client
     * again.
     */
    private static AnSocial anSocial;

    /**
     * Builds the client once and returns the cached one after that; returns null when the
     * constructor throws ArrownockException, which is printed and not rethrown.
     */
    public static AnSocial getAnSocial(Context context) {
        if (anSocial == null) {
            try {
                anSocial = new AnSocial(context, app_key);

            } catch (ArrownockException e) {
                e.printStackTrace();
            }
        }
        return anSocial;
    }

    public static void login(final ArrownockResponse arrownockResponse) {
        final Context context = arrownockResponse.getContext();
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Both values default to empty strings when nothing has been saved yet, and the request is
        // still sent with them.
        final String username = sp.getString("username", "");
        final String password = sp.getString("password", "");
        Map<String, Object> map = new HashMap();
        map.put("username", username);
        map.put("password", password);

        // Without a client, or when the request can't be sent, the caller gets failure with an
        // empty object, which the log-in screens show as a network fault.
        if (getAnSocial(context) == null) {
            arrownockResponse.failure(new JSONObject());
            return;
        }
        try {
            // The request runs asynchronously, so login returns before any callback has run.
            getAnSocial(context).sendRequest("users/auth.json", AnSocialMethod.POST, map, new IAnSocialCallback() {
                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    // A successful server log-in is not reported yet; the caller hears nothing
                    // until the chat log-in and the saving steps finish.
                    EMChatManager.getInstance().login(username, password, new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            Log.d("main", "登录聊天服务器成功！");
                            // Groups and conversations are loaded after the chat log-in succeeds
                            // and before the profile is saved.
                            EMGroupManager.getInstance().loadAllGroups();
                            EMChatManager.getInstance().loadAllConversations();
                            ShreadData shreadData = new ShreadData(context);
                            // Stores the current versionCode, so decideIsFirstStart reports false
                            // on the next start.
                            shreadData.alterVersion(ShreadData.LOG_IN);
                            // From here on, saveUserData or saveUserIcon calls the caller's
                            // success or failure.
                            ShreadData.saveUserData(arrownockResponse, jsonObject, username, password);

                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, String error) {
                            Log.d("main", "登录聊天服务器失败！");
                            try {
                                // A chat log-in error reaches the caller as an object with a flag
                                // field, while a server rejection passes the server's own JSON.
                                JSONObject jsonObject = new JSONObject("{\"flag\": \"环信账号异常\"}");
                                arrownockResponse.failure(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

                @Override
                public void onFailure(JSONObject jsonObject) {
                    // The server's failure body is passed through unchanged, and the chat log-in
                    // is skipped.
                    arrownockResponse.failure(jsonObject);
                }
            });
        } catch (ArrownockException e) {
            e.printStackTrace();
            // sendRequest threw before any callback ran, so failure is sent here with an empty
            // object.
            arrownockResponse.failure(new JSONObject());
        }
    }

    /**
     * Unlike login, a send error is thrown to the caller instead of being turned into failure. The
     * client's success and failure callbacks are passed through unchanged.
     */
    public static void uploadImage(final ArrownockResponse arrownockResponse, InputStream img_is, String user_id) throws ArrownockException {
        final Context context = arrownockResponse.getContext();
        Map<String, Object> params = new HashMap<>();
        // The stream is always named photo.jpg and marked image/jpeg, whatever its bytes are.
        AnSocialFile file = new AnSocialFile("photo.jpg", img_is);
        params.put("photo", file);
        params.put("user_id", user_id);
        params.put("mime_type", "image/jpeg");
        getAnSocial(context).sendRequest("photos/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }
        });
    }

    /**
     * Likes a post as the saved user; user_id comes from the id key that saveUserData writes, and
     * is empty if nobody has logged in. Both callbacks are empty, so a rejected like is not
     * reported.
     */
    public static void createLike(Context context, String ID) throws ArrownockException {
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Map<String, Object> params = new HashMap<>();
        params.put("object_type", "Post");
        params.put("object_id", ID);
        params.put("like", true);
        params.put("user_id", sp.getString("id", ""));
        anSocial.sendRequest("likes/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
            }
        });
    }

    /**
     * Works like createLike but sets object_type to Comment, so the ID must be a comment id.
     */
    public static void createLikeComment(Context context, String ID) throws ArrownockException {
        Map<String, Object> params = new HashMap<>();
        params.put("object_type", "Comment");
        params.put("object_id", ID);
        params.put("like", true);
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        params.put("user_id", sp.getString("id", ""));
        anSocial.sendRequest("likes/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
            }
        });
    }

    //得到关注者列表信息
    public static void getFollowers(final String id, final ArrownockResponse arrownockResponse) throws ArrownockException {
        // Fetches the followers of the user with this id. DataUtil.parseFollowers reads the
        // followers array under response.
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", id);
        anSocial.sendRequest("friends/followers.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }
        });
    }

    //获取好友列表信息
    public static void getFriendList(String id, final ArrownockResponse arrownockResponse) throws ArrownockException {
        // Fetches the friend list for this user id. DataUtil.parseFriends reads the friends array
        // under response.
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", id);
        anSocial.sendRequest("friends/list.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }
        });
    }

    //获取单个user的信息
    public static void getUser(String id, final ArrownockResponse arrownockResponse) throws ArrownockException {
        // Sends the single id under the key user_ids. DataUtil.parseOneUser reads only the first
        // entry of response.users.
        Map<String, Object> params = new HashMap<>();
        params.put("user_ids", id);
        anSocial.sendRequest("users/get.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }
        });
    }

    //关注marker用户(单项)
    public static void addFriend(String user_id, String target_user_id, final ArrownockResponse arrownockResponse) throws ArrownockException {
        // Sends both ids unchanged to friends/add.json and passes the result to the caller.
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", user_id);
        params.put("target_user_id", target_user_id);
        anSocial.sendRequest("friends/add.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }
        });
    }
    //取消关注marker用户(单项)
    public static void deleteFriend(String user_id, String target_user_id, final ArrownockResponse arrownockResponse) throws ArrownockException {
        // Sends the same two ids to friends/delete.json, undoing what addFriend created for the
        // pair.
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", user_id);
        params.put("target_user_id", target_user_id);
        anSocial.sendRequest("friends/delete.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }
        });
    }

    /**
     * Removes the comment with this id and passes the server's reply to the caller.
     */
    public static void deleteComment(String id, final ArrownockResponse arrownockResponse) throws ArrownockException {
        Map<String, Object> params = new HashMap<>();
        params.put("comment_id", id);
        anSocial.sendRequest("comments/delete.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                arrownockResponse.success(jsonObject);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                arrownockResponse.failure(jsonObject);
            }

        });
    }
}
