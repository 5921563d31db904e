/*
 * Screen for one list, built on AuthActivity, so it leaves for sign-in when the session ends. It
 * hosts ListFragment or PlaceFragment in main_content and implements the ListFragmentHost methods
 * that set the progress bar, fab icon, title, app bar state and photo backdrop. While resumed, it
 * observes the list from the repository and stores each emission as currentList. When that stream
 * completes, the activity finishes with RESULT_CANCELED and extras named for the deleted list and
 * places. The fab opens the Place Picker at the list's location, and a picked place is saved and
 * shown at once.
 */
package com.dralero.wila.ui.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.PlacePhotoPagerAdapter;
import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.analytics.Tracker;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.ui.AuthActivity;
import com.dralero.wila.util.PlaceUtils;
import com.dralero.wila.util.ShareUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ListActivity extends AuthActivity
        implements View.OnClickListener, View.OnLongClickListener, ListFragmentHost,
        Observer<MeanderList> {

    /**
     * Given to every new backdrop adapter.
     */
    private com.google.android.gms.location.places.GeoDataClient placesClient;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private Repository listRepository;
    private ViewPager backdropPager;
    private Tracker tracker;
    private Disposable disposable;
    private java.lang.String listId;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Null until the first emission, and null again after onComplete. It gates the fab search and
     * the deletion result.
     */
    private MeanderList currentList;
    /**
     * One adapter per place id. The old one is released before it is replaced and in onDestroy.
     */
    private PlacePhotoPagerAdapter backdropAdapter;
    private AppBarLayout appBar;
    /**
     * Read from the intent only on first creation, and cleared once the deep-link event is
     * tracked.
     */
    private boolean isDeepLink;

    public static Intent createIntent(Context context, String listId) {
        return createIntent(context, listId, null);
    }

    public static Intent createIntent(Context context, String listId, String placeKey) {
        return createIntent(context, listId, placeKey, false);
    }

    /**
     * The extra keys must match the ones read in onCreate. The shorter overloads pass a null
     * placeKey and false.
     */
    public static Intent createIntent(Context context, String listId, String placeKey, boolean isDeepLink) {
        Intent i = new Intent(context, ListActivity.class);
        i.putExtra("com.dralero.wila.list_id", listId);
        i.putExtra("com.dralero.wila.place_id", placeKey);
        // Read back in onCreate with a default of false.
        i.putExtra("com.dralero.wila.is_deep_link", isDeepLink);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new CrashlyticsTracker();
        listRepository = new FirebaseRepository(new FacebookUserRepository(this));
        placesClient = Places.getGeoDataClient(this, null);

        setContentView(R.layout.activity_list);
        appBar = findViewById(R.id.appbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTypeface(
                android.support.v4.content.res.ResourcesCompat.getFont(this, R.font.avenir_book));
        collapsingToolbar.setExpandedTitleTypeface(
                android.support.v4.content.res.ResourcesCompat.getFont(this, R.font.avenir_book));
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is shown by collapsingToolbar through setTitle, not by the action bar.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progress_bar);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        backdropPager = findViewById(R.id.backdrop_pager);
        TabLayout backdropTabs = findViewById(R.id.backdrop_tabs);
        backdropTabs.setupWithViewPager(backdropPager);

        // A long press on the bottom gradient shares the current title.
        findViewById(R.id.bottom_gradient).setOnLongClickListener(this);
        // Read on every creation, so a recreated activity keeps observing the same list.
        listId = getIntent().getStringExtra("com.dralero.wila.list_id");
        String placeKey = getIntent().getStringExtra("com.dralero.wila.place_id");

        // Only on first creation, because after recreation the FragmentManager restores
        // main_content and its back stack. isDeepLink then stays false, so a deep link is not
        // tracked again.
        if (savedInstanceState == null) {
            isDeepLink = getIntent().getBooleanExtra("com.dralero.wila.is_deep_link", false);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, ListFragment.newInstance(listId)).commit();

            if (placeKey != null) {
                // Added to the back stack so back returns to the ListFragment underneath.
                showPlace(placeKey, true);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Observe the list while the activity is in the foreground
        listRepository.observeList(listId).subscribe(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is not cleared; the next onResume replaces it through onSubscribe.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backdropAdapter != null) {
            backdropAdapter.releasePhotos();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts as back, so it pops a PlaceFragment before leaving the activity.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab) {
            onAddPlaceClicked();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns false on an empty or null title, so the long press is not consumed.
        if (!TextUtils.isEmpty(collapsingToolbar.getTitle())) {
            ShareUtils.shareText(this, collapsingToolbar.getTitle().toString());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        this.disposable = d;
    }

    @Override
    public void onNext(MeanderList list) {
        onListLoaded(list);
    }

    public void onListLoaded(MeanderList list) {
        // Tracked on the first emission only.
        if (isDeepLink) {
            tracker.openDeepLink(list);
            isDeepLink = false;
        }
        currentList = list;
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged. The stream ends, so no completion follows and the activity stays
        // open.
        timber.log.Timber.e(e);
        MeanderApplication.logException(e);
    }

    @Override
    public void onComplete() {
        // Completion is read as the list being deleted. The result carries the last list that was
        // seen, plus the backup items when a ListFragment is showing. When a PlaceFragment is
        // showing, "deleted_places" is left out.
        if (currentList != null) {
            Intent data = new Intent();
            data.putExtra("deleted_list", currentList);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (fragment instanceof ListFragment) {
                data.putParcelableArrayListExtra("deleted_places",
                        ((ListFragment) fragment).getBackupItems());
            }
            setResult(RESULT_CANCELED, data);
            finish();
            // Cleared after finish() so a second completion sends no second result.
            currentList = null;
        }
    }

    private void onAddPlaceClicked() {
        // Requires a non-null currentList because launchPlaceSearch reads its location.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The fab only starts a search while a ListFragment is showing and the list has arrived.
        if (fragment instanceof ListFragment && currentList != null) {
            launchPlaceSearch();
        }
    }

    private void launchPlaceSearch() {
        // Bounds built from one point form a zero-size box at the list's location.
        LatLng center = new LatLng(currentList.getLocation().getLat(), currentList.getLocation().getLon());
        com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder builder =
                new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder()
                        .setLatLngBounds(LatLngBounds.builder()
                                .include(center).build());
        try {
            Intent i = builder.build(this);
            // Request code 200 is matched in onActivityResult.
            startActivityForResult(i, 200);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            timber.log.Timber.e(e);
            MeanderApplication.logException(e);
            Toast.makeText(this, com.dralero.wila.R.string.error_google, Toast.LENGTH_SHORT).show();
        }
    }

    private void addPlaceFromResult(com.google.android.gms.location.places.Place place) {
        // Converts the picked place into an entity belonging to this list, with a category.
        Place newPlace = PlaceUtils.toPlaceEntityWithCategory(
                listId,
                place
        );
        listRepository.savePlace(newPlace);
        tracker.createPlaceFromListFab(newPlace);
        tracker.viewPlace(newPlace, Tracker.ViewOrigin.LIST, false);
        // The new place's key opens its PlaceFragment on the back stack.
        showPlace(newPlace.getKey(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to super. A cancelled pick is ignored.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                com.google.android.gms.location.places.Place place =
                        com.google.android.gms.location.places.ui.PlacePicker.getPlace(this, data);
                addPlaceFromResult(place);
            }
        }
    }

    @Override
    public void showPlace(String placeKey, boolean addToBackStack) {
        // A null or empty key does nothing.
        if (!TextUtils.isEmpty(placeKey)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.main_content,
                    PlaceFragment.newInstance(listId, placeKey))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            // Expanded so the place's photo backdrop is visible.
            appBar.setExpanded(true);
        }
    }

    @Override
    public void setProgressVisible(boolean progressVisible) {
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void collapseAppBar() {
        appBar.setExpanded(false);
    }

    @Override
    public void setActionIcon(int iconRes) {
        // A positive value is treated as a drawable resource. Zero or a negative value hides the
        // fab.
        if (iconRes > 0) {
            fab.setImageResource(iconRes);
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(String title) {
        collapsingToolbar.setTitle(title);
    }

    @Override
    public void onPlaceDeleted(Place place) {
        // Pops the PlaceFragment first. Undo then saves the same Place object again.
        getSupportFragmentManager().popBackStack();
        Snackbar.make(findViewById(R.id.coordinator_layout),
                getString(R.string.format_deleted, place.getName()), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listRepository.savePlace(place);
                    }
                }).setActionTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorAccent)).show();
    }

    @Override
    public void setPlaceId(String placeId) {
        // Only a different place id builds a new adapter. Example: calling setPlaceId twice with
        // the same id keeps the loaded photos; a new id releases them and loads again.
        if (backdropAdapter == null || backdropAdapter.getPlaceId() == null ||
                !backdropAdapter.getPlaceId().equals(placeId)) {
            if (backdropAdapter != null) {
                backdropAdapter.releasePhotos();
            }
            backdropAdapter = new PlacePhotoPagerAdapter(placesClient);
            backdropPager.setAdapter(backdropAdapter);
            backdropAdapter.loadPlace(placeId);
        }
    }
}
