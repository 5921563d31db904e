/*
 * Lets SelectionController read a holder's position and id and set its selection display.
 */
package com.dralero.wila.adapter.selection;

public interface Selectable {
  void setSelectionMode(boolean selectionMode);
  void setChecked(boolean checked);
  // position, provided by RecyclerView.ViewHolder
  int getAdapterPosition();
  long getItemId();
}
