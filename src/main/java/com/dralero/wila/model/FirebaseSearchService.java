package com.dralero.wila.model;

import android.content.Context;
import android.util.Pair;

import com.dralero.wila.data.Repository;
import com.dralero.wila.data.ListenerRegistration;
import com.dralero.wila.data.lists.GeoPoint;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.geosearch.GeoBoundingBoxFilter;
import com.dralero.wila.geosearch.GeoDistanceFilter;
import com.dralero.wila.geosearch.GeoDistanceSort;
import com.dralero.wila.geosearch.SearchBodyRequest;
import com.dralero.wila.geosearch.SearchTarget;
import com.dralero.wila.util.NetworkUtils;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;
import com.google.firebase.database.d_2;
import com.google.firebase.database.f_2;
import com.google.firebase.database.n;

import io.reactivex.c.e;
import io.reactivex.p;
import io.reactivex.q;
import io.reactivex.r;
import io.reactivex.s;

import java.io.IOException;
import java.util.Locale;

public class FirebaseSearchService implements SearchService {

   private final Context context;

   private final Repository repository;

   private final d_2 searchRef;

   public FirebaseSearchService(Context context, Repository repository) {
      this.context = context.getApplicationContext();

      this.repository = repository;

      this.searchRef = f_2.a().a("search");
   }

   @Override
   public q<ListResult> searchListsInBounds(GeoPoint northWest, GeoPoint southEast, GeoPoint center) {
      return hydrateLists(runQuery(buildBoundsQuery(northWest, southEast, center, "list_location")));
   }

   @Override
   public q<ListResult> searchListsNear(GeoPoint center, double radiusKm) {
      return hydrateLists(runQuery(buildRadiusQuery(center, radiusKm, "list_location")));
   }

   @Override
   public q<PlaceResult> searchPlacesInBounds(GeoPoint northWest, GeoPoint southEast, GeoPoint center) {
      return hydratePlaces(runQuery(buildBoundsQuery(northWest, southEast, center, "place_location")));
   }

   @Override
   public q<PlaceResult> searchPlacesNear(GeoPoint center, double radiusKm) {
      return hydratePlaces(runQuery(buildRadiusQuery(center, radiusKm, "place_location")));
   }

   /**
    * Writes the search request under a fresh push key in "search/request" and emits the hit ids
    * that arrive at "search/response/<key>". The stream completes after one response or fails on
    * an error.
    */
   private q<String> runQuery(final SearchTarget target) {
      return q.a(new s<String>() {
         @Override
         public void a(final r<String> emitter) {
            // One registration per subscription, released when that subscription ends, so a second
            // subscription or a retry neither overwrites nor releases another's listener.
            final ListenerRegistration registration = new ListenerRegistration(null, (n) null);
            emitter.setCancellable(new io.reactivex.functions.Cancellable() {
               @Override
               public void cancel() {
                  registration.release();
               }
            });
            // If not connected to a network, emit no values and propagate the failure
            if (!NetworkUtils.isConnected(context)) {
               emitter.a((Throwable) new IOException("Not connected."));
               return;
            }

            // Otherwise, push a query and attach a listener to pull the response
            d_2 requestRef = searchRef.a("request");
            String requestKey = requestRef.a().d();

            d_2 responseRef = searchRef.a("response");

            // The query must be set before the request is written so that the response node is
            // known before it can appear.
            registration.query = responseRef.a(requestKey);
            b.a.a_2.a("1 pushing query");
            requestRef.a(requestKey).a(target);
            registration.valueListener = new n() {
               @Override
               public void a(b_2 dataSnapshot) {
                  // Skip until the response node exists
                  if (!dataSnapshot.a()) return;

                  for (b_2 hit : dataSnapshot.a("hits").a("hits").f()) {
                     String value = hit.a("_id").a(String.class);
                     b.a.a_2.a("emitting " + value);
                     emitter.a(value);
                  }

                  // Remove both listener and response node after emitting
                  b.a.a_2.a("2 finished with response");
                  registration.detach();
                  ((d_2)registration.query).b();

                  emitter.c();
               }

               @Override
               public void a(c_2 error) {
                  // Matching logic above
                  b.a.a_2.a("2 finished with response");
                  registration.detach();
                  ((d_2)registration.query).b();

                  // The error is skipped if the subscriber has already disposed.
                  if (emitter.b()) return;
                  emitter.a(error.b());
               }
            };
            registration.attach();
         }
      });
   }

   /**
    * Looks up each id as a list, then attaches its owner.
    */
   private q<ListResult> hydrateLists(q<String> ids) {
      return repository.attachUserToLists(ids.b(new e<String, p<MeanderList>>() {
         @Override
         public p<MeanderList> a(String id) {
            return repository.getList(id);
         }
      })).d(new e<Pair<MeanderList,FacebookUser>, ListResult>() {
         @Override
         public ListResult a(Pair<MeanderList,FacebookUser> value) {
            return new ListResult(value.first, value.second);
         }
      });
   }

   /**
    * Looks up each id as a place, attaches its owner, and then looks up the place's parent list.
    */
   private q<PlaceResult> hydratePlaces(q<String> ids) {
      return repository.attachUserToPlaces(ids.b(new e<String, p<Place>>() {
         @Override
         public p<Place> a(String id) {
            return repository.getPlace(id);
         }
      })).b(new e<Pair<Place,FacebookUser>, p<PlaceResult>>() {
         @Override
         public p<PlaceResult> a(final Pair<Place,FacebookUser> pair) {
            return repository.getList(pair.first.getListKey()).b(new e<MeanderList,PlaceResult>() {
               @Override
               public PlaceResult a(MeanderList list) {
                  return new PlaceResult(pair.first, list, pair.second);
               }
            });
         }
      });

   }


   private static SearchTarget buildBoundsQuery(
         GeoPoint northWest, GeoPoint southEast, GeoPoint center, String field) {
      // Every search asks for at most 25 hits, sorted by distance from the center.
      return new SearchBodyRequest("firebase", field, 25,
            new GeoBoundingBoxFilter(northWest, southEast),
            new GeoDistanceSort(center));
   }

   private static SearchTarget buildRadiusQuery(
         GeoPoint center, double radiusKm, String field) {
      return new SearchBodyRequest("firebase", field, 25,
            new GeoDistanceFilter(center, String.format(Locale.US, "%.3fkm", radiusKm)),
            new GeoDistanceSort(center));
   }

}
