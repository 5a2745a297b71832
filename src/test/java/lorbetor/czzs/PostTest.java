/*
 * Drives the post-sending screen through its toolbar and image slots, then checks what the server
 * stored. Each test logs in a fresh user, opens SendCircleActivity, fills text or picks pictures,
 * and taps 发表 through publish. The tests then read the server's view of that user's posts through
 * posts(). The screen finishing is the signal that publishing is done, so every check on the
 * server comes after waiting for it.
 */
package lorbetor.czzs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorrevex.social.AnSocialMethod;

import lorbetor.czzs.activity.SendCircleActivity;
import lorbetor.shejiao.R;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends AppTestCase {
    /**
     * Server id of the logged-in user, set before each test; posts() filters the search by it, so
     * only this user's posts are counted.
     */
    private String userId;

    @Before
    public void logIn() throws Exception {
        // The login must come after the user exists and before any screen opens, so that posts go
        // out as this user.
        userId = createUser("13800000001", "小明", "pw1");
        login("13800000001", "pw1");
    }

    /** A text post (empty text refused with 请输入内容) reaches the server and closes the screen. */
    @Test
    public void textPost() throws Exception {
        SendCircleActivity send = open(SendCircleActivity.class, intent(SendCircleActivity.class));
        publish(send);
        // Lets queued work run so the refusal toast has been shown before it is read.
        settle();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        // An empty post must neither close the screen nor send anything, so the server still has
        // zero posts.
        assertEquals(0, posts().length());

        ((EditText) send.findViewById(R.id.et_content_sendcircle)).setText("今天天气很好");
        publish(send);
        // Closing is the only completion signal the screen gives, so the server is queried only
        // after it.
        waitFor("screen closes", send::isFinishing);
        JSONArray posts = posts();
        assertEquals(1, posts.length());
        assertEquals("今天天气很好", posts.getJSONObject(0).getString("content"));
        // A text-only post still carries an imageIds array, and it is empty.
        assertEquals(0, posts.getJSONObject(0).getJSONArray("imageIds").length());
    }

    /** Four picked pictures are compressed, uploaded and attached to the post. */
    @Test
    public void picturePost() throws Exception {
        SendCircleActivity send = open(SendCircleActivity.class, intent(SendCircleActivity.class));
        // Slot i is tied to request code i, so this fills all four slots with codes 0 to 3.
        for (int i = 0; i < 4; i++) {
            pick(send, i);
        }
        ((EditText) send.findViewById(R.id.et_content_sendcircle)).setText("四张图");
        publish(send);
        waitFor("screen closes", send::isFinishing);

        JSONArray posts = posts();
        assertEquals(1, posts.length());
        assertEquals("四张图", posts.getJSONObject(0).getString("content"));
        JSONArray images = posts.getJSONObject(0).getJSONArray("imageIds");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < images.length(); i++) {
            ids.add(images.getJSONObject(i).getString("id"));
            // Fetches each stored picture from the URL the server reports, not from the local
            // file.
            byte[] data = new URL(images.getJSONObject(i).getString("url")).openStream().readAllBytes();
            // The picked files are PNG, so a JPEG start-of-image marker (0xFF 0xD8) proves the app
            // re-encoded them before upload.
            assertTrue("compressed to JPEG", (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8);
            assertEquals(8, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
        }
        // Four distinct ids show that each slot was uploaded on its own rather than one upload
        // being reused.
        assertEquals(4, ids.size());
    }

    /** A second tap on 发表 while the picture uploads makes one post, with the picture once. */
    @Test
    public void secondTapPostsOnce() throws Exception {
        SendCircleActivity send = open(SendCircleActivity.class, intent(SendCircleActivity.class));
        pick(send, 0);
        publish(send);
        // The second tap comes before any upload can finish, which is the case where a double post
        // or a doubled picture could arise.
        publish(send);
        waitFor("screen closes", send::isFinishing);
        // Lets any late request from the second tap reach the server before the posts are counted.
        settle();
        JSONArray posts = posts();
        assertEquals(1, posts.length());
        assertEquals(1, posts.getJSONObject(0).getJSONArray("imageIds").length());
    }

    /**
     * Simulates the system picker for slot i: it taps the slot, takes the recorded picker launch,
     * writes a PNG to the cache and returns its file Uri as a RESULT_OK result.
     */
    private void pick(SendCircleActivity send, int i) throws Exception {
        int[] slots = {R.id.iv_img1_sendcircle, R.id.iv_img2_sendcircle, R.id.iv_img3_sendcircle, R.id.iv_img4_sendcircle};
        click(send, slots[i]);
        // Takes the latest start-for-result recorded by Robolectric; if the tap launched nothing
        // this is null and the next line fails the test.
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(i, pick.requestCode);
        File file = new File(context.getCacheDir(), "pick" + i + ".png");
        Files.write(file.toPath(), png());
        // The result goes back through the activity's result handling under the intent it started.
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A drawable in the slot shows the activity loaded the returned picture into it.
        assertNotNull(((ImageView) send.findViewById(slots[i])).getDrawable());
    }

    /**
     * Taps the toolbar item titled 发表, found by title because the menu is inflated by the
     * activity; invoke() dispatches it as a real tap would.
     */
    private void publish(SendCircleActivity send) {
        Menu menu = ((Toolbar) send.findViewById(R.id.toolbar_sendcircle)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("发表".equals(menu.getItem(i).getTitle().toString())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                return;
            }
        }
        // Reached only when no menu item has that title.
        throw new AssertionError("no 发表 item");
    }

    /**
     * Asks the server for all posts by the logged-in user and returns the response.posts array.
     */
    private JSONArray posts() throws Exception {
        return request("posts/search.json", AnSocialMethod.GET, Collections.singletonMap("user_id", (Object) userId))
                .getJSONObject("response").getJSONArray("posts");
    }
}
