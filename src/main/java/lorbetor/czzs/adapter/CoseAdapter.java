/*
 * Shows a chat conversation in a RecyclerView, drawing sent messages with the right-side layout
 * and received ones with the left-side layout. getItemViewType reads each message's type string,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the message and its
 * position to that holder. Both holders ask the adapter's isDisplayTime whether to show a time
 * stamp above the bubble, comparing each message's time with the one before it. The holders are
 * inner classes so they can reach that method and the adapter's Activity.
 */
package lorbetor.czzs.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lorbetor.czzs.Beam.CoseItem;
import lorbetor.czzs.util.TimeUtil;
import lorbetor.shejiao.R;

import com.github.library.bubbleview.BubbleTextVew;

import java.util.List;

//会话列表继承自 RecyclerView.Adapter
public class CoseAdapter extends RecyclerView.Adapter {


    Activity mContext;
    List<CoseItem> mData;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int SEND = 0;//发送
    public static final int GET = 1;//接收


    public CoseAdapter(Activity context, List<CoseItem> dataList) {
        mContext = context;
        mData = dataList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == SEND) {//发送
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_conversation_right, parent, false);
            holder = new RightViewHolder(view);
        } else if (viewType == GET) {//接收
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_conversation_left, parent, false);
            holder = new LeftViewHolder(view);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RightViewHolder){
            ((RightViewHolder) holder).setData(mData.get(position),position);
        } else if (holder instanceof LeftViewHolder){
            ((LeftViewHolder) holder).setData(mData.get(position),position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        //通过拿到实体类的type来判断ViewHolder的类型
        return mData.get(position).type.equals("send") ? SEND : GET;
    }

    //设置时间显示
    public boolean isDisplayTime(int position) {
        // The time is shown only when this message is more than 60 000 ms after the previous one.
        // With times 0, 30 000 and 100 000, the second message hides its time, since the gap is 30
        // 000, and the third shows it, since the gap is 70 000.
        if (position > 0) {
            //消息间隔超过1分钟时，再显示时间
            return mData.get(position).time - mData.get(position - 1).time > (60 * 1 * 1000);//1分钟
        }
        // Reached for position 0 or below. The first message always shows its time, and a negative
        // position gives false.
        return position == 0;
    }

    //每一个ViewHolder需要做两件事：
    //能够初始化，通过 findViewById 初始化View
    //能够设置数据，public void setData()
    class RightViewHolder extends RecyclerView.ViewHolder {


        TextView tv_time;
        BubbleTextVew btv_message;

        public RightViewHolder(View itemView) {
            super(itemView);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time_coseitemright);
            btv_message = (BubbleTextVew) itemView.findViewById(R.id.btv_message_coseitemright);
        }

        public void setData(CoseItem coseItem, int position) {
            btv_message.setText(coseItem.message);
            if (isDisplayTime(position)) {
                tv_time.setVisibility(View.VISIBLE);
                // The timestamp is turned into text by TimeUtil.friendlyTime with the Activity as
                // context.
                CharSequence time = TimeUtil.friendlyTime(mContext, coseItem.time);
                tv_time.setText(time);
            } else {
                tv_time.setVisibility(View.GONE);
            }
        }
    }

    class LeftViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_usericon;
        TextView tv_time;
        BubbleTextVew btv_message;

        public LeftViewHolder(View itemView) {
            super(itemView);
            iv_usericon = (ImageView) itemView.findViewById(R.id.iv_usericon_coseitemleft);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time_coseitemleft);
            btv_message = (BubbleTextVew) itemView.findViewById(R.id.btv_message_coseitemleft);
        }

        public void setData(CoseItem coseItem, int position) {
            btv_message.setText(coseItem.message);
            if (isDisplayTime(position)) {
                tv_time.setVisibility(View.VISIBLE);
                CharSequence time = TimeUtil.friendlyTime(mContext, coseItem.time);
                tv_time.setText(time);
            } else {
                tv_time.setVisibility(View.GONE);
            }
            // Only received messages show an avatar, taken from the bitmap already stored on the
            // item; nothing is loaded from the network here.
            iv_usericon.setImageBitmap(coseItem.otherUserIcon);
        }
    }

}
