/*
 * Shows one RecyclerView row per conversation, with the last message, its time and an unread
 * badge. For a username other than admin, each bind sends a users/search.json lookup through the
 * social service. It then replaces the name with the found user's extUserId and fetches that
 * user's avatar through the application's NoHttp queue. Both answers arrive asynchronously and are
 * applied only while the row is still bound to the same MessageItem. A listener set through
 * setOnItemClickListener before binding receives taps.
 */
package lorbetor.czzs.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lorbetor.czzs.Beam.MessageItem;
import lorbetor.czzs.Beam.User;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.DataUtil;
import lorbetor.czzs.util.TimeUtil;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.jauker.widget.BadgeView;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder>{

    Activity mContext;
    List<MessageItem> mData;


    public MessageAdapter(Activity context, List<MessageItem> data)
    {
        mContext = context;
        mData = data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    private OnItemClickListener onItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }




    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.message_item, parent , false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The handler is replaced on every bind and passes the position given at bind time,
        // captured as final for the anonymous class.
        if(onItemClickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(holder.itemView,position);
                }
            });
        }
        holder.setData(mContext,mData.get(position));

    }

    @Override
    public int getItemCount() {
        // One row per item, with no footer or header.
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        ImageView usericon;
        TextView tv_username;
        TextView tv_last_message;
        TextView tv_time ;
        // The conversation this row shows now. Answers that arrive after the row was rebound to
        // another conversation are dropped.
        MessageItem boundItem;
        // One badge per row, reused on every bind.
        BadgeView badgeView;

        public ViewHolder(View itemView) {
            super(itemView);
            usericon = (ImageView) itemView.findViewById(R.id.iv_usericon_messageitem);
            tv_username = (TextView) itemView.findViewById(R.id.tv_username_messageitem);
            tv_last_message =  (TextView) itemView.findViewById(R.id.tv_last_message_messageitem);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time_messageitem);
        }

        /**
         * The steps that need no network (last message, badge, time) run at the end of this call
         * right away, while the user lookup finishes later in its callback.
         */
        public void setData(Context context,final MessageItem item){
            boundItem = item;

             String username = item.username;
            long time = item.time;
             String last_message = item.last_message;

            // The lookup query carries only the conversation's username.
            Map<String, Object> params = new HashMap<>();
            params.put("username",username);

            // Rows for admin send no lookup and only log; their name and icon are not set by this
            // method.
            if (!username.equals("admin")){
                try {
                    // getAnSocial can throw ArrownockException, which is caught below and printed,
                    // so the row gets no looked-up name or icon.
                    ArrownockUtil.getAnSocial(context).sendRequest("users/search.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
                        @Override
                        public void onFailure(JSONObject response) {
                            // Failures are only logged; nothing on the row changes.
                            Log.i("MessageAdapter", "失败：" + response.toString());
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            // Checked before parsing, so an answer for a row that was rebound in
                            // the meantime does no work.
                            if (boundItem != item) {
                                return;
                            }
                            Log.i("MessageAdapter", "成功：" + response.toString());
                            // parseOneUser turns the search answer into one User, whose extUserId
                            // and photourl feed the name and the avatar.
                            User user = DataUtil.parseOneUser(response);

                            tv_username.setText(user.extUserId);
                            Request<Bitmap> request = NoHttp.createImageRequest(user.photourl, RequestMethod.GET);
                            // As in the friend list, the avatar skips the cache and is fetched
                            // from the network on every lookup.
                            request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                            MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>() {
                                @Override
                                public void onSucceed(int what, Response<Bitmap> response) {
                                    // Checked again because the row can be rebound between the
                                    // lookup answer and the image answer.
                                    if (boundItem == item) {
                                        usericon.setImageBitmap(response.get());
                                    }
                                }

                                @Override
                                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

                                }
                            });

                        }
                    });
                } catch (ArrownockException e) {
                    e.printStackTrace();
                }


            }else{
                Log.i("MessageAdapter","系统消息");

            }


            tv_last_message.setText(last_message);

            // The row's badge is attached to the message text the first time pending_msg is
            // positive. It shows the unread count; zero or negative hides it.
            if (item.pending_msg>0 && badgeView == null){
                badgeView = new BadgeView(context);
                badgeView.setTargetView(tv_last_message);//这个view就是你需要显示BadgeView的View
                badgeView.setBadgeGravity(Gravity.RIGHT);
            }
            // badgeView lives in the holder, so a recycled row that once had unread messages keeps
            // its badge and gets the new item's count here.
            if (badgeView != null) {
                badgeView.setBadgeCount(item.pending_msg);
            }
            tv_time.setText(TimeUtil.getDateToString(time));

        }

    }
}
