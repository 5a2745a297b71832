/*
 * Checks the user profile screen against server data: the header, the follow counts, the user's
 * posts, profile editing, avatar and background changes, and the unread-message badge. Test data
 * is built on the server through createUser, post, follow and request before the screen is opened.
 * Picker and crop steps have no real activity behind them, so the tests capture each
 * start-for-result and feed back a result themselves. Server state is then read back with
 * serverUser to confirm what the screen sent.
 */
package lorbetor.czzs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.social.AnSocialMethod;
import com.easemob.chat.EMChatManager;
import com.jauker.widget.BadgeView;

import lorbetor.czzs.activity.UserInfoActivity;
import lorbetor.shejiao.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric, so a sex icon can be compared with R.mipmap ids.
     */
    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Robolectric does not lay out a RecyclerView on its own, so this scrolls to pos, measures and
     * lays out at a fixed 1000x2000 size to make the holder exist, then returns one TextView of
     * that row.
     */
    static TextView row(Activity a, int list, int pos, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        // findViewHolderForAdapterPosition only returns a holder for a laid-out row; without the
        // layout above it returns null.
        return (TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /**
     * Reads one user back from the server as the first entry of response.users.
     */
    JSONObject serverUser(String id) throws Exception {
        return request("users/get.json", AnSocialMethod.GET, Collections.<String, Object>singletonMap("user_ids", id))
                .getJSONObject("response").getJSONArray("users").getJSONObject(0);
    }

    /**
     * Makes user from follow user to through friends/add.json; the profile test counts followers
     * and followings in this direction.
     */
    void follow(String from, String to) throws Exception {
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        p.put("user_id", from);
        p.put("target_user_id", to);
        request("friends/add.json", AnSocialMethod.POST, p);
    }

    /**
     * Writes the test PNG to the same cache file on each call and returns a picker result pointing
     * at it.
     */
    Intent picked() throws Exception {
        File file = new File(context.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png());
        out.close();
        return new Intent().setData(Uri.fromFile(file));
    }

    /**
     * Taps entry pos in the most recently shown dialog's list; a null view is passed because only
     * the position is used here.
     */
    void chooseItem(int pos) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, pos, pos);
    }

    // Header, counts after the delayed load, and only the user's own posts.
    @Test
    public void profileShowsHeaderCountsAndOwnPosts() throws Exception {
        String me = createUser("13800000001", "小明", "pw1");
        String other = createUser("13800000002", "小红", "pw2");
        String third = createUser("13800000003", "小刚", "pw3");
        // Two users follow me and me follows one, so the header should show 2 followers and 1
        // following.
        follow(other, me);
        follow(third, me);
        follow(me, third);
        post(me, "我的帖子", null);
        // A post by another user, which the profile must not show at position 0.
        post(other, "别人的帖子", null);
        login("13800000001", "pw1");
        final UserInfoActivity a = open(UserInfoActivity.class, intent(UserInfoActivity.class));
        assertEquals("小明", text(a, R.id.tv_name_userinfolayout));
        assertEquals("签名小明", text(a, R.id.tv_sign_userinfolayout));
        assertEquals(R.mipmap.icon_sex_man, icon(a, R.id.iv_sex_userinfolayout));
        ImageView avatar = (ImageView) a.findViewById(R.id.iv_touxiang_userinfolayout);
        assertEquals(0xff3366cc, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0));
        // The counts come from a load after the screen opens, so they are polled rather than read
        // straight away.
        waitFor("counts", () -> "2".equals(text(a, R.id.tv_followers_count_userinfolayout))
                && "1".equals(text(a, R.id.tv_follow_count_userinfolayout)));
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerview_userinfolayout);
        waitFor("posts", () -> rv.getAdapter().getItemCount() == 2);
        // Row 0 is laid out on demand by row() and must hold the user's own post.
        assertEquals("我的帖子", row(a, R.id.recyclerview_userinfolayout, 0, R.id.tv_content_circle_item).getText().toString());
    }

    // The "修改资料" dialog changes sign and gender on the server and in the header.
    @Test
    public void editSignAndGender() throws Exception {
        String me = createUser("13800000001", "小明", "pw1");
        login("13800000001", "pw1");
        final UserInfoActivity a = open(UserInfoActivity.class, intent(UserInfoActivity.class));
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar_userinfolayout)).getMenu();
        // The edit item is found by title and invoked like a tap, which shows the edit dialog.
        for (int i = 0; i < menu.size(); i++) {
            if ("修改资料".equals(menu.getItem(i).getTitle().toString())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.et_newsign_upuser_dialog)).getEditText().setText("新签名");
        dialog.findViewById(R.id.cb_boy_upuser_dialog).performClick();
        // Both boxes are clicked in turn; the girl box is clicked last and is the choice expected
        // on the server and in the header.
        dialog.findViewById(R.id.cb_girl_upuser_dialog).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header changes only after the server update, so the test waits for the new sign
        // before checking the icon.
        waitFor("new sign in header", () -> "新签名".equals(text(a, R.id.tv_sign_userinfolayout)));
        assertEquals(R.mipmap.icon_sex_woman, icon(a, R.id.iv_sex_userinfolayout));
        JSONObject user = serverUser(me);
        assertEquals("新签名", user.getJSONObject("properties").getString("sign"));
        // The edit writes the sign into properties.sign and the gender into the user's gender
        // field.
        assertEquals("female", user.getString("gender"));
    }

    // Avatar pick -> crop (a cancelled one uploads nothing) -> upload gives a new photo; background pick -> upload keeps the sign.
    @Test
    public void changeAvatarAndBackground() throws Exception {
        final String me = createUser("13800000001", "小明", "pw1");
        login("13800000001", "pw1");
        // Photo id before any change, kept to detect whether an upload replaced it.
        final String oldPhoto = serverUser(me).getJSONObject("photo").getString("id");
        UserInfoActivity a = open(UserInfoActivity.class, intent(UserInfoActivity.class));
        click(a, R.id.iv_touxiang_userinfolayout);
        // Entry 1 of the avatar dialog leads to a picker started with request code 1.
        chooseItem(1);
        ShadowStart pick = new ShadowStart(a);
        assertEquals(1, pick.code);
        // The picked image makes the app start a crop step with request code 2.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked());
        ShadowStart crop = new ShadowStart(a);
        assertEquals(2, crop.code);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop must write to interim_icon.jpg in external storage, the file the app later
        // uploads.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "interim_icon.jpg").getPath(), out.getPath());
        // No crop activity runs in the test, so the test creates the output file itself, making
        // the parent directory first.
        new File(out.getPath()).getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out.getPath());
        stream.write(png());
        stream.close();
        // A cancel arrives while the file exists, so an unchanged photo id shows that the cancel
        // alone stops the upload.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("a cancelled crop uploads nothing", oldPhoto, serverUser(me).getJSONObject("photo").getString("id"));
        // The OK result carries no data; the app must take the cropped picture from the output
        // file.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitFor("new photo", () -> !oldPhoto.equals(serverUser(me).getJSONObject("photo").getString("id")));

        click(a, R.id.iv_background_userinfolayout);
        // Entry 0 of the background dialog leads straight to a picker with request code 3 and no
        // crop step.
        chooseItem(0);
        ShadowStart bg = new ShadowStart(a);
        assertEquals(3, bg.code);
        shadowOf(a).receiveResult(bg.intent, Activity.RESULT_OK, picked());
        waitFor("background", () -> serverUser(me).getJSONObject("properties").has("background"));
        JSONObject props = serverUser(me).getJSONObject("properties");
        // The sign written at creation survives, so setting the background does not replace the
        // other properties.
        assertEquals("签名小明", props.getString("sign"));
        // The stored background is a URL under the server's /photos/ path.
        assertTrue(props.getString("background").startsWith(server.getUrl() + "/photos/"));
    }

    /**
     * Holds the intent and request code of the next start-for-result; each construction consumes
     * one recorded start, so the order of constructions must follow the order of starts.
     */
    static class ShadowStart {
        Intent intent;
        int code;

        ShadowStart(Activity a) {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            intent = r.intent;
            code = r.requestCode;
        }
    }

    // The message icon's badge shows the unread chat count and hides at 0.
    @Test
    public void unreadBadge() throws Exception {
        createUser("13800000001", "小明", "pw1");
        createUser("13800000002", "小红", "pw2");
        login("13800000001", "pw1");
        // Built with an ActivityController so the test can pause and resume the activity
        // afterwards.
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class,
                intent(UserInfoActivity.class)).setup();
        // The badge is found as a BadgeView sibling of the message icon in the icon's parent; if
        // several match, the last one is kept.
        ViewGroup frame = (ViewGroup) c.get().findViewById(R.id.iv_message_userinfolayout).getParent();
        BadgeView badge = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BadgeView) {
                badge = (BadgeView) frame.getChildAt(i);
            }
        }
        assertEquals(View.GONE, badge.getVisibility());
        server.sendChat("13800000002", "13800000001", "你好");
        server.sendChat("13800000002", "13800000001", "在吗");
        // Both messages must have arrived in the chat manager before the screen is asked to
        // refresh.
        waitFor("unread", () -> EMChatManager.getInstance().getUnreadMsgsCount() == 2);
        // The badge is checked only after a pause and resume, which is when the test expects the
        // screen to read the unread count again.
        c.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Marking the sender's conversation as read brings the unread count to 0, so the badge
        // must be hidden after the next resume.
        EMChatManager.getInstance().getConversation("13800000002").markAllMessagesAsRead();
        c.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
