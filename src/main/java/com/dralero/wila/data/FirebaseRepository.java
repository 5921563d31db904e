/*
 * Reads and writes lists, places and user records in the Realtime Database through Rx streams.
 * Every query goes through observe, which wraps one value listener in a ListenerRegistration,
 * turns each snapshot into a value with a SnapshotReader, and removes the listener when the stream
 * ends; read keeps only the first answer of that same stream, as a Maybe. Single saves set one
 * node, with keyed minting a push key for new items, while multi-node changes go out as one
 * updateChildren map. Writes that callers wait on become Completables through complete, and owner
 * pairing chains the uid-to-Facebook-id lookup into the PlaceDataSource fetch.
 */
package com.dralero.wila.data;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import timber.log.Timber;

/**
 * Keeps lists under "lists/<key>", places under "places/<key>" (found by their listKey) and each
 * user's Facebook id under "users/<uid>/facebookId" in the default app's database. Owners are
 * looked up through the PlaceDataSource by their Facebook id. Streams answer on the main thread.
 */
public class FirebaseRepository implements Repository {

  /**
   * Items stored under a push key are told their key once it is made.
   */
  public interface KeyHolder {
    void setKey(String key);
  }

  /**
   * One value listener on one query. Both fields are set before attach(); detach() leaves them
   * set, release() detaches and clears them, and both are safe to repeat.
   */
  public static class ListenerRegistration<T> {
    public Query query;
    public ValueEventListener valueListener;

    public ListenerRegistration(Query query, ValueEventListener valueListener) {
      this.query = query;
      this.valueListener = valueListener;
    }

    /**
     * Both fields must be set; calling this after release throws a NullPointerException, because
     * query is then null.
     */
    public void attach() {
      query.addValueEventListener(valueListener);
    }

    public void detach() {
      if (query != null && valueListener != null) {
        query.removeEventListener(valueListener);
      }
    }

    public void release() {
      detach();
      query = null;
      valueListener = null;
    }
  }

  /**
   * Reads a snapshot; null means there is nothing to emit.
   */
  private interface SnapshotReader<T> {
    T read(DataSnapshot snapshot);
  }

  private static final String SECONDARY_APP = "secondary";
  private static final String LISTS = "lists";
  private static final String PLACES = "places";
  private static final String USERS = "users";
  private static final String FIELD_FACEBOOK_ID = "facebookId";

  /**
   * The users query is already filtered by equalTo, so any child is a match; if several users
   * share a Facebook id, the first in the snapshot wins, and no match gives null, so read
   * completes empty.
   */
  private static final SnapshotReader<String> FIRST_KEY = new SnapshotReader<String>() {
    @Override
    public String read(DataSnapshot snapshot) {
      for (DataSnapshot child : snapshot.getChildren()) {
        return child.getKey();
      }
      return null;
    }
  };

  /**
   * getValue gives null for a missing node, so a uid with no stored Facebook id makes read
   * complete empty.
   */
  private static final SnapshotReader<String> STRING = new SnapshotReader<String>() {
    @Override
    public String read(DataSnapshot snapshot) {
      return snapshot.getValue(String.class);
    }
  };

  /**
   * deleteList pairs this with onErrorComplete, so a failed removal is logged here instead of
   * reaching a subscribe() that has no error handler.
   */
  private static final Consumer<Throwable> LOG_ERROR = new Consumer<Throwable>() {
    @Override
    public void accept(Throwable error) {
      Timber.e(error);
      MeanderApplication.logException(error);
    }
  };

  private final PlaceDataSource placeDataSource;
  private final DatabaseReference database;

  public FirebaseRepository(PlaceDataSource placeDataSource) {
    this.placeDataSource = placeDataSource;
    this.database = FirebaseDatabase.getInstance().getReference();
  }

  /**
   * The auth of the default app, which the database belongs to.
   */
  public static FirebaseAuth getAuth() {
    return FirebaseAuth.getInstance();
  }

