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
import com.dralero.wila.data.user.UserRepository;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;

import io.reactivex.q;
import io.reactivex.t;
import io.reactivex.u;

import java.util.List;

/**
 * For each emitted Facebook user, it looks up the matching uid and pairs the user with that uid's
 * lists. Each pair updates one row through adapter.updateUser.
 */
public class FriendsFragment extends Fragment implements u<Pair<FacebookUser, List<MeanderList>>>, UserAdapter.OnUserClickListener {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private UserAdapter adapter;
    private Repository repository;
    private UserRepository facebookUserRepository;
    private io.reactivex.b.c_2 disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebookUserRepository = new FacebookUserRepository(n());
        repository = new FirebaseRepository(facebookUserRepository);
        adapter = new UserAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        emptyText = (TextView)view.findViewById(R.id.empty_text);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (p() instanceof ToolbarHost) {
            ((ToolbarHost)p()).setAppBarExpanded(true);
            ((ToolbarHost)p()).setFabVisible(true);
        }

        facebookUserRepository
                .observePlaces()
                .a(new io.reactivex.c.e<FacebookUser, t<Pair<FacebookUser, List<MeanderList>>>>() {
                    @Override
                    public t<Pair<FacebookUser, List<MeanderList>>> a(@NonNull final FacebookUser user) {
                        return repository.getFacebookUid(user.id).a(
                                new io.reactivex.c.e<String, t<List<MeanderList>>>() {
                                    @Override
                                    public t<List<MeanderList>> a(@NonNull String uid) {
                                        // The uid is kept in user.summary, which onUserClick later
                                        // passes to UserProfileFragment.newInstance.
                                        user.summary = uid;
                                        return repository.observeLists(uid);
                                    }
                                }).a(
                                q.a(user),
                                new io.reactivex.c.b_2<List<MeanderList>, FacebookUser, Pair<FacebookUser, List<MeanderList>>>() {
                                    @Override
                                    public Pair<FacebookUser, List<MeanderList>> a(List<MeanderList> lists, FacebookUser facebookUser) {
                                        return new Pair<>(facebookUser, lists);
                                    }
                                });
                    }})
                .a(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null) disposable.a();
    }

    @Override
    public void onUserClick(FacebookUser user) {
        List<MeanderList> playlists = adapter.getPlaylists(user);
        // Only users with at least one list open a profile; a null result counts as none.
        if (playlists != null && playlists.size() > 0) {
            Intent intent = SimpleFragmentActivity.createIntent(
                    n(),
                    null,
                    UserProfileFragment.class,
                    UserProfileFragment.newInstance(user.name, user.summary));

            a(intent);
        }
    }

    @Override
    public void a(io.reactivex.b.c_2 d) {
        disposable = d;
    }

    @Override
    public void a(Throwable e) {
        b.a.a_2.a(e);
        MeanderApplication.logException(e);
        // Errors fall through to ak(), so the empty state still shows when nothing has loaded.
        ak();
    }

    @Override
    public void a_(Pair<FacebookUser, List<MeanderList>> value) {
        showUserLists(value);
    }

    /**
     * Any result, even an empty list, hides the empty text and shows the list.
     */
    public void showUserLists(Pair<FacebookUser, List<MeanderList>> list) {
        progressBar.setVisibility(View.GONE);
        adapter.updateUser(list.first, list.second);
        emptyText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void ak() {
        progressBar.setVisibility(View.GONE);
        // The empty text shows only when adapter.a() returns 0; rows already shown stay visible.
        if (adapter.a() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }
}
