// Stand-in for the chat SDK (not served here): the chat client. It talks to the project's stand-in
// server (stubs/java/standin) over plain HTTP: POST /chat/users, POST /chat/login, POST /chat/messages,
// GET /chat/messages and POST /chat/read (form-encoded, JSON answers). Conversations are kept in
// memory, keyed by the other user's name, and changed on the main thread only.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final String TAG = "EMChatManager";
    private static final int ERROR_GENERAL = -1;
    private static final int ERROR_NETWORK = -1001;
    private static final int ERROR_LOGIN_REFUSED = -1005;
    private static final int ERROR_USER_EXISTS = -1015;
    private static final long POLL_INTERVAL = 300;

    private static final EMChatManager instance = new EMChatManager();

    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final EMChatOptions options = new EMChatOptions();
    private volatile String currentUser;
    private volatile long lastSeq;
    private volatile Poller poller;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Blocking: registers the chat account. */
    public void createAccountOnServer(String username, String password) throws EaseMobException {
        Response response;
        try {
            response = request("POST", "/chat/users", "username", username, "password", password);
        } catch (IOException e) {
            throw new EaseMobException(ERROR_NETWORK, "网络异常: " + e.getMessage());
        }
        if (response.code == 200) {
            return;
        }
        if (response.code == 409) {
            throw new EaseMobException(ERROR_USER_EXISTS, "用户已存在");
        }
        throw new EaseMobException(ERROR_GENERAL, errorText(response));
    }

    /** Checks the account off the main thread; the callback runs on the main thread. */
    public void login(final String username, final String password, final EMCallBack callback) {
        new Thread() {
            @Override
            public void run() {
                Response response;
                try {
                    response = request("POST", "/chat/login", "username", username, "password", password);
                } catch (IOException e) {
                    postError(callback, ERROR_NETWORK, "网络异常: " + e.getMessage());
                    return;
                }
                if (response.code != 200) {
                    postError(callback, response.code == 401 ? ERROR_LOGIN_REFUSED : ERROR_GENERAL,
                            errorText(response));
                    return;
                }
                // The callback runs on the main thread in this stub, while the Easemob SDK calls
                // EMCallBack methods on one of its own background threads; code written for the
                // SDK posts its UI work itself, and that still works here.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        stopPolling();
                        if (!username.equals(currentUser)) {
                            conversations.clear();
                            lastSeq = 0;
                        }
                        currentUser = username;
                        // Polling starts after the callback, so that conversations loaded there
                        // are not delivered again as new messages.
                        callback.onSuccess();
                        startPolling(username);
                    }
                });
            }
        }.start();
    }

    /** Rebuilds every conversation of the current user from the server; blocks until done. */
    public void loadAllConversations() {
        final String me = currentUser;
        if (me == null) {
            return;
        }
        final Response[] result = new Response[1];
        // This stub fetches the conversations from the server and makes the caller wait for the
        // request, even on the main thread; the Easemob SDK loads them from its local database
        // instead.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    result[0] = request("GET", "/chat/messages", "user", me, "after", "0");
                } catch (IOException e) {
                    Log.w(TAG, "loadAllConversations: " + e);
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        JSONArray list = messagesOf(result[0]);
        if (list == null) {
            return;
        }
        for (EMConversation conversation : conversations.values()) {
            conversation.clear();
        }
        long seq = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            String from = item.optString("from");
            String to = item.optString("to");
            boolean mine = from.equals(me);
            EMMessage message = new EMMessage(mine ? EMMessage.Direct.SEND : EMMessage.Direct.RECEIVE,
                    from, to, item.optLong("time"), !mine && !item.optBoolean("read"));
            message.addBody(new TextMessageBody(item.optString("body")));
            getConversation(mine ? to : from).addMessage(message);
            seq = Math.max(seq, item.optLong("seq"));
        }
        lastSeq = seq;
    }

    public String getNewMessageBroadcastAction() {
        return EMChat.getInstance().getContext().getPackageName() + ".em_newmsg";
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    public EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    /** The conversations that hold messages, keyed by the other user's name. */
    public Hashtable<String, EMConversation> getAllConversations() {
        Hashtable<String, EMConversation> result = new Hashtable<>();
        for (Map.Entry<String, EMConversation> entry : conversations.entrySet()) {
            if (entry.getValue().size() > 0) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Sends a text message off the main thread; the callback runs on the main thread. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        message.from = currentUser;
        final String text = message.getBody() instanceof TextMessageBody
                ? ((TextMessageBody) message.getBody()).getMessage() : "";
        new Thread() {
            @Override
            public void run() {
                Response response;
                try {
                    response = request("POST", "/chat/messages", "from", message.from, "to", message.to,
                            "body", text, "time", String.valueOf(message.msgTime));
                } catch (IOException e) {
                    postError(callback, ERROR_NETWORK, "网络异常: " + e.getMessage());
                    return;
                }
                if (response.code != 200) {
                    postError(callback, ERROR_GENERAL, errorText(response));
                    return;
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        }.start();
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    String getCurrentUser() {
        return currentUser;
    }

    /** Names of the conversations that hold messages (the keys of getAllConversations), latest first. */
    List<String> participantsWithMsg() {
        List<String> names = new ArrayList<>(getAllConversations().keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                long ta = conversations.get(a).getLastMessage().getMsgTime();
                long tb = conversations.get(b).getLastMessage().getMsgTime();
                return ta < tb ? 1 : (ta > tb ? -1 : 0);
            }
        });
        return names;
    }

    void markReadOnServer(final String username) {
        final String me = currentUser;
        if (me == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    request("POST", "/chat/read", "user", me, "with", username);
                } catch (IOException e) {
                    Log.w(TAG, "markAllMessagesAsRead: " + e);
                }
            }
        }.start();
    }

    /** Back to no user and no conversations (EMChat.init). */
    void reset() {
        stopPolling();
        currentUser = null;
        conversations.clear();
        lastSeq = 0;
    }

    private void startPolling(String me) {
        Poller next = new Poller(me);
        poller = next;
        next.start();
    }

    private void stopPolling() {
        Poller old = poller;
        poller = null;
        if (old != null) {
            old.interrupt();
        }
    }

    /**
     * Main thread: adds the first polled message from others as received and unread and broadcasts it; the
     * rest come with the next rounds, so each ordered broadcast is handed on before the next is sent.
     */
    private void receive(JSONArray list, String me) {
        Context context = EMChat.getInstance().getContext();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            long seq = item.optLong("seq");
            if (seq <= lastSeq) {
                continue;
            }
            lastSeq = seq;
            String from = item.optString("from");
            if (from.equals(me)) {
                // Own messages are already in the conversation (the app adds them before sending).
                continue;
            }
            EMMessage message = new EMMessage(EMMessage.Direct.RECEIVE, from, me, item.optLong("time"), true);
            message.addBody(new TextMessageBody(item.optString("body")));
            getConversation(from).addMessage(message);
            // The intent carries no extras in this stub, while the Easemob SDK's new-message
            // broadcast holds the message id under "msgid" and the sender under "from"; a receiver
            // that reads those extras gets null here.
            context.sendOrderedBroadcast(new Intent(getNewMessageBroadcastAction()), null);
            return;
        }
    }

    /** Asks for new messages every POLL_INTERVAL ms until another poller replaces it. */
    private class Poller extends Thread {
        private final String me;
        private volatile boolean pending;

        Poller(String me) {
            this.me = me;
            setDaemon(true);
            setName("chat-poller-" + me);
        }

        @Override
        public void run() {
            while (poller == this) {
                // A batch is fetched only after the main thread has taken the previous one.
                if (!pending) {
                    try {
                        final JSONArray list = messagesOf(request("GET", "/chat/messages", "user", me,
                                "after", String.valueOf(lastSeq)));
                        if (list != null && list.length() > 0) {
                            pending = true;
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    pending = false;
                                    if (poller == Poller.this) {
                                        receive(list, me);
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "poll: " + e);
                    }
                }
                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static JSONArray messagesOf(Response response) {
        if (response == null || response.code != 200) {
            return null;
        }
        try {
            return new JSONObject(response.body).getJSONArray("messages");
        } catch (JSONException e) {
            Log.w(TAG, "bad answer: " + response.body);
            return null;
        }
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postError(final EMCallBack callback, final int code, final String error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, error);
            }
        });
    }

    private static String errorText(Response response) {
        try {
            return new JSONObject(response.body).optString("error", "HTTP " + response.code);
        } catch (JSONException e) {
            return "HTTP " + response.code;
        }
    }

    private static class Response {
        int code;
        String body;
    }

    /** One form-encoded request to the chat server: params are name, value pairs. */
    private static Response request(String method, String path, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        String url = EMChat.getInstance().getServer() + path;
        boolean post = "POST".equals(method);
        if (!post) {
            url += "?" + form;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(method);
            if (post) {
                byte[] data = form.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            Response response = new Response();
            response.code = conn.getResponseCode();
            InputStream in = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            response.body = bytes.toString("UTF-8");
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
