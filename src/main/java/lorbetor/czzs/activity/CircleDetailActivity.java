/*
 * Shows one post in detail: text, like and comment counts, up to four post images and the author's
 * avatar. The post arrives as a CircleItem in the launching intent, and the images are fetched
 * over the network into the views. findView, initView and initData must run in that order, because
 * initView is what reads circleItem from the intent and initData uses it. The like button updates
 * the screen first and then sends the like. Tapping the avatar either closes the screen or opens a
 * profile, depending on which screen launched this one.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

public class CircleDetailActivity extends ActivityBase{


    Toolbar mToolbar;
    TextView tv_username, tv_sign, tv_content, tv_comment_count, tv_like_count;
    ImageButton ib_like, ib_comment;
    ImageView iv_usericon, img1, img2, img3, img4;
    /**
     * Holds the same object as this, so anonymous listeners can start activities and call finish
     * without a qualified this.
     */
    Activity mContext;
    /**
     * Assigned in initView from the "circle" extra; the like, comment and avatar listeners and all
     * of initData read it.
     */
    CircleItem circleItem;
    SharedPreferences sp;
    /**
     * activity_name names the launching screen and decides what an avatar tap does; mCircleID is
     * never assigned here.
     */
    String activity_name, mCircleID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_detail_layout);
        MDStatusBarCompat.setStatusBar(this);
        mContext = this;
        sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
        // findView must come first because both later steps use the view fields it sets.
        findView();
        initView();
        initData();

    }

    /**
     * Fills the views from circleItem and queues one image request per post image plus one for the
     * avatar, all sharing a single listener.
     */
    private void initData() {

        boolean like = circleItem.like;
        String content = circleItem.content;
        int likeCount = circleItem.likeCount;
        int commentCount = circleItem.commentCount;
        String username = circleItem.username;
        String sign = circleItem.sign;
        String userphoto = circleItem.userphoto;
        tv_username.setText(username);
        tv_sign.setText(sign);
        tv_content.setText(content);
        // The count is concatenated with "" so the String overload of setText is used; passing the
        // int would make Android treat it as a string resource id.
        tv_comment_count.setText("" + commentCount);
        tv_like_count.setText("" + likeCount);
        if (like) {
            ib_like.setBackgroundResource(R.mipmap.icon_like_1);
        } else {
            ib_like.setBackgroundResource(R.mipmap.icon_like_0);
        }
        // The request's what code tells the shared listener which view to fill: 0 to 3 are the
        // post images in order and 4 is the avatar.
        SimpleResponseListener<Bitmap> onResponseListener = new SimpleResponseListener<Bitmap>() {
            @Override
            public void onSucceed(int what, Response<Bitmap> response) {
                if (what == 0) {
                    img1.setImageBitmap(response.get());
                    // Image views are only made visible once their bitmap arrives, so slots with
                    // no image or a failed download stay as the layout defines them.
                    img1.setVisibility(View.VISIBLE);
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The path is read when the image is tapped and passed to ImgActyvity
                            // under the "imgpath" key.
                            String path = circleItem.images[0];
                            Intent intent = new Intent(CircleDetailActivity.this, ImgActyvity.class);
                            intent.putExtra("imgpath", path);
                            startActivity(intent);
                        }
                    });

                } else if (what == 1) {
                    img2.setImageBitmap(response.get());
                    img2.setVisibility(View.VISIBLE);
                    img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String path = circleItem.images[1];
                            Intent intent = new Intent(CircleDetailActivity.this, ImgActyvity.class);
                            intent.putExtra("imgpath", path);
                            startActivity(intent);
                        }
                    });
                } else if (what == 2) {
                    img3.setImageBitmap(response.get());
                    img3.setVisibility(View.VISIBLE);
                    img3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String path = circleItem.images[2];
                            Intent intent = new Intent(CircleDetailActivity.this, ImgActyvity.class);
                            intent.putExtra("imgpath", path);
                            startActivity(intent);
                        }
                    });
                } else if (what == 3) {
                    img4.setImageBitmap(response.get());
                    img4.setVisibility(View.VISIBLE);
                    img4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String path = circleItem.images[3];
                            Intent intent = new Intent(CircleDetailActivity.this, ImgActyvity.class);
                            intent.putExtra("imgpath", path);
                            startActivity(intent);
                        }
                    });
                } else if (what == 4) {
                    iv_usericon.setImageBitmap(response.get());
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }
        };
        // The index doubles as the what code, so a post with two image URLs sends requests 0 and
        // 1, and only img1 and img2 are filled.
        for (int i = 0; i < circleItem.images.length; i++) {
            Request<Bitmap> request = NoHttp.createImageRequest(circleItem.images[i], RequestMethod.GET);
            // Fetches from the network without using NoHttp's cache.
            request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
            MyApplication.getRequestQueue().add(i, request, onResponseListener);
        }
        Request<Bitmap> request = NoHttp.createImageRequest(userphoto, RequestMethod.GET);
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
        // The avatar uses what 4, after the image loop, so its bitmap goes to iv_usericon.
        MyApplication.getRequestQueue().add(4, request, onResponseListener);


    }


    /**
     * Sets up the toolbar with a back arrow that finishes the screen, reads the intent extras and
     * wires the like, comment and avatar buttons.
     */
    private void initView() {
        mToolbar.setTitle("圈子");
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent intent = getIntent();
        // The extra must be a serialized CircleItem; this cast fails for any other type.
        circleItem = (CircleItem) intent.getSerializableExtra("circle");
        activity_name = intent.getStringExtra("activity_name");
        Log.i("Circle", "来自:" + activity_name);

        ib_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first like counts: once circleItem.like is true, further taps do
                // nothing.
                if (!circleItem.like) {
                    circleItem.like = true;
                    circleItem.likeCount += 1;
                    ib_like.setBackgroundResource(R.mipmap.icon_like_1);
                    tv_like_count.setText("" + circleItem.likeCount);
                    try {
                        // The icon and count have already changed before this request is sent; an
                        // ArrownockException here is only logged, and the screen stays in the
                        // liked state.
                        ArrownockUtil.createLike(mContext, circleItem.postid);
                    } catch (ArrownockException e) {
                        Log.i("CircleAdpter", "网络不可用");
                        e.printStackTrace();
                    }

                }

            }
        });
        ib_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment screen gets the post id plus the object type "Post".
                Intent intent = new Intent(mContext, CircleCommentActivity.class);
                intent.putExtra("postid", circleItem.postid);
                intent.putExtra("object_type", "Post");
                mContext.startActivity(intent);
            }
        });
        iv_usericon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When launched from any screen other than "CircleFragment", tapping the avatar
                // just closes this screen.
                if (!activity_name.equals("CircleFragment")) {
                    mContext.finish();
                } else {
                    // Compares the author's id with the "id" saved in the "user" preferences,
                    // which defaults to "" when none is stored; a match opens the user's own info
                    // screen, otherwise the other user's profile with their id.
                    if (circleItem.userid.equals(sp.getString("id", ""))) {
                        Intent intent = new Intent(mContext, UserInfoActivity.class);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, OtherUserActivity.class);
                        intent.putExtra("userid", circleItem.userid);
                        mContext.startActivity(intent);

                    }
                }
            }
        });

    }

    /**
     * Binds every view field to the circle_detail_layout ids; it must run before anything touches
     * those fields.
     */
    private void findView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_circledetail);
        tv_content = (TextView) findViewById(R.id.tv_content_circledetail);
        ib_comment = (ImageButton) findViewById(R.id.ib_comment_circledetail);
        ib_like = (ImageButton) findViewById(R.id.ib_like_circledetail);
        tv_comment_count = (TextView) findViewById(R.id.tv_comment_count_circledetail);
        tv_like_count = (TextView) findViewById(R.id.tv_like_count_circledetail);
        tv_sign = (TextView) findViewById(R.id.tv_sign_circledetail);
        tv_username = (TextView) findViewById(R.id.tv_username_circledetail);
        iv_usericon = (ImageView) findViewById(R.id.iv_usericon_circledetail);
        img1 = (ImageView) findViewById(R.id.iv_img1_circledetail);
        img2 = (ImageView) findViewById(R.id.iv_img2_circledetail);
        img3 = (ImageView) findViewById(R.id.iv_img3_circledetail);
        img4 = (ImageView) findViewById(R.id.iv_img4_circledetail);

    }


}
