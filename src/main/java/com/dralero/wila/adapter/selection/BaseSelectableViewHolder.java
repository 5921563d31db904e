/*
 * Registers a view holder with its SelectionController each time selection is bound. The
 * controller can then track the holder by position and apply the current selection mode and
 * checked state to it.
 */
package com.dralero.wila.adapter.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A null controller makes bindSelection do nothing.
 */
public abstract class BaseSelectableViewHolder extends RecyclerView.ViewHolder implements Selectable {

  private final SelectionController manager;

  public BaseSelectableViewHolder(View itemView, SelectionController manager) {
    super(itemView);
    this.manager = manager;
  }

  public void bindSelection() {
    if (manager != null) {
      manager.registerHolder(this, getAdapterPosition(), getItemId());
    }
  }
}
