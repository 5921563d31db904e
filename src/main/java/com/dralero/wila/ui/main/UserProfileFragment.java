/*
 * Shows one user's lists either as a scrollable list or as pins on a map, switched from a toolbar
 * item, with a header of mutual friends when the profile is not the signed-in user's. The
 * arguments carry the name and id; onCreateView reads them and restores the list/map choice.
 * onResume subscribes to that user's lists and, when the header shows, to the mutual friends;
 * onPause disposes both. Each lists emission passes through setLists to updateViews, which
 * refreshes the adapter, the markers and the visibility, and schedules a one-time camera fit. The
 * map may become ready before or after the lists, so onMapReady and updateViews both redraw
 * markers from the shared lists field.
 */
package com.dralero.wila.ui.main;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.MutualFriendAdapter;
import com.dralero.wila.adapter.UserListsAdapter;
import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.analytics.Tracker;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.util.PlaceUtils;
import com.dralero.wila.ui.list.ListActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;

import java.util.List;

/**
 * The fragment is itself the Observer of the lists stream, so onSubscribe, onNext, onError and
 * onComplete below belong to that subscription; mutual friends use the separate friendsObserver.
 */
public class UserProfileFragment extends BaseFragment implements
        UserListsAdapter.FriendSelectListener,
        MutualFriendAdapter.OnUserSelectedListener,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, Observer<List<MeanderList>> {

    private static final String ARG_USER_NAME = "user_name";
    private static final String ARG_USER_ID = "user_id";

    /**
     * Keeps the list/map choice across recreation; it is read back in onCreateView(LayoutInflater,
     * ...) before showMap or showList runs.
     */
    private static final String KEY_MAP_STATE = "UserListsFragment.is_map_showing";

    private UserListsAdapter adapter;
    private RecyclerView listView;
    private MapView mapView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Tracker analytics;

    private String userId;
    private String userName;
    private Repository repository;
    private PlaceDataSource facebookUserRepository;
    /**
     * Latest emission from observeLists; it stays null until the first onNext, and refreshMarkers,
     * fitMapToMarkers and updateViews all accept null.
     */
    private List<MeanderList> lists;
    private MenuItem discoverItem;
    /**
     * Set only by showMap and showList; it is saved in onSaveInstanceState and read by
     * updateViews, updateMenuIcon, analytics and onListClicked.
     */
    private boolean mapShowing = false;
    /**
     * Built on the first addMarker call and reused for every later marker.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor pinIcon;

    private io.reactivex.disposables.Disposable friendsDisposable;
    private io.reactivex.disposables.Disposable listsDisposable;
    /**
     * The layout listener still waiting from the last updateViews call, kept so the next call can
     * unregister it before adding its own.
     */
    private ViewTreeObserver.OnGlobalLayoutListener fitListener;

    /**
     * The id must be non-null, because onCreateView and isOwnList call equals on it.
     */
    public static Bundle createArgs(String userName, String userId) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, userName);
        args.putString(ARG_USER_ID, userId);

        return args;
    }

    public static com.dralero.wila.ui.main.UserProfileFragment newInstance(String userName, String userId) {
        com.dralero.wila.ui.main.UserProfileFragment f = new com.dralero.wila.ui.main.UserProfileFragment();
        f.setArguments(createArgs(userName, userId));

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        analytics = new CrashlyticsTracker();
        // Two separate FacebookUserRepository instances are made: one inside the
        // FirebaseRepository and one used directly as the source of mutual friends.
        repository = new FirebaseRepository(new FacebookUserRepository(getContext()));
        facebookUserRepository = new FacebookUserRepository(getContext());
        // The adapter is built once here, so it outlives view recreation; onCreateView only
        // attaches it to the new RecyclerView. The fragment serves as both of its listeners.
        adapter = new UserListsAdapter(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_lists, container, false);

        mapView = (MapView) view.findViewById(R.id.map_view);
        initMapView(mapView, savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance or given createArgs.
        userName = getArguments().getString(ARG_USER_NAME);
        userId = getArguments().getString(ARG_USER_ID);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The header shows only on another user's profile, and onResume() loads mutual friends only
        // when it is visible.
        adapter.setHeaderVisible(!userId.equals(repository.getUid()));
        listView = (RecyclerView) view.findViewById(R.id.recycler_view);
        listView.setAdapter(adapter);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setText(isOwnList() ? R.string.empty_owner_lists_text : R.string.empty_lists_text);

        // Without saved state, mapShowing keeps its field value, which is false for a new
        // fragment, so it opens on the list.
        if (savedInstanceState != null) {
            mapShowing = savedInstanceState.getBoolean(KEY_MAP_STATE);
        }

        // showMap and showList only set the flag and the visibility; updateViews applies the same
        // choice again once lists arrive.
        if (mapShowing) {
            showMap();
        } else {
            showList();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The back button and toolbar are shown only when the host is MainActivity; other hosts
        // are left as they are.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBackButton(true);
            ((MainActivity) getActivity()).showToolbar(true);
        }
        // show the user's name as the activity title
        if (getActivity() != null && userName != null) {
            getActivity().setTitle(userName);
        }

        // The subscription handle arrives in onSubscribe(Disposable) as listsDisposable and is
        // disposed in onPause().
        repository.observeLists(userId).subscribe(this);

        // The header flag was set in onCreateView, so this runs only on another user's profile.
        // toSortedList waits until the friends stream completes and delivers all friends at once
        // in FacebookUser's natural order. doOnError logs without consuming the error, so it still
        // reaches friendsObserver.onError and is logged a second time there.
        if (adapter.hasHeader()) {
            loadMutualFriends(repository, facebookUserRepository, userId)
                    .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable error) {
                            timber.log.Timber.e(error);
                            MeanderApplication.logException(error);
                        }
                    })
                    .toSortedList().subscribe(friendsObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null checks cover onPause() running before any subscription.
        if (listsDisposable != null) listsDisposable.dispose();
        if (friendsDisposable != null) friendsDisposable.dispose();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that onCreateView can reopen the same view after recreation.
        outState.putBoolean(KEY_MAP_STATE, mapShowing);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_user_lists, menu);

        // Kept so updateMenuIcon can change its icon; updateMenuIcon assumes this has already run.
        discoverItem = menu.findItem(R.id.item_discover);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateMenuIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toggles the view: with the map showing, a tap shows the list and mapShowing becomes
        // false. Analytics and the icon then reflect the new state, not the old one.
        if (id == R.id.item_discover) {
            if (mapShowing) {
                showList();
            } else {
                showMap();
            }

            analytics.toggleUserListsView(mapShowing);
            updateMenuIcon();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If the map is ready after the lists, this draws their markers. Fitting happens here only
     * when the view already has a height; otherwise the layout listener from updateViews does it.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        super.onMapReady(googleMap);

        googleMap.setOnInfoWindowClickListener(this);

        refreshMarkers();

        if (mapView.getHeight() > 0) {
            fitMapToMarkers();
        }
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        // Only markers made by addMarker carry a MeanderList tag; any other marker is ignored.
        if (marker.getTag() instanceof MeanderList) {
            onListClicked((MeanderList) marker.getTag());
        }
    }

    @Override
    public void onListClicked(MeanderList list) {
        // The origin is MY_LISTS on the signed-in user's own profile and FRIENDS otherwise, and
        // the event also records whether the map was showing.
        analytics.viewList(list,
                isOwnList() ? Tracker.ViewOrigin.MY_LISTS : Tracker.ViewOrigin.FRIENDS,
                mapShowing);

        Intent intent = ListActivity.createIntent(getContext(), list.getKey());
        // Started through the activity rather than the fragment, so the REQUEST_CODE_LIST result
        // goes to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_LIST);
    }

    @Override
    public void onUserSelected(FacebookUser user) {
        // user.summary carries the id set in loadMutualFriends and becomes the new fragment's
        // userId. Other host activities ignore the selection.
        if (getActivity() instanceof SimpleFragmentActivity) {
            ((SimpleFragmentActivity) getActivity()).showFragment(newInstance(user.name, user.summary));
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Do nothing
    }

    public void onLocationDisabled() {
        // do nothing
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {
        this.listsDisposable = d;
    }

    @Override
    public void onNext(List<MeanderList> lists) {
        setLists(lists);
    }

    /**
     * A null list is accepted, and updateViews treats it the same as an empty one.
     */
    public void setLists(List<MeanderList> lists) {
        this.lists = lists;
        updateViews();
    }

    /**
     * Errors are only logged. updateViews is not called, so the progress bar stays visible if no
     * list ever arrived.
     */
    @Override
    public void onError(Throwable error) {
        timber.log.Timber.e(error);
        MeanderApplication.logException(error);
    }

    @Override
    public void onComplete() {
        // Ignore
    }

    private boolean isOwnList() {
        // Compares the profile id with the signed-in id from the repository, and throws if userId
        // is null.
        return userId.equals(repository.getUid());
    }

    private void fitMapToMarkers() {
        // Nothing is fitted while there are no lists or before the map is ready.
        if (lists != null && lists.size() > 0 && getMap() != null) {
            // Only fit bounds if the camera is still centered at (0, 0).
            CameraPosition currentPosition = getMap().getCameraPosition();
            // Once the camera has left (0, 0), later emissions do not move it again, so a view the
            // user has already panned keeps its position.
            if (currentPosition.target.latitude == 0 && currentPosition.target.longitude == 0) {
                LatLngBounds.Builder builder = LatLngBounds.builder();

                // Each list adds one point to the bounds. With a single list, the bounds shrink to
                // that one point.
                for (MeanderList list : lists) {
                    builder.include(new LatLng(list.getLocation().getLat(), list.getLocation().getLon()));
                }

                // The padding is eight default margins in pixels; for example, a margin that
                // resolves to 16 px gives 128 px on each side.
                int padding = getResources().getDimensionPixelOffset(R.dimen.default_margin) * 8;
                // newLatLngBounds with padding needs the map to have been laid out, which is why
                // callers check the height first.
                getMap().moveCamera(
                        com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                                builder.build(), padding));
            }
        }
    }

    private void updateViews() {
        // The first result, even an empty one, ends the loading state.
        progressBar.setVisibility(View.GONE);
        adapter.setItems(lists);
        refreshMarkers();

        // With no lists on the list view, the empty text replaces the list. On the map view
        // nothing changes here, so the map shows with no pins.
        if (lists == null || lists.size() == 0) {
            if (!mapShowing) {
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            emptyText.setVisibility(View.GONE);
            // Applies mapShowing to both views again, since an earlier empty result may have
            // hidden the list.
            mapView.setVisibility(mapShowing ? View.VISIBLE : View.GONE);
            listView.setVisibility(mapShowing ? View.GONE : View.VISIBLE);

            // Fit bounds once the map has been laid out so that the map size is known.
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(fitListener);
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(fitListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener stays registered until the map has a height, and is
                            // removed before fitting so it fits only once. Each call to
                            // updateViews replaces the one still waiting.
                            if (mapView.getHeight() == 0) {
                                return;
                            } else {
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            fitMapToMarkers();
                        }
                    });
        }
    }

    private void updateMenuIcon() {
        // The icon shows the view a tap will switch to: the bulleted list while the map is
        // visible, the map while the list is visible.
        discoverItem.setIcon(mapShowing ? R.drawable.ic_format_list_bulleted : R.drawable.ic_map);
    }

    /**
     * Only the flag and the visibility change here; the menu icon is updated by the caller in
     * onOptionsItemSelected.
     */
    private void showMap() {
        mapShowing = true;
        listView.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
    }

    private void showList() {
        mapShowing = false;
        mapView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void addMarker(MeanderList list) {
        // Created lazily because it needs a Context.
        if (pinIcon == null) {
            pinIcon = PlaceUtils.createMarkerIcon(getContext(), R.drawable.ic_wila_pin);
        }

        // The list is set as the marker tag so that onInfoWindowClick can open it. Its description
        // becomes the info window snippet.
        getMap().addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                        .position(new LatLng(
                                list.getLocation().getLat(),
                                list.getLocation().getLon()))
                        .title(list.getTitle())
                        .snippet(list.getDescription())
                        .icon(pinIcon))
                .setTag(list);
    }

    private void refreshMarkers() {
        if (getMap() == null) return;

        // clear() removes every marker before the redraw, so repeated emissions do not stack
        // duplicate pins.
        getMap().clear();

        if (lists != null) {
            for (MeanderList list : lists) {
                addMarker(list);
            }
        }
    }

    /**
     * Receives the mutual friends; they fill the adapter header, and the handle is stored
     * in friendsDisposable.
     */
    private SingleObserver<List<FacebookUser>> friendsObserver = new SingleObserver<List<FacebookUser>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            UserProfileFragment.this.friendsDisposable = d;
        }

        @Override
        public void onSuccess(List<FacebookUser> friends) {
            adapter.setFriends(friends);
        }

        // On failure setFriends is not called; the error is only logged.
        @Override
        public void onError(Throwable error) {
            timber.log.Timber.e(error);
            MeanderApplication.logException(error);
        }
    };

    // Loads the users for the given id and stores each user's id from getUidByFacebookId in
    // summary.
    private static Observable<FacebookUser> loadMutualFriends(final Repository repo,
                                                 final PlaceDataSource dataSource,
                                                 final String userId) {
        // getFacebookId gives the Facebook id for observeMutualFriends. Each emitted user is then
        // paired with the result of getUidByFacebookId(user.id).
        return repo.getFacebookId(userId)
                .flatMapObservable(new io.reactivex.functions.Function<String, Observable<FacebookUser>>() {
                    @Override
                    public Observable<FacebookUser> apply(String facebookId) {
                        // The mutual friends are requested only after the Facebook id resolves; an
                        // error from getFacebookId ends the stream before any friend is emitted.
                        return dataSource.observeMutualFriends(facebookId)
                                .flatMapMaybe(new io.reactivex.functions.Function<FacebookUser, MaybeSource<FacebookUser>>() {
                                    @Override
                                    public MaybeSource<FacebookUser> apply(final FacebookUser user) {
                                        timber.log.Timber.d("got " + user.name + " " + user.id);
                                        // If getUidByFacebookId completes empty, the zip yields
                                        // nothing and flatMapMaybe drops that friend, so only
                                        // friends with a matching uid reach the header.
                                        return repo.getUidByFacebookId(user.id)
                                                .zipWith(Maybe.just(user),
                                                        new io.reactivex.functions.BiFunction<String, FacebookUser, FacebookUser>() {
                                                            @Override
                                                            public FacebookUser apply(
                                                                    String uid,
                                                                    FacebookUser user) {
                                                                // The emitted user object itself is changed; summary
                                                                // now holds the getUidByFacebookId value, which
                                                                // onUserSelected passes on as a user id.
                                                                user.summary = uid;
                                                                return user;
                                                            }
                                                        });
                                    }
                                });
                    }
                });
    }
}
