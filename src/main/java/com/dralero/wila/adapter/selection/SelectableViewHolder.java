/*
 * Switches a row between a normal look and a selected look when selection mode changes. It swaps
 * the foreground drawable (the CardView foreground, or the background for other views) and, on
 * Lollipop and later, the state list animator. The checked state is the view's activated state,
 * which a drawable built by setSelectedColor shows as a solid color. The constructor keeps the
 * view's current animator for both modes and its current foreground as the normal one. The
 * selected foreground starts null, so entering selection mode before setSelectedForeground or
 * setSelectedColor removes the foreground.
 */
package com.dralero.wila.adapter.selection;

import android.animation.StateListAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.StateSet;
import android.view.View;

/**
 * Default view holder that implements show/hide for selection overlays.
 */
public class SelectableViewHolder extends BaseSelectableViewHolder implements Selectable {

  private Drawable selectedForeground;
  private Drawable normalForeground;
  private StateListAnimator selectedAnimator;
  private StateListAnimator normalAnimator;

  /**
   * Whether selection mode is on; checked is the view's activated state.
   */
  private boolean inSelectionMode = false;

  public SelectableViewHolder(View itemView, SelectionController manager) {
    super(itemView, manager);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setSelectedAnimator(itemView.getStateListAnimator());
      setNormalAnimator(itemView.getStateListAnimator());
    }
    // inSelectionMode is still false here, so this reapplies the drawable the view already shows.
    setNormalForeground(getCurrentForeground());
  }

  /**
   * StateListDrawable uses the first state that matches, so the wildcard entry must come after the
   * activated one. Activated rows show the color, and all other states draw nothing.
   */
  private static Drawable createColorStateDrawable(int color) {
    Drawable colorDrawable = new ColorDrawable(color);
    StateListDrawable stateDrawable = new StateListDrawable();
    stateDrawable.addState(new int[]{android.R.attr.state_activated}, colorDrawable);
    stateDrawable.addState(StateSet.WILD_CARD, null);
    return stateDrawable;
  }

  public void setSelectedForeground(Drawable selectedForeground) {
    this.selectedForeground = selectedForeground;
    // A drawable is applied only when it belongs to the mode now shown; otherwise it waits for the
    // next mode change.
    if (inSelectionMode) applyForeground(selectedForeground);
  }

  public void setSelectedColor(int selectedColor) {
    setSelectedForeground(createColorStateDrawable(selectedColor));
  }

  public void setNormalForeground(Drawable normalForeground) {
    this.normalForeground = normalForeground;
    if (!inSelectionMode) applyForeground(this.normalForeground);
  }

  /**
   * Animators are only stored here, and they take effect at the next selection mode change.
   */
  public void setSelectedAnimator(StateListAnimator selectedAnimator) {
    this.selectedAnimator = selectedAnimator;
  }

  public void setNormalAnimator(StateListAnimator normalAnimator) {
    this.normalAnimator = normalAnimator;
  }

  @Override public void setChecked(boolean checked) {
    itemView.setActivated(checked);
  }

  @Override public void setSelectionMode(boolean selectionMode) {
    // updateSelectionState runs only on a real change, so repeated calls from refreshHolders do
    // not keep resetting drawables and animators.
    boolean changed = selectionMode != inSelectionMode;
    inSelectionMode = selectionMode;
    if (changed) updateSelectionState();
  }

  private void updateSelectionState() {
    final Drawable foreground = inSelectionMode ? selectedForeground : normalForeground;
    applyForeground(foreground);
    // Skips the state transition animation so a rebound row shows its state at once.
    if (foreground != null) foreground.jumpToCurrentState();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final StateListAnimator animator = inSelectionMode ? selectedAnimator : normalAnimator;
      itemView.setStateListAnimator(animator);
      if (animator != null) animator.jumpToCurrentState();
    }
  }

  /**
   * On views other than CardView this replaces the background.
   */
  private void applyForeground(Drawable foreground) {
    if (itemView instanceof CardView) {
      ((CardView) itemView).setForeground(foreground);
    } else {
      itemView.setBackground(foreground);
    }
  }

  private Drawable getCurrentForeground() {
    if (itemView instanceof CardView) {
      return ((CardView) itemView).getForeground();
    } else {
      return itemView.getBackground();
    }
  }
}
