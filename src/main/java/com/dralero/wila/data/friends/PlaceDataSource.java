package com.dralero.wila.data.friends;

import com.dralero.wila.data.facebook.FacebookUser;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Source of user records keyed by user id, along with the current user's uid.
 */
public interface PlaceDataSource {
  String getUid();

  Observable<FacebookUser> observePlaces();

  Observable<FacebookUser> observePlace(String userId);

  Single<FacebookUser> fetchPlace(String userId);

  Completable clear();
}
