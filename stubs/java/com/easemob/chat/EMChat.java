// Stand-in for the chat SDK (not served here): entry of the chat client, which talks to the project's
// stand-in server (stubs/java/standin) over its /chat/... HTTP paths.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();

    private Context context;
    private String server = "http://127.0.0.1:8080";

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    /** Keeps the application context and starts with no user and no conversations. */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EMChatManager.getInstance().reset();
    }

    /** Base URL of the chat server, e.g. "http://127.0.0.1:34567". */
    public void setServer(String baseUrl) {
        server = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    Context getContext() {
        return context;
    }

    String getServer() {
        return server;
    }
}
