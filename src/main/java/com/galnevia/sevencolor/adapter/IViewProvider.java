/*
 * Lets RecyclerAdapter get its row layout id and bind one item into an inflated row.
 */
package com.galnevia.sevencolor.adapter;

import android.view.View;

public interface IViewProvider<T> {
    public int resLayout();

    public void onBindView(View view, T t);
}
