// Stand-in for the chat SDK (not served here): base of a chat message body, carried by the project's
// stand-in server (stubs/java/standin).
package com.easemob.chat;

public abstract class MessageBody {
}
