package lorbetor.czzs.Beam;

import android.graphics.Bitmap;

/**
 * One chat message row: type is "send" or "get".
 */
public class CoseItem {
    public String type;
    public long time;
    public String message;
    public Bitmap otherUserIcon;
    public String otherId;
}
