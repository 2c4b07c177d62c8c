/*
 * Lists rooms as cards showing the room name, its creation time, an info count and the names of
 * its enabled marks. The mark line is built from the room's enable mask, one name for each set bit
 * from mark 1 to mark 5. Tapping a card reports the bound position with type 2 to the onClick
 * callback, if one is set.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.obj.RoomObj;

import java.util.List;

public class GroupSelAdapter extends RecyclerView.Adapter<GroupSelAdapter.ViewHolder> {

    private Context context;
    private List<RoomObj> list;
    private onClick onclick;

    public GroupSelAdapter(Context context, List<RoomObj> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.rcv_groupsel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int pos) {
        RoomObj roomObj = list.get(pos);
        holder.tv_item0.setText(roomObj.getRoom_name());
        // Each set bit adds that mark's name, with two trailing spaces after names 1 to 4 and none
        // after name 5; marks 0x11 gives "<name1>  <name5>", while 0x03 gives "<name1>  <name2>  "
        // with trailing spaces.
        int marks = roomObj.getEnable_marks();
        String str = "";
        if ((marks & 0x01) == 0x01) {
            str = str + roomObj.getMarkName(1) + "  ";
        }
        if ((marks & 0x02) == 0x02) {
            str = str + roomObj.getMarkName(2) + "  ";
        }
        if ((marks & 0x04) == 0x04) {
            str = str + roomObj.getMarkName(3) + "  ";
        }
        if ((marks & 0x08) == 0x08) {
            str = str + roomObj.getMarkName(4) + "  ";
        }
        if ((marks & 0x10) == 0x10) {
            str = str + roomObj.getMarkName(5);
        }

        holder.tv_item1.setText(context.getString(R.string._group_createtime) + "    " + roomObj.getRoom_time());
        // The count shown is the fixed text 0, not a value read from the room.
        holder.tv_item2.setText(context.getString(R.string._group_infocount) + "    0");
        holder.tv_item3.setText(context.getString(R.string._group_marks) + "    " + str);

        holder.rl_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onclick != null) {
                    // The position is the one captured at bind time, and the type argument is
                    // always 2 from this adapter.
                    onclick.btnClick(pos,2);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_item0;
        private TextView tv_item1;
        private TextView tv_item2;
        private TextView tv_item3;
        private RelativeLayout rl_item;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_item0 = itemView.findViewById(R.id.tv_item0);
            tv_item1 = itemView.findViewById(R.id.tv_item1);
            tv_item2 = itemView.findViewById(R.id.tv_item2);
            tv_item3 = itemView.findViewById(R.id.tv_item3);
            rl_item = itemView.findViewById(R.id.rl_item0);
        }
    }

    public void setOnClick(onClick onclick) {
        this.onclick = onclick;
    }

    /**
     * Receives the tapped position and a type code, which this adapter always sets to 2.
     */
    public interface onClick {
        void btnClick(int pos,int type);
    }
}
