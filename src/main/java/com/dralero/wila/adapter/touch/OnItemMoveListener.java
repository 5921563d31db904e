package com.dralero.wila.adapter.touch;

/**
 * Listener for item move or dismiss. Call back from the
 * {@link com.dralero.wila.adapter.touch.ItemTouchCallback}.
 */
public interface OnItemMoveListener {
  /**
   * ItemTouchCallback ignores this return value.
   */
  boolean onItemMove(int fromPosition, int toPosition);

  void onItemSwipe(int position);

  void onDragComplete();
}
