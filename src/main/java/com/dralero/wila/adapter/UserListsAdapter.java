/*
 * Shows a user's lists, optionally preceded by one header row that holds a horizontal RecyclerView
 * of mutual friends. The header shifts every list position by one, and toItemPosition converts
 * adapter positions to indexes into items. setItems copies and sorts the lists, then updateItems
 * diffs old against new with a placeholder entry standing in for the header on both sides. Friend
 * data goes straight to the single MutualFriendAdapter that the header row shows.
 */
package com.dralero.wila.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralero.wila.R;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.util.image.PicassoHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserListsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean hasHeader;
    private List<MeanderList> items;
    private FriendSelectListener listener;
    private MutualFriendAdapter friendsAdapter;

    public UserListsAdapter(FriendSelectListener listener, MutualFriendAdapter.OnUserSelectedListener userListener) {
        this.listener = listener;
        // One MutualFriendAdapter is made here and attached to every header row bound later, so
        // friends set through setFriends survive header rebinding.
        this.friendsAdapter = new MutualFriendAdapter(userListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is a list row; 0 is the friends header.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lists, parent, false);
            final ListViewHolder holder = new ListViewHolder(view);
            holder.beenToCheck.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The position is converted at tap time so the header offset and any moved
                        // rows are taken into account.
                        listener.onListClicked(items.get(toItemPosition(holder.getAdapterPosition())));
                    }
                }
            });

            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mutual_friends, parent, false);
            FriendsRecyclerViewHolder holder = new FriendsRecyclerViewHolder(view);
            // Each header holder gets its own horizontal layout manager, since a layout manager
            // can be attached to only one RecyclerView.
            final LinearLayoutManager manager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.friendsRecycler.setLayoutManager(manager);

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderAbs, final int position) {
        if (holderAbs instanceof ListViewHolder) {
            ListViewHolder holder = (ListViewHolder) holderAbs;

            MeanderList list = items.get(toItemPosition(position));
            holder.titleView.setText(list.getTitle());
            holder.descriptionView.setText(list.getDescription());
            PicassoHolder.loadImage(list.getPlaceId(), holder.placeImageTarget);
        } else if (holderAbs instanceof FriendsRecyclerViewHolder) {
            ((FriendsRecyclerViewHolder) holderAbs).friendsRecycler.setAdapter(friendsAdapter);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holderAbs) {
        // Only list rows have a photo to clear; header rows are left alone.
        if (holderAbs instanceof ListViewHolder) {
            ((ListViewHolder) holderAbs).iconView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // With the header shown and five lists the count is six.
        return (items == null ? 0 : items.size()) + (hasHeader() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only while the header is shown, is the friends header.
        return hasHeader() && position == 0 ? 0 : 1;
    }

    private int toItemPosition(int originalPosition) {
        if (hasHeader()) {
            // With the header shown, adapter position 1 maps to items[0].
            return originalPosition - 1;
        }

        return originalPosition;
    }

    public void setHeaderVisible(boolean visible) {
        hasHeader = visible;
        // Header changes redraw everything rather than diffing, since updateItems uses the same
        // header state for both old and new lists.
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setItems(List<MeanderList> list) {
        // Copying keeps the caller's list unsorted; null becomes an empty list.
        List<MeanderList> sortedLists = new ArrayList<>();
        if (list != null) {
            sortedLists.addAll(list);
        }

        Collections.sort(sortedLists);

        updateItems(sortedLists);
    }

    public void setFriends(List<FacebookUser> friends) {
        friendsAdapter.setFriends(new MutualFriendAdapter.FriendList(friends));
    }

    private void updateItems(List<MeanderList> newItems) {
        List<Object> oldItems = new ArrayList<>();
        if (hasHeader()) {
            // The header is represented in the diff by a HeaderItem tagged "mutual_friends" so
            // list rows are compared at their real adapter positions, one past the header.
            oldItems.add(new FriendsAdapter.HeaderItem("mutual_friends"));
        }
        if (items != null) {
            oldItems.addAll(items);
        }
        List<Object> combinedList = new ArrayList<>();
        if (hasHeader()) {
            combinedList.add(new FriendsAdapter.HeaderItem("mutual_friends"));
        }
        if (newItems != null) {
            combinedList.addAll(newItems);
        }

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(oldItems, combinedList));
        // items is swapped before dispatching so the resulting binds read the new lists.
        items = newItems;
        result.dispatchUpdatesTo(this);
    }



    private static class FriendsRecyclerViewHolder extends RecyclerView.ViewHolder {
        final RecyclerView friendsRecycler;

        public FriendsRecyclerViewHolder(View itemView) {
            super(itemView);
            this.friendsRecycler = itemView.findViewById(R.id.friends_recycler_view);
        }
    }

    public interface FriendSelectListener {
        void onListClicked(MeanderList list);
    }
}