  /**
   * The auth of the app named "secondary".
   */
  public static FirebaseAuth getSecondaryAuth() {
    // FirebaseApp.getInstance throws if no app with this name was initialized, so the application
    // must set it up first.
    return FirebaseAuth.getInstance(FirebaseApp.getInstance(SECONDARY_APP));
  }

  @Override
  public String getUid() {
    FirebaseUser user = getAuth().getCurrentUser();
    return user == null ? null : user.getUid();
  }

  @Override
  public Observable<MeanderList> observeList(String listKey) {
    // The item reader returns null for a missing node, so this stream completes once the list is
    // deleted.
    return observe(database.child(LISTS).child(listKey), item(MeanderList.class));
  }

  @Override
  public Observable<List<MeanderList>> observeLists(String uid) {
    // The items reader never returns null, so this stream keeps emitting, possibly empty lists,
    // until it is disposed.
    return observe(listsOf(uid), items(MeanderList.class));
  }

  @Override
  public Observable<Place> observePlace(String placeKey) {
    return observe(database.child(PLACES).child(placeKey), item(Place.class));
  }

  @Override
  public Observable<List<Place>> observePlaces(String listKey) {
    return observe(placesOf(listKey), items(Place.class));
  }

  @Override
  public Maybe<MeanderList> getList(String listKey) {
    return read(database.child(LISTS).child(listKey), item(MeanderList.class));
  }

  @Override
  public Maybe<Place> getPlace(String placeKey) {
    return read(database.child(PLACES).child(placeKey), item(Place.class));
  }

  @Override
  public Observable<Pair<MeanderList, FacebookUser>> attachUserToLists(Observable<MeanderList> lists) {
    // concatMapMaybe runs one owner lookup at a time, so pairs come out in the order the lists
    // arrive; an empty lookup drops that list, and an error ends the whole stream.
    return lists.concatMapMaybe(new Function<MeanderList, MaybeSource<Pair<MeanderList, FacebookUser>>>() {
      @Override
      public MaybeSource<Pair<MeanderList, FacebookUser>> apply(MeanderList list) {
        return attachUser(list, list.getUid());
      }
    });
  }

  @Override
  public Observable<Pair<Place, FacebookUser>> attachUserToPlaces(Observable<Place> places) {
    return places.concatMapMaybe(new Function<Place, MaybeSource<Pair<Place, FacebookUser>>>() {
      @Override
      public MaybeSource<Pair<Place, FacebookUser>> apply(Place place) {
        return attachUser(place, place.getUid());
      }
    });
  }

  @Override
  public void saveList(MeanderList list) {
    if (list.getUid() == null) {
      list.setUid(getUid());
    }
    // keyed gives a new list its push key before the write, so the caller can read getKey() as
    // soon as this returns; setValue replaces the whole node with toMap.
    keyed(database.child(LISTS), list, list.getKey()).setValue(list.toMap());
  }

  @Override
  public void savePlace(Place place) {
    if (place.getUid() == null) {
      place.setUid(getUid());
    }
    keyed(database.child(PLACES), place, place.getKey()).setValue(place.toMap());
  }

  /**
   * Saves all places in one write, so listeners see them change together.
   */
  @Override
  public void savePlaces(List<Place> places) {
    Map<String, Object> update = new HashMap<>();
    for (Place place : places) {
      if (place.getUid() == null) {
        place.setUid(getUid());
      }
      // keyed is used here only to mint keys, and getKey() is the child's name, so the map's paths
      // are relative to the places node.
      String key = keyed(database.child(PLACES), place, place.getKey()).getKey();
      update.put(key, place.toMap());
    }
    // updateChildren touches only the named children and leaves other places as they are.
    database.child(PLACES).updateChildren(update);
  }

  @Override
  public void deleteList(MeanderList list) {
    // Subscribed at once, so the removal starts now and the caller gets no result.
    removeList(list.getKey()).doOnError(LOG_ERROR).onErrorComplete().subscribe();
  }

  @Override
  public void deletePlace(Place place) {
    database.child(PLACES).child(place.getKey()).removeValue();
  }

