package lorbetor.czzs.Beam;

/**
 * One conversation row: the other user, the last message, its time and the unread count.
 */
public class MessageItem {
    public String username;
    public String last_message;
    public long time;
    public int pending_msg;
}
