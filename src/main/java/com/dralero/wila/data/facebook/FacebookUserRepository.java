package com.dralero.wila.data.facebook;

import android.arch.persistence.room.e;
import android.content.Context;
import android.text.TextUtils;

import b.a.a_2;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.room.UserDatabase;
import com.dralero.wila.util.NetworkUtils;
import com.dralero.wila.util.image.OkHttpClientHolder;
import com.facebook.p;

import io.reactivex.aa;
import io.reactivex.c_2;
import io.reactivex.e_2;
import io.reactivex.l;
import io.reactivex.q;
import io.reactivex.r;
import io.reactivex.s;
import io.reactivex.t;
import io.reactivex.w;
import io.reactivex.x;
import io.reactivex.z;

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

    private static final Map<String, w<FacebookUser>> userRequestCache = new HashMap<>();
    private static final Map<String, q<FacebookUser>> observableCache = new HashMap<>();
    private static UserDatabase database;
    private final Context appContext;
    private final OkHttpClient httpClient;

    public FacebookUserRepository(Context context) {
        appContext = context.getApplicationContext();
        httpClient = OkHttpClientHolder.getClient();
        if (database == null) {
            database = e.a(appContext, UserDatabase.class, "user-database").a().b();
        }
    }

    @Override
    public String getUid() {
        p token = p.a();
        return token == null ? null : token.c();
    }

    @Override
    public q<FacebookUser> observePlaces() {
        // The friend list is fetched first and replaces the stored rows; if it fails, the stored
        // rows are used instead, so offline callers still get a list.
        return fetchMyFriends(appContext, httpClient)
                .a(database.userDao().getAll().b())
                .b(new io.reactivex.c.e<List<FacebookUser>, Iterable<FacebookUser>>() {
                    @Override
                    public Iterable<FacebookUser> a(List<FacebookUser> users) {
                        return users;
                    }
                })
                .a(new io.reactivex.c.e<FacebookUser, t<FacebookUser>>() {
                    @Override
                    public t<FacebookUser> a(final FacebookUser user) {
                        return fetchUserPhoto(appContext, httpClient, user)
                                .J_()
                                .d(new io.reactivex.c.e<String, FacebookUser>() {
                                    @Override
                                    public FacebookUser a(String url) {
                                        if (!TextUtils.isEmpty(url)) {
                                            user.pictureUrl = url;
                                            user.lastUpdated = System.currentTimeMillis();
                                            database.userDao().update(user);
                                        }
                                        return user;
                                    }
                                })
                                .b(io.reactivex.f.a_2.a());
                    }
                })
                .b(io.reactivex.f.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }

    @Override
    public q<FacebookUser> observePlace(final String placeId) {
        // Emits the first listed user whose own friend list contains placeId, then completes;
        // users whose list cannot be fetched are skipped, as the error is replaced by a non-match.
        return observePlaces()
                .b(new io.reactivex.c.e<FacebookUser, io.reactivex.p<FacebookUser>>() {
                    @Override
                    public io.reactivex.p<FacebookUser> a(final FacebookUser friend) {
                        a_2.a("getting friendlist for " + friend.name);
                        return fetchFriends(appContext, httpClient, friend.id)
                                .b(new FacebookUser(placeId))
                                .a(new io.reactivex.c.e<Boolean, io.reactivex.p<FacebookUser>>() {
                                    @Override
                                    public io.reactivex.p<FacebookUser> a(Boolean isFriend) {
                                        a_2.a("comparing " + friend.name + " " + friend.id + " : " + placeId);
                                        return isFriend ?
                                                l.a(friend) :
                                                l.a();
                                    }
                                });
                    }
                })
                .c();
    }

    @Override
    public w<FacebookUser> fetchPlace(final String userId) {
        w<FacebookUser> requestCache = userRequestCache.get(userId);
        if (requestCache == null) {
            final CancelableCall cancelableCall = new CancelableCall(null);
            requestCache = w.a(new z<FacebookUser>() {
                @Override
                public void a(x<FacebookUser> emitter) {
                    if (emitter.b()) return;

                    // A row updated within the last day is served without touching the network.
                    FacebookUser user = database.userDao().getUser(userId);
                    if (user != null && !user.isStale()) {
                        a_2.a("getUser cache %s", userId);
                        emitter.a(user);
                        return;
                    }

                    if (!NetworkUtils.isConnected(appContext)) {
                        emitter.a(new IOException("Not connected."));
                        return;
                    }

                    try {
                        int size = appContext.getResources().getDimensionPixelOffset(R.dimen.icon_dimen);
                        String infoUrl = userId;
                        String photoUrl = buildPhotoUrl(userId, size);
                        FormBody body = new FormBody.Builder()
                                .add("access_token", com.facebook.a_2.a().d())
                                .add("batch", String.format(Locale.US,
                                        "[{\"method\":\"GET\", \"relative_url\":\"%s\"},{\"method\":\"GET\", \"relative_url\":\"%s\"}]",
                                        infoUrl, photoUrl))
                                .build();

                        final Request request = new Request.Builder()
                                .url("https://graph.facebook.com/v3.0/")
                                .post(body)
                                .build();

                        // Keep the call so disposal can cancel it
                        cancelableCall.call = httpClient.newCall(request);
                        // The call runs on the subscribing thread; a cancel from disposal makes it
                        // throw, and that exception is swallowed below because isCancelled() is
                        // then true.
                        Response response = cancelableCall.call.execute();
                        a_2.a("getUser network %s", userId);
                        if (!response.isSuccessful() || response.body() == null) {
                            emitter.a(new IOException(response.message()));
                            return;
                        }

                        JSONArray jsonArray = new JSONArray(response.body().string());
                        // The batch reply is an array in request order: index 0 answers the info
                        // call and index 1 the photo call, each with its own JSON body as a
                        // string.
                        JSONObject infoResponse = new JSONObject(jsonArray.getJSONObject(0).getString("body"));
                        JSONObject photoResponse = new JSONObject(jsonArray.getJSONObject(1).getString("body"));

                        String infoError = infoResponse.optString("error", null);
                        String photoError = photoResponse.optString("error", null);
                        if (!TextUtils.isEmpty(infoError)) {
                            emitter.a(new IOException(infoError));
                            return;
                        } else if (!TextUtils.isEmpty(photoError)) {
                            a_2.b(photoError);
                            MeanderApplication.report(photoError, new RuntimeException(photoError));
                        }

                        FacebookUser fetchedUser = FacebookUser.fromJson(infoResponse);
                        fetchedUser.pictureUrl = photoResponse.getJSONObject("data").optString("url");
                        fetchedUser.lastUpdated = System.currentTimeMillis();
                        // A refetch keeps the stored friend flag, since the info call cannot
                        // supply it.
                        if (user != null) {
                            fetchedUser.isFriend = user.isFriend;
                            database.userDao().update(fetchedUser);
                        } else {
                            database.userDao().insert(fetchedUser);
                        }
                        emitter.a(fetchedUser);
                    } catch (JSONException | IOException exception) {
                        // A failure caused by our own cancel is dropped, since the subscriber has
                        // already gone away.
                        if (!emitter.b() && !cancelableCall.isCancelled()) {
                            emitter.a(exception);
                        }
                    }
                }
            }).a(new io.reactivex.c.a_2() {
                @Override
                public void a() {
                    cancelableCall.cancel();
                }
            });
            // The same Single is handed to later callers for this id until clear() empties the
            // map; it is not shared, so each subscriber reruns the work, but a fresh cache row
            // makes that cheap.
            userRequestCache.put(userId, requestCache);
        }

        return requestCache
                .e(new io.reactivex.c.e<Throwable, aa<FacebookUser>>() {
                    @Override
                    public aa<FacebookUser> a(Throwable throwable) {
                        FacebookUser user = database.userDao().getUser(userId);
                        return user == null ?
                                w.a(new RuntimeException("User not found.")) :
                                w.a(user);
                    }
                })
                .b(io.reactivex.f.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }

    @Override
    public io.reactivex.b_2 clear() {
        // Rows are deleted on the background thread first; the in-memory maps are cleared
        // afterwards on the main thread, so a lookup in between cannot repopulate them from old
        // rows.
        return io.reactivex.b_2.a(new e_2() {
            @Override
            public void a(c_2 emitter) {
                database.userDao().deleteAll();
                emitter.c();
            }
        })
                .b(io.reactivex.f.a_2.a())
                .c(io.reactivex.b_2.a(new e_2() {
                    @Override
                    public void a(c_2 emitter) {
                        userRequestCache.clear();
                        observableCache.clear();
                        emitter.c();
                    }
                })
                        .b(io.reactivex.a.b.a_2.a()))
                .a(io.reactivex.a.b.a_2.a());
    }

    private static String buildPhotoUrl(String userId, int size) {
        // Example: id "42" at size 96 gives "42/picture?redirect=false&width=96&height=96", so the
        // reply is JSON holding the URL rather than a redirect to the image.
        return String.format(Locale.US, "%s/picture?redirect=false&width=%d&height=%d", userId, size, size);
    }

    private static q<FacebookUser> fetchFriends(final Context context, final OkHttpClient httpClient, final String userId) {
        final CancelableCall cancelableCall = new CancelableCall(null);
        return q.a(new s<FacebookUser>() {
            @Override
            public void a(r<FacebookUser> emitter) {
                if (emitter.b()) return;
                if (!NetworkUtils.isConnected(context)) {
                    emitter.a(new IOException("Not connected."));
                    return;
                }
                try {
                    HttpUrl.Builder urlBuilder = HttpUrl
                            .parse(String.format("%s%s/friends", "https://graph.facebook.com/v3.0/", userId))
                            .newBuilder()
                            .addQueryParameter("access_token", com.facebook.a_2.a().d())
                            .addQueryParameter("limit", "500");
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();

                    // Keep the call so disposal can cancel it
                    cancelableCall.call = httpClient.newCall(request);
                    Response response = cancelableCall.call.execute();
                    a_2.a("getFriends %s", userId);
                    if (!response.isSuccessful() || response.body() == null) {
                        emitter.a(new IOException(response.message()));
                        return;
                    }

                    String s = response.body().string();
                    a_2.a(s);
                    JSONObject json = new JSONObject(s);
                    String error = json.optString("error", null);
                    if (!TextUtils.isEmpty(error)) {
                        emitter.a(new IOException(error));
                        return;
                    }

                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        FacebookUser user = FacebookUser.fromJson(data.getJSONObject(i));
                        // Friend flag and a known picture URL are carried over from the stored
                        // row; this path never writes to the database.
                        FacebookUser oldUser = database.userDao().getUser(user.id);
                        if (oldUser != null) {
                            user.isFriend = oldUser.isFriend;
                            if (!TextUtils.isEmpty(oldUser.pictureUrl)) {
                                user.pictureUrl = oldUser.pictureUrl;
                            }
                        }
                        emitter.a(user);
                    }
                    emitter.c();
                } catch (JSONException | IOException exception) {
                    if (!emitter.b() && !cancelableCall.isCancelled()) {
                        emitter.a(exception);
                    }
                }
            }
        })
                .a(new io.reactivex.c.a_2() {
                    @Override
                    public void a() {
                        cancelableCall.cancel();
                    }
                })
                .b(io.reactivex.f.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }

    private static w<List<FacebookUser>> fetchMyFriends(final Context context, final OkHttpClient httpClient) {
        final CancelableCall cancelableCall = new CancelableCall(null);
        return q.a(new s<FacebookUser>() {
            @Override
            public void a(r<FacebookUser> emitter) {
                if (emitter.b()) return;
                if (!NetworkUtils.isConnected(context)) {
                    emitter.a(new IOException("Not connected."));
                    return;
                }
                try {
                    HttpUrl.Builder urlBuilder = HttpUrl
                            .parse("https://graph.facebook.com/v3.0/me/friends")
                            .newBuilder()
                            .addQueryParameter("access_token", com.facebook.a_2.a().d())
                            .addQueryParameter("limit", "500");
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();

                    // Keep the call so disposal can cancel it
                    cancelableCall.call = httpClient.newCall(request);
                    Response response = cancelableCall.call.execute();
                    a_2.a("getMyFriends");
                    if (!response.isSuccessful() || response.body() == null) {
                        emitter.a(new IOException(response.message()));
                        return;
                    }

                    JSONObject json = new JSONObject(response.body().string());
                    String error = json.optString("error", null);
                    if (!TextUtils.isEmpty(error)) {
                        emitter.a(new IOException(error));
                        return;
                    }

                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        FacebookUser user = FacebookUser.fromJson(data.getJSONObject(i));
                        // Everyone in this list is a friend of the signed-in user, so the flag is
                        // forced on before saving.
                        user.isFriend = true;
                        FacebookUser oldUser = database.userDao().getUser(user.id);
                        if (oldUser != null && !TextUtils.isEmpty(oldUser.pictureUrl)) {
                            user.pictureUrl = oldUser.pictureUrl;
                        }
                        user.lastUpdated = System.currentTimeMillis();
                        // Update returns the count of rows changed; zero means the id is new and
                        // must be inserted.
                        if (database.userDao().update(user) == 0) {
                            database.userDao().insert(user);
                        }
                        emitter.a(user);
                    }
                    emitter.c();
                } catch (JSONException | IOException exception) {
                    if (!emitter.b() && !cancelableCall.isCancelled()) {
                        emitter.a(exception);
                    }
                }
            }
        })
                .e()
                .a(new io.reactivex.c.a_2() {
                    @Override
                    public void a() {
                        cancelableCall.cancel();
                    }
                })
                .b(io.reactivex.f.a_2.a())
                .a(io.reactivex.a.b.a_2.a());
    }

    private static w<String> fetchUserPhoto(final Context context, final OkHttpClient httpClient, final FacebookUser user) {
        final CancelableCall cancelableCall = new CancelableCall(null);
        return w.a(new z<String>() {
            @Override
            public void a(x<String> emitter) {
                if (emitter.b()) return;

                // A stored URL younger than a day is reused without a request.
                if (!TextUtils.isEmpty(user.pictureUrl) && !user.isStale()) {
                    emitter.a(user.pictureUrl);
                    return;
                }

                if (!NetworkUtils.isConnected(context)) {
                    emitter.a(new IOException("Not connected."));
                    return;
                }

                try {
                    int size = context.getResources().getDimensionPixelOffset(R.dimen.icon_dimen);
                    String photoUrl = buildPhotoUrl(user.id, size);
                    HttpUrl.Builder urlBuilder = HttpUrl
                            .parse("https://graph.facebook.com/v3.0/" + photoUrl)
                            .newBuilder()
                            .addQueryParameter("access_token", com.facebook.a_2.a().d());
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();

                    // Keep the call so disposal can cancel it
                    cancelableCall.call = httpClient.newCall(request);
                    Response response = cancelableCall.call.execute();
                    a_2.a("getUserPhoto %s", user.id);
                    if (!response.isSuccessful() || response.body() == null) {
                        emitter.a(new IOException(response.message()));
                        return;
                    }

                    JSONObject json = new JSONObject(response.body().string());
                    String error = json.optString("error", null);
                    if (!TextUtils.isEmpty(error)) {
                        emitter.a(new IOException(error));
                        return;
                    }

                    JSONObject data = json.getJSONObject("data");
                    emitter.a(data.optString("url"));
                } catch (JSONException | IOException exception) {
                    if (!emitter.b() && !cancelableCall.isCancelled()) {
                        emitter.a(exception);
                    }
                }
            }
        }).b("")
                .a(new io.reactivex.c.a_2() {
                    @Override
                    public void a() {
                        cancelableCall.cancel();
                    }
                });
    }

    /**
     * Holds the network call created inside a subscription so the dispose action can reach it;
     * until the call is set, cancel does nothing.
     */
    private static class CancelableCall {
        Call call;

        CancelableCall(Call call) {
            if (call != null) {
                a_2.a("attaching " + call.toString());
                this.call = call;
            }
        }

        void cancel() {
            if (call != null) {
                a_2.a("detaching " + call.toString());
                call.cancel();
            }
        }

        boolean isCancelled() {
            return call != null && call.isCanceled();
        }
    }
}
