/*
 * Shows users in a RecyclerView, one row per user with the user's name, a pluralised count of
 * their lists and a picture loaded through Picasso, and reports a tapped row's user to an
 * OnUserClickListener. updateUser inserts or replaces one user's entry, re-sorts all entries with
 * FacebookUser.compareByName, and hands the old and new lists to DiffUtil so that only changed
 * rows are rebound. getPlaylists reads back the lists stored for a user, matched with equals.
 */
package com.dralero.wila.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class UserAdapter extends RecyclerView.Adapter<ItemViewHolder> {

  private OnUserClickListener listener;
  /**
   * Replaced as a whole by updateUser rather than edited in place, so the old list is still intact
   * when it is diffed against the new one.
   */
  private List<UserEntry> items = new ArrayList<>();

  public UserAdapter(OnUserClickListener listener) {
    this.listener = listener;
  }

  @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_user, parent, false);

    final ItemViewHolder holder = new ItemViewHolder(itemView);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // getAdapterPosition returns NO_POSITION while the row is being removed or adapter changes
        // are pending, and indexing items with -1 would throw.
        if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
          FacebookUser user = items.get(holder.getAdapterPosition()).user;
          listener.onUserClick(user);
        }
      }
    });
    return holder;
  }

  @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
    Context context = holder.titleView.getContext();
    FacebookUser user = items.get(position).user;

    List<MeanderList> playlists = items.get(position).playlists;
    // A null list counts as zero, so the row shows the zero form of the plural.
    int playlistCount = playlists == null ? 0 : playlists.size();

    holder.titleView.setText(user.name);
    holder.descriptionView.setText(context.getResources()
        .getQuantityString(R.plurals.number_of_lists, playlistCount, playlistCount));

    // With no URL nothing is loaded, and the icon keeps whatever drawable it has, which is null
    // after onViewRecycled.
    if (!TextUtils.isEmpty(user.pictureUrl)) {
      timber.log.Timber.d(user.pictureUrl);
      PicassoHolder.getPicasso().load(user.pictureUrl).into(holder.iconTarget);
    }
  }

  @Override public void onViewRecycled(ItemViewHolder holder) {
    // Clears the old picture so a reused row does not show the previous user while a new load
    // runs.
    if (holder != null) holder.iconView.setImageDrawable(null);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  public void updateUser(FacebookUser user, List<MeanderList> playlists) {
    // Works on a copy so that items keeps the old state for DiffUtil.
    List<UserEntry> newItems = new ArrayList<>(items);
    boolean found = false;
    for (int i = 0; i < items.size(); i++) {
      UserEntry entry = items.get(i);
      if (entry.user.equals(user)) {
        // The match is replaced by a new entry rather than changed in place, so DiffUtil compares
        // two distinct objects; a changed-in-place entry would be compared with itself and show no
        // change.
        newItems.set(i, entry = new UserEntry(user, null));
        // Only a replaced entry gets a sorted copy of the lists; an entry added below stores the
        // list exactly as passed.
        entry.playlists = new ArrayList<>(playlists);
        Collections.sort(entry.playlists);
        found = true;
        break;
      }
    }
    if (!found) newItems.add(new UserEntry(user, playlists));
    // The whole list is re-sorted, so a user whose name changed can move to a new row, which
    // DiffUtil reports as a move.
    Collections.sort(newItems);

    // The diff must be computed before items is reassigned, and items must be reassigned before
    // dispatch, because the RecyclerView rebinds from items as soon as updates are dispatched.
    DiffUtil.DiffResult result =
        DiffUtil.calculateDiff(new ListDiffCallback<UserEntry>(items, newItems));
    items = newItems;
    result.dispatchUpdatesTo(this);
  }

  /**
   * Returns the stored list itself, not a copy, or null when no entry matches or the matching
   * entry holds null.
   */
  public List<MeanderList> getPlaylists(FacebookUser user) {
    for (int i=0; i < items.size(); i++) {
      UserEntry entry = items.get(i);
      if (entry.user.equals(user)) {
        return entry.playlists;
      }
    }
    return null;
  }

  public interface OnUserClickListener {
    void onUserClick(FacebookUser user);
  }

  /**
   * Uses the raw Comparable, so compareTo casts its argument and sorting a list that holds any
   * other type throws ClassCastException.
   */
  static class UserEntry implements ListDiffCallback.DiffItem, Comparable {
    FacebookUser user;
    List<MeanderList> playlists;

    @Override public int compareTo(Object o) {
      return compareByUser((UserEntry) o);
    }

    public UserEntry(FacebookUser user, List<MeanderList> playlists) {
      this.user = user;
      this.playlists = playlists;
    }

    public int compareByUser(UserEntry o) {
      return user.compareByName(o.user);
    }

    /**
     * Lists count as the same when both are null, or both are non-null with equal sizes; two lists
     * of three different items therefore match, and the row is not rebound.
     */
    @Override public boolean areContentsTheSame(Object other) {
      if (other instanceof UserEntry) {
        UserEntry entry = (UserEntry) other;
        return user.areContentsTheSame(entry.user)
            && (playlists != null && entry.playlists != null && playlists.size() == entry.playlists.size()
            || playlists == null && entry.playlists == null);
      } else {
        return false;
      }
    }
  }
}
