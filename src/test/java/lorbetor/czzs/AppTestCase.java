package lorbetor.czzs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.dorrevex.utils.DeviceManager;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.SelectTableActivity;
import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a stand-in server per test with the app's settings pointed at it, a wait that lets the
 * main looper run, and fixtures made through the app's own client.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandInServer server;
    protected Context context;
    private final List<HttpServer> slowServers = new ArrayList<>();

    @Before
    public void startServer() {
        server = StandInServer.start(0);
        DeviceManager.setHost(server.getHost());
        SelectTableActivity.mainpath = server.getUrl() + "/main.json";
        EMChat.getInstance().setServer(server.getUrl());
        MainActivity.mObservers.clear();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        for (HttpServer slow : slowServers) {
            slow.stop(0);
        }
    }

    /**
     * Lets the main looper (and its delayed posts) run until the condition holds, or fails after 10 s. A
     * condition that throws (a screen still between states) counts as not yet.
     */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        RuntimeException last = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run for a while, for checks that something did not happen. */
    protected void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Sends a request through the app's client and waits for its answer. */
    protected JSONObject request(String path, AnSocialMethod method, Map<String, Object> params) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        ArrownockUtil.getAnSocial(context).sendRequest(path, method, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                answer[0] = jsonObject;
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                answer[0] = jsonObject;
            }
        });
        waitFor(path, () -> answer[0] != null);
        return answer[0];
    }

    /** Registers a user (with a picture) and its chat account; returns the user's id. */
    protected String createUser(String phone, String extUserId, String password) throws Exception {
        return createUser(phone, extUserId, password, png());
    }

    /** Registers a user whose picture file holds `photo`, and its chat account; returns the user's id. */
    protected String createUser(String phone, String extUserId, String password, byte[] photo) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("username", phone);
        params.put("password", password);
        params.put("password_confimation", password);
        params.put("ext_user_id", extUserId);
        params.put("gender", "male");
        params.put("properties", new JSONObject().put("sign", "签名" + extUserId));
        params.put("photo", new AnSocialFile("a.png", new ByteArrayInputStream(photo)));
        JSONObject answer = request("users/create.json", AnSocialMethod.POST, params);
        EMChatManager.getInstance().createAccountOnServer(phone, password);
        return answer.getJSONObject("response").getJSONObject("user").getString("id");
    }

    /** Logs in as the app does after the log-in screen saved the account; waits for success. */
    protected void login(String phone, String password) throws Exception {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("username", phone).putString("password", password).commit();
        final boolean[] done = new boolean[1];
        ArrownockUtil.login(new ArrownockResponse() {
            @Override
            public void success(JSONObject jsonObject) {
                done[0] = true;
            }

            @Override
            public void failure(JSONObject jsonObject) {
                throw new AssertionError("login failed: " + jsonObject);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        waitFor("login", () -> done[0]);
    }

    /** Creates a post on the feed's wall as the given user; returns its id. */
    protected String post(String userId, String content, String photoIds) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("title", "public墙贴");
        params.put("content", content);
        params.put("user_id", userId);
        params.put("wall_id", "5796b4298a797b836843d224");
        if (photoIds != null) {
            params.put("photo_ids", photoIds);
        }
        return request("posts/create.json", AnSocialMethod.POST, params)
                .getJSONObject("response").getJSONObject("post").getString("id");
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected Intent intent(Class<?> type) {
        return new Intent(context, type);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }

    /**
     * Binds a list row to item 0, whose picture (its field `photoField` pointed at an answer that comes late)
     * is still on its way, then again to item 1. Once item 1's picture shows, it lets the late answer in and
     * returns the colour that the row's picture `imageId` shows then.
     */
    protected int pictureAfterLateAnswer(RecyclerView list, int imageId, String photoField) throws Exception {
        java.lang.reflect.Field data = list.getAdapter().getClass().getDeclaredField("mData");
        data.setAccessible(true);
        Object first = ((List<?>) data.get(list.getAdapter())).get(0);
        CountDownLatch late = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServers.add(slow);
        slow.createContext("/", exchange -> {
            try {
                late.await();
            } catch (InterruptedException e) {
                return;
            }
            byte[] red = png(0xffcc3333);
            exchange.sendResponseHeaders(200, red.length);
            exchange.getResponseBody().write(red);
            exchange.close();
        });
        slow.start();
        first.getClass().getField(photoField).set(first, "http://127.0.0.1:" + slow.getAddress().getPort() + "/late.png");
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        ImageView picture = holder.itemView.findViewById(imageId);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        picture.setImageDrawable(null);
        waitFor("item 1's picture", () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) == 0xff3366cc);
        late.countDown();
        settle();
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** A small real PNG picture (a solid square). */
    protected static byte[] png() {
        return png(0xff3366cc);
    }

    protected static byte[] png(int color) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
