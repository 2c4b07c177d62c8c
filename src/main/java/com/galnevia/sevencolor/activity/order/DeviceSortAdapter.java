/*
 * Shows the activity's label list and reorders it in place during drags. Each row shows the MAC,
 * an optional name and signal text, plus a number based on its position rather than the label's
 * stored number.
 */
package com.galnevia.sevencolor.activity.order;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.obj.EslObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceSortAdapter extends RecyclerView.Adapter<DeviceSortAdapter.MyViewHolder> {
    private Context context;
    /**
     * Replaced in the constructor by the caller's list itself, so changes here and in the activity
     * affect one list.
     */
    private List<EslObj> devices = new ArrayList<>();

    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_mac;
        private TextView tv_no;
        public TextView tv_signal;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_no = itemView.findViewById(R.id.tv_no);
            tv_mac = itemView.findViewById(R.id.mac);
            tv_signal = itemView.findViewById(R.id.text_signal);

        }
    }


    public DeviceSortAdapter(Context context, List<EslObj> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Appends without notifying the view, so the caller must refresh the adapter afterwards.
     */
    public void addDevice(EslObj eslObj) {

        devices.add(eslObj);

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device_sort, viewGroup, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {

        EslObj device = devices.get(i);
        String name = device.getName();
        String macstr = device.getMac();
        // name must not be null here; a non-empty name is appended in parentheses, e.g. "mac
        // (name)".
        if (!name.equals("")) {
            macstr = macstr + " ("+name+")" ;
        }
        myViewHolder.tv_mac.setText(macstr);
        // Cleared when null so a recycled row does not keep the previous label's signal text.
        String rssi = device.getInfo_MSG1();
        if (rssi != null) {
            myViewHolder.tv_signal.setText(rssi);
        } else {
            myViewHolder.tv_signal.setText("");
        }

        // Shows position plus one, so the first row reads 1.
        myViewHolder.tv_no.setText((i+1)+"");

    }

    @Override
    public int getItemCount() {
        if (devices == null) {
            return 0;
        }

        return devices.size();
    }

    /**
     * Repeated adjacent swaps act as a remove and insert, shifting the items in between by one.
     * Moving 0 to 2 in [A, B, C] gives [B, C, A]. notifyItemMoved then animates just that move.
     */
    public void itemMove(int fromPosition, int toPosition) {

        if (fromPosition < toPosition) {
            for (int i=fromPosition; i<toPosition; i++) {
                Collections.swap(devices, i, i+1);
            }
        }
        else {
            for (int i=fromPosition; i>toPosition; i--) {
                Collections.swap(devices, i, i-1);
            }
        }
        notifyItemMoved(fromPosition,toPosition);
    }

}
