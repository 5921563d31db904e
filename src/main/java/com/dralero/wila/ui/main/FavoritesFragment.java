/*
 * Shows the signed-in user's favorite lists in a RecyclerView and opens a list's screen when one
 * is tapped. Each resume collects the Firebase favorites stream into a single List with toList and
 * subscribes this fragment as its SingleObserver. onSuccess hands the result to the adapter and
 * hides the progress bar, while onError only hides it. The Disposable from onSubscribe is disposed
 * on pause, so a load that has not finished by then never reaches the views.
 */
package com.dralero.wila.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.ListsAdapter;
import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.analytics.Tracker;
import com.dralero.wila.data.FirebaseFavoriteRepository;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.SettingsStore;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.model.SearchService;
import com.dralero.wila.ui.list.ListActivity;

import io.reactivex.SingleObserver;

import java.util.List;

public class FavoritesFragment extends Fragment implements ListsAdapter.OnListClickListener, SingleObserver<List<SearchService.ListResult>> {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ListsAdapter adapter;
    private Tracker tracker;
    private SettingsStore favoriteStore;
    private io.reactivex.disposables.Disposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = new CrashlyticsTracker();

        // One Facebook repository instance is shared by the Firebase repository and by the
        // favorites store built on top of it.
        FacebookUserRepository facebookUserRepository = new FacebookUserRepository(getContext());
        FirebaseRepository repository = new FirebaseRepository(facebookUserRepository);
        favoriteStore = new FirebaseFavoriteRepository(repository, facebookUserRepository);

        // Created in onCreate rather than onCreateView, so the same adapter object is reattached
        // each time the view is recreated.
        adapter =  new ListsAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only hosts that implement ToolbarHost get the app bar expanded and the FAB shown; other
        // activities are left unchanged.
        if (getActivity() instanceof ToolbarHost) {
            ((ToolbarHost)getActivity()).setAppBarExpanded(true);
            ((ToolbarHost)getActivity()).setFabVisible(true);
        }

        favoriteStore
                .observeFavoriteLists()
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) {
                        timber.log.Timber.e(e);
                        MeanderApplication.logException(e);
                    }
                })
                .toList()
                .subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null until the first onSubscribe, which happens when onResume subscribes.
        if (disposable != null) disposable.dispose();
    }

    @Override
    public void onListSelected(MeanderList list) {
        tracker.viewList(list, Tracker.ViewOrigin.FAVORITES, false);
        // Only the list key travels in the intent.
        Intent intent = ListActivity.createIntent(getContext(), list.getKey());
        getContext().startActivity(intent);
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {
        this.disposable = d;
    }

    @Override
    public void onSuccess(List<SearchService.ListResult> value) {
        showLists(value);
    }

    @Override
    public void onError(Throwable e) {
        timber.log.Timber.e(e);
        MeanderApplication.logException(e);
        progressBar.setVisibility(View.GONE);
    }

    public void showLists(List<SearchService.ListResult> list) {
        progressBar.setVisibility(View.GONE);
        adapter.setItems(list);
    }
}
