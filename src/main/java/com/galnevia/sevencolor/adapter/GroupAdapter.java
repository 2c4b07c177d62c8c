/*
 * Shows a list of RoomObj entries as RecyclerView rows with room name, room time, count and
 * enabled mark names, and reports taps to one listener. A row tap calls btnClick with action 2 and
 * a tap on the delete icon calls it with action 1, both with the position bound at the time. delEn
 * switches whether the delete icon is shown and enabled; it is read only in onBindViewHolder, so
 * rows change only when rebound, and callers must refresh the adapter after calling it.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.obj.RoomObj;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<RoomObj> list;
    private boolean del_en = false;

    public GroupAdapter(Context context, List<RoomObj> list) {
        this.context = context;
        this.list = list;
        del_en = false;
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        final RoomObj obj = list.get(position);
        viewHolder.tv_item0.setText(obj.getRoom_name());
        // enable_marks is a bit set: bits 1, 2, 4, 8 and 16 select mark names 1 to 5, joined by
        // two spaces. Example: marks 21 (binary 10101) gives names 1, 3 and 5.
        int marks = obj.getEnable_marks();
        String marksStr = "";
        if ((marks&1) == 1) {
            marksStr = obj.getMarkName(1) + "  ";
        }
        if ((marks&2) == 2) {
            marksStr = marksStr + obj.getMarkName(2) + "  ";
        }
        if ((marks&4) == 4) {
            marksStr = marksStr + obj.getMarkName(3) + "  ";
        }
        if ((marks&8) == 8) {
            marksStr = marksStr + obj.getMarkName(4) + "  ";
        }
        if ((marks&16) == 16) {
            marksStr = marksStr + obj.getMarkName(5);
        }
        viewHolder.tv_item1.setText(context.getString(R.string._group_createtime) + "    " + obj.getRoom_time());
        viewHolder.tv_item2.setText(context.getString(R.string._group_infocount) + "    " + obj.getCount());
        viewHolder.tv_item3.setText(context.getString(R.string._group_marks) + "    " + marksStr);
        if (del_en) {
            viewHolder.img_del.setVisibility(View.VISIBLE);
        } else {
            viewHolder.img_del.setVisibility(View.INVISIBLE);
        }
        viewHolder.img_del.setEnabled(del_en);
        // Listeners are set on every bind so a recycled row reports the position of the item it
        // now shows.
        viewHolder.img_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (onclick != null)
                    onclick.btnClick(position, 1);
            }
        });
        viewHolder.ll_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onclick != null)
                            onclick.btnClick(position, 2);
                    }
                }
        );

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rcv_grouplist, parent, false);
        return new MyViewHolder(view);

    }


    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so changes to it show only after a notify call.
        return list.size();
    }


    /**
     * Holds a row's views, looked up once in the constructor from rcv_grouplist.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_item0;
        private ImageView img_del;
        private TextView tv_item1;
        private TextView tv_item2;
        private TextView tv_item3;
        private LinearLayout ll_item;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_item0 = itemView.findViewById(R.id.tv_item0);
            img_del = itemView.findViewById(R.id.img_item0);
            tv_item1 = itemView.findViewById(R.id.tv_item1);
            tv_item2 = itemView.findViewById(R.id.tv_item2);
            tv_item3 = itemView.findViewById(R.id.tv_item3);
            ll_item = itemView.findViewById(R.id.ll_item0);
        }
    }

    public interface onClick {
        void btnClick(int position, int action);
    }

    private onClick onclick;

    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    public void setOnClick(onClick onClick) {
        onclick = onClick;
    }

    public void delEn(boolean en) {
        del_en = en;
    }
}
