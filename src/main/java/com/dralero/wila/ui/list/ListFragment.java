/*
 * Shows one list of places in two forms: a RecyclerView with a header row, which can be reordered
 * and selected, and markers on a map. onResume subscribes to three repository streams, for the
 * list with its owner, its places and its favourite flag. Their observers write the shared fields
 * list, items and isFavorite, then refresh the adapter, markers, toolbar and empty state; onPause
 * disposes all three. The adapter is built in onCreate before onCreateView attaches it, and
 * isMapShowing survives recreation through the saved state. A selection opens an action mode whose
 * add-to-list item copies the selected places into a picked or newly created list.
 */
package com.dralero.wila.ui.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.ListsWithHeaderAdapter;
import com.dralero.wila.adapter.selection.SelectionActionCallback;
import com.dralero.wila.adapter.selection.SelectionController;
import com.dralero.wila.adapter.touch.DragStarter;
import com.dralero.wila.adapter.touch.ItemTouchCallback;
import com.dralero.wila.adapter.touch.OnItemMoveListener;
import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.analytics.Tracker;
import com.dralero.wila.data.BranchLinks;
import com.dralero.wila.data.FirebaseFavoriteRepository;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.SettingsStore;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.ui.main.BaseFragment;
import com.dralero.wila.ui.main.SimpleFragmentActivity;
import com.dralero.wila.ui.main.UserProfileFragment;
import com.dralero.wila.util.PlaceUtils;
import com.dralero.wila.util.ShareUtils;
import com.dralero.wila.util.image.PicassoHolder;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListFragment extends BaseFragment implements View.OnClickListener,
        OnItemMoveListener, DragStarter, ListsWithHeaderAdapter.HeaderListener,
        AddToListDialogFragment.OnListPickedListener,
        CategoryFilterDialogFragment.OnCategoryFilterListener,
        TextInputDialogFragment.OnTextEnteredListener,
        GoogleMap.OnInfoWindowClickListener {

    /**
     * Passed to PlaceUtils.openPlacePicker and matched in onActivityResult, where a place returned
     * under this code becomes a new list.
     */
    public static final int REQUEST_CODE_PLACE_AUTOCOMPLETE = 300;

    /**
     * Stores the id under "list_id", the key onCreateView reads; a fragment built without this
     * method has no arguments, so getArguments() returns null there.
     */
    public static ListFragment newInstance(String id) {
        Bundle args = new Bundle();
        args.putString("list_id", id);
        ListFragment fragment = new ListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Latest value from favoriteObserver; updateFavoriteState copies it into the menu item, whose
     * checked state toggleFavorite then reads.
     */
    private boolean isFavorite;
    private ListsWithHeaderAdapter adapter;
    /**
     * Set in onSelectionStarted and cleared in onDestroyActionMode; onListPicked finishes it when
     * it is non-null.
     */
    @Nullable private ActionMode actionMode;
    private ItemTouchHelper itemTouchHelper;
    private MenuItem favoriteItem;
    private MenuItem discoverItem;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private TextView ownerText;
    private MapView mapView;

    private Tracker tracker;
    private Repository repository;
    private SettingsStore favoriteStore;

    private Disposable listSubscription;
    private Disposable itemsSubscription;
    private Disposable favoriteSubscription;

    private MeanderList list;
    private FacebookUser owner;
    /**
     * Full place list from the last emission, sorted and not filtered by category, and null until
     * the first emission. Markers, the empty state and the share text read it, while reordering
     * and copying work on adapter.getVisiblePlaces().
     */
    private List<Place> items;
    /**
     * Copy of items taken in deleteList just before the list is deleted, returned by
     * getBackupItems.
     */
    private ArrayList<Place> backupItems;
    private final SelectionController selection = new SelectionController();
    private String listId;
    private BitmapDescriptor pinIcon;
    /**
     * Written to the saved state under "ListFragment.is_map_showing" and read back in
     * onCreateView.
     */
    private boolean isMapShowing = false;

    /**
     * Receives each emission of the place list. onSubscribe keeps the Disposable for onPause, and
     * errors are only logged, so the places already shown stay on screen.
     */
    private Observer<List<Place>> itemsObserver = new Observer<List<Place>>() {

        @Override
        public void onNext(List<Place> items) {
            applyItems(items);
        }

        @Override
        public void onSubscribe(Disposable d) {
            itemsSubscription = d;
        }

        @Override
        public void onError(Throwable e) {
            timber.log.Timber.e(e);
            MeanderApplication.logException(e);
        }

        @Override
        public void onComplete() {
            // Ignore
        }

        // A null emission is ignored. The list is sorted in place by Place's natural order, then
        // passed to the adapter with the current list, which is still null if places arrive before
        // the list itself.
        public void applyItems(List<Place> items) {
            if (items == null) {
                return;
            }
            ListFragment.this.items = items;
            Collections.sort(ListFragment.this.items);
            adapter.setData(list, ListFragment.this.items);
            refreshMarkers();
            updateEmptyState();
        }

    };

    /**
     * Errors are logged and then routed into onComplete, so a stream that fails before delivering
     * any list shows the error toast and closes the activity.
     */
    private Observer<Pair<MeanderList, FacebookUser>> listObserver = new Observer<Pair<MeanderList, FacebookUser>>() {

        @Override
        public void onNext(Pair<MeanderList, FacebookUser> listAndOwner) {
            applyListAndOwner(listAndOwner);
        }

        @Override
        public void onSubscribe(Disposable d) {
            listSubscription = d;
        }

        @Override
        public void onError(Throwable e) {
            timber.log.Timber.e(e);
            MeanderApplication.logException(e);
            onComplete();
        }

        @Override
        public void onComplete() {
            // Only when no list arrived at all is this treated as a failure; getActivity() is
            // checked because the host may already be gone.
            if (list == null && getActivity() != null) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

        // The first list emission also hides the progress set in onResume and may move the camera
        // to the list location.
        public void applyListAndOwner(Pair<MeanderList, FacebookUser> listAndOwner) {
            if (getActivity() instanceof ListFragmentHost) {
                ((ListFragmentHost) getActivity()).setProgressVisible(false);
            }

            // The adapter gets the new list with whatever items are held, which may still be null.
            list = listAndOwner.first;
            adapter.setData(list, items);

            // Needs list to be set first, since moveCameraToList returns early while it is null.
            moveCameraToList();
            // updateToolbar reads list for the ownership check, the title and the place id.
            updateToolbar();
            refreshMarkers();

            owner = listAndOwner.second;
            // The list's uid is stored in owner.summary, and onClick passes it to
            // UserProfileFragment.createArgs. This line requires the emitted owner to be non-null.
            owner.summary = list.getUid();
            ownerText.setText(owner.name);

            if (!TextUtils.isEmpty(owner.pictureUrl)) {
                // The avatar loads asynchronously into avatarTarget, which Picasso holds only
                // weakly; keeping it as a final field keeps it reachable until the load finishes.
                PicassoHolder.getPicasso().load(owner.pictureUrl).into(avatarTarget);
            }
        }

    };

    /**
     * Null values are skipped and errors are only logged, so the menu keeps its last favourite
     * state.
     */
    private Observer<Boolean> favoriteObserver = new Observer<Boolean>() {

        @Override
        public void onNext(Boolean isFavorite) {
            applyFavorite(isFavorite);
        }

        @Override
        public void onSubscribe(Disposable d) {
            favoriteSubscription = d;
        }

        @Override
        public void onError(Throwable e) {
            timber.log.Timber.e(e);
            MeanderApplication.logException(e);
        }

        @Override
        public void onComplete() {
            // Ignore.
        }

        public void applyFavorite(Boolean isFavorite) {
            if (isFavorite != null) {
                ListFragment.this.isFavorite = isFavorite;
                updateFavoriteState();
            }
        }

    };

    /**
     * Wraps the shared selection controller. It inflates action_list, collapses the host's app bar
     * when the mode opens and clears actionMode when the mode ends.
     */
    private SelectionActionCallback actionCallback = new SelectionActionCallback(selection) {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.action_list, menu);

            if (getActivity() instanceof ListFragmentHost) {
                ((ListFragmentHost) getActivity()).collapseAppBar();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_add_to_list:
                    // The add-to-list dialog is built around the current uid; when getUid()
                    // returns null the item does nothing but is still reported as handled.
                    String id = repository.getUid();
                    if (id != null) {
                        AddToListDialogFragment.newInstance(id).show(getChildFragmentManager(), null);
                    }
                    break;
            }
            return true;
        }

    };

    private final Target avatarTarget = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is scaled to a square of avatar_thumb_dimen and drawn as a circle at the
            // start of the owner text; a failed load removes any drawable there.
            int size = ownerText.getResources().getDimensionPixelOffset(R.dimen.avatar_thumb_dimen);
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, size, size, false);
            RoundedBitmapDrawable avatarDrawable =
                    RoundedBitmapDrawableFactory.create(ownerText.getResources(), resized);
            avatarDrawable.setCircular(true);
            ownerText.setCompoundDrawablesRelativeWithIntrinsicBounds(avatarDrawable, null, null, null);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            ownerText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Ignore
        }

    };

    /**
     * Repositories and the adapter are created here, before any view exists, so the observers
     * subscribed in onResume always find an adapter. The adapter receives this fragment twice as a
     * listener, plus the shared selection controller.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new CrashlyticsTracker();

        FacebookUserRepository facebookUserRepository = new FacebookUserRepository(getContext());
        repository = new FirebaseRepository(facebookUserRepository);
        favoriteStore = new FirebaseFavoriteRepository(repository, facebookUserRepository);

        setHasOptionsMenu(true);

        adapter = new ListsWithHeaderAdapter(getContext(), repository, this, this, selection);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_list, container, false);

        mapView = (MapView) root.findViewById(R.id.map);
        initMapView(mapView, savedInstanceState);

        emptyText = (TextView) root.findViewById(R.id.empty_text);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        // This fragment is the callback's listener for moves; startDrag below hands manual drags
        // to the same helper.
        ItemTouchCallback callback = new ItemTouchCallback(this);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        ownerText = (TextView) root.findViewById(R.id.owner_text);
        ownerText.setOnClickListener(this);

        // The list id comes from the arguments set by newInstance; onResume subscribes with it, so
        // it must be read before onResume runs.
        listId = getArguments().getString("list_id");

        // The map-or-list choice is restored from the saved state under the same key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            isMapShowing = savedInstanceState.getBoolean("ListFragment.is_map_showing");
        }

        // showMap and showList both call updateEmptyState, which hides the empty text while list
        // is still null because isOwner is then false.
        if (isMapShowing) {
            showMap();
        } else {
            showList();
        }

        return root;
    }

    /**
     * All three streams are subscribed each time the fragment becomes visible, and onPause disposes
     * them again, so updates arrive only while it is visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Progress stays visible only until the first list emission; on later resumes list is
        // already set, so it is hidden at once.
        if (getActivity() instanceof ListFragmentHost) {
            ((ListFragmentHost) getActivity()).setProgressVisible(list == null);
        }

        updateToolbar();

        // Each resume creates fresh subscriptions, and onSubscribe replaces the stored Disposables
        // with the new ones.
        repository.attachUserToLists(repository.observeList(listId)).subscribe(listObserver);
        repository.observePlaces(listId).subscribe(itemsObserver);
        favoriteStore.observeFavorite(listId).subscribe(favoriteObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null checks cover a pause that happens before any stream has called onSubscribe.
        if (listSubscription != null) {
            listSubscription.dispose();
        }

        if (itemsSubscription != null) {
            itemsSubscription.dispose();
        }

        if (favoriteSubscription != null) {
            favoriteSubscription.dispose();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ListFragment.is_map_showing", isMapShowing);
    }

    /**
     * RESULT_OK turns the chosen place into a new list and copies the selection into it.
     * RESULT_ERROR is logged and shown as a toast, and any other result, such as a cancel, is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PLACE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                createListFromPlace(PlaceAutocomplete.getPlace(getContext(), data));
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(getContext(), data);
                timber.log.Timber.e(status.getStatusMessage());
                MeanderApplication.logError(status.getStatusMessage(),
                        new RuntimeException(status.getStatusMessage()));
                Toast.makeText(getContext(), R.string.error_google, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both items are cached for updateFavoriteState and updateMapToggleIcon; they stay null until
     * this method runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.toolbar_list, menu);
        favoriteItem = menu.findItem(R.id.item_favorite);
        discoverItem = menu.findItem(R.id.item_discover);
    }

    /**
     * Rename and delete are shown only to the list's owner. updateToolbar calls
     * invalidateOptionsMenu, so this runs again once the list arrives.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (isOwner()) {
            menu.findItem(R.id.item_rename).setVisible(true);
            menu.findItem(R.id.item_delete).setVisible(true);
        } else {
            menu.findItem(R.id.item_rename).setVisible(false);
            menu.findItem(R.id.item_delete).setVisible(false);
        }

        updateFavoriteState();
        updateMapToggleIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_favorite:
                toggleFavorite();
                return true;
            case R.id.item_discover:
                if (isMapShowing) {
                    showList();
                } else {
                    showMap();
                }

                // The tracker gets the state after the switch, true when the map is now showing.
                tracker.toggleListView(isMapShowing);
                updateMapToggleIcon();
                return true;
            case R.id.item_share:
                shareList();
                return true;
            case R.id.item_filter:
                // The dialog opens on the adapter's current category, and the choice comes back
                // through onCategorySelected.
                CategoryFilterDialogFragment.newInstance(adapter.getCategory()).show(getChildFragmentManager(), null);
                return true;
            case R.id.item_rename:
                showRenameDialog();
                return true;
            case R.id.item_delete:
                deleteList();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The map may become ready before or after the list arrives; this path and applyListAndOwner
     * both position the camera and draw markers, so whichever happens last does the work.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        super.onMapReady(map);
        moveCameraToList();
        map.setOnInfoWindowClickListener(this);
        refreshMarkers();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only markers whose tag is a Place, as set in addMarker, open a place.
        if (getActivity() instanceof ListFragmentHost && marker.getTag() instanceof Place) {
            Place place = (Place) marker.getTag();
            tracker.viewPlace(place, Tracker.ViewOrigin.LIST, isMapShowing);
            ((ListFragmentHost) getActivity()).showPlace(place.getKey(), true);
        }
    }

    @Override
    public void onPlaceClicked(Place place) {
        if (getActivity() instanceof ListFragmentHost) {
            tracker.viewPlace(place, Tracker.ViewOrigin.LIST, isMapShowing);
            ((ListFragmentHost) getActivity()).showPlace(place.getKey(), true);
        }
    }

    @Override
    public void onSelectionStarted() {
        // The mode is kept in actionMode so onListPicked can end it; the host must be an
        // AppCompatActivity.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
    }

    @Override
    public void onHeaderClicked() {
        // Opens the description editor filled with the current text, and the result returns to
        // onTextEntered tagged "description_dialog". This requires list to be loaded.
        TextInputDialogFragment.newInstance(getString(R.string.description), list.getDescription(), null, true)
                .show(getChildFragmentManager(), "description_dialog");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignore
    }

    @Override
    public void onItemSwipe(int i) {
        // Ignore
    }

    @Override
    public void onTextEntered(String text, String tag) {
        if ("title_dialog".equals(tag)) {
            list.setTitle(text);
            repository.saveList(list);
        } else if ("description_dialog".equals(tag)) {
            list.setDescription(text);
            repository.saveList(list);
            // Position 0 is the header row, which is rebound so it shows the new description.
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.owner_text:
                // Opens the owner's profile with the list's uid, stored in owner.summary; owner is
                // null until the first list emission.
                startActivity(SimpleFragmentActivity.createIntent(getContext(),
                        null,
                        UserProfileFragment.class,
                        UserProfileFragment.createArgs(owner.name, owner.summary)));
                break;
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adapter positions count the header row at 0, so both are shifted down by one to index
        // the visible place list; ItemTouchCallback refuses a drag onto the header row.
        fromPosition--;
        toPosition--;

        // The positions of all visible places are first renumbered 0..n-1, so the stored positions
        // match the indices before the shift. Example: for A,B,C,D, a move from adapter position 2
        // to 4 becomes index 1 (B) to 3 (D). C and D, whose positions fall in (1,3], each drop by
        // one to 1 and 2, and B takes 3, giving A,C,D,B. An upward move instead raises every
        // position in [to, from) by one.
        List<Place> visibleItems = adapter.getVisiblePlaces();
        if (visibleItems == null) {
            return true;
        }

        for (int i = 0; i < visibleItems.size(); i++) {
            Place place = visibleItems.get(i);
            place.setPosition(i);
        }

        Place fromPlace = visibleItems.get(fromPosition);
        Place toPlace = visibleItems.get(toPosition);

        if (fromPlace == null ||
                toPlace == null ||
                fromPosition == toPosition) {
            return true;
        }

        int newPosition = toPlace.getPosition();
        for (int i = 0; i < visibleItems.size(); i++) {
            Place place = visibleItems.get(i);

            if (place == fromPlace) {
                continue;
            }

            if (fromPosition < toPosition &&
                    place.getPosition() <= toPlace.getPosition() &&
                    place.getPosition() > fromPlace.getPosition()) {
                int pos = place.getPosition();
                place.setPosition(--pos);
            } else if (fromPosition > toPosition &&
                    place.getPosition() >= toPlace.getPosition() &&
                    place.getPosition() < fromPlace.getPosition()) {
                int pos = place.getPosition();
                place.setPosition(++pos);
            }
        }
        fromPlace.setPosition(newPosition);
        recyclerView.scrollToPosition(newPosition);

        // The adapter gets the same list object with its position fields changed.
        adapter.setData(list, visibleItems);

        return true;
    }

    @Override
    public void onDragComplete() {
        // Persists the whole visible list with the positions set during onItemMove, once the drag
        // ends.
        List<Place> places = adapter.getVisiblePlaces();
        repository.savePlaces(places);
    }

    @Override
    public void onListPicked(MeanderList list) {
        if (actionMode != null) {
            actionMode.finish();
        }

        // A null list means a new list should be created from a place chosen in the autocomplete
        // screen; the result comes back through onActivityResult(int, int, Intent).
        if (list != null) {
            addSelectedItems(list);
        } else {
            PlaceUtils.openPlacePicker(getActivity(), this, REQUEST_CODE_PLACE_AUTOCOMPLETE);
        }
    }

    @Override
    public void onCategorySelected(int category, String tag) {
        // The filter is applied to both the adapter and the markers; refreshMarkers treats -1 as
        // no filter.
        adapter.setCategory(category);
        refreshMarkers();
    }

    public ArrayList<Place> getBackupItems() {
        return backupItems;
    }

    /**
     * Each selected adapter position minus one (for the header) indexes the visible places. That
     * place is copied with Place's copy constructor, pointed at the target list's key and saved,
     * leaving the original untouched. Positions past the end are skipped, and the toast counts
     * every selected position.
     */
    private void addSelectedItems(MeanderList list) {
        List<Place> visibleItems = adapter.getVisiblePlaces();
        if (visibleItems == null) {
            return;
        }

        List<Integer> selectedItems = selection.getSelectedPositions();
        for (int position : selectedItems) {
            // Adapter positions are offset by one for the header.
            if (position - 1 < visibleItems.size()) {
                Place place = new Place(visibleItems.get(position - 1));
                place.setListKey(list.getKey());
                repository.savePlace(place);
                tracker.createPlaceFromFriend(place);
            }
        }

        Toast.makeText(getContext(),
                getResources().getQuantityString(
                        R.plurals.added_items_to_list,
                        selectedItems.size(),
                        selectedItems.size(),
                        list.getTitle()),
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Builds a list for the current uid from the autocomplete place, saves it, then copies the
     * selection into it; nothing happens when getUid() returns null.
     */
    private void createListFromPlace(com.google.android.gms.location.places.Place place) {
        String uid = repository.getUid();
        if (uid != null) {
            MeanderList list = PlaceUtils.toListEntity(uid, place);
            repository.saveList(list);
            tracker.createListFromPlace(list);
            addSelectedItems(list);
        }
    }

    /**
     * Moves the camera to the list's location at zoom 10, only while the camera target is still
     * exactly (0,0); a camera already moved elsewhere is left alone.
     */
    private void moveCameraToList() {
        if (list == null || getMap() == null) {
            return;
        }

        CameraPosition cameraPosition = getMap().getCameraPosition();
        if (cameraPosition.target.latitude != 0.0 ||
                cameraPosition.target.longitude != 0.0) {
            return;
        }

        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        list.getLocation().getLat(),
                        list.getLocation().getLon()),
                10));
    }

    private void updateMapToggleIcon() {
        // The icon shows the view that a tap switches to: the bullet-list icon while the map is
        // showing, the map icon otherwise.
        discoverItem.setIcon(isMapShowing ? R.drawable.ic_format_list_bulleted : R.drawable.ic_map);
    }

    private void showMap() {
        isMapShowing = true;
        recyclerView.setVisibility(View.GONE);
        ownerText.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        updateEmptyState();
        if (getActivity() instanceof ListActivity) {
            ((ListActivity) getActivity()).collapseAppBar();
        }
    }

    private void showList() {
        isMapShowing = false;
        recyclerView.setVisibility(View.VISIBLE);
        ownerText.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.GONE);
        updateEmptyState();
    }

    /**
     * The empty text appears only for the owner, on the list view, when items is null or empty,
     * and the RecyclerView is then hidden; non-owners and the map view never see it.
     */
    private void updateEmptyState() {
        if (!isOwner()) {
            emptyText.setVisibility(View.GONE);
        } else if (isMapShowing) {
            emptyText.setVisibility(View.GONE);
        } else if (items != null && items.size() != 0) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void toggleFavorite() {
        // The menu item's checked state is taken as the current value and its opposite is stored.
        // The tracker records only a switch to favourite, and the menu itself updates when
        // favoriteObserver receives the new value.
        favoriteStore.setFavorite(listId, !favoriteItem.isChecked());
        if (!favoriteItem.isChecked()) {
            tracker.favoriteList(list);
        }
    }

    private void shareList() {
        if (list == null) {
            return;
        }

        // An empty string is passed to onErrorReturnItem, then the text is assembled once the link
        // arrives; getActivity() is checked because the fragment may have left its activity by
        // then.
        new BranchLinks().createDeepLink(getContext(), list).onErrorReturnItem("").subscribe(new Consumer<String>() {

            @Override
            public void accept(String url) {
                if (getActivity() != null) {
                    StringBuilder builder = new StringBuilder();
                    // The owner name is null if no owner has loaded, and url is "" when link
                    // creation failed; each place follows after a blank line, in the sorted order
                    // of items.
                    builder.append(list.toShareString(getContext(), owner == null ? null : owner.name, url));

                    if (items != null) {
                        for (Place place : items) {
                            builder.append('\n')
                                    .append('\n')
                                    .append(place.toShareString(getContext()));
                        }
                    }

                    tracker.shareList(list);
                    ShareUtils.shareText(getContext(), builder.toString());
                }
            }

        });
    }

    private void showRenameDialog() {
        TextInputDialogFragment.newInstance(getString(R.string.title), list.getTitle(), null, false)
                .show(getChildFragmentManager(), "title_dialog");
    }

    private void deleteList() {
        // items must be loaded here, because the ArrayList copy constructor throws on null.
        backupItems = new ArrayList<>(items);
        repository.deleteList(list);
    }

    private boolean isOwner() {
        // True only when the list is loaded, a uid is known and that uid matches the list's owner
        // uid.
        String uid = repository.getUid();
        return list != null && uid != null && uid.equals(list.getUid());
    }

    private void updateToolbar() {
        // Non-owners get 0 as the action icon.
        int icon = isOwner() ? R.drawable.ic_add : 0;

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        if (getActivity() instanceof ListFragmentHost) {
            ListFragmentHost host = (ListFragmentHost) getActivity();
            host.setActionIcon(icon);

            if (list != null) {
                host.setTitle(list.getTitle());
                host.setPlaceId(list.getPlaceId());
            }
        }
    }

    private void addMarker(Place place) {
        // The pin icon is made once and reused for every marker. Places without a location are
        // skipped, and each marker's tag holds its Place for onInfoWindowClick; the caller must
        // ensure getMap() is non-null.
        if (pinIcon == null) {
            pinIcon = PlaceUtils.createMarkerIcon(getContext(), R.drawable.ic_wila_pin);
        }

        if (place.getLocation() == null) {
            return;
        }

        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(
                        place.getLocation().getLat(),
                        place.getLocation().getLon()))
                .title(place.getName())
                .snippet(place.getDescription())
                .icon(pinIcon);
        getMap().addMarker(options).setTag(place);
    }

    private void refreshMarkers() {
        if (getMap() == null) {
            return;
        }

        // The map is cleared even when items is null, then markers are rebuilt for places whose
        // category matches the adapter's, or for all places when the category is -1.
        getMap().clear();

        if (items == null) {
            return;
        }

        for (Place place : items) {
            if (adapter.getCategory() == -1 || place.getCategory() == adapter.getCategory()) {
                addMarker(place);
            }
        }
    }

    private void updateFavoriteState() {
        // The menu may not be inflated yet when the first favourite value arrives;
        // onPrepareOptionsMenu applies it again later.
        if (favoriteItem == null) {
            return;
        }

        if (isFavorite) {
            favoriteItem.setChecked(true);
            favoriteItem.setIcon(R.drawable.ic_favorite);
            favoriteItem.setTitle(R.string.favorite_saved);
        } else {
            favoriteItem.setChecked(false);
            favoriteItem.setIcon(R.drawable.ic_favorite_border);
            favoriteItem.setTitle(R.string.favorite_not_saved);
        }
    }
}
