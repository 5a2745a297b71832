/*
 * Shows a chat conversation in a ListView, with sent messages in right-side bubbles and received
 * messages in left-side bubbles next to the other user's icon. getItemViewType picks the layout
 * from each CoseItem's type. createViewByType inflates that layout and stores a holder as the
 * view's tag, and getView fills the holder. A timestamp appears above a message only when
 * isDisplayTime allows it, and tapping a received message's icon opens OtherUserActivity for its
 * sender.
 */
package lorbetor.czzs.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lorbetor.czzs.Beam.CoseItem;
import lorbetor.czzs.activity.OtherUserActivity;
import lorbetor.czzs.util.TimeUtil;
import lorbetor.shejiao.R;

import com.github.library.bubbleview.BubbleTextVew;

import java.util.List;

public class MyAdapter extends BaseAdapter {

    private LayoutInflater mInflater ;
    private List<CoseItem> mData;
    private Activity mContext;

    public MyAdapter(Activity context, List<CoseItem> data) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * View type codes returned by getItemViewType; they stay within 0 and 1 because
     * getViewTypeCount reports 2 types.
     */
    public static final int SEND = 0;
    public static final int GET = 1;

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay fixed when the list changes.
        return position;
    }
    /**
     * 判断是否显示时间
     */
    public boolean isDisplayTime(int position) {
        // The time shows when more than one minute separates this message from the previous one:
        // times 0 and 61000 ms differ by 61000, which is over 60000, so the time shows, while a
        // gap of exactly 60000 hides it.
        if (position > 0) {
            // 比较这次的时间与上次的时间相差大于1分钟，则显示时间
            return (mData.get(position).time
                    - mData.get(position - 1).time > 1000 * 60);
        }
        // The first message always shows its time; a negative position gives false.
        return position == 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Object holder = null;

        // A recycled convertView already holds a holder of the matching type, because the ListView
        // only hands back views with the same getItemViewType.
        if(convertView ==null){
            convertView = createViewByType(position);
            holder = convertView.getTag();
        }else{
            holder = convertView.getTag();
        }

        if(holder instanceof  SendViewHolder){

            ((SendViewHolder)holder).btv_message.setText(mData.get(position).message);

            if (isDisplayTime(position)) {
               ((SendViewHolder)holder).tv_time.setVisibility(View.VISIBLE);
                ((SendViewHolder)holder).tv_time.setText(TimeUtil.friendlyTime(mContext, mData.get(position).time));
            } else {
                ((SendViewHolder)holder).tv_time.setVisibility(View.GONE);
            }
        }else if (holder instanceof  GetViewHolder){

            ((GetViewHolder)holder).btv_message.setText(mData.get(position).message);


            ((GetViewHolder)holder).iv_usericon.setImageBitmap(mData.get(position).otherUserIcon);
            ((GetViewHolder)holder).iv_usericon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads otherId through the position of the getView call that set this
                    // handler; each getView sets a new handler, so a reused view opens the sender
                    // of the message it now shows.
                    Intent intent = new Intent(mContext, OtherUserActivity.class);
                    intent.putExtra("userid",mData.get(position).otherId);
                    mContext.startActivity(intent);
                }
            });
            if (isDisplayTime(position)) {
                ((GetViewHolder)holder).tv_time.setVisibility(View.VISIBLE);
                ((GetViewHolder)holder).tv_time.setText(TimeUtil.friendlyTime(mContext, mData.get(position).time));
            } else {
                ((GetViewHolder)holder).tv_time.setVisibility(View.GONE);
            }
        }


        return convertView;
    }

    @Override
    public int getItemViewType(int position) {

        // Any type other than send, including an unknown value, is treated as received; a null
        // type throws a NullPointerException from equals.
        String type = mData.get(position).type;
        if (type.equals("send")) {
            return SEND;
        }
        return GET;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View createViewByType(int position) {
        View getView = null;
        int type = getItemViewType(position);
        switch (type) {
            case SEND:
                SendViewHolder sendHolder = new SendViewHolder();
                // Inflated without a parent, so the view is built from the layout alone and
                // attached by the ListView later.
                getView = mInflater.inflate(R.layout.item_conversation_right,null);
                sendHolder.tv_time = (TextView) getView.findViewById(R.id.tv_time_coseitemright);
                sendHolder.btv_message = (BubbleTextVew) getView.findViewById(R.id.btv_message_coseitemright);
                getView.setTag(sendHolder);
                break;
            case GET:
                GetViewHolder getHolder = new GetViewHolder();
                getView = mInflater.inflate(R.layout.item_conversation_left,null);
                getHolder.btv_message = (BubbleTextVew) getView.findViewById(R.id.btv_message_coseitemleft);
                getHolder.iv_usericon = (ImageView) getView.findViewById(R.id.iv_usericon_coseitemleft);
                getHolder.tv_time = (TextView) getView.findViewById(R.id.tv_time_coseitemleft);
                getView.setTag(getHolder);
                break;
            // Not reached, since getItemViewType returns only SEND or GET.
            default:
                break;
        }
        return getView;
    }

    public static class SendViewHolder {

        TextView tv_time ;
        BubbleTextVew btv_message;

    }

    public static class GetViewHolder {

        BubbleTextVew btv_message;
        ImageView iv_usericon ;
        TextView tv_time ;
    }


}
