/*
 * Lists each Facebook friend together with that friend's lists from the Firebase repository, and
 * opens a profile screen for a friend who has lists. On resume, each friend from observeFriends is
 * mapped to a Firebase uid, then to that uid's lists, and paired with the friend. The pairs arrive
 * through onNext and are added to the adapter one friend at a time. onComplete and onError decide
 * whether the empty text replaces the list. The subscription is disposed on pause and rebuilt on
 * every resume.
 */
package com.dralero.wila.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.UserAdapter;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import java.util.List;

public class FriendsFragment extends Fragment implements Observer<Pair<FacebookUser, List<MeanderList>>>, UserAdapter.OnUserClickListener {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private UserAdapter adapter;
    private Repository repository;
    /**
     * Typed as PlaceDataSource but holds a FacebookUserRepository; the same instance also feeds
     * the FirebaseRepository.
     */
    private PlaceDataSource facebookUserRepository;
    private io.reactivex.disposables.Disposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebookUserRepository = new FacebookUserRepository(getContext());
        repository = new FirebaseRepository(facebookUserRepository);
        adapter = new UserAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // Three views swap visibility: the progress bar until the first pair or the end of the
        // stream, then either the list or the empty text.
        emptyText = (TextView)view.findViewById(R.id.empty_text);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof ToolbarHost) {
            ((ToolbarHost)getActivity()).setAppBarExpanded(true);
            ((ToolbarHost)getActivity()).setFabVisible(true);
        }

        facebookUserRepository
                .observeFriends()
                .flatMap(new io.reactivex.functions.Function<FacebookUser, ObservableSource<Pair<FacebookUser, List<MeanderList>>>>() {
                    @Override
                    public ObservableSource<Pair<FacebookUser, List<MeanderList>>> apply(@NonNull final FacebookUser user) {
                        return repository.getUidByFacebookId(user.id).flatMapObservable(
                                new io.reactivex.functions.Function<String, ObservableSource<List<MeanderList>>>() {
                                    @Override
                                    public ObservableSource<List<MeanderList>> apply(@NonNull String uid) {
                                        // The friend's uid is stored in summary; onUserClick later
                                        // passes it to UserProfileFragment.createArgs.
                                        user.summary = uid;
                                        return repository.observeLists(uid);
                                    }
                                }).zipWith(
                                Observable.just(user),
                                new io.reactivex.functions.BiFunction<List<MeanderList>, FacebookUser, Pair<FacebookUser, List<MeanderList>>>() {
                                    @Override
                                    public Pair<FacebookUser, List<MeanderList>> apply(List<MeanderList> lists, FacebookUser facebookUser) {
                                        return new Pair<>(facebookUser, lists);
                                    }
                                });
                    }})
                .subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null) disposable.dispose();
    }

    @Override
    public void onUserClick(FacebookUser user) {
        // Friends whose lists are null or empty are not opened.
        List<MeanderList> lists = adapter.getPlaylists(user);
        if (lists != null && lists.size() > 0) {
            Intent intent = SimpleFragmentActivity.createIntent(
                    getContext(),
                    null,
                    UserProfileFragment.class,
                    UserProfileFragment.createArgs(user.name, user.summary));

            startActivity(intent);
        }
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {
        disposable = d;
    }

    @Override
    public void onError(Throwable e) {
        timber.log.Timber.e(e);
        MeanderApplication.logException(e);
        // Errors fall through to onComplete(), so the empty state still shows when nothing has
        // loaded.
        onComplete();
    }

    @Override
    public void onNext(Pair<FacebookUser, List<MeanderList>> value) {
        showUserLists(value);
    }

    /**
     * Every pair, even one whose list is empty, switches from the empty state to the list view.
     */
    public void showUserLists(Pair<FacebookUser, List<MeanderList>> userLists) {
        progressBar.setVisibility(View.GONE);
        adapter.updateUser(userLists.first, userLists.second);
        emptyText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(View.GONE);
        // The empty text shows only when adapter.getItemCount() returns 0; rows already shown stay
        // visible.
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }
}
