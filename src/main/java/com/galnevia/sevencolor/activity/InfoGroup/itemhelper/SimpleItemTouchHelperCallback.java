package com.galnevia.sevencolor.activity.InfoGroup.itemhelper;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.galnevia.sevencolor.comm.MHKey;

/**
 *  ItemTouchHelper的回调
 *
 * 这里我们重写了几个方法
 * getMovementFlags   设置触摸关注的方向
 * onMove              当列表移动时候的操作
 * onSwiped              当滑动列表某一项时候的操作
 * isLongPressDragEnabled   是否支持长按
 * isItemViewSwipeEnabled    是否支持滑动
 * onSelectedChanged         选中某一项时候的动作
 * clearView                拖动或滑动结束时回调，并通知Handler
 */

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    private Handler mHandler;
    /**
     * Every ViewHolder this callback sees must implement ItemTouchHelperViewHolder, or the casts
     * below throw ClassCastException; handler must be non-null, since clearView posts to it.
     */
    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, Handler handler) {
        mAdapter = adapter;

        mHandler = handler;
    }
    /**
     * Should return a composite flag which defines the enabled move directions in each state
     * (idle, swiping, dragging).
     * 设置拖动的方向  只能上下拖动
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Zero swipe flags give no swipe direction, so onSwiped is not reached with these flags.
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types never swap; false leaves both in place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Notify the adapter of the move
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Notify the adapter of the dismissal
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * Called when the ViewHolder swiped or dragged by the ItemTouchHelper is changed
     * 当ViewHolder的状态触发改变的时候回调
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state arrives with a null holder when the gesture ends, so only non-idle states
        // are cast.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Let the view holder know that this item is being dragged
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first so the view's translation and elevation are reset before the holder's
        // own cleanup.
        super.clearView(recyclerView, viewHolder);

        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
        // Sent once per finished drag or swipe, even if no row changed position.
        Message message = new Message();
        message.what = MHKey.Msg_UpdateInfo;
        mHandler.sendMessage(message);

    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // Any target is accepted here; onMove does the view type filtering.
        return true;
    }

}
