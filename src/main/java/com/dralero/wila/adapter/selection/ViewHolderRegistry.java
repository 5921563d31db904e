package com.dralero.wila.adapter.selection;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Positions map to weak references, so holders that are collected or recycled are not kept alive.
 */
class ViewHolderRegistry {

  private SparseArray<WeakReference<Selectable>> holders = new SparseArray<>();

  public Selectable getHolder(int position) {
    WeakReference<Selectable> ref = holders.get(position);
    if (ref == null) return null;
    Selectable holder = ref.get();
    // An entry is dropped when its holder was collected or its getAdapterPosition() no longer
    // matches the stored position.
    if (holder == null || holder.getAdapterPosition() != position) {
      holders.remove(position);
      return null;
    }
    return holder;
  }

  public void putHolder(Selectable holder, int position) {
    holders.put(position, new WeakReference<>(holder));
  }

  public List<Selectable> getAllHolders() {
    List<Selectable> list = new ArrayList<>();
    // walk backwards: getHolder may remove stale entries
    for (int i = holders.size() - 1; i >= 0; i--) {
      Selectable holder = getHolder(holders.keyAt(i));
      // Inserting at the front keeps ascending key order despite the backward walk.
      if (holder != null) list.add(0, holder);
    }
    return list;
  }
}