  @Override
  public Maybe<String> getUidByFacebookId(String facebookId) {
    return read(database.child(USERS).orderByChild(FIELD_FACEBOOK_ID).equalTo(facebookId), FIRST_KEY);
  }

  @Override
  public Maybe<String> getFacebookId(String uid) {
    return read(database.child(USERS).child(uid).child(FIELD_FACEBOOK_ID), STRING);
  }

  /**
   * Does nothing while no one is signed in.
   */
  @Override
  public void saveUser(String facebookId) {
    String uid = getUid();
    if (uid != null) {
      database.child(USERS).child(uid).child(FIELD_FACEBOOK_ID).setValue(facebookId);
    }
  }

  @Override
  public Completable deleteAllLists() {
    // defer reads the uid when subscribed, not when this is called, so the lists deleted belong to
    // whoever is signed in at that moment.
    return Completable.defer(new Callable<CompletableSource>() {
      @Override
      public CompletableSource call() {
        String uid = getUid();
        if (uid == null) {
          return Completable.error(new IllegalStateException("Not logged in."));
        }
        // The lists are read once; concat runs the removals one after another and stops at the
        // first failure, leaving later lists in place, and no lists means it completes at once.
        return read(listsOf(uid), items(MeanderList.class))
                .flatMapCompletable(new Function<List<MeanderList>, CompletableSource>() {
          @Override
          public CompletableSource apply(List<MeanderList> lists) {
            List<Completable> removals = new ArrayList<>();
            for (MeanderList list : lists) {
              removals.add(removeList(list.getKey()));
            }
            return Completable.concat(removals);
          }
        });
      }
    });
  }

  /**
   * Removes the user's record, then the Firebase account, which signs it out.
   */
  @Override
  public Completable deleteAccount() {
    return Completable.defer(new Callable<CompletableSource>() {
      @Override
      public CompletableSource call() {
        final FirebaseUser user = getAuth().getCurrentUser();
        if (user == null) {
          return Completable.error(new IllegalStateException("Not logged in."));
        }
        // The account is deleted only after the record is removed; if user.delete() then fails,
        // the record is already gone while the account stays.
        return complete(database.child(USERS).child(user.getUid()).removeValue()
                .onSuccessTask(new SuccessContinuation<Void, Void>() {
          @NonNull
          @Override
          public Task<Void> then(Void ignored) {
            return user.delete();
          }
        }));
      }
    });
  }

  private Query listsOf(String uid) {
    return database.child(LISTS).orderByChild(MeanderList.FIELD_UID).equalTo(uid);
  }

  private Query placesOf(String listKey) {
    return database.child(PLACES).orderByChild(Place.FIELD_LIST_KEY).equalTo(listKey);
  }

  /**
   * Removes the list and its places in one write.
   */
  private Completable removeList(final String listKey) {
    // Places are read once; a null value in updateChildren deletes that path, so the list and its
    // places go in one write. Example: list "a" with places "p1" and "p2" gives {"lists/a": null,
    // "places/p1": null, "places/p2": null}.
    return read(placesOf(listKey), items(Place.class))
            .flatMapCompletable(new Function<List<Place>, CompletableSource>() {
      @Override
      public CompletableSource apply(List<Place> places) {
        Map<String, Object> update = new HashMap<>();
        update.put(LISTS + "/" + listKey, null);
        for (Place place : places) {
          update.put(PLACES + "/" + place.getKey(), null);
        }
        return complete(database.updateChildren(update));
      }
    });
  }

  /**
   * Pairs the item with the user behind the owner's uid; empty when the uid has no Facebook id.
   */
  private <T> Maybe<Pair<T, FacebookUser>> attachUser(final T item, String ownerUid) {
    // When getFacebookId is empty, flatMapSingleElement is empty too and fetchUser is never
    // called, so the item is dropped.
    return getFacebookId(ownerUid)
            .flatMapSingleElement(new Function<String, SingleSource<Pair<T, FacebookUser>>>() {
      @Override
      public SingleSource<Pair<T, FacebookUser>> apply(String facebookId) {
        return placeDataSource.fetchUser(facebookId)
                .map(new Function<FacebookUser, Pair<T, FacebookUser>>() {
          @Override
          public Pair<T, FacebookUser> apply(FacebookUser user) {
            return new Pair<>(item, user);
          }
        });
      }
    });
  }

