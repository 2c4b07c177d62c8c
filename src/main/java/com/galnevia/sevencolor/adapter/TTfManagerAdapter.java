/*
 * Lists font files, each with a checkbox for selection, except built-in fonts, which are shown
 * without a checkbox and cannot be selected. A font counts as built-in only when it sits in one of
 * the first four positions and its name is in the fixed default list, and built-ins are forced
 * unchecked. Every other row's checkbox mirrors its bean's checked flag. Tapping such a row is
 * forwarded through OnSelect to the TTfOnItemClickListener together with the holder and position.
 */
package com.galnevia.sevencolor.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.utils.TtfManagerBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TTfManagerAdapter extends RecyclerView.Adapter<TTfManagerAdapter.MyViewHolder> {
    private TTfOnItemClickListener tTfOnItemClickListener = null;
    List<TtfManagerBean> list;

    //默认不可删除
    private final List<String> defoultTTF = new ArrayList<>(Arrays.asList("新楷体.TTF", "楷体.TTF", "隶书.TTF", "黑体.TTF"));

    public TTfManagerAdapter(List<TtfManagerBean> list) {
        this.list = list;
    }

    public List<TtfManagerBean> getTTfList() {
        return list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ttf_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        holder.ttfName.setText(list.get(position).getTTfName());
        //只判断前四个字库是否可删除
        if (position < 4 && defoultTTF.contains(list.get(position).getTTfName())) {
            holder.checkBox.setVisibility(View.GONE);
            // Clearing the flag keeps built-ins out of any checked selection read back through
            // getTTfList.
            list.get(position).setChecked(false);
            // A recycled row may still hold the listener of a selectable font.
            holder.ttfItemLayout.setOnClickListener(null);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            //ckeckbox选中状态跟随bean类
            if (list.get(position).isChecked()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.ttfItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnSelect(holder, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return list == null ? 0 : list.size();
    }

    public void setTTfOnItemClickListener(TTfOnItemClickListener tTfOnItemClickListener) {
        // A null argument is ignored, so once a listener is set it cannot be cleared.
        if (tTfOnItemClickListener != null) {
            this.tTfOnItemClickListener = tTfOnItemClickListener;
        }
    }

    public void OnSelect(MyViewHolder holder, int pos) {
        if (tTfOnItemClickListener != null) {
            tTfOnItemClickListener.TTfClick(holder, pos);

        }
    }

    /**
     * Holder for one font row: the name text, the selection checkbox and the tappable row layout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView ttfName;
        CheckBox checkBox;
        public LinearLayout ttfItemLayout;

        public MyViewHolder(View view) {
            super(view);
            ttfName = view.findViewById(R.id.ttf_name);
            checkBox = view.findViewById(R.id.checkbox);
            ttfItemLayout = view.findViewById(R.id.ttfLayout);
        }
    }

    public interface TTfOnItemClickListener {
        void TTfClick(MyViewHolder holder, int pos);
    }


}
