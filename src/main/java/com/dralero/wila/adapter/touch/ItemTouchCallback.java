/*
 * Configures an ItemTouchHelper. Grids can drag in four directions and cannot swipe, while other
 * layouts drag vertically and swipe toward start or end. Moves and swipes go to an
 * OnItemMoveListener as adapter positions. When a gesture ends, the view is restored and
 * onDragComplete is called. Long-press drag and view swipe are both turned off, so gestures start
 * only through explicit ItemTouchHelper calls such as startDrag.
 */
package com.dralero.wila.adapter.touch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * An ItemTouchHelper.Callback implementation that enables drag and drop and swipe-to-dismiss
 * for RecyclerView items.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

  private final OnItemMoveListener moveListener;

  public ItemTouchCallback(OnItemMoveListener listener) {
    moveListener = listener;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
      return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
              | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    } else {
      return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
              ItemTouchHelper.START | ItemTouchHelper.END); // swipe
    }
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    // A move between holders whose getItemViewType() differs is refused; otherwise true is always
    // returned.
    if (source.getItemViewType() != target.getItemViewType()) return false;
    // The boolean returned by the listener is ignored; the move is always accepted.
    moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    // The direction is ignored, so a swipe toward start or toward end has the same effect.
    moveListener.onItemSwipe(viewHolder.getAdapterPosition());
  }

  @Override
  public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                          boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      // Opacity falls in a straight line with swipe distance; for a width of 400 and dX of -100,
      // alpha is 1 - 100/400 = 0.75, and it reaches 0 at a full width.
      float fade = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
      viewHolder.itemView.setAlpha(fade);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // In the idle state viewHolder is null, so only a starting drag or swipe notifies the holder.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      if (viewHolder instanceof ItemTouchViewHolder) {
        ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
        itemViewHolder.onItemSelected();
      }
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    // Resets the alpha set while swiping, so a reused view is not left faded.
    viewHolder.itemView.setAlpha(1.0f);

    if (viewHolder instanceof ItemTouchViewHolder) {
      ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
      itemViewHolder.onItemCleared();
    }

    // Called whenever a view is cleared, after a drag or a swipe.
    moveListener.onDragComplete();
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return false;
  }
}
