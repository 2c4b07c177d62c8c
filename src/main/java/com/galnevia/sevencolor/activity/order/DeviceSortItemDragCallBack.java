/*
 * Lets the user reorder the rows of a RecyclerView by dragging them up or down, with swiping
 * turned off. Each step of a drag goes to the adapter's itemMove with the two adapter positions.
 * ItemTouchHelper then calls clearView when the drag ends, and the whole list is redrawn.
 * Long-press dragging is on by default and can be switched off with setIsDrog.
 */
package com.galnevia.sevencolor.activity.order;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

public class DeviceSortItemDragCallBack extends ItemTouchHelper.Callback {

    /**
     * isLongPressDragEnabled reads this each time a touch starts. When it is false, a row only
     * moves if a drag is started from code through ItemTouchHelper.startDrag.
     */
    private boolean isDrog = true;
    private DeviceSortAdapter adapter;
    DeviceSortAdapter.MyViewHolder holder = null;

    public DeviceSortItemDragCallBack(DeviceSortAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 上下拖动，不支持滑动
        final int flags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Drag directions go in the first argument and swipe directions in the second. A 0 for
        // swipe means onSwiped is never reached.
        return makeMovementFlags(flags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        adapter.itemMove(fromPosition, toPosition);
        // Returning true tells ItemTouchHelper the move was done, so it keeps tracking the drag
        // from the new position. Dragging row 2 down to row 4 usually arrives here as 2→3 and then
        // 3→4.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // This runs once, after the finger is lifted and the drop animation ends. It rebinds every
        // row after all the single-step moves made during the drag.
        adapter.notifyDataSetChanged();  // 更新
    }

    @Override
    public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(@NonNull RecyclerView.ViewHolder selected, @NonNull List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // 当两条ItemView 重叠时，返回true
        return true;
    }

    /**
     * 是否支持长按拖动
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return isDrog;
    }


    /**
     * 设置是否支持长按拖动
     */
    public void setIsDrog(boolean isDrog) {
        this.isDrog = isDrog;

    }
}
