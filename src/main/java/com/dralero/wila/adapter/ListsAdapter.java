/*
 * Shows search results as list rows, each with the list's title, description and place photo plus
 * the owner's name and avatar. setItems copies and sorts the new results, diffs them against the
 * current ones and dispatches only the changes. A tap reports the row's MeanderList to the
 * OnListClickListener.
 */
package com.dralero.wila.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralero.wila.R;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.model.SearchService.ListResult;
import com.dralero.wila.util.image.PicassoHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListsAdapter extends RecyclerView.Adapter<ListViewHolder> {
    private OnListClickListener listener;
    private List<ListResult> items;

    public ListsAdapter(OnListClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lists, parent, false);
        final ListViewHolder holder = new ListViewHolder(view);
        // These visibilities are set once per holder, since every row here shows the owner and
        // icon and hides the check box and drag handle.
        holder.ownerView.setVisibility(View.VISIBLE);
        holder.beenToCheck.setVisibility(View.GONE);
        holder.dragHandle.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up when tapped, so the right result is reported even
                // after rows shifted.
                if (ListsAdapter.this.listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onListSelected(items.get(holder.getAdapterPosition()).list);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, int position) {
        MeanderList list = items.get(position).list;
        FacebookUser owner = items.get(position).owner;
        holder.titleView.setText(list.getTitle());
        // The owner is expected to be non-null for every result.
        holder.ownerView.setText(owner.name);
        holder.descriptionView.setText(list.getDescription());
        PicassoHolder.loadImage(list.getPlaceId(), holder.placeImageTarget);
        // A null or empty pictureUrl skips the avatar load, and the row relies on onViewRecycled
        // having cleared the previous avatar.
        if (!TextUtils.isEmpty(owner.pictureUrl)) {
            PicassoHolder.getPicasso().load(owner.pictureUrl).into(holder.avatarTarget);
        }
    }

    @Override
    public void onViewRecycled(ListViewHolder holder) {
        if (holder != null) {
            // Clearing the images keeps a reused row from showing the previous result's photo or
            // avatar while new loads run.
            holder.iconView.setImageDrawable(null);
            holder.ownerView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setItems(List<ListResult> newItems) {
        // Copying into a new list leaves the caller's list unsorted and gives the diff separate
        // old and new lists; a null argument becomes an empty list.
        List<ListResult> wrappers = new ArrayList<>();
        if (newItems != null) {
            wrappers.addAll(newItems);
        }

        Collections.sort(wrappers);

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(items, wrappers));
        // items is swapped before dispatching so the bind calls the dispatch triggers read the new
        // results.
        items = wrappers;
        result.dispatchUpdatesTo(this);
    }

    public interface OnListClickListener {
        void onListSelected(MeanderList list);
    }
}
