/*
 * Shows a feed of posts in a RecyclerView, with one extra footer row after the posts that reads
 * either "loading" or "all loaded". The adapter picks the row type by position, inflates either a
 * post row or the footer, and hands each post to ItemViewHolder.setData. setData fills the texts,
 * starts network loads for the post's first image and the poster's avatar, and wires the like,
 * comment and avatar buttons. The footer reads the total given through setCircleTotal each time it
 * is bound. Image answers come back through one listener per bind, which checks which post the row
 * holds when the answer arrives.
 */
package lorbetor.czzs.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.activity.CircleCommentActivity;
import lorbetor.czzs.activity.OtherUserActivity;
import lorbetor.czzs.activity.UserInfoActivity;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.TimeUtil;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.util.List;

public class CircleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both to inflate rows and, inside the holders, to start activities and read the "user"
     * preferences.
     */
    private Context mContext;
    /**
     * The list is held by reference, so the caller's later changes to it show up once the adapter
     * is notified.
     */
    private List<CircleItem> mData;

    private OnItemClickListener onItemClickListener;

    /**
     * Passed on to every post row. Only the value "CircleFragment" makes the avatar clickable.
     */
    private String activity_name;

    public CircleAdapter(Context context, List<CircleItem> data,String activity_name) {
        mContext = context;
        mData = data;

        this.activity_name=activity_name;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so no footer appears. Otherwise one row is added for the
        // footer: 5 posts give 6 rows, and the footer sits at position 5.
        return mData.size() == 0 ? 0 : mData.size() + 1;
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer. With 6 rows, position 5 gives 5 + 1 == 6 and so
        // TYPE_FOOTER, while positions 0 to 4 are posts.
        return (position + 1 == getItemCount()) ? TYPE_FOOTER
                : TYPE_ITEM;
    }

    /**
     * The total number of posts known to exist. It is compared with the footer's position, which
     * equals the number of posts loaded so far.
     */
    private long mCircleTotal;

    public void setCircleTotal(long mCircleTotal) {

        this.mCircleTotal = mCircleTotal;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null if viewType is neither of the two constants, but getItemViewType only returns
        // those two.
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_ITEM) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.circle_item, parent, false);

            holder = new ItemViewHolder(view,activity_name);

        } else if (viewType == TYPE_FOOTER) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.item_foot, parent, false);

            holder = new FootViewHolder(view);

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemViewHolder) {

            if (onItemClickListener != null) {
                // The listener is set only when one is registered. The position is read at click
                // time through getLayoutPosition rather than taken from the bind-time parameter,
                // because rows can move after they are bound.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getLayoutPosition();
                        onItemClickListener.onItemClick(holder.itemView, position);
                    }
                });
            }
            ((ItemViewHolder) holder).setData(mContext, mData.get(position));

        } else if (holder instanceof FootViewHolder) {

            // The footer's position equals mData.size(). With 10 posts loaded and a total of 10,
            // it hides the progress bar and shows "已加载全部". With a total of 25 it keeps showing the
            // spinner and "加载中...".
            if (position == mCircleTotal) {

                ((FootViewHolder) holder).pb.setVisibility(View.GONE);
                ((FootViewHolder) holder).tv.setText("已加载全部");
            } else {
                ((FootViewHolder) holder).pb.setVisibility(View.VISIBLE);
                ((FootViewHolder) holder).tv.setText("加载中...");
            }

        }

    }

    /**
     * 广场列表的ItemViewHolder
     * */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_image, iv_usericon;
        TextView tv_sign, tv_username, tv_time, tv_content, tv_comment_count, tv_like_count;
        ImageButton ib_comment, ib_like;
        /**
         * Copied from the adapter so the avatar click can tell which screen hosts the list.
         */
        String activity_name;
        // The post this row shows now. An image answer that arrives after the row was rebound to
        // another post is dropped.
        CircleItem boundItem;

        public ItemViewHolder(View itemView,String activitname) {
            super(itemView);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image_circle_item);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content_circle_item);
            ib_comment = (ImageButton) itemView.findViewById(R.id.ib_comment_circle_item);
            ib_like = (ImageButton) itemView.findViewById(R.id.ib_like_circle_item);
            tv_comment_count = (TextView) itemView.findViewById(R.id.tv_comment_count_circle_item);
            tv_like_count = (TextView) itemView.findViewById(R.id.tv_like_count_circle_item);
            tv_sign = (TextView) itemView.findViewById(R.id.tv_sign_circle_item);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username_circle_item);
            iv_usericon = (ImageView) itemView.findViewById(R.id.iv_usericon_circle_item);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time_circle_item);
            this.activity_name=activitname;
        }

        public void setData(final Context context,final CircleItem circleItem) {
            // Set before anything else so that image answers from earlier binds of this row fail
            // the check in onSucceed.
            boundItem = circleItem;

            boolean like = circleItem.like;
            // Only the first image is shown. An empty images array gives null, and the image view
            // is then hidden further down.
            String img = circleItem.images.length == 0 ? null : circleItem.images[0];//取第一张图片
            String content = circleItem.content;
            int likeCount = circleItem.likeCount;
            int commentCount = circleItem.commentCount;
            String time = circleItem.time;
            String username = circleItem.username;
            String sign = circleItem.sign;

            String userphoto = circleItem.userphoto;

            tv_username.setText(username);
            tv_sign.setText(sign);
            // The raw time string is formatted by TimeUtil.getTime before display.
            tv_time.setText(TimeUtil.getTime(time));
            tv_content.setText(content);
            tv_comment_count.setText(commentCount + "");
            tv_like_count.setText(likeCount + "");


            // The like icon is reset on every bind, because a recycled row may still show the
            // previous post's state.
            if (like) {
                ib_like.setBackgroundResource(R.mipmap.icon_like_1);
            } else {
                ib_like.setBackgroundResource(R.mipmap.icon_like_0);
            }

            //初始化一个网络图片获取的监听回调
            SimpleResponseListener<Bitmap> onResponseListener =new SimpleResponseListener<Bitmap>(){
                @Override
                public void onSucceed(int what, Response<Bitmap> response) {
                    // Reference comparison: if this row has since been bound to another post, the
                    // bitmap belongs to a post no longer on screen and is ignored.
                    if (boundItem != circleItem) {
                        return;
                    }
                    if (what == 1) {
                        iv_image.setImageBitmap(response.get());
                        // CENTER_CROP is set only when the real bitmap arrives; the placeholder
                        // below uses CENTER.
                        iv_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else if (what == 2) {
                        iv_usericon.setImageBitmap(response.get());
                    }
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

                }
            };

            // A placeholder is set before the request so that a recycled row does not show the
            // last post's picture while it loads.
            if (img != null) {
                iv_image.setImageResource(R.mipmap.icon_init_img);
                iv_image.setScaleType(ImageView.ScaleType.CENTER);
                iv_image.setVisibility(View.VISIBLE);

                //异步获取网络图片
                Request<Bitmap> request1 = NoHttp.createImageRequest(img, RequestMethod.GET);
                // The request uses the NoHttp cache mode that skips the cache and asks the
                // network, so each bind fetches the image again.
                request1.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                MyApplication.getRequestQueue().add(1, request1, onResponseListener);

            } else {
                //无图片时隐藏iv_image
                iv_image.setVisibility(View.GONE);
            }
            // The avatar goes back to the default icon first, and the loaded bitmap replaces it
            // when what == 2 succeeds.
            iv_usericon.setImageResource(R.mipmap.default_icon);

            //异步获取网络图片
            Request<Bitmap> request2 = NoHttp.createImageRequest(userphoto, RequestMethod.GET);
            request2.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
            // The avatar is requested whatever userphoto holds; there is no null check as there is
            // for img.
            MyApplication.getRequestQueue().add(2, request2, onResponseListener);

            //设置点赞监听
            ib_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a post not yet liked reacts, so repeated taps do not raise the count.
                    if (!circleItem.like) {
                        // The item is updated in place, so the change survives rebinding from the
                        // same list.
                        circleItem.like=true;//记得更新boolean变量
                        circleItem.likeCount++;//点赞数量+1
                        ib_like.setBackgroundResource(R.mipmap.icon_like_1);
                        tv_like_count.setText(circleItem.likeCount + "");

                        try {
                            // The icon, count and item change before this call and stay changed if
                            // it throws. CommentAdapter, by contrast, updates only after its call
                            // succeeds.
                            ArrownockUtil.createLike(context, circleItem.postid);
                        } catch (ArrownockException e) {
                            Log.i("CircleAdpter", "网络不可用");
                            e.printStackTrace();
                        }

                    }
                }
            });

            //点击评论图标后进入评论界面
            ib_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CircleCommentActivity.class);
                    // The comment screen gets the post id together with object_type "Post";
                    // CommentAdapter opens the same screen with a comment id and "Comment".
                    intent.putExtra("postid", circleItem.postid);
                    intent.putExtra("object_type", "Post");
                    context.startActivity(intent);
                }
            });

            iv_usericon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Avatar taps do nothing unless the adapter was created with "CircleFragment".
                    if (activity_name.equals("CircleFragment")){
                        // The poster's id is compared with the "id" in the "user" preferences,
                        // using "" when none is saved. A match opens the logged-in user's own
                        // screen; otherwise the other user's screen opens with that user's id.
                        if (circleItem.userid.equals(context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", ""))) {
                            //点击item进入登录用户信息界面
                            Intent intent = new Intent(context, UserInfoActivity.class);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, OtherUserActivity.class);
                            intent.putExtra("userid", circleItem.userid);
                            context.startActivity(intent);
                        }
                    }

                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }

    /**
     * 加载全部的Holder
     * */
    static class FootViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pb;
        TextView tv;

        public FootViewHolder(View view) {
            super(view);
            pb = (ProgressBar) view.findViewById(R.id.pb_foot);
            tv = (TextView) view.findViewById(R.id.tv_prompt_foot);
        }
    }
}
