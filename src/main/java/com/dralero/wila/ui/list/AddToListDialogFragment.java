/*
 * Shows a dialog whose RecyclerView is filled from the repository's live stream of lists for the
 * user id passed to newInstance. The fragment is both the stream's Observer and the adapter's
 * selection listener. Each emission replaces the adapter's items, and a tap forwards the chosen
 * list and closes the dialog. onCreateDialog creates the repository, user id and adapter; it runs
 * before onResume subscribes. The Disposable saved in onSubscribe is disposed in onPause, so the
 * stream is only live while the dialog is resumed.
 */
package com.dralero.wila.ui.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.adapter.AddToListAdapter;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.facebook.FacebookUserRepository;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Lists the user's lists and hands the chosen one to getParentFragment() if it implements
 * OnListPickedListener, else to getActivity().
 */
public class AddToListDialogFragment extends DialogFragment
        implements Observer<List<MeanderList>>, AddToListAdapter.OnListSelectedListener {
    private RecyclerView recyclerView;
    private AddToListAdapter adapter;
    private Repository repository;
    /**
     * Holds the subscription from the latest onResume, or null while paused.
     */
    private Disposable subscription;
    private java.lang.String userId;

    public interface OnListPickedListener {
        void onListPicked(com.dralero.wila.data.lists.MeanderList list);
    }

    /**
     * The user id is stored in the arguments under "user_id", which onCreateDialog reads back, so
     * it survives fragment recreation.
     */
    public static AddToListDialogFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString("user_id", userId);

        AddToListDialogFragment fragment = new AddToListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        repository = new com.dralero.wila.data.FirebaseRepository(new FacebookUserRepository(getContext()));
        userId = getArguments().getString("user_id");
        adapter = new AddToListAdapter(this);

        View dialogView = getActivity().getLayoutInflater()
                .inflate(com.dralero.wila.R.layout.dialog_add_to_list, null);
        recyclerView = dialogView.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setTitle(com.dralero.wila.R.string.add_to_list)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes here and disposes in onPause(). The subscription is nulled there, so a second
        // onPause() does nothing.
        repository.observeLists(userId).subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Kept so onPause can dispose it. Each onResume produces a new one.
        subscription = d;
    }

    @Override
    public void onNext(List<MeanderList> lists) {
        setLists(lists);
    }

    /**
     * Called from onNext with every emission. The adapter gets the whole list each time, not a
     * change set.
     */
    public void setLists(List<com.dralero.wila.data.lists.MeanderList> lists) {
        adapter.setItems(lists);
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged. The adapter keeps the last items it received, and under the
        // Observer contract no more emissions follow until the next onResume subscribes again.
        timber.log.Timber.e(e);
        MeanderApplication.logException(e);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onItemSelected(com.dralero.wila.data.lists.MeanderList list) {
        // If neither getParentFragment() nor getActivity() implements the listener, the pick is
        // dropped. dismiss() is still called.
        if (getParentFragment() instanceof OnListPickedListener) {
            ((OnListPickedListener) getParentFragment()).onListPicked(list);
        } else if (getActivity() instanceof OnListPickedListener) {
            ((OnListPickedListener) getActivity()).onListPicked(list);
        }
        dismiss();
    }
}
