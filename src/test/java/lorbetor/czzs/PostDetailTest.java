/*
 * Checks CircleDetailActivity when it is opened with a CircleItem that DataUtil parses from
 * posts/search.json, marked as coming from CircleFragment. The post has two uploaded photos, so
 * two picture slots show and the third is gone. search reads the same post back, to compare
 * picture urls and the like count. likeIcon reads which drawable resource backs the like button.
 * Both openDetail and search pass the viewer as like_user_id, and the like icon is expected to
 * differ between the viewer who liked the post and the poster.
 */
package lorbetor.czzs;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.activity.CircleCommentActivity;
import lorbetor.czzs.activity.CircleDetailActivity;
import lorbetor.czzs.activity.ImgActyvity;
import lorbetor.czzs.util.DataUtil;
import lorbetor.shejiao.R;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PostDetailTest extends AppTestCase {

    /** Pictures show and open full size, a like counts once, the comment button opens the comments. */
    @Test
    public void detailShowsPicturesLikesAndOpensComments() throws Exception {
        String poster = createUser("13800000001", "小明", "pw1");
        // The two photo ids, joined with a comma, form the post's picture field.
        String postId = post(poster, "有图的圈子", photo(poster) + "," + photo(poster));
        String viewer = createUser("13800000002", "小红", "pw2");
        login("13800000002", "pw2");

        CircleDetailActivity detail = openDetail(viewer);
        ImageView img1 = detail.findViewById(R.id.iv_img1_circledetail);
        ImageView img2 = detail.findViewById(R.id.iv_img2_circledetail);
        waitFor("pictures", () -> img1.getDrawable() != null && img2.getDrawable() != null);
        assertEquals(View.VISIBLE, img1.getVisibility());
        assertEquals(View.VISIBLE, img2.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_img3_circledetail).getVisibility());
        assertEquals("有图的圈子", text(detail, R.id.tv_content_circledetail));
        assertEquals("小明", text(detail, R.id.tv_username_circledetail));

        // performClick returns true only when a click listener is set, so this also shows that the
        // picture is clickable.
        assertEquals(true, img2.performClick());
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImgActyvity.class.getName(), full.getComponent().getClassName());
        // The second picture must open with the url of imageIds entry 1.
        assertEquals(search(viewer).getJSONArray("imageIds").getJSONObject(1).getString("url"), full.getStringExtra("imgpath"));

        // Two quick taps must count as a single like, both on screen and, after settling, on the
        // server.
        click(detail, R.id.ib_like_circledetail);
        click(detail, R.id.ib_like_circledetail);
        assertEquals("1", text(detail, R.id.tv_like_count_circledetail));
        assertEquals(R.mipmap.icon_like_1, likeIcon(detail));
        waitFor("like on the server", () -> search(viewer).getInt("likeCount") == 1);
        settle();
        assertEquals(1, search(viewer).getInt("likeCount"));
        CircleDetailActivity again = openDetail(viewer);
        assertEquals("1", text(again, R.id.tv_like_count_circledetail));
        assertEquals(R.mipmap.icon_like_1, likeIcon(again));
        // The poster never liked the post, so the same post shows the unliked icon for them.
        assertEquals(R.mipmap.icon_like_0, likeIcon(openDetail(poster)));

        // The comment tap goes to the first detail screen, which is still open after the others
        // were opened.
        click(detail, R.id.ib_comment_circledetail);
        Intent comments = shadowOf(detail).getNextStartedActivity();
        assertEquals(CircleCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(postId, comments.getStringExtra("postid"));
        assertEquals("Post", comments.getStringExtra("object_type"));
    }

    /**
     * Takes the first post in the search result; each test here makes a single post, so index 0 is
     * that post.
     */
    private CircleDetailActivity openDetail(String viewer) throws Exception {
        List<CircleItem> items = DataUtil.parseCircles(new ArrayList<CircleItem>(), request("posts/search.json",
                AnSocialMethod.GET, new HashMap<>(Map.of("like_user_id", viewer))));
        return open(CircleDetailActivity.class, intent(CircleDetailActivity.class)
                .putExtra("activity_name", "CircleFragment").putExtra("circle", items.get(0)));
    }

    private JSONObject search(String viewer) throws Exception {
        return request("posts/search.json", AnSocialMethod.GET, new HashMap<>(Map.of("like_user_id", viewer)))
                .getJSONObject("response")
                .getJSONArray("posts").getJSONObject(0);
    }

    private int likeIcon(CircleDetailActivity detail) {
        // getCreatedFromResId gives the resource id the background was loaded from, so it can be
        // compared with R.mipmap values.
        return shadowOf(detail.findViewById(R.id.ib_like_circledetail).getBackground()).getCreatedFromResId();
    }

    /**
     * Uploads a png owned by userId and returns the new photo's id.
     */
    private String photo(String userId) throws Exception {
        return request("photos/create.json", AnSocialMethod.POST, new HashMap<>(Map.of("user_id", userId,
                "photo", new AnSocialFile("p.png", new ByteArrayInputStream(png())))))
                .getJSONObject("response").getJSONObject("photo").getString("id");
    }
}
