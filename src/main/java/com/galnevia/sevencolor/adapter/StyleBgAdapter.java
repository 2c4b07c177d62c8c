/*
 * Shows background pictures as tiles, each with a name and an optional delete icon. Each bind
 * loads the tile's bitmap from its picture id through Utils.getBmpByPicID. The flag set by
 * setDelEn decides whether the delete icon is visible. Taps on the tile and on the delete icon
 * report the bound position through MyOnClick, if one is set.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.obj.StylePicObj;

import java.util.List;

public class StyleBgAdapter extends RecyclerView.Adapter<StyleBgAdapter.ViewHolder> {

    private Context context;
    private List<StylePicObj> list_pic;
    private MyOnClick myOnClick;
    /**
     * Read only while binding, so a change shows only after the rows are rebound.
     */
    private boolean del_en = false;

    public StyleBgAdapter(Context context, List<StylePicObj> list_pic) {
        this.context = context;
        this.list_pic = list_pic;
    }

    public void setDelEn(boolean is_en){
        del_en = is_en;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.rcv_bglist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int pos) {
        StylePicObj obj = list_pic.get(pos);
        // The bitmap is fetched on every bind, including when a row is recycled.
        Bitmap bitmap = Utils.getBmpByPicID(context, obj.getPic_id());
        holder.img_item0.setImageBitmap(bitmap);
        holder.tv_item0.setText(obj.getPic_name());
        holder.ll_item0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClick != null) {
                    myOnClick.OnClickBG(pos);
                }
            }
        });
        // Both listeners report the position captured at this bind.
        holder.img_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myOnClick != null) {
                    myOnClick.Del_btn(pos);
                }
            }
        });
        if (del_en) {
            holder.img_del.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so tiles keep the same layout whether deletion is
            // on or off.
            holder.img_del.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return list_pic.size();
    }

    public void setOnClick(MyOnClick onClick) {
        this.myOnClick = onClick;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout ll_item0;
        private ImageView img_item0;
        private ImageView img_del;
        private TextView tv_item0;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ll_item0 = itemView.findViewById(R.id.rl_item0);
            // The id named img_item0 is the delete icon, and img_item1 is the picture.
            img_del = itemView.findViewById(R.id.img_item0);
            img_item0 = itemView.findViewById(R.id.img_item1);
            tv_item0 = itemView.findViewById(R.id.tv_item0);
        }
    }

    /**
     * OnClickBG gets tile taps and Del_btn gets delete taps, both with the bound position.
     */
    public interface MyOnClick {
        void OnClickBG(int position);

        void Del_btn(int position);
    }
}
