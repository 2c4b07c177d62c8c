/*
 * Drag callback for the list built by SyncGroupInfoAdapter. Each step of a drag goes to
 * adapter.itemMove, which reorders either the device list or the info list. When a row is picked
 * up, onSelectedChanged keeps its holder and hides the half of the row that does not move. That is
 * the info fields when there are more devices than infos, and otherwise the device header, number,
 * MAC and signal. clearView shows the device views again and rebinds the whole list, and the
 * rebind also sets the info fields' visibility again. The holder field links these two calls, so
 * clearView depends on onSelectedChanged having run first with a row.
 */
package com.galnevia.sevencolor.activity.senior.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

public class ItemDragCallBack extends ItemTouchHelper.Callback {

    private boolean isDrog = true;
    private SyncGroupInfoAdapter adapter;
    /**
     * Holds the row picked up most recently. onSelectedChanged sets it and clearView reads it. It
     * still points at that row after the drag ends.
     */
    SyncGroupInfoAdapter.MyViewHolder holder = null;

    public ItemDragCallBack(SyncGroupInfoAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 上下拖动，不支持滑动
        final int flags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe flags are 0, so onSwiped is never called and its empty body is never reached.
        return makeMovementFlags(flags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // itemMove uses the same device-versus-info size test as onSelectedChanged. So the half of
        // the row left visible is the half whose list is being reordered.
        adapter.itemMove(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // These views are shown again here because the rebind below never sets the visibility of
        // deviceHeader or deviceNo. Without these lines they would stay hidden in this holder
        // after a drag.
        holder.deviceHeader.setVisibility(View.VISIBLE);
        holder.deviceNo.setVisibility(View.VISIBLE);
        holder.deviceMac.setVisibility(View.VISIBLE);
        holder.textSignal.setVisibility(View.VISIBLE);
        // Rebinds every row, so the half that stayed in place matches each position again. During
        // the drag, the moved view still showed its old partner.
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
        // When a drag ends, ItemTouchHelper calls this with a null holder and the idle state. So
        // views are only hidden when a row is picked up.
        if (viewHolder != null) {
            int deviceSize = adapter.getDeviceSize();
            int infoSize = adapter.getInfoSize();
            holder = (SyncGroupInfoAdapter.MyViewHolder) viewHolder;
            // 拖动时只显示被移动的那一侧内容
            if (deviceSize > infoSize) {
                holder.layoutInfo1.setVisibility(View.GONE);
                holder.layoutInfo2.setVisibility(View.GONE);
                holder.layoutInfo3.setVisibility(View.GONE);
                holder.layoutInfo4.setVisibility(View.GONE);
                holder.layoutInfo5.setVisibility(View.GONE);
            } else {
                holder.deviceHeader.setVisibility(View.GONE);
                holder.deviceNo.setVisibility(View.GONE);
                holder.deviceMac.setVisibility(View.GONE);
                holder.textSignal.setVisibility(View.GONE);
            }
        }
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
