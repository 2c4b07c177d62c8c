/*
 * Adapts a list of device groups to a RecyclerView, showing each group's name, creation time and
 * device count, or a single placeholder row when the list is empty. getItemCount and
 * getItemViewType agree on the empty case (count 1, type VIEW_TYPE_EMPTY), so onCreateViewHolder
 * inflates the placeholder layout and onBindViewHolder returns early for it. Taps on a row's
 * delete icon or body are passed, with the bound position and a state code, to the listener given
 * through setOnClick.
 */
package com.galnevia.sevencolor.activity.device.group;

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
import com.galnevia.sevencolor.adapter.MyEmptyHolder;
import com.galnevia.sevencolor.obj.DeviceGroupObj;

import java.util.List;

public class DeviceGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Negative so it cannot collide with the default type 0 that super.getItemViewType returns for
     * real rows.
     */
    private static final int VIEW_TYPE_EMPTY = -1;
    private Context context;
    private List<DeviceGroupObj> deviceGroups;
    private OnClick onclick;

    public DeviceGroupAdapter(Context context, List<DeviceGroupObj> deviceGroups) {
        this.context = context;
        this.deviceGroups = deviceGroups;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The empty type only occurs when deviceGroups has no items, so the placeholder is the
        // single row shown.
        if (VIEW_TYPE_EMPTY == viewType) {
            View view = inflater.inflate(R.layout.rcv_groupinfo_empty, parent, false);
            return new MyEmptyHolder(view);
        }
        View view = inflater.inflate(R.layout.item_device_group, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MyEmptyHolder) {
            return;
        }
        // The cast holds because every non-placeholder holder comes from onCreateViewHolder as a
        // MyViewHolder.
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // Indexing is safe here because an empty list produces only the placeholder holder, which
        // returned above.
        DeviceGroupObj deviceGroupObj = this.deviceGroups.get(position);
        myViewHolder.textName.setText(deviceGroupObj.getName());
        // The label resource text is joined directly to the value, so any spacing or separator
        // must be part of the resource string.
        myViewHolder.textCreateTime.setText(context.getResources().getString(R.string.creat_time) + deviceGroupObj.getCreateTime());
        myViewHolder.textNumber.setText(context.getResources().getString(R.string.device_count) + deviceGroupObj.getCount());
        // The position reported is the one captured when this row was bound, and listeners are
        // replaced on every bind so a recycled view reports its new row.
        myViewHolder.btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until setOnClick is called the listener is null and taps are ignored.
                if (onclick != null) {
                    // 1: delete button
                    onclick.btnClick(position, 1);
                }
            }

        });
        myViewHolder.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onclick != null) {
                    // 2: item clicked
                    onclick.btnClick(position, 2);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // Example: an empty list gives 1 so the placeholder shows; three groups give 3.
        return deviceGroups.size() > 0 ? deviceGroups.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return deviceGroups.size() > 0 ? super.getItemViewType(position) : VIEW_TYPE_EMPTY;
    }

    /**
     * null is returned when position is at or past the end.
     */
    public DeviceGroupObj getGroupAt(int position){
        // Lets a caller pass the placeholder's position 0 on an empty list and get null instead of
        // an exception.
        return position < deviceGroups.size() ? deviceGroups.get(position) : null;
    }

    public void setOnClick(OnClick onclick) {
        this.onclick = onclick;
    }

    /**
     * Child views are looked up once per holder and reused across binds.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textName, textCreateTime, textNumber;
        ImageView btnDel;
        private LinearLayout ll_item;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_name);
            textCreateTime = itemView.findViewById(R.id.text_creat_time);
            textNumber = itemView.findViewById(R.id.text_number);
            btnDel = itemView.findViewById(R.id.img_delete);
            ll_item = itemView.findViewById(R.id.ll_item0);
        }
    }

    public interface OnClick {
        /**
         * state is 1 for the delete icon and 2 for a tap on the row body.
         */
        void btnClick(int position, int state);
    }

}
