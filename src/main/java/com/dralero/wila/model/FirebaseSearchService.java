/*
 * Runs geographic searches for lists and places through the Firebase Realtime Database and turns
 * the hits into app objects. A search is written as a request under search/request with a fresh
 * push key, and the node with the same key under search/response is watched until a reply appears.
 * Each hit id is then emitted, the listener is removed, the reply node is deleted and the stream
 * completes. Each public method pairs a builder (a bounding box or a radius, both with a
 * GeoDistanceSort on the center) with a hydrate step that loads each id from the Repository and
 * attaches its owner. Place results also load their parent list.
 */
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.functions.Function;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.Locale;

public class FirebaseSearchService implements SearchService {

   private final Context context;

   private final Repository repository;

   private final DatabaseReference searchRef;

   public FirebaseSearchService(Context context, Repository repository) {
      // Keeps only the application context, so the service does not hold a shorter-lived context
      // such as an Activity; it is used only for the connectivity check.
      this.context = context.getApplicationContext();

      this.repository = repository;

      this.searchRef = FirebaseDatabase.getInstance().getReference("search");
   }

   @Override
   public Observable<ListResult> searchListsInBounds(GeoPoint northWest, GeoPoint southEast, GeoPoint center) {
      // List searches use the list_location type, and the place methods below use place_location
      // with the same two builders.
      return hydrateLists(runQuery(buildBoundsQuery(northWest, southEast, center, "list_location")));
   }

   @Override
   public Observable<ListResult> searchListsNear(GeoPoint center, double radiusKm) {
      return hydrateLists(runQuery(buildRadiusQuery(center, radiusKm, "list_location")));
   }

   @Override
   public Observable<PlaceResult> searchPlacesInBounds(GeoPoint northWest, GeoPoint southEast, GeoPoint center) {
      return hydratePlaces(runQuery(buildBoundsQuery(northWest, southEast, center, "place_location")));
   }

   @Override
   public Observable<PlaceResult> searchPlacesNear(GeoPoint center, double radiusKm) {
      return hydratePlaces(runQuery(buildRadiusQuery(center, radiusKm, "place_location")));
   }

   /**
    * Emits the _id of each hit in the response to target, then completes; it errors with an
    * IOException when offline, or with the database error if the listener is cancelled.
    */
   private Observable<String> runQuery(final SearchTarget target) {
      return Observable.create(new ObservableOnSubscribe<String>() {
         @Override
         public void subscribe(final ObservableEmitter<String> emitter) {
            // One registration per subscription, released when that subscription ends, so a second
            // subscription or a retry neither overwrites nor releases another's listener.
            final ListenerRegistration registration = new ListenerRegistration(null, (ValueEventListener) null);
            // RxJava runs this on dispose and also after onComplete or onError, so the
            // registration is released on every exit path.
            emitter.setCancellable(new io.reactivex.functions.Cancellable() {
               @Override
               public void cancel() {
                  registration.release();
               }
            });
            // If not connected to a network, emit no values and propagate the failure
            if (!NetworkUtils.isConnected(context)) {
               emitter.onError(new IOException("Not connected."));
               return;
            }

            // Otherwise, push a query and attach a listener to pull the response
            DatabaseReference requestRef = searchRef.child("request");
            // push() makes a unique key for each search, giving it its own request and response
            // pair, such as search/request/K and search/response/K.
            String requestKey = requestRef.push().getKey();

            DatabaseReference responseRef = searchRef.child("response");

            registration.query = responseRef.child(requestKey);
            timber.log.Timber.d("1 pushing query");
            requestRef.child(requestKey).setValue(target);
            registration.valueListener = new ValueEventListener() {
               @Override
               public void onDataChange(DataSnapshot dataSnapshot) {
                  // Skip until the response node exists
                  if (!dataSnapshot.exists()) return;

                  // Hits are read from hits/hits, and each hit's _id is read as a String; a reply
                  // with no hits emits nothing and simply completes.
                  for (DataSnapshot hit : dataSnapshot.child("hits").child("hits").getChildren()) {
                     String value = hit.child("_id").getValue(String.class);
                     timber.log.Timber.d("emitting " + value);
                     emitter.onNext(value);
                  }

                  // Remove both listener and response node after emitting
                  timber.log.Timber.d("2 finished with response");
                  registration.detach();
                  ((DatabaseReference)registration.query).removeValue();

                  // The stream completes on the first snapshot in which the response exists, so a
                  // single reply ends the search.
                  emitter.onComplete();
               }

               @Override
               public void onCancelled(DatabaseError error) {
                  // Matching logic above
                  timber.log.Timber.d("2 finished with response");
                  registration.detach();
                  ((DatabaseReference)registration.query).removeValue();

                  // After disposal onError is skipped, but the detach and node removal above still
                  // run.
                  if (emitter.isDisposed()) return;
                  emitter.onError(error.toException());
               }
            };
            // Called last, once both query and valueListener have been set on the registration.
            registration.attach();
         }
      });
   }

   private Observable<ListResult> hydrateLists(Observable<String> ids) {
      // flatMapMaybe drops ids for which getList yields nothing and merges lookups as they finish,
      // so results may not follow the hit order.
      return repository.attachUserToLists(ids.flatMapMaybe(new Function<String, MaybeSource<MeanderList>>() {
         @Override
         public MaybeSource<MeanderList> apply(String id) {
            return repository.getList(id);
         }
      })).map(new Function<Pair<MeanderList,FacebookUser>, ListResult>() {
         @Override
         public ListResult apply(Pair<MeanderList,FacebookUser> value) {
            return new ListResult(value.first, value.second);
         }
      });
   }

   private Observable<PlaceResult> hydratePlaces(Observable<String> ids) {
      return repository.attachUserToPlaces(ids.flatMapMaybe(new Function<String, MaybeSource<Place>>() {
         @Override
         public MaybeSource<Place> apply(String id) {
            return repository.getPlace(id);
         }
      })).flatMapMaybe(new Function<Pair<Place,FacebookUser>, MaybeSource<PlaceResult>>() {
         @Override
         public MaybeSource<PlaceResult> apply(final Pair<Place,FacebookUser> pair) {
            return repository.getList(pair.first.getListKey()).map(new Function<MeanderList,PlaceResult>() {
               @Override
               public PlaceResult apply(MeanderList list) {
                  return new PlaceResult(pair.first, list, pair.second);
               }
            });
         }
      });

   }


   private static SearchTarget buildBoundsQuery(
         GeoPoint northWest, GeoPoint southEast, GeoPoint center, String type) {
      // The box is given by its north-west and south-east corners; center is passed only to the
      // sort.
      return new SearchBodyRequest("firebase", type, 25,
            new GeoBoundingBoxFilter(northWest, southEast),
            new GeoDistanceSort(center));
   }

   private static SearchTarget buildRadiusQuery(
         GeoPoint center, double radiusKm, String type) {
      return new SearchBodyRequest("firebase", type, 25,
            new GeoDistanceFilter(center, String.format(Locale.US, "%.3fkm", radiusKm)),
            new GeoDistanceSort(center));
   }

}
