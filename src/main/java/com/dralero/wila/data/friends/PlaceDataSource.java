package com.dralero.wila.data.friends;

import com.dralero.wila.data.facebook.FacebookUser;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Source of user records keyed by user id, along with the current user's Facebook id.
 */
public interface PlaceDataSource {
  String getFacebookId();

  Observable<FacebookUser> observeFriends();

  Observable<FacebookUser> observeMutualFriends(String userId);

  Single<FacebookUser> fetchUser(String userId);

  Completable clear();
}
