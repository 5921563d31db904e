/*
 * Keeps the set of selected adapter positions and whether selection mode is on, and pushes both
 * onto view holders as they register during binding. Holders are held weakly in a
 * ViewHolderRegistry, whose lookups drop holders that are gone or whose position has moved.
 * Selection state is keyed by adapter position.
 */
package com.dralero.wila.adapter.selection;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class SelectionController {

  private boolean selectionMode;
  private SparseBooleanArray selectedStates = new SparseBooleanArray();
  private ViewHolderRegistry holders = new ViewHolderRegistry();

  public boolean isSelectionMode() {
    return selectionMode;
  }

  public void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
    refreshHolders();
  }

  public void setSelected(Selectable holder, boolean select) {
    setPositionSelected(holder.getAdapterPosition(), holder.getItemId(), select);
  }

  public void setPositionSelected(int position, long id, boolean selected) {
    // Storing false keeps a key with a false value, which is why getSelectedPositions checks each
    // value.
    selectedStates.put(position, selected);
    // Only a holder still registered at that position is refreshed; otherwise the state shows when
    // a holder next binds there and calls registerHolder.
    refreshHolder(holders.getHolder(position));
  }

  public boolean isSelected(int position, long id) {
    // A position with no entry reads as false.
    return selectedStates.get(position);
  }

  public void clearSelection() {
    selectedStates.clear();
    refreshHolders();
  }

  public List<Integer> getSelectedPositions() {
    List<Integer> selectedPositions = new ArrayList<>();

    for (int i = 0; i < selectedStates.size(); i++) {
      if (selectedStates.valueAt(i)) {
        selectedPositions.add(selectedStates.keyAt(i));
      }
    }
    return selectedPositions;
  }

  public void registerHolder(Selectable holder, int position, long id) {
    holders.putHolder(holder, position);
    refreshHolder(holder);
  }

  public boolean toggleHolder(Selectable holder) {
    return toggleSelection(holder.getAdapterPosition(), holder.getItemId());
  }

  /**
   * Returns false outside selection mode without changing anything, so the caller can treat the
   * tap as an ordinary click.
   */
  public boolean toggleSelection(int position, long id) {
    if (selectionMode) {
      setPositionSelected(position, id, !isSelected(position, id));
      return true;
    } else {
      return false;
    }
  }

  public void refreshHolders() {
    for (Selectable holder : holders.getAllHolders()) {
      refreshHolder(holder);
    }
  }

  private void refreshHolder(Selectable holder) {
    if (holder == null) return;
    holder.setSelectionMode(selectionMode);
    // Uses the holder's current adapter position, not the position it was registered at.
    holder.setChecked(selectedStates.get(holder.getAdapterPosition()));
  }
}
