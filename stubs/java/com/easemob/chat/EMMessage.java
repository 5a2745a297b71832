// Stand-in for the chat SDK (not served here): one chat message, sent through and received from the
// project's stand-in server (stubs/java/standin).
package com.easemob.chat;

public class EMMessage {
    public enum Direct {
        SEND, RECEIVE
    }

    public enum Type {
        TXT
    }

    public Direct direct;
    String from;
    String to;
    long msgTime;
    boolean unread;
    private MessageBody body;

    EMMessage(Direct direct, String from, String to, long msgTime, boolean unread) {
        this.direct = direct;
        this.from = from;
        this.to = to;
        this.msgTime = msgTime;
        this.unread = unread;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(Direct.SEND, EMChatManager.getInstance().getCurrentUser(), null,
                System.currentTimeMillis(), false);
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setReceipt(String username) {
        to = username;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
