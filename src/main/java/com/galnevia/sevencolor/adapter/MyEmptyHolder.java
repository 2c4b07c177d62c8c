/*
 * Holder for a row with no bound data, such as an empty-list placeholder.
 */
package com.galnevia.sevencolor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MyEmptyHolder extends RecyclerView.ViewHolder {
    public MyEmptyHolder(View itemView) {
        super(itemView);
    }
}
