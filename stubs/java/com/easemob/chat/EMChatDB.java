// Stand-in for the chat SDK (not served here): view on the chat client's conversations, which come
// from the project's stand-in server (stubs/java/standin).
package com.easemob.chat;

import java.util.List;

public class EMChatDB {
    private static final EMChatDB instance = new EMChatDB();

    private EMChatDB() {
    }

    public static EMChatDB getInstance() {
        return instance;
    }

    /** The names of the conversations that hold messages: exactly the keys of getAllConversations(). */
    public List<String> findAllParticipantsWithMsg() {
        return EMChatManager.getInstance().participantsWithMsg();
    }
}
