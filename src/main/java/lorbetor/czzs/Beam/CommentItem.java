package lorbetor.czzs.Beam;

/**
 * One comment, or a reply to a comment.
 */
public class CommentItem {
    public String comment_id;
    public String comment_parentId;
    public String comment_content;
    public int comment_likeCount;
    public String comment_time;
    public String user_id;
    public String user_extUserId;
    public String photo_url;
    public String parentId;
    public String parentType;
    public boolean isreply;
    public boolean like;
    public boolean replyUser;
    public String reply_extUserId;
    public String reply_id;
}
