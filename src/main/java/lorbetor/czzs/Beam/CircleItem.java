package lorbetor.czzs.Beam;

import java.io.Serializable;

/**
 * One post of the feed; passed between screens as a Serializable extra.
 */
public class CircleItem implements Serializable {
    public String postid;
    public String content;
    public int likeCount;
    public int commentCount;
    public String time;
    public boolean like;
    public String userid;
    public String username;
    public String userphoto;
    public String[] images;
    public String sign;
}
