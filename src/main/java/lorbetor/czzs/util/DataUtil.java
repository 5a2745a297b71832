/*
 * Turns AnSocial JSON responses into CircleItem, CommentItem and User objects. Each list parser
 * walks an array under response, copies the required fields of each entry and appends one object
 * per entry. A missing required field throws JSONException, which is caught outside the loop, so
 * parsing stops at that entry. The parse methods fill the list they are given, while the addParse
 * methods parse into a fresh list first and then append to the caller's list; this matters for
 * friends and followers, whose parsers return null on error. parseUser and parseOneUser build a
 * single User and return it partly filled when a field is missing.
 */
package lorbetor.czzs.util;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.Beam.CommentItem;
import lorbetor.czzs.Beam.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {
    /**
     * Appends one CircleItem for each entry of response.posts to circles and returns that same
     * list. For example, with five posts where the third has no user.properties.sign, two items
     * are added and the fourth and fifth posts are never read.
     */
    public static List<CircleItem> parseCircles(List<CircleItem> circles, JSONObject jsonObject) {
        try {
            JSONObject response = jsonObject.getJSONObject("response");
            JSONArray posts = response.getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject object = posts.getJSONObject(i);
                String postid = object.getString("id");
                String content = object.getString("content");
                int likeCount = object.getInt("likeCount");
                int commentCount = object.getInt("commentCount");
                String time = object.getString("updated_at");
                boolean like;
                // isNull is true for both a missing key and a JSON null, so like is true only when
                // the post has a non-null like value.
                if (object.isNull("like")) {
                    like = false;
                } else {
                    like = true;
                }
                JSONObject userobject = object.getJSONObject("user");
                String userid = userobject.getString("id");
                // The item's username is taken from the user's extUserId, not from its username
                // field.
                String username = userobject.getString("extUserId");
                JSONObject photoobject = userobject.getJSONObject("photo");
                String userphoto = photoobject.getString("url");
                JSONArray imageIds = object.getJSONArray("imageIds");
                // The array is always as long as imageIds, so a post with no images gets an empty
                // array, not null.
                String[] images = new String[imageIds.length()];
                if (imageIds.length() > 0) {
                    for (int j = 0; j < imageIds.length(); j++) {
                        // Each entry must be an object with a url; a bare string here throws and
                        // stops the parse.
                        JSONObject imageObject = imageIds.getJSONObject(j);
                        images[j] = imageObject.getString("url");
                    }
                }
                JSONObject properties = userobject.getJSONObject("properties");
                String sign = properties.getString("sign");
                CircleItem circleItem = new CircleItem();
                circleItem.postid = postid;
                circleItem.content = content;
                circleItem.likeCount = likeCount;
                circleItem.commentCount = commentCount;
                circleItem.time = time;
                circleItem.like = like;
                circleItem.userid = userid;
                circleItem.username = username;
                circleItem.userphoto = userphoto;
                circleItem.images = images;
                circleItem.sign = sign;
                circles.add(circleItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return circles;
    }

    /**
     * Parses into a temporary list and then appends the posts to circles in response order. If
     * parsing stops early, the posts before the bad one are still appended.
     */
    public static List<CircleItem> addParseCircles(List<CircleItem> circles, JSONObject jsonObject) {
        List<CircleItem> circlelist = new ArrayList<CircleItem>();
        for (CircleItem circle : parseCircles(circlelist, jsonObject)) {
            circles.add(circle);
        }
        return circles;
    }

    /**
     * Reads a bare user object, not one wrapped in response. Fields are set in order, so a missing
     * photo leaves photoid and photourl unset while the earlier fields keep their values; the
     * exception is only printed.
     */
    public static User parseUser(JSONObject jsonObject) {
        User user =new User();
        try {
                user.id = jsonObject.getString("id");
                user.extUserId = jsonObject.getString("extUserId");
                user.username = jsonObject.getString("username");
                user.gender = jsonObject.getString("gender");
                user.sign = jsonObject.getJSONObject("properties").getString("sign");
                // background is set only when the key is present and not null; otherwise the field
                // keeps its default.
                if (!jsonObject.getJSONObject("properties").isNull("background")) {
                    user.background = jsonObject.getJSONObject("properties").getString("background");
                }
                user.photoid = jsonObject.getJSONObject("photo").getString("id");
                user.photourl = jsonObject.getJSONObject("photo").getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
    /**
     * Appends one CommentItem for each entry of response.comments. The user, photo and parentType
     * fields are required, and the first missing one ends the loop, keeping only the items added
     * before it.
     */
    public static List<CommentItem> parseComments(List<CommentItem> commentlist, JSONObject jsonObject) {

        try {
            JSONObject response = jsonObject.getJSONObject("response");
            JSONArray comments = response.getJSONArray("comments");
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = (JSONObject) comments.get(i);
                String comment_id = comment.getString("id");
                String comment_parentId = comment.getString("parentId");
                String comment_content = comment.getString("content");
                int comment_likeCount = comment.getInt("likeCount");
                String comment_time = comment.getString("updated_at");
                String user_id = comment.getJSONObject("user").getString("id");
                String user_extUserId = comment.getJSONObject("user").getString("extUserId");
                String photo_url = comment.getJSONObject("user").getJSONObject("photo").getString("url");
                String parentId = comment.getString("parentId");
                String parentType = comment.getString("parentType");
                CommentItem commentItem = new CommentItem();
                commentItem.comment_id = comment_id;
                commentItem.comment_parentId = comment_parentId;
                commentItem.comment_content = comment_content;
                commentItem.comment_likeCount = comment_likeCount;
                commentItem.comment_time = comment_time;
                commentItem.user_id = user_id;
                commentItem.user_extUserId = user_extUserId;
                commentItem.photo_url = photo_url;
                commentItem.parentId = parentId;
                commentItem.parentType = parentType;
                //查询是否有回复
                int commentCount = comment.getInt("commentCount");
                if (commentCount > 0) {
                    commentItem.isreply = true;
                } else {
                    commentItem.isreply = false;
                }
                commentItem.comment_likeCount = comment.getInt("likeCount");
                // Uses the same rule as posts: like is true only for a present, non-null like
                // value.
                if (comment.isNull("like")) {
                    commentItem.like = false;
                } else {
                    commentItem.like = true;
                }
                //查询是否回复别人的的评论
                if (comment.isNull("replyUser")) {
                    commentItem.replyUser = false;
                } else {
                    commentItem.replyUser = true;
                    commentItem.reply_extUserId = comment.getJSONObject("replyUser").getString("extUserId");
                    commentItem.reply_id = comment.getJSONObject("replyUser").getString("id");
                }
                commentlist.add(commentItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commentlist;
    }

    /**
     * Parses into a temporary list and then appends in response order, so comments parsed before
     * an error are still added.
     */
    public static List<CommentItem> addParseComments(List<CommentItem> commentlist, JSONObject jsonObject) {
        List<CommentItem> commentlist1 = new ArrayList<CommentItem>();
        for (CommentItem commentItem : parseComments(commentlist1, jsonObject)) {
            commentlist.add(commentItem);
        }
        return commentlist;
    }

    public static List<User> parseFriends(List<User> friendlist, JSONObject jsonObject) {
        try {
            // Only id, extUserId, sign and photourl are filled for each friend.
            JSONArray friends = jsonObject.getJSONObject("response").getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = (JSONObject) friends.get(i);
                User user = new User();
                user.id = friend.getString("id");
                user.extUserId = friend.getString("extUserId");
                user.sign = friend.getJSONObject("properties").getString("sign");
                user.photourl = friend.getJSONObject("photo").getString("url");
                friendlist.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning null hides the partial result, even though the entries before the bad one
            // were already added to the list passed in.
            friendlist = null;
        }
        return friendlist;
    }

    public static List<User> addParseFriends(List<User> friendlist, JSONObject jsonObject) {
        // Because parsing goes into a temporary list, an error adds nothing from this response: if
        // the third friend has no photo, the first two stay in the temporary list and friendlist
        // is returned unchanged.
        List<User> friendlist1 = new ArrayList<User>();
        List<User> parsed = parseFriends(friendlist1, jsonObject);
        // parseFriends returns null when the response could not be parsed
        if (parsed == null) {
            return friendlist;
        }
        for (User friend : parsed) {
            friendlist.add(friend);
        }
        return friendlist;
    }
    public static List<User> parseFollowers(List<User> followerlist, JSONObject jsonObject) {
        try {
            // Works like parseFriends but reads the followers array, and also returns null on
            // error after adding the earlier entries to the given list.
            JSONArray followers = jsonObject.getJSONObject("response").getJSONArray("followers");
            for (int i = 0; i < followers.length(); i++) {
                JSONObject follower = (JSONObject) followers.get(i);
                User user = new User();
                user.id = follower.getString("id");
                user.extUserId = follower.getString("extUserId");
                user.sign = follower.getJSONObject("properties").getString("sign");
                user.photourl = follower.getJSONObject("photo").getString("url");
                followerlist.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            followerlist = null;
        }
        return followerlist;
    }

    public static List<User> addParseFollowers(List<User> followerlist, JSONObject jsonObject) {
        // The temporary list keeps the caller's list unchanged when parseFollowers fails partway.
        List<User> followerlist1 = new ArrayList<User>();
        List<User> parsed = parseFollowers(followerlist1, jsonObject);
        // parseFollowers returns null when the response could not be parsed
        if (parsed == null) {
            return followerlist;
        }
        for (User follower : parsed) {
            followerlist.add(follower);
        }
        return followerlist;
    }

    /**
     * Reads only the first entry of response.users and ignores any others. An empty array makes
     * get(0) throw, so the result is a User with none of the four fields set.
     */
    public static User parseOneUser(JSONObject jsonObject) {
        User user = new User();
        try {
            JSONObject jUser = (JSONObject) jsonObject.getJSONObject("response").getJSONArray("users").get(0);
            user.id = jUser.getString("id");
            user.extUserId = jUser.getString("extUserId");
            user.sign = jUser.getJSONObject("properties").getString("sign");
            user.photourl = jUser.getJSONObject("photo").getString("url");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
}
