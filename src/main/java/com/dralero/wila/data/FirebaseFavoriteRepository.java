/*
 * Stores and observes per-user favorite flags for lists in the Firebase Realtime Database under
 * favorites/<uid>/<listKey>. setFavorite writes or deletes one flag. observeFavorite streams the
 * flag of one list. observeFavoriteLists reads the favorite keys once, resolves each key to a list
 * through the repository, and pairs each list with a user. Every operation needs the repository's
 * current uid: without one, writes silently do nothing and the observables fail with
 * IllegalStateException. Each observable shares one ListenerRegistration between its subscribe
 * callback and a doFinally hook that releases it.
 */
package com.dralero.wila.data;

import android.text.TextUtils;
import android.util.Pair;

import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.model.SearchService.ListResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.MaybeSource;

public class FirebaseFavoriteRepository implements SettingsStore {

  private final Repository repository;
  private final PlaceDataSource placeDataSource;
  private final DatabaseReference database;

  public FirebaseFavoriteRepository(Repository repository,
                                    PlaceDataSource placeDataSource) {
    this.repository = repository;
    this.placeDataSource = placeDataSource;
    this.database = FirebaseDatabase.getInstance().getReference();
  }

  /**
   * An empty or null list key, or a missing uid, returns without writing, so the caller gets no
   * signal that nothing was stored.
   */
  @Override
  public void setFavorite(String listkey, boolean favorite) {
    if (TextUtils.isEmpty(listkey)) {
      return;
    }

    String uid = repository.getUid();
    if (uid == null) {
      return;
    }

    DatabaseReference favoriteRef = database.child("favorites")
                                  .child(uid)
                                  .child(listkey);
    if (favorite) {
      favoriteRef.setValue(true);
    } else {
      // Unfavoriting writes false and then deletes the node, so it leaves no child for that key.
      // An observer of the key may see false first; the null that follows the removal is dropped
      // by observeFavorite's null check.
      favoriteRef.setValue(false);
      favoriteRef.removeValue();
    }
  }

  @Override
  public Observable<Boolean> observeFavorite(final String listkey) {

    // The registration is created once per call, outside the subscribe callback. Every
    // subscription to the returned Observable therefore writes its query and listener into this
    // same object, which doFinally then releases.
    final FirebaseRepository.ListenerRegistration<Boolean> registration = new FirebaseRepository.ListenerRegistration<>(null, null);
    return Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(final ObservableEmitter<Boolean> emitter) {

        String uid = repository.getUid();
        if (uid == null) {
          emitter.onError(new IllegalStateException("Not logged in."));
          return;
        }

        registration.query = database.child("favorites")
                                     .child(uid)
                                     .child(listkey);

        registration.valueListener = new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
              Boolean dbFlag = dataSnapshot.getValue(Boolean.class);
              // A deleted node reads as null and is skipped, so removing a favorite produces no
              // emission here rather than false.
              if (dbFlag != null) {
                emitter.onNext(dbFlag);
              }
            }
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
            if (!emitter.isDisposed()) {
              emitter.onError(databaseError.toException());
            }
          }
        };

        registration.attach();
      }
    }).doFinally(new Action() {
      @Override
      public void run() {
        registration.release();
      }
    });
  }

  @Override
  public Observable<ListResult> observeFavoriteLists() {
    final FirebaseRepository.ListenerRegistration<String> registration = new FirebaseRepository.ListenerRegistration<>(null, null);


    final Observable<MeanderList> favoriteLists =
            Observable.create(new ObservableOnSubscribe<String>() {
          @Override
          public void subscribe(final ObservableEmitter<String> emitter) {

            String uid = repository.getUid();
            if (uid == null) {
              emitter.onError(new IllegalStateException("Not logged in."));
              return;
            }

            registration.query = database.child("favorites").child(uid);

            registration.valueListener = new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot dataSnapshot) {
                // Every child key is emitted whatever its stored value, and the stream completes
                // after the first snapshot. This makes it a one-time read: later changes are not
                // delivered, and doFinally releases the listener on completion. For example,
                // children {a: true, b: true} emit "a", then "b", then complete.
                for (DataSnapshot favoriteSnap : dataSnapshot.getChildren()) {
                  String listKey = favoriteSnap.getKey();
                  emitter.onNext(listKey);
                }
                emitter.onComplete();
              }

              @Override
              public void onCancelled(DatabaseError databaseError) {
                if (!emitter.isDisposed()) {
                  emitter.onError(databaseError.toException());
                }
              }
            };

            registration.attach();
          }
        })
            .doFinally(new Action() {
              @Override
              public void run() {
                registration.release();
              }
            })
            .flatMapMaybe(new Function<String, MaybeSource<MeanderList>>() {
              @Override
              public MaybeSource<MeanderList> apply(String listKey) {
                // getList returns a Maybe, so a key whose list does not resolve is dropped without
                // an error. flatMapMaybe may emit the lists in a different order than their keys
                // arrived.
                return repository.getList(listKey);
              }
            });
        // repository.attachUserToLists pairs each resolved list with a user, and each pair is
        // unwrapped into a ListResult.
        return repository.attachUserToLists(favoriteLists)
                        .map(new Function<Pair<MeanderList, FacebookUser>, ListResult>() {
          @Override
          public ListResult apply(Pair<MeanderList, FacebookUser> meanderListFacebookUserPair) {
            return new ListResult(meanderListFacebookUserPair.first, meanderListFacebookUserPair.second);
          }
        });
  }
}
