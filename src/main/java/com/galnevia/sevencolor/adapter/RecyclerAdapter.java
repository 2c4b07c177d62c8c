/*
 * Generic RecyclerView adapter whose rows are laid out and filled by a pluggable IViewProvider.
 * onCreateViewHolder inflates the provider's layout, and onBindViewHolder passes the row view and
 * its item to that provider. If no provider has been set when the first row is created, a
 * DefaultIViewProvider is used. setList must be called before the view asks for a count, since the
 * list starts null.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {


    private Context mContext;

    private List<T> mList;

    private IViewProvider mViewProvider = null;

    public RecyclerAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (mViewProvider == null)
            mViewProvider = new DefaultIViewProvider();
        return  new ViewHolder(LayoutInflater.from(mContext).inflate(mViewProvider.resLayout(),parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        mViewProvider.onBindView(holder.itemView,mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setList(List<T> mList) {
        this.mList = mList;
    }

    public void setmViewProvider(IViewProvider<T> mViewProvider) {
        this.mViewProvider = mViewProvider;
    }

    /**
     * Keeps its own reference to the row view, the same view the base class holds.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        private View itemView;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
