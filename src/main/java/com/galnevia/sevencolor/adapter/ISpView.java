/*
 * Supplies SpAdapter with the view for one item, given a reusable convertView.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.view.View;

public interface ISpView<T> {

    public View getView(Context context,T t,View convertView);

}
