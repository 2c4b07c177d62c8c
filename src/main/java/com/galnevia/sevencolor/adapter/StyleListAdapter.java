/*
 * Lists styles as rows with a preview bitmap and a name, plus two action icons that show only
 * while Del_En is true. setDel_En switches that mode, and the change takes effect as rows are
 * rebound. Taps on the row, on img_item2 and on img_item0 go to onItemClick, onBtnSetClick and
 * onBtnCmd, each with the position captured at bind time. The first two callbacks also receive the
 * holder.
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
import com.galnevia.sevencolor.obj.StylePicObj;

import java.util.List;

public class StyleListAdapter extends RecyclerView.Adapter<StyleListAdapter.ViewHolder> {

    private Context context;
    private List<StylePicObj> list;
    /**
     * When false, both action icons are GONE and take no layout space.
     */
    private boolean Del_En = false;
    private OnClick myOnclick;

    public void setDel_En(boolean del_en) {
        Del_En = del_en;
    }

    public StyleListAdapter(Context context, List<StylePicObj> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnClick(OnClick onClick){
        this.myOnclick = onClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.rcv_stylelist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int pos) {
        StylePicObj pic = list.get(pos);
        // The preview comes ready-made from the StylePicObj; nothing is loaded here.
        holder.img_item1.setImageBitmap(pic.getBmp());
        holder.tv_item0.setText(pic.getName());

        holder.img_item0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myOnclick!=null){
                    myOnclick.onBtnCmd(pos);
                }
            }
        });
        holder.img_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myOnclick!=null){
                    myOnclick.onBtnSetClick(holder,pos);
                }
            }
        });
        // Both icons always share one visibility, and hiding uses GONE rather than INVISIBLE.
        if (Del_En) {
            holder.img_item0.setVisibility(View.VISIBLE);
            holder.img_item2.setVisibility(View.VISIBLE);
        } else {
            holder.img_item0.setVisibility(View.GONE);
            holder.img_item2.setVisibility(View.GONE);
        }
        // The row-wide listener is separate from the icon listeners, so a tap on an icon goes only
        // to that icon's own callback.
        holder.layout_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myOnclick!=null){
                    myOnclick.onItemClick(holder,pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_item0;
        private ImageView img_item0;
        private ImageView img_item1;
        private ImageView img_item2;

        private LinearLayout layout_item;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_item0 = itemView.findViewById(R.id.tv_item0);
            img_item0 = itemView.findViewById(R.id.img_item0);
            img_item1 = itemView.findViewById(R.id.img_item1);
            img_item2 = itemView.findViewById(R.id.img_item2);
            layout_item = itemView.findViewById(R.id.ll_list);
        }
    }
    /**
     * onItemClick and onBtnSetClick also receive the holder, while onBtnCmd gets only the
     * position.
     */
    public interface OnClick{
        void onItemClick(ViewHolder holder,int position);
        void onBtnSetClick(ViewHolder holder,int position);
        void onBtnCmd(int position);
    }
}
