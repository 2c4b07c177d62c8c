/*
 * Adapter for choosing devices when building a device group. Each row shows a device address, with
 * its stored name and signal looked up from the database, plus a checkbox and an order number.
 * Checking a row sets the flag on its EslObj and appends its address to orderList, and unchecking
 * removes it, so orderList records the order in which devices were picked. setBelong turns that
 * order into 1-based numbers on the items and redraws. An empty list shows a single placeholder
 * row.
 */
package com.galnevia.sevencolor.activity.device.group;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.adapter.MyEmptyHolder;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslObj;

import java.util.ArrayList;
import java.util.List;

public class CreateDGAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Items are shared with the caller, and check flags and numbers are written directly into
     * these objects.
     */
    private List<EslObj> list;
    private Context context;
    /**
     * Kept at -1 so it cannot clash with the default type 0 that super.getItemViewType returns for
     * normal rows.
     */
    private static final int VIEW_TYPE_EMPTY = -1;
    private OnCheckListener checkListener;
    //归属
    private List<String> orderList;

    public CreateDGAdapter(Context context, List<EslObj> list, String groupId) {
        this.context = context;
        this.list = list;
        orderList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (VIEW_TYPE_EMPTY == viewType) {
            View view = inflater.inflate(R.layout.rcv_empty_item_devicegroup, parent, false);
            return new MyEmptyHolder(view);
        }
        View view = inflater.inflate(R.layout.item_create_dg, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
        if (holder1 instanceof MyEmptyHolder) {
            return;
        }
        final MyViewHolder holder = (MyViewHolder) holder1;
        String mac = list.get(position).getMac();
        // Name and signal come from the stored database record for this address, not from the list
        // item.
        EslObj esl = DBEsl.queryByMac(DB.getInstance(context), mac);
        String name = esl.getName();
        // A non-empty stored name is appended in parentheses; for example, "A1" with the name
        // "Shelf" shows as "A1 (Shelf)".
        if (!name.equals("")) {
            mac = mac + " (" + name + ")";
        }
        holder.textMac.setText(mac);
        String signal = esl.getInfo_MSG1();
        if (signal != null)
            holder.textSignal.setText(signal);
        // A number of 0 or less leaves the field blank, which is how unchecked rows appear after
        // setBelong.
        if (list.get(position).getNumber() > 0)
            holder.textNumber.setText(list.get(position).getNumber() + "");
        else holder.textNumber.setText("");
        // The old listener is removed before setChecked so that binding a recycled holder does not
        // fire it and change the state of the item it was last bound to.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(list.get(holder.getLayoutPosition()).Ischecked());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                list.get(holder.getLayoutPosition()).checked(isChecked);
                String mac1 = list.get(holder.getLayoutPosition()).getMac();
                if (isChecked) {
                    // The indexOf guards keep orderList free of duplicates and avoid removing an
                    // absent address.
                    if (orderList.indexOf(mac1) < 0)
                        orderList.add(mac1);
                } else {
                    if (orderList.indexOf(mac1) >= 0) {
                        orderList.remove(mac1);
                    }
                }
                if (checkListener != null)
                    checkListener.onMyCheckChecked(position, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With no items it still reports one row, so the placeholder layout is drawn.
        return list.size() > 0 ? list.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (list.size() <= 0) {
            return VIEW_TYPE_EMPTY;
        }
        return super.getItemViewType(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textNumber;
        TextView textMac;
        TextView textBelong;
        TextView textSignal;
        CheckBox checkBox;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textNumber = itemView.findViewById(R.id.text_number);
            textMac = itemView.findViewById(R.id.mac);
            textBelong = itemView.findViewById(R.id.belong);
            checkBox = itemView.findViewById(R.id.chb_item0);
            textSignal = itemView.findViewById(R.id.text_signal);
        }
    }

    //更新归属
    public void setBelong() {
        if (orderList != null) {
            for (int i = 0; i < list.size(); i++) {
                String mac = list.get(i).getMac();
                if (orderList.contains(mac)) {
                    list.get(i).setNumber(orderList.indexOf(mac) + 1);
                } else list.get(i).setNumber(0);
            }
            notifyDataSetChanged();
        }
    }

    public List<EslObj> getGdList() {
        return list;
    }

    public List<String> getOrderList() {
        return orderList;
    }

    /**
     * Checking all appends only the items not yet checked, in list order, after any existing
     * order; unchecking all clears the order entirely. Either way, setBelong then renumbers and
     * redraws.
     */
    public void setAllChecked(boolean check) {
        if (list != null) {
            if (check) {
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).Ischecked()) {
                        list.get(i).checked(true);
                        orderList.add(list.get(i).getMac());
                    }
                }
            } else {
                orderList.clear();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).Ischecked()) {
                        list.get(i).checked(false);
                    }
                }
            }
            setBelong();
        }
    }

    /**
     * Clears only the order; check flags and shown numbers stay as they are until setBelong runs.
     */
    public void cleanBelong() {
        if (orderList != null)
            orderList.clear();
    }

    public void setOnMyCheckListener(OnCheckListener listener) {
        checkListener = listener;
    }

    interface OnCheckListener {
        void onMyCheckChecked(int pos, boolean check);
    }
}
