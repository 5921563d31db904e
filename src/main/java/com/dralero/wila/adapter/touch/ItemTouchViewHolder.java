/*
 * ItemTouchCallback calls these on a holder when a drag or swipe starts and when it ends.
 */
package com.dralero.wila.adapter.touch;

public interface ItemTouchViewHolder {
  void onItemSelected();
  void onItemCleared();
}
