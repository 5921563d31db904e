/*
 * Reports app usage events to Crashlytics Answers as custom events, and writes a matching line to
 * the Timber debug log just before each one. Each tracking method builds one CustomEvent with a
 * fixed event name and hands it to the shared Answers instance. Attributes include the place id
 * under "location", the enum name of where the action began under "origin", and booleans as 1 or
 * 0. Methods that take a list or place return at once on null, so nothing is logged or sent; the
 * screen, toggle and error methods have no such guard. logError attaches a shortened stack trace
 * built by stackTraceOf.
 */
package com.dralero.wila.analytics;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashlyticsTracker implements Tracker {

   @Override
   public void createListFromFab(MeanderList list) {
      if (list == null) return;
      timber.log.Timber.d("trackCreateListFromFab %s", list.getKey());
      // Both list-creation methods share the create_list event name and differ only in the origin
      // attribute, which is FAB here and CREATE_PLACE in createListFromPlace.
      Answers.getInstance().logCustom(new CustomEvent("create_list")
            .putCustomAttribute("location", list.getPlaceId())
            .putCustomAttribute("origin", CreateOrigin.FAB.name()));
   }

   @Override
   public void createListFromPlace(MeanderList list) {
      if (list == null) return;
      timber.log.Timber.d("trackCreateListFromPlace %s", list.getKey());
      Answers.getInstance().logCustom(new CustomEvent("create_list")
            .putCustomAttribute("location", list.getPlaceId())
            .putCustomAttribute("origin", CreateOrigin.CREATE_PLACE.name()));
   }

   @Override
   public void createPlaceFromMainFab(Place place) {
      if (place == null) return;
      timber.log.Timber.d("trackCreatePlaceFromMainFab %s", place.getKey());
      // The three place-creation methods share the create_place event; only the FabSource name
      // under origin (MAIN_FAB, LIST_FAB or FRIEND_LIST) tells them apart.
      Answers.getInstance().logCustom(new CustomEvent("create_place")
            .putCustomAttribute("location", place.getPlaceId())
            .putCustomAttribute("origin", FabSource.MAIN_FAB.name()));
   }

   @Override
   public void createPlaceFromListFab(Place place) {
      if (place == null) return;
      timber.log.Timber.d("trackCreatePlaceFromListFab %s", place.getKey());
      Answers.getInstance().logCustom(new CustomEvent("create_place")
            .putCustomAttribute("location", place.getPlaceId())
            .putCustomAttribute("origin", FabSource.LIST_FAB.name()));
   }

   @Override
   public void createPlaceFromFriend(Place place) {
      if (place == null) return;
      timber.log.Timber.d("trackCreatePlaceFromFriend %s", place.getKey());
      Answers.getInstance().logCustom(new CustomEvent("create_place")
            .putCustomAttribute("location", place.getPlaceId())
            .putCustomAttribute("origin", FabSource.FRIEND_LIST.name()));
   }

   @Override
   public void showMyLists() {
      timber.log.Timber.d("trackShowMyLists");
      // My lists, friends and favorites are sent as show_subscreen, while discover and profile use
      // show_screen; in both cases the Screen enum name is the only attribute.
      Answers.getInstance().logCustom(new CustomEvent("show_subscreen").putCustomAttribute("name", Screen.MY_LISTS.name()));
   }

   @Override
   public void showFriends() {
      timber.log.Timber.d("trackShowFriends");
      Answers.getInstance().logCustom(new CustomEvent("show_subscreen").putCustomAttribute("name", Screen.FRIENDS.name()));
   }

   @Override
   public void showFavorites() {
      timber.log.Timber.d("trackShowFavorites");
      Answers.getInstance().logCustom(new CustomEvent("show_subscreen").putCustomAttribute("name", Screen.FAVORITES.name()));
   }

   @Override
   public void showDiscover() {
      timber.log.Timber.d("trackShowDiscover");
      // Uses show_screen rather than show_subscreen, unlike the three methods above.
      Answers.getInstance().logCustom(new CustomEvent("show_screen").putCustomAttribute("name", Screen.DISCOVER.name()));
   }

   @Override
   public void showProfile() {
      timber.log.Timber.d("trackShowProfile");
      Answers.getInstance().logCustom(new CustomEvent("show_screen").putCustomAttribute("name", Screen.PROFILE.name()));
   }

   @Override
   public void favoriteList(MeanderList list) {
      if (list == null) return;
      timber.log.Timber.d("trackFavoriteList %s", list.getKey());
      // Only the list's place id is sent; the list key goes to the debug log alone.
      Answers.getInstance().logCustom(new CustomEvent("favorite_list").putCustomAttribute("location", list.getPlaceId()));
   }

   @Override
   public void shareList(MeanderList list) {
      if (list == null) return;
      timber.log.Timber.d("trackShareList %s", list.getKey());
      Answers.getInstance().logCustom(new CustomEvent("share_list").putCustomAttribute("location", list.getPlaceId()));
   }

   @Override
   public void sharePlace(Place place) {
      if (place == null) return;
      timber.log.Timber.d("trackSharePlace %s", place.getKey());
      Answers.getInstance().logCustom(new CustomEvent("share_list").putCustomAttribute("location", place.getPlaceId()));
   }

   @Override
   public void search(com.google.android.gms.location.places.Place filter, boolean isMapShowing, boolean isSearchingLists) {
      // filter is the Google Play services Place type, not the app's own Place, so its getId()
      // supplies the location value and getName() appears only in the log.
      if (filter == null) return;
      timber.log.Timber.d("trackSearch %s %s %s", filter.getName(), Boolean.toString(isMapShowing),
            Boolean.toString(isSearchingLists));
      // Booleans are sent as the numbers 1 and 0, so a search with the map showing over places
      // gives is_map_showing=1 and is_searching_lists=0.
      Answers.getInstance().logCustom(new CustomEvent("search")
            .putCustomAttribute("location", filter.getId())
            .putCustomAttribute("is_map_showing", isMapShowing ? 1 : 0)
            .putCustomAttribute("is_searching_lists", isSearchingLists ? 1 : 0));
   }

   @Override
   public void toggleDiscoverView(boolean isMapShowing) {
      timber.log.Timber.d("trackToggleDiscoverView %s", Boolean.toString(isMapShowing));
      Answers.getInstance().logCustom(new CustomEvent("toggle_discover_view").putCustomAttribute("is_map_showing", isMapShowing ? 1 : 0));
   }

   @Override
   public void toggleDiscoverSearch(boolean isSearchingLists) {
      timber.log.Timber.d("trackToggleDiscoverSearch %s", Boolean.toString(isSearchingLists));
      Answers.getInstance().logCustom(new CustomEvent("toggle_discover_search").putCustomAttribute("is_searching_lists", isSearchingLists ? 1 : 0));
   }

   @Override
   public void toggleListView(boolean isMapShowing) {
      timber.log.Timber.d("trackToggleListView %s", Boolean.toString(isMapShowing));
      Answers.getInstance().logCustom(new CustomEvent("toggle_list_view").putCustomAttribute("is_map_showing", isMapShowing ? 1 : 0));
   }

   @Override
   public void toggleUserListsView(boolean isMapShowing) {
      timber.log.Timber.d("trackToggleUserListsView %s", Boolean.toString(isMapShowing));
      Answers.getInstance().logCustom(new CustomEvent("toggle_user_lists_view").putCustomAttribute("is_map_showing", isMapShowing ? 1 : 0));
   }

   @Override
   public void viewList(MeanderList list, ViewOrigin origin, boolean isMapShowing) {
      if (list == null) return;
      // origin must be non-null because its name() is read for both the log line and the event,
      // and only list is checked.
      timber.log.Timber.d("trackViewList %s %s", list.getKey(), origin.name());
      Answers.getInstance().logCustom(new CustomEvent("view_list")
            .putCustomAttribute("location", list.getPlaceId())
            .putCustomAttribute("origin", origin.name())
            .putCustomAttribute("is_map_showing", isMapShowing ? 1 : 0));
   }

   @Override
   public void viewPlace(Place place, ViewOrigin origin, boolean isMapShowing) {
      if (place == null) return;
      timber.log.Timber.d("trackViewPlace %s %s", place.getKey(), origin.name());
      Answers.getInstance().logCustom(new CustomEvent("view_place")
            .putCustomAttribute("location", place.getPlaceId())
            .putCustomAttribute("origin", origin.name())
            .putCustomAttribute("is_map_showing", isMapShowing ? 1 : 0));
   }

   @Override
   public void openDeepLink(MeanderList list) {
      if (list == null) return;
      timber.log.Timber.d("trackOpenDeepLink %s %s", list.getKey(), list.getPlaceId());
      // Unlike the other list events, this one also sends the list key, under list_id.
      Answers.getInstance().logCustom(new CustomEvent("open_deep_link")
            .putCustomAttribute("list_id", list.getKey())
            .putCustomAttribute("location", list.getPlaceId()));
   }

   @Override
   public void logError(String message, Throwable t) {
      // A null message appears in the debug log as the text "null" but is sent as an empty string.
      timber.log.Timber.d("trackError " + message);
      Answers.getInstance().logCustom(new CustomEvent("app_error")
            .putCustomAttribute("error_message", (message == null) ? "" : message)
            .putCustomAttribute("error_stack_trace", stackTraceOf(t)));
   }

   /**
    * Renders the full printStackTrace output of t into a string, then caps its length; returns
    * null when t is null.
    */
   public static String stackTraceOf(Throwable t) {
      if (t == null) return null;
      StringWriter stackTraceStringWriter = new StringWriter(256);
      PrintWriter stackTracePrintWriter = new PrintWriter(stackTraceStringWriter, false);
      t.printStackTrace(stackTracePrintWriter);
      stackTracePrintWriter.flush();
      String stackTrace = stackTraceStringWriter.toString();
      // A trace of 100 characters or fewer is returned unchanged; a longer one, for example 1,500
      // characters, is cut to its first 99 (indices 0 to 98).
      return (stackTrace.length() > 0x64 ? stackTrace.substring(0, 0x63) : stackTrace);
   }
}
