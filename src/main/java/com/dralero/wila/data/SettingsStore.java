package com.dralero.wila.data;

import com.dralero.wila.model.SearchService.ListResult;

import io.reactivex.Observable;

/**
 * Per-user flags on lists (the favourites), keyed by list key.
 */
public interface SettingsStore {

  /**
   * Sets or clears the signed-in user's flag on the list.
   */
  void setFavorite(String listKey, boolean favorite);

  /**
   * Emits the flag each time it is set.
   */
  Observable<Boolean> observeFavorite(String listKey);

  /**
   * Emits each flagged list with its owner, then completes.
   */
  Observable<ListResult> observeFavoriteLists();
}
