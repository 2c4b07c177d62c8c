/*
 * Shows the entries of one group as a reorderable list, with a single placeholder row when the
 * list is empty. Each data row shows its 1-based number and up to five "name: value" lines, one
 * for each bit set in the room's enable mask, so setRoomObj must be called before any data row is
 * bound. Taps go to the onClick callback with the holder's live position. A long press on the row
 * body hands the holder to the drag-start listener, and onItemMove swaps entries in the backing
 * list so getInfoList returns the rearranged order.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.itemhelper.ItemTouchHelperAdapter;
import com.galnevia.sevencolor.activity.InfoGroup.itemhelper.ItemTouchHelperViewHolder;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomObj;

import java.util.Collections;
import java.util.List;

public class GroupInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private Context context;
    private List<InfoObj> list;
    private RoomObj roomObj;
    private onClick myclick;
    /**
     * Returned by getItemViewType only while the list is empty; any other type inflates a data
     * row.
     */
    private final static int VIEW_TYPE_EMPTY = -1;
    /**
     * Called on long press to begin a drag; it must be non-null, since the long-click handler
     * calls it without a check.
     */
    private final OnDragStartListener mDragStartListener;


    public GroupInfoAdapter(Context context, List<InfoObj> list, OnDragStartListener listener) {
        this.context = context;
        this.list = list;
        this.mDragStartListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (VIEW_TYPE_EMPTY == viewType) {
            v = inflater.inflate(R.layout.rcv_groupinfo_empty, parent, false);
            return  new MyEmptyHolder(v);
        }
        else {
            v = inflater.inflate(R.layout.rcv_groupinfo, parent, false);
            return new MyViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder1,final int position) {
        // The placeholder row has nothing to bind.
        if (holder1 instanceof MyEmptyHolder)
            return;
        final MyViewHolder holder = (MyViewHolder) holder1;
        InfoObj infoObj = list.get(position);
        int marks = roomObj.getEnable_marks();
        // Row numbers are 1-based, so position 0 shows "1".
        holder.textNo.setText((position + 1) + "");
        if ((marks & 0x01) == 0x01) {
            holder.tv_msg1.setText(roomObj.getMarkName(1) + ":  " + infoObj.getMsg(1));
        } else {
            holder.tv_msg1.setVisibility(View.GONE);
        }
        if ((marks & 0x02) == 0x02) {
            holder.tv_msg2.setText(roomObj.getMarkName(2) + ":  " + infoObj.getMsg(2));
        } else {
            holder.tv_msg2.setVisibility(View.GONE);
        }
        if ((marks & 0x04) == 0x04) {
            holder.tv_msg3.setText(roomObj.getMarkName(3) + ":  " + infoObj.getMsg(3));
        } else {
            holder.tv_msg3.setVisibility(View.GONE);
        }
        if ((marks & 0x08) == 0x08) {
            holder.tv_msg4.setText(roomObj.getMarkName(4) + ":  " + infoObj.getMsg(4));
        } else {
            holder.tv_msg4.setVisibility(View.GONE);
        }
        if ((marks & 0x10) == 0x10) {
            holder.tv_msg5.setText(roomObj.getMarkName(5) + ":  " + infoObj.getMsg(5));
        } else {
            holder.tv_msg5.setVisibility(View.GONE);
        }
        // The click callbacks receive the holder's current position, which follows drags.
        holder.img_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myclick!=null){
                    myclick.btnOnClick(holder.getAdapterPosition());
                }
            }
        });
        holder.ll_item0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myclick!=null){
                    myclick.TvOnClick(holder.getAdapterPosition());
                }
            }
        });
        holder.ll_item0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDragStartListener.onDragStarted(holder1);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, the placeholder; 3 entries give 3, and 0 entries
        // give 1.
        return list.size()>0?list.size():1;
    }

    @Override
    public int getItemViewType(int position) {
        if (list.size()<=0)
            return VIEW_TYPE_EMPTY;
        // Data rows use the default view type 0.
        return super.getItemViewType(position);
    }

    public void setRoomObj(RoomObj roomObj) {
        this.roomObj = roomObj;
    }

    public void setOnClick(onClick myclick){
        this.myclick=myclick;
    }
    /**
     * Holder for a data row; its background turns light gray while the row is selected for
     * dragging and goes transparent when released.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        private ImageView img_item;
        private TextView tv_msg1;
        private TextView tv_msg2;
        private TextView tv_msg3;
        private TextView tv_msg4;
        private TextView tv_msg5;
        private TextView textNo;
        private LinearLayout ll_item0;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            img_item = itemView.findViewById(R.id.img_item0);
            ll_item0 = itemView.findViewById(R.id.ll_item0);
            tv_msg1 = itemView.findViewById(R.id.tv_item1);
            tv_msg2 = itemView.findViewById(R.id.tv_item2);
            tv_msg3 = itemView.findViewById(R.id.tv_item3);
            tv_msg4 = itemView.findViewById(R.id.tv_item4);
            tv_msg5 = itemView.findViewById(R.id.tv_item5);
            textNo=itemView.findViewById(R.id.text_no);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }
    public interface onClick{
        void btnOnClick(int pos);
        void TvOnClick(int pos);
    }

    /**
     * Swipe dismissal does nothing, so entries are never removed here.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the row on screen and swaps the two entries in the list, keeping the data order
        // matched to what the user sees.
        notifyItemMoved(fromPosition, toPosition);
        Collections.swap(list, fromPosition, toPosition);
    }

    public interface OnDragStartListener{
        void onDragStarted(RecyclerView.ViewHolder holder);
    }

    /**
     * Returns the same list the adapter holds, including any drag reordering.
     */
    public List<InfoObj> getInfoList() {
        return list;
    }
}
