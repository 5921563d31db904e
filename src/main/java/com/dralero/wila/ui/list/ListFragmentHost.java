/*
 * Hosting activity's callbacks for the list fragment: title, place id, progress, action icon, app
 * bar, opening places.
 */
package com.dralero.wila.ui.list;

import com.dralero.wila.data.lists.Place;

public interface ListFragmentHost {
  void onPlaceDeleted(Place place);

  void setTitle(String title);

  void showPlace(String placeKey, boolean addToBackStack);

  void setProgressVisible(boolean visible);

  void setPlaceId(String placeId);

  void setActionIcon(int res);

  void collapseAppBar();
}
