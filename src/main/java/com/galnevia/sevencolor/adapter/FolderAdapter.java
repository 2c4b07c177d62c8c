/*
 * Adapts a list of FolderInfo entries to a list of folder rows. The adapter keeps the same list
 * object the caller passed in, and getFolderList returns that object, so edits made through either
 * show after the adapter is notified. getView recycles rows through a ViewHolder and fills icon,
 * name, count and time for each position.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.utils.FolderInfo;
import com.galnevia.sevencolor.utils.MediaFileUtil;

import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private Context mContext;
    private List<FolderInfo> folderlist;
    private LayoutInflater inflater;

    public FolderAdapter(List<FolderInfo> list, Context mContext) {
        folderlist = list;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return folderlist.size();
    }

    public Object getItem(int position) {
        return folderlist.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public List<FolderInfo> getFolderList() {
        return folderlist;
    }

    class ViewHolder {
        public ImageView ivIcon;
        public CheckBox mCheckbox;
        public TextView tvTotal;
        public TextView tvTime;
        public TextView tvName;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Views are looked up once per new row and cached in the tag; recycled rows reuse the
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_folder, null);
            holder.ivIcon = convertView.findViewById(R.id.iv_folderIcon);
            holder.tvTotal = convertView.findViewById(R.id.tv_folderTotal);
            holder.tvTime = convertView.findViewById(R.id.tv_folderTime);
            holder.tvName = convertView.findViewById(R.id.tv_folderName);
            holder.mCheckbox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ivIcon.setImageResource(folderlist.get(position).getFolderIcon());
        String folderName = folderlist.get(position).getFolderName();
        // Only names for which MediaFileUtil.isTTfType or isExcel returns true show a checkbox,
        // set to the entry's checked flag; other rows use INVISIBLE, which keeps the box's space
        // so columns stay aligned. Example: a recycled row that showed a checked font file and now
        // holds a plain folder gets its box hidden, with the old checked state left on the hidden
        // box.
        if (MediaFileUtil.isTTfType(folderName) || MediaFileUtil.isExcel(folderName)) {
            holder.mCheckbox.setVisibility(View.VISIBLE);
            if (folderlist.get(position).getIsChecked()) {
                holder.mCheckbox.setChecked(true);
            } else {
                holder.mCheckbox.setChecked(false);
            }
        } else {
            holder.mCheckbox.setVisibility(View.INVISIBLE);
        }

        holder.tvName.setText(folderName);
        holder.tvTotal.setText(folderlist.get(position).getFolderToTal());
        holder.tvTime.setText(folderlist.get(position).getFolderTime());

        return convertView;
    }

}
