/*
 * Hooks a view holder gets from SimpleItemTouchHelperCallback when dragging starts and ends.
 */
package com.galnevia.sevencolor.activity.InfoGroup.itemhelper;

/**
 *  RecyclerView 的 ViewHolder需要这个接口
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
