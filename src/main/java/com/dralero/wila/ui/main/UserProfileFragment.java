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
import com.dralero.wila.adapter.FriendsAdapter2;
import com.dralero.wila.adapter.MutualFriendAdapter;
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

import io.reactivex.l;
import io.reactivex.p;
import io.reactivex.q;
import io.reactivex.u;
import io.reactivex.y;

import java.util.List;

/**
 * Shows one user's lists as either a scrollable list or map markers, switched by the discover menu
 * item. The fragment is itself the observer for the lists stream.
 */
public class UserProfileFragment extends BaseMapFragment implements
        FriendsAdapter2.FriendSelectListener,
        MutualFriendAdapter.OnUserSelectedListener,
        com.google.android.gms.maps.c_2.b_2, u<List<MeanderList>> {

    private static final String ARG_USER_NAME = "user_name";
    private static final String ARG_USER_ID = "user_id";

    /**
     * Keeps the list/map choice across recreation; it is read back in a(LayoutInflater, ...)
     * before showMap or showList runs.
     */
    private static final String KEY_MAP_STATE = "UserListsFragment.is_map_showing";

    private FriendsAdapter2 adapter;
    private RecyclerView listView;
    private MapView mapView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Tracker analytics;

    private String userId;
    private String userName;
    private Repository userRepository;
    private PlaceDataSource listRepository;
    private List<MeanderList> lists;
    private MenuItem discoverItem;
    private boolean mapShowing = false;
    private com.google.android.gms.maps.model.a_2 pinIcon;

    private io.reactivex.b.c_2 mapDisposable;
    private io.reactivex.b.c_2 listsDisposable;

    /**
     * Both values are read back when the view is created; userId must not be null because equals
     * is called on it there and in isOwnList.
     */
    public static Bundle createArgs(String userName, String userId) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, userName);
        args.putString(ARG_USER_ID, userId);

        return args;
    }

    public static com.dralero.wila.ui.main.UserProfileFragment newInstance(String userName, String userId) {
        com.dralero.wila.ui.main.UserProfileFragment f = new com.dralero.wila.ui.main.UserProfileFragment();
        f.g(createArgs(userName, userId));

        return f;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        f(true);

        analytics = new CrashlyticsTracker();
        userRepository = new FirebaseRepository(new FacebookUserRepository(n()));
        listRepository = new FacebookUserRepository(n());
        adapter = new FriendsAdapter2(this, this);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_lists, container, false);

        mapView = (MapView) view.findViewById(R.id.map_view);
        initMapView(mapView, savedInstanceState);

        userName = l().getString(ARG_USER_NAME);
        userId = l().getString(ARG_USER_ID);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The header shows only on another user's profile, and B() loads mutual friends only when
        // it is visible.
        adapter.setHeaderVisible(!userId.equals(userRepository.getUid()));
        listView = (RecyclerView) view.findViewById(R.id.recycler_view);
        listView.setAdapter(adapter);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setText(isOwnList() ? R.string.empty_owner_lists_text : R.string.empty_lists_text);

        // The saved mode must be restored before the branch below, or a map view would come back
        // as a list.
        if (savedInstanceState != null) {
            mapShowing = savedInstanceState.getBoolean(KEY_MAP_STATE);
        }

        if (mapShowing) {
            showMap();
        } else {
            showList();
        }

        return view;
    }

    @Override
    public void B() {
        super.B();

        if (p() instanceof MainActivity) {
            ((MainActivity) p()).showBackButton(true);
            ((MainActivity) p()).showToolbar(true);
        }
        // show the user's name as the activity title
        if (p() != null && userName != null) {
            p().setTitle(userName);
        }

        // The subscription handle arrives in a(io.reactivex.b.c_2) as listsDisposable and is
        // disposed in C().
        userRepository.observeLists(userId).a(this);

        // Own profile: no header, so friends are never loaded.
        if (adapter.hasHeader()) {
            loadUserLists(userRepository, listRepository, userId)
                    .a(new io.reactivex.c.d<Throwable>() {
                        @Override
                        public void a(Throwable error) {
                            b.a.a_2.a(error);
                            MeanderApplication.reportError(error);
                        }
                    })
                    .f().a(listsObserver);
        }
    }

    @Override
    public void C() {
        super.C();

        // Null checks cover C() running before any subscription. The friends subscription's handle
        // is held in mapDisposable.
        if (listsDisposable != null) listsDisposable.a();
        if (mapDisposable != null) mapDisposable.a();
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);

        outState.putBoolean(KEY_MAP_STATE, mapShowing);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        inflater.inflate(R.menu.toolbar_user_lists, menu);

        // updateMenuIcon dereferences discoverItem, so it must run only after this has inflated
        // the menu.
        discoverItem = menu.findItem(R.id.item_discover);
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);

        updateMenuIcon();
    }

    @Override
    public boolean a(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_discover) {
            if (mapShowing) {
                showList();
            } else {
                showMap();
            }

            // showMap and showList update mapShowing first, so this logs the new mode.
            analytics.toggleUserListsView(mapShowing);
            updateMenuIcon();

            return true;
        }

        return super.a(item);
    }

    @Override
    public void a(com.google.android.gms.maps.c_2 googleMap) {
        super.a(googleMap);

        googleMap.a(this);

        refreshMarkers();

        // Before layout the height is 0 and bounds cannot be fitted; the layout listener added in
        // updateViews covers that case.
        if (mapView.getHeight() > 0) {
            fitMapToMarkers();
        }
    }

    @Override
    public void a(com.google.android.gms.maps.model.c_2 marker) {
        // addMarker tags each marker with its MeanderList; markers with any other tag are ignored.
        if (marker.b() instanceof MeanderList) {
            onItemClicked((MeanderList) marker.b());
        }
    }

    @Override
    public void onItemClicked(MeanderList list) {
        analytics.viewList(list,
                isOwnList() ? Tracker.ViewOrigin.MY_LISTS : Tracker.ViewOrigin.FRIENDS,
                mapShowing);

        Intent intent = ListActivity.createIntent(n(), list.getKey());
        // Started from the activity, so the result with request code 100 goes to the activity's
        // onActivityResult, not this fragment's.
        p().startActivityForResult(intent, 100);
    }

    @Override
    public void onUserSelected(FacebookUser user) {
        // user.summary carries the id set in loadUserLists and becomes the new fragment's userId.
        // Other host activities ignore the selection.
        if (p() instanceof SimpleFragmentActivity) {
            ((SimpleFragmentActivity) p()).showFragment(newInstance(user.name, user.summary));
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Do nothing
    }

    @Override
    public void onLocationDisabled() {
        // do nothing
    }

    @Override
    public void a(io.reactivex.b.c_2 d) {
        this.listsDisposable = d;
    }

    @Override
    public void a_(List<MeanderList> lists) {
        setLists(lists);
    }

    public void setLists(List<MeanderList> lists) {
        this.lists = lists;
        updateViews();
    }

    @Override
    public void a(Throwable error) {
        b.a.a_2.a(error);
        MeanderApplication.reportError(error);
    }

    private boolean isOwnList() {
        return userId.equals(userRepository.getUid());
    }

    /**
     * Does nothing without lists or a map. Fits only while the camera is still at (0, 0), so later
     * calls never undo a user's pan or zoom.
     */
    private void fitMapToMarkers() {
        if (lists != null && lists.size() > 0 && getMap() != null) {
            // Only fit bounds if the camera is still centered at (0, 0).
            CameraPosition currentPosition = getMap().a();
            if (currentPosition.a.a == 0 && currentPosition.a.b == 0) {
                LatLngBounds.a_2 builder = LatLngBounds.a();

                for (MeanderList list : lists) {
                    // Every list must have a non-null location.
                    builder.a(new LatLng(list.getLocation().getLat(), list.getLocation().getLon()));
                }

                // A 16 px default_margin gives 128 px of padding around the bounds.
                int padding = q().getDimensionPixelOffset(R.dimen.default_margin) * 8;
                getMap().a(
                        com.google.android.gms.maps.b_2.a(
                                builder.a(), padding));
            }
        }
    }

    /**
     * The progress bar hides in both cases. With no lists and the map showing, the map stays
     * visible with no markers.
     */
    private void updateViews() {
        progressBar.setVisibility(View.GONE);

        if (lists == null || lists.size() == 0) {
            if (!mapShowing) {
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.setItems(lists);
            refreshMarkers();

            emptyText.setVisibility(View.GONE);
            mapView.setVisibility(mapShowing ? View.VISIBLE : View.GONE);
            listView.setVisibility(mapShowing ? View.GONE : View.VISIBLE);

            // Fit bounds once the map has been laid out so that the map size is known.
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener stays registered until the map has a height, and is
                            // removed before fitting so it fits only once. Each call to
                            // updateViews adds a new listener.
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
        // The icon shows the mode a tap switches to, not the current one.
        discoverItem.setIcon(mapShowing ? R.drawable.ic_format_list_bulleted : R.drawable.ic_map);
    }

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
        // The icon is built once and reused for every marker.
        if (pinIcon == null) {
            pinIcon = PlaceUtils.createMarkerIcon(n(), R.drawable.ic_wila_pin);
        }

        getMap().a(new com.google.android.gms.maps.model.d()
                        .a(new LatLng(
                                list.getLocation().getLat(),
                                list.getLocation().getLon()))
                        .a(list.getTitle())
                        .b(list.getDescription())
                        .a(pinIcon))
                .a(list);
    }

    private void refreshMarkers() {
        if (getMap() == null) return;

        // Runs before every list is added again, so each call rebuilds the markers from lists.
        getMap().b();

        if (lists != null) {
            for (MeanderList list : lists) {
                addMarker(list);
            }
        }
    }

    /**
     * Receives friends rather than lists; they fill the adapter header, and the handle is stored
     * in mapDisposable.
     */
    private y<List<FacebookUser>> listsObserver = new y<List<FacebookUser>>() {
        @Override
        public void a(io.reactivex.b.c_2 d) {
            UserProfileFragment.this.mapDisposable = d;
        }

        @Override
        public void c_(List<FacebookUser> friends) {
            adapter.setFriends(friends);
        }

        @Override
        public void a(Throwable error) {
            b.a.a_2.a(error);
            MeanderApplication.reportError(error);
        }
    };

    // Loads the users for the given id and stores each user's id from getFacebookUid in summary.
    private static q<FacebookUser> loadUserLists(final Repository repo,
                                                 final PlaceDataSource dataSource,
                                                 final String fbUid) {
        // findUidByFacebook gives the uid for observePlace. Each emitted user is then paired with
        // the result of getFacebookUid(user.id).
        return repo.findUidByFacebook(fbUid)
                .a(new io.reactivex.c.e<String, q<FacebookUser>>() {
                    @Override
                    public q<FacebookUser> a(String uid) {
                        return dataSource.observePlace(uid)
                                .b(new io.reactivex.c.e<FacebookUser, p<FacebookUser>>() {
                                    @Override
                                    public p<FacebookUser> a(final FacebookUser user) {
                                        b.a.a_2.a("got " + user.name + " " + user.id);
                                        return repo.getFacebookUid(user.id)
                                                .a(l.a(user),
                                                        new io.reactivex.c.b_2<String, FacebookUser, FacebookUser>() {
                                                            @Override
                                                            public FacebookUser a(
                                                                    String getsId,
                                                                    FacebookUser user) {
                                                                // The emitted user object itself is changed; summary
                                                                // now holds the getFacebookUid value, which
                                                                // onUserSelected passes on as a user id.
                                                                user.summary = getsId;
                                                                return user;
                                                            }
                                                        });
                                    }
                                });
                    }
                });
    }
}