  /**
   * The item's node: under its key, or under a new push key that the item is given.
   */
  private static DatabaseReference keyed(DatabaseReference parent, KeyHolder item, String key) {
    if (key != null) {
      return parent.child(key);
    }
    // push() makes the key on the device, so the item has its key before any write is sent.
    DatabaseReference ref = parent.push();
    item.setKey(ref.getKey());
    return ref;
  }

  private static <T extends KeyHolder> SnapshotReader<T> item(final Class<T> type) {
    return new SnapshotReader<T>() {
      @Override
      public T read(DataSnapshot snapshot) {
        // A missing node gives null, which ends an observe stream and makes read empty.
        if (!snapshot.exists()) {
          return null;
        }
        T item = snapshot.getValue(type);
        // The key is the node's name and is not stored among the fields, so it is copied in from
        // the snapshot.
        item.setKey(snapshot.getKey());
        return item;
      }
    };
  }

  private static <T extends KeyHolder> SnapshotReader<List<T>> items(final Class<T> type) {
    final SnapshotReader<T> reader = item(type);
    return new SnapshotReader<List<T>>() {
      @Override
      public List<T> read(DataSnapshot snapshot) {
        List<T> items = new ArrayList<>();
        // Every child exists, so the item reader never returns null inside this loop; an empty
        // snapshot gives an empty list, never null.
        for (DataSnapshot child : snapshot.getChildren()) {
          items.add(reader.read(child));
        }
        return items;
      }
    };
  }

  /**
   * Emits what the reader makes of each snapshot of the query, and completes when it makes null
   * (a watched list or place that is gone, or never was).
   */
  private static <T> Observable<T> observe(final Query query, final SnapshotReader<T> reader) {
    return Observable.create(new ObservableOnSubscribe<T>() {
      @Override
      public void subscribe(final ObservableEmitter<T> emitter) {
        // The listener is built after the registration so that both the listener and the
        // cancellable refer to the same registration.
        final ListenerRegistration<T> registration = new ListenerRegistration<>(query, null);
        registration.valueListener = new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
            T value = reader.read(dataSnapshot);
            // Once completed, the emitter ignores any later snapshots.
            if (value == null) {
              emitter.onComplete();
            } else {
              emitter.onNext(value);
            }
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
            // tryOnError drops the error quietly when the stream is already disposed instead of
            // sending it to the global error handler.
            emitter.tryOnError(databaseError.toException());
          }
        };
        // RxJava runs this cancellable on dispose, completion and error alike, so an ended stream
        // leaves no listener on the query.
        emitter.setCancellable(new Cancellable() {
          @Override
          public void cancel() {
            registration.release();
          }
        });
        registration.attach();
      }
    });
  }

  /**
   * What the reader makes of one snapshot of the query; empty when it makes null.
   */
  private static <T> Maybe<T> read(Query query, SnapshotReader<T> reader) {
    // firstElement disposes the stream after one value, which removes the listener; if the first
    // snapshot reads as null, the stream completes and the Maybe is empty.
    return observe(query, reader).firstElement();
  }

  /**
   * The write already started when the Task was made; subscribing only listens for its end, and
   * disposing does not cancel it.
   */
  private static Completable complete(final Task<Void> task) {
    return Completable.create(new CompletableOnSubscribe() {
      @Override
      public void subscribe(final CompletableEmitter emitter) {
        // A Task that has already finished still calls this listener, so a late subscriber still
        // gets the result.
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(@NonNull Task<Void> result) {
            if (result.isSuccessful()) {
              emitter.onComplete();
            } else {
              // A failed Task ends the Completable with the Task's own exception.
              emitter.tryOnError(result.getException());
            }
          }
        });
      }
    });
  }
}
