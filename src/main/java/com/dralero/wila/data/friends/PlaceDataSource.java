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

  Observable<FacebookUser> observeFriends();

  Observable<FacebookUser> observeMutualFriends(String userId);

  Single<FacebookUser> fetchUser(String userId);

  Completable clear();
}
