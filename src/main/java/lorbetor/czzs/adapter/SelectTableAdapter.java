/*
 * Shows each string of mData as the text of one table_item row. If a listener was set, it reports
 * row clicks with the row's view and its position. ViewHolder looks up the text view once per
 * created row, so later binds only set text.
 */
package lorbetor.czzs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorbetor.shejiao.R;

import java.util.List;

/**
 * Lists the class names of the downloaded course table.
 */
public class SelectTableAdapter extends RecyclerView.Adapter<SelectTableAdapter.ViewHolder> {

    Context mContext;
    List<String> mData;
    /**
     * This is read in onBindViewHolder, so rows bound before setOnItemClickListener get no click
     * handler until they are bound again.
     */
    private OnItemClickListener onItemClickListener;

    public SelectTableAdapter(Context context, List<String> data) {
        mContext = context;
        mData = data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.table_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.tv.setText(mData.get(position));
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind, so the
                    // index follows the row's current place in the layout.
                    onItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The constructor keeps the caller's list itself, so changes the caller makes show here
        // once the adapter is notified.
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public ViewHolder(View itemView) {
            super(itemView);
            tv = (TextView) itemView.findViewById(R.id.tv_content_tableitem);
        }
    }
}
