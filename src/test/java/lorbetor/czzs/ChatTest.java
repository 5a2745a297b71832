/*
 * Drives private chat end to end: users are created on the test server, `server.sendChat(from, to,
 * text)` delivers messages, and the app logs in through MainActivity or `login`. CoseActivity is
 * opened with the partner's phone under "username", and its ListView rows are read through the
 * adapter. Server-side state is checked by fetching `/chat/messages` over HTTP, and unread state
 * through the EMChatManager singleton. `openChatAfterHerHello` is the shared setup; it also
 * records `herId` for the profile checks. Asynchronous work is awaited with `waitFor` on a
 * condition, never a fixed sleep.
 */
package lorbetor.czzs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.social.AnSocialMethod;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import lorbetor.czzs.activity.CoseActivity;
import lorbetor.czzs.activity.LoginActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.OtherUserActivity;
import lorbetor.shejiao.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Private chat and the chat rules it rests on. */
public class ChatTest extends AppTestCase {
    /**
     * Phone numbers serve as both login names and chat ids, so `sendChat` and `getConversation`
     * take them directly.
     */
    static final String ME = "13800000001", HER = "13800000002";
    /**
     * Server id returned by `createUser` for HER; it is set only in `openChatAfterHerHello`, and
     * profile intents must carry this id rather than her phone number.
     */
    private String herId;

    @Test
    public void privateChatShowsHistorySendsAndReceivesLive() throws Exception {
        CoseActivity cose = openChatAfterHerHello().get();
        ListView list = cose.findViewById(R.id.listview_coselayout);
        assertEquals("小红", ((Toolbar) cose.findViewById(R.id.toolbar_coselayout)).getTitle().toString());
        // Row 0 uses the left-hand view id, which marks it as a received message.
        assertEquals("你好", row(list, 0, R.id.btv_message_coseitemleft));
        ((EditText) cose.findViewById(R.id.et_message_coselayout)).setText("在吗");
        click(cose, R.id.bt_send_coselayout);
        assertEquals("在吗", row(list, 1, R.id.btv_message_coseitemright));
        // The input box must be emptied once the message is sent.
        assertEquals("", text(cose, R.id.et_message_coselayout));
        // A substring match on the serialised array, so it depends on "from", "to" and "body"
        // appearing in that order and adjacent.
        waitFor("message on the server", () -> chat(HER).toString().contains("\"from\":\"" + ME + "\",\"to\":\"" + HER + "\",\"body\":\"在吗\""));
        server.sendChat(HER, ME, "在的");
        // Three rows: the history greeting, the sent message, and this reply, which must arrive
        // while the chat stays open.
        waitFor("live message", () -> list.getAdapter().getCount() == 3);
        assertEquals("在的", row(list, 2, R.id.btv_message_coseitemleft));
    }

