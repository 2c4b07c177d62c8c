/*
 * Renders a string item into an sp_default row, reusing recycled rows through a holder kept in the
 * view's tag.
 */
package com.galnevia.sevencolor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.R;

public class DefaultSpView implements ISpView<String> {

    public DefaultSpView() {

    }

    @Override
    public View getView(Context context, String item, View convertView) {
        ViewHolder viewHolder;
        // A fresh row is inflated and its TextView cached in the tag once; recycled rows skip the
        // lookup and read the holder back, so every convertView passed in must have come from this
        // method.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.sp_default, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = convertView.findViewById(R.id.tv_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Log.w("DefaultSpView", item);
        viewHolder.textView.setText(item);
        return convertView;
    }

    class ViewHolder {
        private TextView textView;
    }
}
