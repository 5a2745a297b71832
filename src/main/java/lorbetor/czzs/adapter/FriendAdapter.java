/*
 * Shows a list of users in a RecyclerView, with one row per user plus a single footer row after
 * the last user that reports whether more users are loading. User rows show the user's extUserId
 * and sign, and load the avatar over the network through the application's NoHttp request queue.
 * The total set through setCircleTotal decides which footer prompt appears. A listener set through
 * setOnItemClickListener before binding receives taps on user rows.
 */
package lorbetor.czzs.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lorbetor.czzs.Beam.User;
import lorbetor.czzs.MyApplication;
import lorbetor.shejiao.R;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 0;
    /**
     * Total number of users expected, which the footer compares with its own position; it stays 0
     * until setCircleTotal is called.
     */
    private long mCircleTotal;



    Activity mContext;
    List<User> mData;

    public FriendAdapter(Activity context, List<User> data)
    {
        mContext = context;
        mData = data;

    }

    /**
     * Only rows bound after this call get a click handler, since onBindViewHolder attaches one
     * only when a listener is present.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    private OnItemClickListener onItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 3 users the count is 4, so positions 0 to 2 are
        // users and 3 is the footer.
        if (position+1==getItemCount()){
            return TYPE_FOOTER;
        }
        else{
            return TYPE_ITEM;
        }
    }

    public void setCircleTotal(long circleTotal) {
        this.mCircleTotal = circleTotal;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType only comes from getItemViewType, which returns one of the two constants, so one
        // of the branches sets the holder.
        RecyclerView.ViewHolder holder = null;

        if (viewType==TYPE_ITEM){
            View view = LayoutInflater.from(mContext).inflate(R.layout.frient_item, parent, false);
           holder = new ItemViewHolder(view);
        }
        else if (viewType==TYPE_FOOTER){
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_foot, parent, false);
            holder = new FootViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Only user rows get a click handler; the footer row gets none.
        if (holder instanceof ItemViewHolder){
            if(onItemClickListener!=null){
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time rather than captured at bind, so it
                        // follows the row if items moved after binding.
                        int position = holder.getLayoutPosition();
                        onItemClickListener.onItemClick(holder.itemView,position);
                    }
                });
            }
            ((ItemViewHolder) holder).setData(mData.get(position));

        }
        else if (holder instanceof FootViewHolder){
            // The footer sits at position mData.size(), so this holds when the loaded count equals
            // the total: 3 users with a total of 3 show the all-loaded prompt, while a total of 10
            // shows the spinner and the loading text.
            if (position==mCircleTotal){
                ((FootViewHolder) holder).pb.setVisibility(View.GONE);
                ((FootViewHolder) holder).tv.setText("已加载全部");
            }
            else{
                ((FootViewHolder) holder).pb.setVisibility(View.VISIBLE);
                ((FootViewHolder) holder).tv.setText("加载中...");
            }

        }


    }

    /**
     * An empty list gives no rows at all, not even a footer; otherwise one extra row is added for
     * the footer.
     */
    @Override
    public int getItemCount() { return mData.size()==0?0:mData.size()+1; }

    static class ItemViewHolder extends RecyclerView.ViewHolder{

        ImageView usericon;
        TextView username;
        TextView sign;
        // The user this row shows now. An avatar answer that arrives after the row was rebound to
        // another user is dropped.
        User boundUser;

        public ItemViewHolder(View itemView) {
            super(itemView);
            usericon = (ImageView) itemView.findViewById(R.id.iv_usericon_frientitem);
            username = (TextView) itemView.findViewById(R.id.tv_username_frientitem);
            sign = (TextView) itemView.findViewById(R.id.tv_sign_frientitem);
        }

        /**
         * Runs on every bind and resets the icon to the default before queuing a new avatar
         * request, so a recycled row does not keep showing the previous user's picture while the
         * new one loads.
         */
        public void setData(final User user){
            boundUser = user;
            username.setText(user.extUserId);
            sign.setText(user.sign);

            Request<Bitmap> request = NoHttp.createImageRequest(user.photourl, RequestMethod.GET);
            // The avatar skips the cache and is fetched from the network on every bind. Until the
            // bitmap arrives, and after a failure, the row shows the default icon.
            request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
            usericon.setImageResource(R.mipmap.default_icon);
            MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>() {
                @Override
                public void onSucceed(int what, Response<Bitmap> response) {
                    if (boundUser == user) {
                        usericon.setImageBitmap(response.get());
                    }
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

                }
            });
        }
    }
    static class FootViewHolder extends RecyclerView.ViewHolder{

        ProgressBar pb;
        TextView tv;
        public FootViewHolder(View view) {
            super(view);
            pb = (ProgressBar) view.findViewById(R.id.pb_foot);
            tv = (TextView) view.findViewById(R.id.tv_prompt_foot);
        }
    }
}
