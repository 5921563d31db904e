/*
 * Loads Facebook users from the Graph API with OkHttp and keeps them in a Room database that
 * serves as both cache and offline fallback. observeFriends fetches the signed-in user's friend
 * list, saves it, and then resolves each friend's picture. observeMutualFriends builds on
 * observeFriends by fetching each friend's own friend list. fetchUser returns a stored row updated
 * within the last day; otherwise it posts a two-part batch request for profile and picture and
 * writes the result back. Network work runs on the io scheduler, and results arrive on the Android
 * main thread, except from fetchUserPhoto, whose callers schedule it.
 */
package com.dralero.wila.data.facebook;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.text.TextUtils;

import timber.log.Timber;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.room.UserDatabase;
import com.dralero.wila.util.NetworkUtils;
import com.dralero.wila.util.image.OkHttpClientHolder;
import com.facebook.Profile;

import io.reactivex.SingleSource;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserRepository implements PlaceDataSource {

    /**
     * Shared by all instances and keyed by user id. The cached Single is cold, so each
     * subscription still repeats the database check and the request. Emptied by clear().
     */
    private static final Map<String, Single<FacebookUser>> userRequestCache = new HashMap<>();
    private static final Map<String, Observable<FacebookUser>> observableCache = new HashMap<>();
    /**
     * Built by the first constructor call and shared statically, because the static fetch helpers
     * read it directly.
     */
    private static UserDatabase database;
    private final Context appContext;
    private final OkHttpClient httpClient;

    public FacebookUserRepository(Context context) {
        appContext = context.getApplicationContext();
        httpClient = OkHttpClientHolder.getClient();
        if (database == null) {
            // allowMainThreadQueries lets DAO calls run on whichever thread reaches them,
            // including the main thread.
            database = Room.databaseBuilder(appContext, UserDatabase.class, "user-database").allowMainThreadQueries().build();
        }
    }

    @Override
    public String getFacebookId() {
        Profile profile = Profile.getCurrentProfile();
        // Returns null when the Facebook SDK has no current profile.
        return profile == null ? null : profile.getId();
    }

    @Override
    public Observable<FacebookUser> observeFriends() {
        // Any failure of the network list, including being offline, falls back to the first list
        // emitted by userDao().getAll(). That list may also hold non-friends saved by fetchUser.
        // Each user then gets its own photo lookup on the io scheduler, so users can arrive in a
        // different order than the list.
        return fetchMyFriends(appContext, httpClient)
                .onErrorResumeNext(database.userDao().getAll().firstOrError())
                .flattenAsObservable(new io.reactivex.functions.Function<List<FacebookUser>, Iterable<FacebookUser>>() {
                    @Override
                    public Iterable<FacebookUser> apply(List<FacebookUser> users) {
                        return users;
                    }
                })
                .flatMap(new io.reactivex.functions.Function<FacebookUser, ObservableSource<FacebookUser>>() {
                    @Override
                    public ObservableSource<FacebookUser> apply(final FacebookUser user) {
                        return fetchUserPhoto(appContext, httpClient, user)
                                .toObservable()
                                .map(new io.reactivex.functions.Function<String, FacebookUser>() {
                                    @Override
                                    public FacebookUser apply(String url) {
                                        // fetchUserPhoto turns every error into "", so an empty
                                        // url leaves the user as it was. A cached url also passes
                                        // this check, so the row is rewritten and its lastUpdated
                                        // renewed.
                                        if (!TextUtils.isEmpty(url)) {
                                            user.pictureUrl = url;
                                            user.lastUpdated = System.currentTimeMillis();
                                            database.userDao().update(user);
                                        }
                                        return user;
                                    }
                                })
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<FacebookUser> observeMutualFriends(final String userId) {
        // Emits every listed user whose own friend list contains userId, then completes;
        // users whose list cannot be fetched are skipped, as the error is replaced by a non-match.
        return observeFriends()
                .flatMapMaybe(new io.reactivex.functions.Function<FacebookUser, io.reactivex.MaybeSource<FacebookUser>>() {
                    @Override
                    public io.reactivex.MaybeSource<FacebookUser> apply(final FacebookUser friend) {
                        Timber.d("getting friendlist for " + friend.name);
                        // contains matches by id only, via equals. Each friend costs one request,
                        // and only the first response page, up to 500 entries, is checked.
                        return fetchFriends(appContext, httpClient, friend.id)
                                .contains(new FacebookUser(userId))
                                .onErrorReturnItem(false)
                                .flatMapMaybe(new io.reactivex.functions.Function<Boolean, io.reactivex.MaybeSource<FacebookUser>>() {
                                    @Override
                                    public io.reactivex.MaybeSource<FacebookUser> apply(Boolean isFriend) {
                                        Timber.d("comparing " + friend.name + " " + friend.id + " : " + userId);
                                        return isFriend ?
                                                Maybe.just(friend) :
                                                Maybe.empty();
                                    }
                                });
                    }
                })
                .distinct();
    }

    @Override
    public Single<FacebookUser> fetchUser(final String userId) {
        // Only the Single is cached per id. A second call with the same id reuses it but still
        // gets its own error fallback and scheduling.
        Single<FacebookUser> userRequest = userRequestCache.get(userId);
        if (userRequest == null) {
            userRequest = Single.create(new SingleOnSubscribe<FacebookUser>() {
                @Override
                public void subscribe(SingleEmitter<FacebookUser> emitter) {
                    // One call per subscriber, so one subscriber's disposal cancels only its own.
                    final CancelableCall cancelableCall = new CancelableCall(null);
                    emitter.setCancellable(new io.reactivex.functions.Cancellable() {
                        @Override
                        public void cancel() {
                            cancelableCall.cancel();
                        }
                    });
                    // If the subscriber was disposed before any work began, this returns without
                    // signalling.
                    if (emitter.isDisposed()) return;

                    FacebookUser user = database.userDao().getUser(userId);
                    // A row updated within the last day is returned without touching the network.
                    if (user != null && !user.isStale()) {
                        Timber.d("getUser cache %s", userId);
                        emitter.onSuccess(user);
                        return;
                    }

                    // When offline and the row is stale or missing, this error reaches the
                    // onErrorResumeNext below, which returns the stale row if one exists.
                    if (!NetworkUtils.isConnected(appContext)) {
                        emitter.onError(new IOException("Not connected."));
                        return;
                    }

                    try {
                        // The icon dimension in pixels is used as both width and height of the
                        // requested picture.
                        int size = appContext.getResources().getDimensionPixelOffset(R.dimen.icon_dimen);
                        String infoUrl = userId;
                        String photoUrl = buildPhotoUrl(userId, size);
                        // Sends one Graph batch POST holding two relative GETs: the user object,
                        // then its picture. For id "42" and size 96, the relative urls are "42"
                        // and "42/picture?redirect=false&width=96&height=96". The responses are
                        // read back by index 0 and 1, so the two entries must stay in this order.
                        FormBody body = new FormBody.Builder()
                                .add("access_token", com.facebook.AccessToken.getCurrentAccessToken().getToken())
                                .add("batch", String.format(Locale.US,
                                        "[{\"method\":\"GET\", \"relative_url\":\"%s\"},{\"method\":\"GET\", \"relative_url\":\"%s\"}]",
                                        infoUrl, photoUrl))
                                .build();

                        final Request request = new Request.Builder()
                                .url(graphUrl())
                                .post(body)
                                .build();

                        // Keep the call so disposal can cancel it
                        cancelableCall.call = httpClient.newCall(request);
                        Response response = cancelableCall.call.execute();
                        Timber.d("getUser network %s", userId);
                        // The response is closed before the error is signalled, so its connection
                        // is released.
                        if (!response.isSuccessful() || response.body() == null) {
                            response.close();
                            emitter.onError(new IOException(response.message()));
                            return;
                        }

                        JSONArray jsonArray = new JSONArray(response.body().string());
                        // Each batch entry carries its own body as a JSON string, so that string
                        // is parsed a second time.
                        JSONObject infoResponse = new JSONObject(jsonArray.getJSONObject(0).getString("body"));
                        JSONObject photoResponse = new JSONObject(jsonArray.getJSONObject(1).getString("body"));

                        // An error in the profile part fails the request. An error in the picture
                        // part is only logged, and the user is still returned with whatever
                        // picture data was present.
                        String infoError = infoResponse.optString("error", null);
                        String photoError = photoResponse.optString("error", null);
                        if (!TextUtils.isEmpty(infoError)) {
                            emitter.onError(new IOException(infoError));
                            return;
                        } else if (!TextUtils.isEmpty(photoError)) {
                            Timber.e(photoError);
                            MeanderApplication.logError(photoError, new RuntimeException(photoError));
                        }

                        FacebookUser fetchedUser = FacebookUser.fromJson(infoResponse);
                        JSONObject photoData = photoResponse.optJSONObject("data");
                        // Without a data object, pictureUrl stays null.
                        fetchedUser.pictureUrl = photoData == null ? null : photoData.optString("url");
                        fetchedUser.lastUpdated = System.currentTimeMillis();
                        // The profile response has no friend flag, so the stored isFriend is kept.
                        // An existing row is updated; otherwise a new one is inserted.
                        if (user != null) {
                            fetchedUser.isFriend = user.isFriend;
                            database.userDao().update(fetchedUser);
                        } else {
                            database.userDao().insert(fetchedUser);
                        }
                        emitter.onSuccess(fetchedUser);
                    } catch (JSONException | IOException exception) {
                        // Cancelling on disposal makes execute() throw an IOException, which is
                        // dropped here so no error goes to a disposed subscriber.
                        if (!emitter.isDisposed() && !cancelableCall.isCancelled()) {
                            emitter.onError(exception);
                        }
                    }
                }
            });
            userRequestCache.put(userId, userRequest);
        }

        // Any error, whether offline, HTTP or JSON, falls back to the stored row whatever its age.
        // "User not found." is reported only when no row exists.
        return userRequest
                .onErrorResumeNext(new io.reactivex.functions.Function<Throwable, SingleSource<FacebookUser>>() {
                    @Override
                    public SingleSource<FacebookUser> apply(Throwable throwable) {
                        FacebookUser user = database.userDao().getUser(userId);
                        return user == null ?
                                Single.error(new RuntimeException("User not found.")) :
                                Single.just(user);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    public io.reactivex.Completable clear() {
        // Deletes every stored user on the io scheduler. Only after that completes are both
        // in-memory maps cleared, on the main thread.
        return io.reactivex.Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                database.userDao().deleteAll();
                emitter.onComplete();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.create(new CompletableOnSubscribe() {
                    @Override
                    public void subscribe(CompletableEmitter emitter) {
                        userRequestCache.clear();
                        observableCache.clear();
                        emitter.onComplete();
                    }
                })
                        .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static String buildPhotoUrl(String userId, int size) {
        return String.format(Locale.US, "%s/picture?redirect=false&width=%d&height=%d", userId, size, size);
    }

    // Graph API base URL: system property wila.graph.url, read per request, else the real one.
    private static String graphUrl() {
        return System.getProperty("wila.graph.url", "https://graph.facebook.com/v3.0/");
    }

    /**
     * The CancelableCall is created when the Observable is built, not per subscription, so every
     * subscriber of one returned Observable shares it. observeMutualFriends builds a new
     * Observable for each friend.
     */
    private static Observable<FacebookUser> fetchFriends(final Context context, final OkHttpClient httpClient, final String userId) {
        final CancelableCall cancelableCall = new CancelableCall(null);
        return Observable.create(new ObservableOnSubscribe<FacebookUser>() {
            @Override
            public void subscribe(ObservableEmitter<FacebookUser> emitter) {
                if (emitter.isDisposed()) return;
                if (!NetworkUtils.isConnected(context)) {
                    emitter.onError(new IOException("Not connected."));
                    return;
                }
                try {
                    // Requests graphUrl() + id + "/friends" with the access token and a limit of
                    // 500.
                    HttpUrl.Builder urlBuilder = HttpUrl
                            .parse(String.format("%s%s/friends", graphUrl(), userId))
                            .newBuilder()
                            .addQueryParameter("access_token", com.facebook.AccessToken.getCurrentAccessToken().getToken())
                            .addQueryParameter("limit", "500");
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();

                    // Keep the call so disposal can cancel it
                    cancelableCall.call = httpClient.newCall(request);
                    Response response = cancelableCall.call.execute();
                    Timber.d("getFriends %s", userId);
                    if (!response.isSuccessful() || response.body() == null) {
                        response.close();
                        emitter.onError(new IOException(response.message()));
                        return;
                    }

                    String s = response.body().string();
                    Timber.d(s);
                    JSONObject json = new JSONObject(s);
                    String error = json.optString("error", null);
                    if (!TextUtils.isEmpty(error)) {
                        emitter.onError(new IOException(error));
                        return;
                    }

                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        FacebookUser user = FacebookUser.fromJson(data.getJSONObject(i));
                        // Nothing is written to the database here. A stored row only lends its
                        // isFriend flag and any non-empty pictureUrl to the freshly parsed user.
                        FacebookUser oldUser = database.userDao().getUser(user.id);
                        if (oldUser != null) {
                            user.isFriend = oldUser.isFriend;
                            if (!TextUtils.isEmpty(oldUser.pictureUrl)) {
                                user.pictureUrl = oldUser.pictureUrl;
                            }
                        }
                        emitter.onNext(user);
                    }
                    emitter.onComplete();
                } catch (JSONException | IOException exception) {
                    if (!emitter.isDisposed() && !cancelableCall.isCancelled()) {
                        emitter.onError(exception);
                    }
                }
            }
        })
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        cancelableCall.cancel();
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Fetches the signed-in user's own friends, saves each one as a friend, and collects them into
     * one list. Because of toList, an error anywhere discards the whole list, which sends
     * observeFriends to its database fallback.
     */
    private static Single<List<FacebookUser>> fetchMyFriends(final Context context, final OkHttpClient httpClient) {
        final CancelableCall cancelableCall = new CancelableCall(null);
        return Observable.create(new ObservableOnSubscribe<FacebookUser>() {
            @Override
            public void subscribe(ObservableEmitter<FacebookUser> emitter) {
                if (emitter.isDisposed()) return;
                if (!NetworkUtils.isConnected(context)) {
                    emitter.onError(new IOException("Not connected."));
                    return;
                }
                try {
                    HttpUrl.Builder urlBuilder = HttpUrl
                            .parse(graphUrl() + "me/friends")
                            .newBuilder()
                            .addQueryParameter("access_token", com.facebook.AccessToken.getCurrentAccessToken().getToken())
                            .addQueryParameter("limit", "500");
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();

                    // Keep the call so disposal can cancel it
                    cancelableCall.call = httpClient.newCall(request);
                    Response response = cancelableCall.call.execute();
                    Timber.d("getMyFriends");
                    if (!response.isSuccessful() || response.body() == null) {
                        response.close();
                        emitter.onError(new IOException(response.message()));
                        return;
                    }

                    JSONObject json = new JSONObject(response.body().string());
                    String error = json.optString("error", null);
                    if (!TextUtils.isEmpty(error)) {
                        emitter.onError(new IOException(error));
                        return;
                    }

                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        FacebookUser user = FacebookUser.fromJson(data.getJSONObject(i));
                        user.isFriend = true;
                        FacebookUser oldUser = database.userDao().getUser(user.id);
                        // fromJson never sets pictureUrl, so a stored non-empty one is carried
                        // over.
                        if (oldUser != null && !TextUtils.isEmpty(oldUser.pictureUrl)) {
                            user.pictureUrl = oldUser.pictureUrl;
                        }
                        // Stamping now makes isStale false. fetchUserPhoto then reuses the
                        // carried-over pictureUrl for a day instead of requesting a new one.
                        user.lastUpdated = System.currentTimeMillis();
                        // A count of 0 means no row had this id, so the user is inserted instead.
                        if (database.userDao().update(user) == 0) {
                            database.userDao().insert(user);
                        }
                        emitter.onNext(user);
                    }
                    emitter.onComplete();
                } catch (JSONException | IOException exception) {
                    if (!emitter.isDisposed() && !cancelableCall.isCancelled()) {
                        emitter.onError(exception);
                    }
                }
            }
        })
                .toList()
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        cancelableCall.cancel();
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Resolves a user's picture url. It returns the stored url if it is set and the user is not
     * stale; otherwise it asks the picture endpoint for JSON instead of a redirect. It has no
     * scheduler of its own, so observeFriends applies subscribeOn.
     */
    private static Single<String> fetchUserPhoto(final Context context, final OkHttpClient httpClient, final FacebookUser user) {
        final CancelableCall cancelableCall = new CancelableCall(null);
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                if (emitter.isDisposed()) return;

                if (!TextUtils.isEmpty(user.pictureUrl) && !user.isStale()) {
                    emitter.onSuccess(user.pictureUrl);
                    return;
                }

                if (!NetworkUtils.isConnected(context)) {
                    emitter.onError(new IOException("Not connected."));
                    return;
                }

                try {
                    int size = context.getResources().getDimensionPixelOffset(R.dimen.icon_dimen);
                    String photoUrl = buildPhotoUrl(user.id, size);
                    HttpUrl.Builder urlBuilder = HttpUrl
                            .parse(graphUrl() + photoUrl)
                            .newBuilder()
                            .addQueryParameter("access_token", com.facebook.AccessToken.getCurrentAccessToken().getToken());
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();

                    // Keep the call so disposal can cancel it
                    cancelableCall.call = httpClient.newCall(request);
                    Response response = cancelableCall.call.execute();
                    Timber.d("getUserPhoto %s", user.id);
                    if (!response.isSuccessful() || response.body() == null) {
                        response.close();
                        emitter.onError(new IOException(response.message()));
                        return;
                    }

                    JSONObject json = new JSONObject(response.body().string());
                    String error = json.optString("error", null);
                    if (!TextUtils.isEmpty(error)) {
                        emitter.onError(new IOException(error));
                        return;
                    }

                    JSONObject data = json.getJSONObject("data");
                    // optString gives "" when the url is missing, which the caller treats as no
                    // photo.
                    emitter.onSuccess(data.optString("url"));
                } catch (JSONException | IOException exception) {
                    if (!emitter.isDisposed() && !cancelableCall.isCancelled()) {
                        emitter.onError(exception);
                    }
                }
            }
        }).onErrorReturnItem("")
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        cancelableCall.cancel();
                    }
                });
    }

    /**
     * A mutable holder, so the anonymous subscribe and doFinally blocks can share a Call that is
     * assigned only after the request is built. Until then, cancel does nothing and isCancelled is
     * false.
     */
    private static class CancelableCall {
        Call call;

        CancelableCall(Call call) {
            if (call != null) {
                Timber.d("attaching " + call.toString());
                this.call = call;
            }
        }

        void cancel() {
            if (call != null) {
                Timber.d("detaching " + call.toString());
                call.cancel();
            }
        }

        boolean isCancelled() {
            // True only once a call is attached and has been cancelled, which separates a
            // cancellation from a real network failure in the catch blocks.
            return call != null && call.isCanceled();
        }
    }
}
