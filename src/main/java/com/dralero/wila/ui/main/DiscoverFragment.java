package com.dralero.wila.ui.main;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.FriendsAdapter;
import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.analytics.Tracker;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.GeoPoint;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.model.FirebaseSearchService;
import com.dralero.wila.model.SearchService;
import com.dralero.wila.model.SearchService.ListResult;
import com.dralero.wila.ui.PlaceSearchFragment;
import com.dralero.wila.ui.list.ListActivity;
import com.dralero.wila.util.PlaceUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists (or places) near a place picked in the search box, split into friends' and everyone's,
 * as a list or on the map.
 */
public class DiscoverFragment extends BaseFragment implements PlaceSelectionListener,
        FriendsAdapter.OnItemSelectedListener, GoogleMap.OnInfoWindowClickListener {

    private static final double SEARCH_RADIUS_KM = 25;

    private Tracker tracker;
    private FacebookUserRepository facebookRepository;
    private SearchService searchService;
    private FriendsAdapter adapter;
    private MapView mapView;
    private RecyclerView recyclerView;
    private MenuItem discoverItem;
    private Disposable searchDisposable;
    private com.google.android.gms.location.places.Place searchedPlace;
    private List<ListResult> results = new ArrayList<>();
    private boolean isMapShowing;
    private boolean isSearchingLists = true;

    /**
     * The query, text shared to the app, goes into the place search box.
     */
    public static DiscoverFragment newInstance(String query) {
        Bundle args = new Bundle();
        args.putString("query", query);
        DiscoverFragment fragment = new DiscoverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        tracker = new CrashlyticsTracker();
        facebookRepository = new FacebookUserRepository(getContext());
        searchService = new FirebaseSearchService(getContext(), new FirebaseRepository(facebookRepository));
        adapter = new FriendsAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        mapView = view.findViewById(R.id.map);
        initMapView(mapView, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        PlaceSearchFragment search = (PlaceSearchFragment) getChildFragmentManager().findFragmentById(R.id.search_container);
        if (search == null) {
            search = new PlaceSearchFragment();
            getChildFragmentManager().beginTransaction().add(R.id.search_container, search).commitNow();
            search.setText(getArguments() == null ? null : getArguments().getString("query"));
        }
        search.setOnPlaceSelectedListener(this);
        showMap(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.destroy();
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_discover, menu);
        discoverItem = menu.findItem(R.id.item_discover);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_discover:
                showMap(!isMapShowing);
                tracker.toggleDiscoverView(isMapShowing);
                discoverItem.setIcon(isMapShowing ? R.drawable.ic_format_list_bulleted : R.drawable.ic_map);
                return true;
            case R.id.item_search_target:
                isSearchingLists = !isSearchingLists;
                item.setTitle(isSearchingLists ? R.string.search_places : R.string.search_lists);
                tracker.toggleDiscoverSearch(isSearchingLists);
                adapter.setShowLists(isSearchingLists);
                search();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        map.setOnInfoWindowClickListener(this);
        refreshMarkers();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignore
    }

    /**
     * A null place comes from a cleared search box and clears the results.
     */
    @Override
    public void onPlaceSelected(com.google.android.gms.location.places.Place place) {
        searchedPlace = place;
        if (place == null) {
            results.clear();
            adapter.clear();
            refreshMarkers();
        } else {
            tracker.search(place, isMapShowing, isSearchingLists);
            search();
        }
    }

    @Override
    public void onError(Status status) {
        MeanderApplication.logError(status.getStatusMessage(), new RuntimeException(status.getStatusMessage()));
    }

    @Override
    public void onListSelected(MeanderList list) {
        tracker.viewList(list, Tracker.ViewOrigin.DISCOVER, isMapShowing);
        startActivity(ListActivity.createIntent(getContext(), list.getKey()));
    }

    @Override
    public void onPlaceSelected(MeanderList list, Place place) {
        tracker.viewPlace(place, Tracker.ViewOrigin.DISCOVER, isMapShowing);
        startActivity(ListActivity.createIntent(getContext(), list.getKey(), place.getKey()));
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        ListResult result = (ListResult) marker.getTag();
        if (result instanceof SearchService.PlaceResult) {
            onPlaceSelected(result.list, ((SearchService.PlaceResult) result).place);
        } else {
            onListSelected(result.list);
        }
    }

    /**
     * Searches around the picked place, then splits the results by whether their owner is one of
     * the user's Facebook friends.
     */
    private void search() {
        if (searchedPlace == null) {
            return;
        }
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        GeoPoint center = new GeoPoint(searchedPlace.getLatLng().latitude, searchedPlace.getLatLng().longitude);
        Observable<ListResult> found = isSearchingLists
                ? searchService.searchListsNear(center, SEARCH_RADIUS_KM)
                : searchService.searchPlacesNear(center, SEARCH_RADIUS_KM).cast(ListResult.class);
        final String location = searchedPlace.getName().toString();
        searchDisposable = Single.zip(facebookRepository.observePlaces().toList(), found.toList(),
                new BiFunction<List<FacebookUser>, List<ListResult>, Pair<List<ListResult>, List<ListResult>>>() {
                    @Override
                    public Pair<List<ListResult>, List<ListResult>> apply(List<FacebookUser> friends, List<ListResult> found) {
                        Set<String> friendIds = new HashSet<>();
                        for (FacebookUser friend : friends) {
                            friendIds.add(friend.id);
                        }
                        Pair<List<ListResult>, List<ListResult>> split =
                                new Pair<List<ListResult>, List<ListResult>>(new ArrayList<ListResult>(), new ArrayList<ListResult>());
                        for (ListResult result : found) {
                            (friendIds.contains(result.metadata.id) ? split.first : split.second).add(result);
                        }
                        return split;
                    }
                })
                .subscribe(new Consumer<Pair<List<ListResult>, List<ListResult>>>() {
                    @Override
                    public void accept(Pair<List<ListResult>, List<ListResult>> split) {
                        adapter.setData(getContext(), split.first, split.second, location);
                        results = new ArrayList<>(split.first);
                        results.addAll(split.second);
                        refreshMarkers();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        MeanderApplication.logException(e);
                    }
                });
    }

    private void showMap(boolean show) {
        isMapShowing = show;
        mapView.setVisibility(show ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void refreshMarkers() {
        GoogleMap map = getMap();
        if (map == null) {
            return;
        }
        map.clear();
        for (ListResult result : results) {
            GeoPoint location = result instanceof SearchService.PlaceResult
                    ? ((SearchService.PlaceResult) result).place.getLocation() : result.list.getLocation();
            String title = result instanceof SearchService.PlaceResult
                    ? ((SearchService.PlaceResult) result).place.getName() : result.list.getTitle();
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLat(), location.getLon()))
                    .title(title)
                    .icon(PlaceUtils.createMarkerIcon(getContext(), R.drawable.ic_wila_pin)))
                    .setTag(result);
        }
        if (searchedPlace != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(searchedPlace.getLatLng(), 11));
        }
    }
}
