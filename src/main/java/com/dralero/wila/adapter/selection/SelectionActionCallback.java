/*
 * Ties an action mode's lifetime to a SelectionController: creating the mode clears the selection
 * and turns selection mode on, and destroying it turns selection mode off. Subclasses supply the
 * menu handling.
 */
package com.dralero.wila.adapter.selection;

import android.support.v7.view.ActionMode;
import android.view.Menu;

public abstract class SelectionActionCallback implements ActionMode.Callback {

  private SelectionController manager;
  private boolean firstTime = true;

  public SelectionActionCallback(SelectionController manager) {
    this.manager = manager;
  }

  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    if (firstTime) {
      manager.clearSelection();
    }
    manager.setSelectionMode(true);
    return false;
  }

  @Override public void onDestroyActionMode(ActionMode mode) {
    manager.setSelectionMode(false);
  }

  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return false;
  }
}
