// Stand-in for the chat SDK (not served here): text body of a chat message, carried by the project's
// stand-in server (stubs/java/standin).
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
