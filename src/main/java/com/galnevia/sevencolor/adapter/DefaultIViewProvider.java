/*
 * Binds any item to an rcv_device row: its toString text goes into the mac label at 18 sp, and the
 * item itself is stored as the view's tag so it can be read back from the row.
 */
package com.galnevia.sevencolor.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.R;

public class DefaultIViewProvider implements IViewProvider<Object> {
    @Override
    public int resLayout() {
        return R.layout.rcv_device;
    }

    @Override
    public void onBindView(@NonNull View view, @Nullable Object item) {
        TextView tv_mac = view.findViewById(R.id.mac);
        tv_mac.setText(item.toString());
        view.setTag(item);
        tv_mac.setTextSize(18);
    }
}
