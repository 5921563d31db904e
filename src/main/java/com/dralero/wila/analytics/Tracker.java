/*
 * Declares the analytics events the app can report: creating lists and places, switching screens,
 * favoriting and sharing, searching, toggling views, opening lists and places, following deep
 * links and logging errors.
 */
package com.dralero.wila.analytics;

import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;

public interface Tracker {

   /**
    * Where a list was created from; CrashlyticsTracker sends its name() as the origin attribute.
    */
   enum CreateOrigin {
      FAB,
      CREATE_PLACE
   }

   void createListFromFab(MeanderList list);
   void createListFromPlace(MeanderList list);

   enum FabSource {
      MAIN_FAB,
      LIST_FAB,
      FRIEND_LIST
   }

   void createPlaceFromMainFab(Place place);
   void createPlaceFromListFab(Place place);
   void createPlaceFromFriend(Place place);
   void showMyLists();

   enum Screen {
      MY_LISTS,
      FRIENDS,
      FAVORITES,
      DISCOVER,
      PROFILE
   }
   void showFriends();
   void showFavorites();
   void showDiscover();
   void showProfile();

   void favoriteList(MeanderList list);
   void shareList(MeanderList list);
   void sharePlace(Place place);
   void search(com.google.android.gms.location.places.Place filter, boolean isMapShowing, boolean isSearchingLists);

   void toggleDiscoverView(boolean isMapShowing);
   void toggleDiscoverSearch(boolean isSearchingLists);
   void toggleListView(boolean isMapShowing);
   void toggleUserListsView(boolean isMapShowing);

   /**
    * Which screen a list or place was opened from; the constant's name() is the reported value, so
    * renaming a constant changes what analytics records.
    */
   enum ViewOrigin {
      DISCOVER,
      MY_LISTS,
      FRIENDS,
      FAVORITES,
      LIST
   }

   void viewList(MeanderList list, ViewOrigin origin, boolean isMapShowing);
   void viewPlace(Place place, ViewOrigin origin, boolean isMapShowing);

   void openDeepLink(MeanderList list);
   void logError(String message, Throwable t);
}