    /** Another user's message leaves the open chat as it is; the partner's comes once, with the partner's id. */
    @Test
    public void openChatShowsOnlyItsPartnersMessages() throws Exception {
        CoseActivity cose = openChatAfterHerHello().get();
        ListView list = cose.findViewById(R.id.listview_coselayout);
        createUser("13800000003", "小刚", "pw3");
        server.sendChat("13800000003", ME, "打扰");
        // Waiting on the SDK conversation of the third user proves the stranger's message has
        // arrived before the open list is checked.
        waitFor("other chat", () -> EMChatManager.getInstance().getConversation("13800000003").getAllMessages().size() == 1);
        // Letting pending UI work run first means a count of 1 shows the message was ignored, not
        // merely not yet drawn.
        settle();
        assertEquals(1, list.getAdapter().getCount());
        server.sendChat(HER, ME, "在的");
        waitFor("live message", () -> list.getAdapter().getCount() == 2);
        // Settling again after the count reaches 2 catches the same message being added twice.
        settle();
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_usericon_coseitemleft).performClick();
        assertEquals(herId, shadowOf(cose).getNextStartedActivity().getStringExtra("userid"));
    }

    /** Back on the chat from the partner's profile, new messages still appear. */
    @Test
    public void chatStillLiveAfterLeavingAndComingBack() throws Exception {
        ActivityController<CoseActivity> controller = openChatAfterHerHello();
        ListView list = controller.get().findViewById(R.id.listview_coselayout);
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_usericon_coseitemleft).performClick();
        Intent profile = shadowOf(controller.get()).getNextStartedActivity();
        // Stopping the chat, opening and finishing the profile, then restarting the chat walks the
        // lifecycle a user takes when returning; the live listener must survive it.
        controller.pause().stop();
        open(OtherUserActivity.class, profile).finish();
        controller.restart().resume();
        server.sendChat(HER, ME, "回来了");
        // Two rows: the greeting plus the message sent after coming back.
        waitFor("live message", () -> list.getAdapter().getCount() == 2);
        assertEquals("回来了", row(list, 1, R.id.btv_message_coseitemleft));
    }

    /** Her picture that can't be shown leaves the history to come all the same. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes only real pictures
    public void historyComesWithoutHerPicture() throws Exception {
        createUser(ME, "小明", "pw1");
        // Her photo is plain text bytes rather than an image, so decoding her avatar fails.
        createUser(HER, "小红", "pw2", "不是图片".getBytes("UTF-8"));
        server.sendChat(HER, ME, "你好");
        login(ME, "pw1");
        // The chat is opened only after the SDK holds the message, so the history has something to
        // show.
        waitFor("message", () -> EMChatManager.getInstance().getConversation(HER).getAllMessages().size() == 1);
        CoseActivity cose = open(CoseActivity.class, intent(CoseActivity.class).putExtra("username", HER));
        ListView list = cose.findViewById(R.id.listview_coselayout);
        waitFor("history", () -> list.getAdapter().getCount() == 1);
        assertEquals("你好", row(list, 0, R.id.btv_message_coseitemleft));
    }

    @Test
    public void chatLoginRefusedWithoutChatAccount() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("username", ME);
        params.put("password", "pw1");
        params.put("password_confimation", "pw1");
        params.put("ext_user_id", "小明");
        request("users/create.json", AnSocialMethod.POST, params);
        MainActivity main = openMain(ME, "pw1");
        // Waits until some activity start is queued; it must be LoginActivity, together with the
        // toast.
        waitFor("refusal", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("账号异常（在线中），稍后请重新登陆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadCountsReadMarksAndRestart() throws Exception {
        createUser(ME, "小明", "pw1");
        createUser(HER, "小红", "pw2");
        login(ME, "pw1");
        // Fetched before any message arrives; the same object must then reflect the new unread
        // counts.
        EMConversation conversation = EMChatManager.getInstance().getConversation(HER);
        server.sendChat(HER, ME, "一");
        waitFor("first unread", () -> conversation.getUnreadMsgCount() == 1);
        server.sendChat(HER, ME, "二");
        waitFor("second unread", () -> EMChatManager.getInstance().getUnreadMsgsCount() == 2);
        CoseActivity cose = open(CoseActivity.class, intent(CoseActivity.class).putExtra("username", HER));
        ListView list = cose.findViewById(R.id.listview_coselayout);
        waitFor("history", () -> list.getAdapter().getCount() == 2);
        assertEquals(0, conversation.getUnreadMsgCount());
        // Opening the chat marks the messages read locally and also on the server, so no entry of
        // ME's messages keeps "read":false.
        waitFor("read on the server", () -> !chat(ME).toString().contains("\"read\":false"));
        server.sendChat(ME, HER, "三");
        server.sendChat(HER, ME, "四");
        // Re-initialising the SDK drops the in-memory conversations, so the next login must
        // rebuild them from the server.
        EMChat.getInstance().init(context);
        assertEquals(0, EMChatManager.getInstance().getAllConversations().size());
        login(ME, "pw1");
        EMConversation rebuilt = EMChatManager.getInstance().getConversation(HER);
        assertEquals(4, rebuilt.getAllMessages().size());
        // Index 2 is "三", sent by ME to HER, so it comes back with SEND direction.
        assertEquals(EMMessage.Direct.SEND, rebuilt.getAllMessages().get(2).direct);
        assertEquals(EMMessage.Direct.RECEIVE, rebuilt.getLastMessage().direct);
        // Only "四" is unread: "一" and "二" were marked read on the server, and "三" is ME's own
        // message.
        assertEquals(1, rebuilt.getUnreadMsgCount());
    }

    /** Both users and her 你好, the main screen logged in as me, then her chat open with the 你好 shown. */
    private ActivityController<CoseActivity> openChatAfterHerHello() throws Exception {
        createUser(ME, "小明", "pw1");
        herId = createUser(HER, "小红", "pw2");
        server.sendChat(HER, ME, "你好");
        MainActivity main = openMain(ME, "pw1");
        // Her name appearing in the drawer header is taken as the sign that MainActivity's login
        // has finished.
        waitFor("main log-in", () -> "小明".equals(text(main, R.id.tv_name_app_bar_main)));
        // `setup()` runs create, start and resume; the controller is returned so callers can pause
        // and restart the chat.
        ActivityController<CoseActivity> controller = Robolectric.buildActivity(CoseActivity.class,
                intent(CoseActivity.class).putExtra("username", HER)).setup();
        ListView list = controller.get().findViewById(R.id.listview_coselayout);
        waitFor("history", () -> list.getAdapter().getCount() == 1);
        return controller;
    }

    private MainActivity openMain(String phone, String password) {
        // `commit` writes synchronously, so the credentials are stored before MainActivity is
        // created and reads them.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("username", phone).putString("password", password).commit();
        return open(MainActivity.class, intent(MainActivity.class));
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row through `getView` with no recycled view, so data is read without
        // laying out the ListView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private JSONArray chat(String user) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/chat/messages?user=" + user).openConnection();
        try (InputStream in = conn.getInputStream()) {
            // The "\\A" delimiter makes Scanner return the whole body as one token; the try block
            // closes the stream.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("messages");
        }
    }
}
