package com.dralero.wila.data;

import android.util.Pair;

import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

/**
 * Lists, places and users of the signed-in user and of everyone else. Every stream answers on the
 * main thread.
 */
public interface Repository {

  /**
   * The signed-in user's uid, or null.
   */
  String getUid();

  /**
   * Emits the list on each change and completes when it is deleted (at once if it does not
   * exist).
   */
  Observable<MeanderList> observeList(String listKey);

  /**
   * Emits the user's lists on each change.
   */
  Observable<List<MeanderList>> observeLists(String uid);

  /**
   * Emits the place on each change and completes when it is deleted (at once if it does not
   * exist).
   */
  Observable<Place> observePlace(String placeKey);

  /**
   * Emits the list's places, unsorted, on each change.
   */
  Observable<List<Place>> observePlaces(String listKey);

  Maybe<MeanderList> getList(String listKey);

  Maybe<Place> getPlace(String placeKey);

  /**
   * Pairs each list with its owner; a list whose owner is unknown is left out.
   */
  Observable<Pair<MeanderList, FacebookUser>> attachUserToLists(Observable<MeanderList> lists);

  /**
   * Pairs each place with its owner; a place whose owner is unknown is left out.
   */
  Observable<Pair<Place, FacebookUser>> attachUserToPlaces(Observable<Place> places);

  /**
   * A list without a key gets a new one before this returns, and one without a uid the signed-in
   * user's.
   */
  void saveList(MeanderList list);

  /**
   * A place without a key gets a new one before this returns, and one without a uid the
   * signed-in user's.
   */
  void savePlace(Place place);

  void savePlaces(List<Place> places);

  /**
   * Deletes the list and its places.
   */
  void deleteList(MeanderList list);

  void deletePlace(Place place);

  /**
   * The uid of the user with this Facebook id; empty if there is none.
   */
  Maybe<String> getUidByFacebookId(String facebookId);

  /**
   * The Facebook id of the user with this uid; empty if there is none.
   */
  Maybe<String> getFacebookId(String uid);

  /**
   * Stores the signed-in user's Facebook id.
   */
  void saveUser(String facebookId);

  /**
   * Deletes the signed-in user's lists and their places.
   */
  Completable deleteAllLists();

  /**
   * Deletes the signed-in user's record and Firebase account.
   */
  Completable deleteAccount();
}
