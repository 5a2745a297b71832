/*
 * Checks that after MainActivity logs in from saved credentials, each incoming chat message calls
 * the Observer registered through Attach once and posts notification id 1. That notification's
 * content intent opens MessageActivity. Two messages give two updates but still only one
 * notification, because the same id is posted again.
 */
package lorbetor.czzs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.MessageActivity;
import lorbetor.czzs.util.Observer;
import lorbetor.shejiao.R;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** After log-in each new message posts notification 1 opening the conversations and tells the observers. */
public class NoticeTest extends AppTestCase {

    @Test
    public void newMessageNotifiesAndTellsObservers() throws Exception {
        createUser("13800000001", "小明", "pw1");
        createUser("13800000002", "小红", "pw2");
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("username", "13800000001").putString("password", "pw1").commit();
        MainActivity main = open(MainActivity.class, intent(MainActivity.class));
        // A one-element array lets the anonymous Observer count calls through a final capture.
        final int[] updates = new int[1];
        MainActivity.Attach(new Observer() {
            @Override
            public void update() {
                updates[0]++;
            }
        });
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("main log-in", () -> "小明".equals(text(main, R.id.tv_name_app_bar_main)));
        // No notification exists before any message arrives.
        assertNull(shadowOf(manager).getNotification(1));
        server.sendChat("13800000002", "13800000001", "你好");
        server.sendChat("13800000002", "13800000001", "再见");
        waitFor("update", () -> updates[0] == 2);
        // Settling after the count reaches 2 shows that no extra update or second notification
        // comes later.
        settle();
        assertEquals(2, updates[0]);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("您有新的未读消息", shadowOf(notification).getContentText().toString());
        assertEquals(MessageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
