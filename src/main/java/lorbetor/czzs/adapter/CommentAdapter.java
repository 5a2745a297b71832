/*
 * Shows the comments on a post or on another comment in a RecyclerView, ending with a footer row
 * that reads "loading" or "all loaded". The row count, view type and footer logic work as in the
 * post list: posts of the list take positions 0 to size - 1 and the footer takes the last one.
 * Each comment row is filled by ItemViewHolder.setData, which sets the texts, asks the network for
 * the avatar and then calls setOnClick to wire the like button, the avatar and the reply link. The
 * row holds the Activity it was given so its click handlers can start screens and read
 * preferences.
 */
package lorbetor.czzs.adapter;

import android.app.Activity;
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

import lorbetor.czzs.Beam.CommentItem;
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

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An Activity rather than a plain Context, because it is handed to every row, which starts
     * activities and reads the "user" preferences with it.
     */
    Activity mContext;
    List<CommentItem> mData;

    public CommentAdapter(Activity context, List<CommentItem> data) {
        mContext = context;
        mData = data;
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    @Override
    public int getItemViewType(int position) {
        return (position + 1 == getItemCount()) ? TYPE_FOOTER
                : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Zero comments give zero rows and no footer; otherwise one footer row follows the
        // comments, so 4 comments give 5 rows.
        return mData.size() == 0 ? 0 : mData.size() + 1;
    }

    /**
     * Compared in onBindViewHolder with the footer's position, which equals the number of comments
     * loaded.
     */
    private long mCircleTotal;

    public void setCircleTotal(long mCircleTotal) {

        this.mCircleTotal = mCircleTotal;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_ITEM) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.comment_item, parent, false);

            holder = new ItemViewHolder(view, mContext);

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
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is taken when the row is clicked, because it may have
                        // changed since it was bound.
                        int position = holder.getLayoutPosition();
                        onItemClickListener.onItemClick(holder.itemView, position);
                    }
                });
            }
            ((ItemViewHolder) holder).setData(mData.get(position));

        } else if (holder instanceof FootViewHolder) {

            // With 8 comments loaded the footer is at position 8. A total of 8 shows "已加载全部"
            // without a spinner; any other total shows the spinner and "加载中...".
            if (position == mCircleTotal) {

                ((FootViewHolder) holder).pb.setVisibility(View.GONE);
                ((FootViewHolder) holder).tv.setText("已加载全部");
            } else {
                ((FootViewHolder) holder).pb.setVisibility(View.VISIBLE);
                ((FootViewHolder) holder).tv.setText("加载中...");
            }

        }

    }

    //圈子的评论列表的圈子item
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv_usericon;
        private TextView tv_username, tv_content, tv_time, tv_commentdetail;
        private ImageButton ib_like;
        private TextView tv_likeCount;
        private Activity mContext;
        // The comment this row shows now. An avatar answer that arrives after the row was rebound
        // to another comment is dropped.
        private CommentItem boundItem;

        public ItemViewHolder(View itemView, Activity context) {
            super(itemView);
            iv_usericon = (ImageView) itemView.findViewById(R.id.iv_usericon_commentitem);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username_commentitem);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content_commentitem);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time_commentitem);
            tv_commentdetail = (TextView) itemView.findViewById(R.id.tv_commentdetail_commentitem);
            ib_like = (ImageButton) itemView.findViewById(R.id.ib_like_commentitem);
            tv_likeCount = (TextView) itemView.findViewById(R.id.tv_like_count_commentitem);

            this.mContext = context;
        }

        /**
         * Called at the end of every setData, so each bind replaces the listeners with ones that
         * capture the current comment.
         */
        private void setOnClick(final CommentItem item) {
            ib_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An already-liked comment ignores the tap, so the count can rise only once
                    // per item.
                    if (!item.like) {
                        //点赞成功后才更新本地显示
                        try {
                            // The item, icon and count change only if this call returns without
                            // throwing. On ArrownockException the row keeps its old state and the
                            // error is only logged.
                            ArrownockUtil.createLikeComment(mContext, item.comment_id);
                            item.like = true;
                            item.comment_likeCount++;
                            ib_like.setBackgroundResource(R.mipmap.icon_like_1);
                            tv_likeCount.setText(item.comment_likeCount + "");
                        } catch (ArrownockException e) {
                            Log.i("CommentAdapter", "网络异常");
                            e.printStackTrace();
                        }
                    }
                }
            });

            iv_usericon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment author's id is compared with the "id" saved in the "user"
                    // preferences, defaulting to "". A match opens the own-profile screen; any
                    // other author opens OtherUserActivity with that id.
                    if (item.user_id.equals(mContext.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", ""))) {

                        Intent intent = new Intent(mContext, UserInfoActivity.class);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, OtherUserActivity.class);
                        intent.putExtra("userid", item.user_id);
                        mContext.startActivity(intent);
                    }
                }
            });
            // The reply-detail listener is attached only for comments that have replies. setData
            // hides this view for the others, so it cannot be tapped there.
            if (item.isreply) {
                tv_commentdetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, CircleCommentActivity.class);
                        // The comment's id is sent under the "postid" key with object_type
                        // "Comment", so the same screen lists the replies to this comment instead
                        // of a post's comments.
                        intent.putExtra("postid", item.comment_id);
                        intent.putExtra("object_type", "Comment");
                        mContext.startActivity(intent);
                    }
                });
            }
        }

        public void setData(final CommentItem item) {
            // Recorded first so that an avatar answer for an earlier comment shown in this row
            // fails the check in onSucceed.
            boundItem = item;

            String photo_url = item.photo_url;
            // The displayed name is the user's external id, not a separate display name.
            String username = item.user_extUserId;
            String content = item.comment_content;
            String time = TimeUtil.getTime(item.comment_time);
            //内容需要按条件设置
            //存在回复，则显示评论详情，否则不显示
            if (item.isreply) {
                tv_commentdetail.setVisibility(View.VISIBLE);
            } else {
                tv_commentdetail.setVisibility(View.GONE);
            }

            //是回复用户的评论，则添加反馈内容在前
            if (item.replyUser) {
                // A reply to another user gets a prefix naming that user, for example "回复 bob
                // 的评论：ok" for the content "ok".
                content = "回复 " + item.reply_extUserId + " 的评论：" + content;
            }
            tv_username.setText(username);
            tv_content.setText(content);
            tv_time.setText(time);
            //设置是否喜欢控件
            if (item.like) {
                ib_like.setBackgroundResource(R.mipmap.icon_like_1);
            } else {
                ib_like.setBackgroundResource(R.mipmap.icon_like_0);
            }
            tv_likeCount.setText(item.comment_likeCount + "");

            Request<Bitmap> request1 = NoHttp.createImageRequest(item.photo_url, RequestMethod.GET);
            request1.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
            // The what code 1 is passed to the queue; this listener shows the bitmap whatever the
            // code is.
            MyApplication.getRequestQueue().add(1, request1, new SimpleResponseListener<Bitmap>() {
                @Override
                public void onSucceed(int what, Response<Bitmap> response) {
                    // Reference comparison against the comment this row shows now; an answer for a
                    // comment the row no longer shows is ignored.
                    if (boundItem == item) {
                        iv_usericon.setImageBitmap(response.get());
                    }
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

                }
            });
            setOnClick(item);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }

    /**
     * 加载全部Holder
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
