/*
 * BaseAdapter that hands each item, with any recycled view, to an ISpView, falling back to a
 * DefaultSpView created on first use; item ids are simply positions.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SpAdapter<T> extends BaseAdapter {

    private Context mContext;

    private List<T> mList;

    private ISpView spView = null;

    public SpAdapter(Context context, List<T> list){
        this.mContext = context;
        this.mList = list;
    }

    public void setSpView(ISpView spView) {
        this.spView = spView;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (spView == null)
            spView = new DefaultSpView();
        // The parent view is not passed on, so the ISpView gets only the context, the item and
        // convertView.
        return spView.getView(mContext,mList.get(position),convertView);
    }
}
