/*
 * Drives the conversation list with chat messages sent to the logged-in account. MessageActivity's
 * RecyclerView is laid out and searched row by row by last-message text. Each row is checked for
 * the sender's name, the formatted time and the unread count in a BadgeView, which sits in the
 * same parent as the last-message text. The second test binds one ViewHolder to different
 * positions by hand, to show that each binding sets the badge for its own conversation instead of
 * stacking badges.
 */
package lorbetor.czzs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.jauker.widget.BadgeView;

import lorbetor.czzs.activity.CoseActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.MessageActivity;
import lorbetor.czzs.util.TimeUtil;
import lorbetor.shejiao.R;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list shows name, last message, time and unread badge, opens the chat, renews on new messages. */
public class MessageTest extends AppTestCase {

    @Test
    public void conversationsListedOpenedAndRenewed() throws Exception {
        // 13800000001 receives; the other two accounts start conversations with one and two unread
        // messages.
        createUser("13800000001", "小明", "pw1");
        createUser("13800000002", "小红", "pw2");
        createUser("13800000003", "小刚", "pw3");
        server.sendChat("13800000002", "13800000001", "早上好");
        server.sendChat("13800000003", "13800000001", "一");
        server.sendChat("13800000003", "13800000001", "二");
        // The account is saved directly instead of calling login, so MainActivity logs in itself;
        // the wait below ends once the header name shows that it has.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("username", "13800000001").putString("password", "pw1").commit();
        MainActivity main = open(MainActivity.class, intent(MainActivity.class));
        waitFor("main log-in", () -> "小明".equals(text(main, R.id.tv_name_app_bar_main)));
        MessageActivity messages = open(MessageActivity.class, intent(MessageActivity.class));
        RecyclerView list = messages.findViewById(R.id.recyclerview_messagelayout);
        // Names arrive after the rows, so the wait covers both rows being filled in, not just
        // present.
        waitFor("rows with names", () -> "小红".equals(field(row(list, "早上好"), R.id.tv_username_messageitem))
                && "小刚".equals(field(row(list, "二"), R.id.tv_username_messageitem)));
        assertEquals(2, list.getAdapter().getItemCount());
        long time = EMChatManager.getInstance().getConversation("13800000003").getLastMessage().getMsgTime();
        // The time column must equal TimeUtil's formatting of the conversation's last message time
        // exactly.
        assertEquals(TimeUtil.getDateToString(time), field(row(list, "二"), R.id.tv_time_messageitem));
        // Unread counts follow the messages sent above: two from the second sender and one from
        // the first.
        assertEquals("2", badge(row(list, "二")));
        assertEquals("1", badge(row(list, "早上好")));
        row(list, "早上好").performClick();
        Intent next = shadowOf(messages).getNextStartedActivity();
        assertEquals(CoseActivity.class.getName(), next.getComponent().getClassName());
        // The chat opens with the other party's phone as the username extra.
        assertEquals("13800000002", next.getStringExtra("username"));
        // A new message from the first sender must replace that row's last message and raise its
        // count from 1 to 2, without adding a row.
        server.sendChat("13800000002", "13800000001", "晚安");
        waitFor("renewed row", () -> row(list, "晚安") != null);
        assertNull(row(list, "早上好"));
        assertEquals("2", badge(row(list, "晚安")));
    }

    /** A picture as last message gets its row; a row bound again shows only its own conversation's badge. */
    @Test
    public void pictureMessageAndReboundBadges() throws Exception {
        createUser("13800000001", "小明", "pw1");
        createUser("13800000002", "小红", "pw2");
        createUser("13800000003", "小刚", "pw3");
        server.sendChat("13800000002", "13800000001", "一");
        server.sendChat("13800000002", "13800000001", "二");
        login("13800000001", "pw1");
        waitFor("messages", () -> EMChatManager.getInstance().getUnreadMsgsCount() == 2);
        // A TXT message with an anonymous empty MessageBody has no text, so its row shows an empty
        // last message.
        EMMessage picture = EMMessage.createSendMessage(EMMessage.Type.TXT);
        picture.addBody(new MessageBody() {
        });
        // An outgoing message to 13800000003 added locally, so that conversation has no unread
        // count and shows no badge.
        picture.setReceipt("13800000003");
        EMChatManager.getInstance().getConversation("13800000003").addMessage(picture);
        MessageActivity messages = open(MessageActivity.class, intent(MessageActivity.class));
        RecyclerView list = messages.findViewById(R.id.recyclerview_messagelayout);
        // Two conversations: two unread from 13800000002, and the 13800000003 one holding only the
        // sent message.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(badge(row(list, "")));

        // One holder is created and rebound below, as RecyclerView does when it recycles a row for
        // another position.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        // Position 1 shows two unread; rebinding the same holder to position 0 must then hide that
        // badge.
        assertEquals("2", badge(holder.itemView));
        list.getAdapter().bindViewHolder(holder, 0);
        assertNull(badge(holder.itemView));
        // Binding the same position twice must reuse the badge rather than add one, so the frame
        // keeps exactly two children: the text and one badge.
        list.getAdapter().bindViewHolder(holder, 1);
        list.getAdapter().bindViewHolder(holder, 1);
        ViewGroup frame = (ViewGroup) holder.itemView.findViewById(R.id.tv_last_message_messageitem).getParent();
        assertEquals(2, frame.getChildCount());
        assertEquals("2", badge(holder.itemView));
    }

    /**
     * Forces a 1000 by 2000 layout so that every position has a holder, then returns the first row
     * whose last-message text equals the argument, or null; this relies on all rows fitting into
     * 2000 pixels.
     */
    private static View row(RecyclerView list, String lastMessage) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (lastMessage.equals(field(item, R.id.tv_last_message_messageitem))) {
                return item;
            }
        }
        return null;
    }

    /**
     * A null row gives null, so waits can compare before rows exist.
     */
    private static String field(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches the siblings of the last-message text for a visible BadgeView and returns its text;
     * a hidden badge counts as none and gives null.
     */
    private static String badge(View row) {
        ViewGroup holder = (ViewGroup) row.findViewById(R.id.tv_last_message_messageitem).getParent();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof BadgeView && holder.getChildAt(i).getVisibility() == View.VISIBLE) {
                return ((TextView) holder.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }
}
