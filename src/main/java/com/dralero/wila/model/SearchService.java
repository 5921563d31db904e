package com.dralero.wila.model;

import com.dralero.wila.adapter.ListDiffCallback;
import com.dralero.wila.data.lists.GeoPoint;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.data.facebook.FacebookUser;

import io.reactivex.Observable;

public interface SearchService {

   /**
    * Pairs a list with its owner. Ordering is by list alone, but equality requires both
    * the list and the owner to match.
    */
   class ListResult extends Object implements ListDiffCallback.DiffItem, Comparable {
      public MeanderList list;
      public FacebookUser owner;

      @Override
      public int compareTo(Object o) {
         // Throws ClassCastException if the other object is not a ListResult.
         return this.compareList((ListResult) o);
      }

      public ListResult(MeanderList list, FacebookUser owner) {
         this.list = list;
         this.owner = owner;
      }

      public int compareList(ListResult rhs) {
         return this.list.compareTo(rhs.list);
      }

      @Override
      public boolean equals(Object o) {
         if (o instanceof ListResult) {
            ListResult rhs = (ListResult) o;
            // equal iff both list and owner are equal
            return this.list.equals(rhs.list) && this.owner.equals(rhs.owner);
         }
         else return false;
      }

      @Override
      public boolean areContentsTheSame(Object o) {
         if (o instanceof ListResult) {
            ListResult rhs = (ListResult) o;
            // equal iff both list and owner have equal content
            return this.list.areContentsTheSame(rhs.list) &&
                  this.owner.areContentsTheSame(rhs.owner);
         }
         else return false;
      }
   }

   Observable<ListResult> searchListsInBounds(GeoPoint northWest, GeoPoint southEast, GeoPoint center);
   Observable<ListResult> searchListsNear(GeoPoint center, double radius);

   /**
    * Adds the matched place to its parent list and owner, and equality also requires the places to
    * match.
    */
   class PlaceResult extends ListResult {
      public Place place;

      public PlaceResult(Place place, MeanderList list, FacebookUser owner) {
         super(list, owner);
         this.place = place;
      }

      @Override
      public boolean equals(Object o) {
         if (o instanceof PlaceResult) {
            PlaceResult rhs = (PlaceResult) o;
            // The super check passes because a PlaceResult is also a ListResult, so the list,
            // owner and place must all be equal.
            return super.equals(rhs) && this.place.equals(rhs.place);
         }
         else return false;
      }

      @Override
      public boolean areContentsTheSame(Object o) {
         if (o instanceof PlaceResult) {
            PlaceResult rhs = (PlaceResult) o;
            return super.areContentsTheSame(rhs) && this.place.areContentsTheSame(rhs.place);
         }
         else return false;
      }
   }

   Observable<PlaceResult> searchPlacesInBounds(GeoPoint northWest, GeoPoint southEast, GeoPoint center);
   Observable<PlaceResult> searchPlacesNear(GeoPoint center, double radius);

}
