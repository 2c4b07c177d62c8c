/*
 * Receives the item moves and dismissals that SimpleItemTouchHelperCallback reports during drags
 * and swipes.
 */
package com.galnevia.sevencolor.activity.InfoGroup.itemhelper;

/**
 *  RecyclerView 的Adapter 实现
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition,int toPosition);
    void onItemDismiss(int position);
}
