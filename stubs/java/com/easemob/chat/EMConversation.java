// Stand-in for the chat SDK (not served here): the messages exchanged with one other user, kept in
// memory and marked read on the project's stand-in server (stubs/java/standin).
// Changed on the main thread only.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String username;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String username) {
        this.username = username;
    }

    public List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public void addMessage(EMMessage message) {
        messages.add(message);
    }

    public void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
        EMChatManager.getInstance().markReadOnServer(username);
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    int size() {
        return messages.size();
    }

    void clear() {
        messages.clear();
    }
}
