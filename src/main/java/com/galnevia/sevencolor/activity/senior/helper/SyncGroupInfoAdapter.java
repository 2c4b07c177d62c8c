/*
 * Shows two parallel lists, devices and info records, in one RecyclerView, where row i pairs
 * device i with info i. The row count is the size of the longer list. Where one list has run out,
 * its half of the row is made invisible, and the checkbox appears only when both halves exist.
 * itemMove is called from ItemDragCallBack during a drag and reorders only the longer list, or the
 * info list on a tie. That changes which device is paired with which info record. The info field
 * labels come from the RoomObj given to setRoomObj, so it must be set before any row that has an
 * info record is bound.
 */
package com.galnevia.sevencolor.activity.senior.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncGroupInfoAdapter extends RecyclerView.Adapter<SyncGroupInfoAdapter.MyViewHolder> {

    /**
     * This is static, so all adapter instances and all callers of showShort share it. It starts at
     * 0, so the first call always shows its toast.
     */
    private static long lastToastTime;

    private Context context;

    /**
     * The constructor replaces these with the caller's own list objects. itemMove and the checkbox
     * listener change those lists directly.
     */
    List<EslObj> device_list = new ArrayList<>();
    List<InfoObj> info_list = new ArrayList<>();


    private RoomObj roomObj;

    /**
     * onBindViewHolder reads roomObj whenever a row has an info record. So this must be called
     * before the first such bind.
     */
    public void setRoomObj(RoomObj roomObj) {
        this.roomObj = roomObj;
    }

    public SyncGroupInfoAdapter(Context context, List<EslObj> data, List<InfoObj> list) {
        this.context = context;
        this.device_list = data;
        this.info_list = list;
    }

    /**
     * 创建视图
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_group_info, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The numbers start at 1 and belong to the position, not to the device. After a move, row
        // 3 still reads "3".
        holder.deviceNo.setText("" + (position + 1));

        EslObj device = new EslObj();
        if (device_list.size() > position) {
            holder.ll_esl.setVisibility(View.VISIBLE);
            device = device_list.get(position);
            String macStr = device.getMac();
            String battery = Utils.Bat2Str(context, device);
            // An offline device gets the other header icon and a disabled checkbox, so it cannot
            // be checked. Both branches set the state outright, because a recycled holder may
            // still carry the state of its last row.
            if (device.getOnLine()) {
                holder.deviceHeader.setImageResource(R.mipmap.icon_dinfo_header);
                if (!holder.checkBox.isEnabled()) {
                    holder.checkBox.setEnabled(true);
                }
            } else {
                holder.deviceHeader.setImageResource(R.mipmap.icon_dinfo_header_un);
                if (holder.checkBox.isEnabled()) {
                    holder.checkBox.setEnabled(false);
                }
            }


            String nameStr = device.getName();
            // A non-empty name goes on a second line. For example, MAC "M" with name "N" shows as
            // "M", then "(N)" below it.
            if (!nameStr.equals("")) {
                macStr = macStr + "\n(" + nameStr + ")";
            }
            holder.deviceMac.setText(macStr);

            holder.devicePower.setText(context.getString(R.string.item_batter) + battery);

            // The MAC and signal views are made visible on every bind, since the drag callback may
            // have hidden them in this recycled holder.
            holder.deviceMac.setVisibility(View.VISIBLE);
            String signalString = device.getInfo_MSG1();
            Log.w("SyncGroupInfoAdapter", "signalString = " + signalString);
            holder.textSignal.setText(signalString);
            holder.textSignal.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE keeps the space of the missing device half, where GONE would remove it.
            holder.ll_esl.setVisibility(View.INVISIBLE);
        }

        InfoObj info = new InfoObj();
        if (info_list.size() > position) {
            holder.ll_info.setVisibility(View.VISIBLE);
            // Mark names 1 to 5 are the labels for the five info fields. An empty name hides that
            // field in every row, so the room decides how many fields show.
            String tag1 = roomObj.getMarkName(1);
            String tag2 = roomObj.getMarkName(2);
            String tag3 = roomObj.getMarkName(3);
            String tag4 = roomObj.getMarkName(4);
            String tag5 = roomObj.getMarkName(5);
            info = info_list.get(position);

            if (tag1.equals("")) {
                holder.layoutInfo1.setVisibility(View.GONE);
            } else {
                // A full-width colon is appended to the label, and the value at the same index is
                // shown beside it.
                holder.tag1.setText(tag1 + "：");
                holder.info1.setText(info.getMsg(1));
                holder.layoutInfo1.setVisibility(View.VISIBLE);
            }
            if (tag2.equals("")) {
                holder.layoutInfo2.setVisibility(View.GONE);
            } else {
                holder.tag2.setText(tag2 + "：");
                holder.info2.setText(info.getMsg(2));
                holder.layoutInfo2.setVisibility(View.VISIBLE);
            }
            if (tag3.equals("")) {
                holder.layoutInfo3.setVisibility(View.GONE);
            } else {
                holder.tag3.setText(tag3 + "：");
                holder.info3.setText(info.getMsg(3));
                holder.layoutInfo3.setVisibility(View.VISIBLE);
            }
            if (tag4.equals("")) {
                holder.layoutInfo4.setVisibility(View.GONE);
            } else {
                holder.tag4.setText(tag4 + "：");
                holder.info4.setText(info.getMsg(4));
                holder.layoutInfo4.setVisibility(View.VISIBLE);
            }
            if (tag5.equals("")) {
                holder.layoutInfo5.setVisibility(View.GONE);
            } else {
                holder.tag5.setText(tag5 + "：");
                holder.info5.setText(info.getMsg(5));
                holder.layoutInfo5.setVisibility(View.VISIBLE);
            }

        } else {
            holder.ll_info.setVisibility(View.INVISIBLE);
        }

        // The checkbox appears only on rows that pair a device with an info record. On rows past
        // the end of either list it is hidden but keeps its space.
        if (position < device_list.size() && (position < info_list.size())) {
            if (holder.checkBox.getVisibility() != View.VISIBLE) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            // The checked state is kept on the EslObj rather than the view. So it stays with the
            // device when the device list is reordered or the row is recycled.
            holder.checkBox.setChecked(device_list.get(holder.getLayoutPosition()).Ischecked());  //每次刷新页面，按属性设置checkbox选中状态
            // The listener writes through the holder's current layout position. A tap therefore
            // marks whichever device is shown in that row when the tap happens.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (position < device_list.size()) {
                        device_list.get(holder.getLayoutPosition()).checked(b);//当点击checkbox时，改变对应设备的选中状态
                    }
                }
            });
        } else {
            if (holder.checkBox.getVisibility() != View.INVISIBLE) {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        //点击移动提示
        holder.imgMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the move handle only shows a hint, at most once every 3 seconds.
                // Reordering itself starts with a long press through the drag callback.
                showShort(context, context.getResources().getString(R.string.dinfo_toast));
            }
        });
    }

    @Override
    public int getItemCount() {
        int device_list_size = device_list.size();
        int info_list_size = info_list.size();
        int size = 0;

        // With 3 devices and 5 infos there are 5 rows, and rows 4 and 5 show only their info half.
        // On a tie either size gives the same count.
        if (device_list_size <= info_list_size) {
            size = info_list_size;
        } else {
            size = device_list_size;
        }
        return size;
    }

    /**
     * Returns 0 for a null list. ItemDragCallBack compares this with getInfoSize to choose which
     * half of the dragged row to hide.
     */
    public int getDeviceSize() {
        if (null == device_list) {
            return 0;
        }
        return device_list.size();
    }

    public int getInfoSize() {
        if (null == info_list) {
            return 0;
        }
        return info_list.size();
    }

    public void itemMove(int fromPos, int toPos) {
        // The longer list is reordered, and on a tie it is the info list. Swapping neighbour by
        // neighbour shifts the items in between by one place. Moving 1 to 3 in [a,b,c,d] swaps
        // (1,2) and then (2,3), giving [a,c,d,b].
        if (device_list.size() > info_list.size()) { //设备比信息多时移动设备，否则移动信息
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(device_list, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(device_list, i, i - 1);
                }
            }
        } else {
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(info_list, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(info_list, i, i - 1);
                }
            }
        }
        // Only one list changed, but this moves the whole row view. The half that did not move
        // shows stale data until the drag callback's clearView rebinds everything. That is why the
        // callback hides that half during the drag.
        notifyItemMoved(fromPos, toPos);
    }

    /**
     * Each field caches its view from item_group_info once, so binding does not look views up
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_esl, ll_info;
        TextView tag1, tag2, tag3, tag4, tag5, info1, info2, info3, info4, info5;
        LinearLayout layoutInfo1, layoutInfo2, layoutInfo3, layoutInfo4, layoutInfo5;
        TextView deviceNo, deviceMac, devicePower;
        CheckBox checkBox;
        ImageView imgMove, deviceHeader;
        TextView textSignal;

        public MyViewHolder(View itemView) {
            super(itemView);

            ll_esl = itemView.findViewById(R.id.ll_esl);
            ll_info = itemView.findViewById(R.id.ll_info);

            tag1 = itemView.findViewById(R.id.tag_1);
            tag2 = itemView.findViewById(R.id.tag_2);
            tag3 = itemView.findViewById(R.id.tag_3);
            tag4 = itemView.findViewById(R.id.tag_4);
            tag5 = itemView.findViewById(R.id.tag_5);
            info1 = itemView.findViewById(R.id.info_1);
            info2 = itemView.findViewById(R.id.info_2);
            info3 = itemView.findViewById(R.id.info_3);
            info4 = itemView.findViewById(R.id.info_4);
            info5 = itemView.findViewById(R.id.info_5);

            layoutInfo1 = itemView.findViewById(R.id.layout_info1);
            layoutInfo2 = itemView.findViewById(R.id.layout_info2);
            layoutInfo3 = itemView.findViewById(R.id.layout_info3);
            layoutInfo4 = itemView.findViewById(R.id.layout_info4);
            layoutInfo5 = itemView.findViewById(R.id.layout_info5);

            deviceNo = itemView.findViewById(R.id.device_no);
            deviceMac = itemView.findViewById(R.id.device_id);
            devicePower = itemView.findViewById(R.id.device_power);
            checkBox = itemView.findViewById(R.id.btn_choose);
            imgMove = itemView.findViewById(R.id.btn_move);
            deviceHeader = itemView.findViewById(R.id.device_header);
            textSignal = itemView.findViewById(R.id.text_signal);
        }
    }

    /**
     * 3秒内最多显示一次toast
     */
    public static void showShort(Context context, String text) {
        // A call 2 s after the last shown toast is dropped, and one 3.5 s after it shows. Dropped
        // calls do not restart the clock.
        if (System.currentTimeMillis() - lastToastTime > 3000) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            lastToastTime = System.currentTimeMillis();
        }
    }
}
