/*
 * Shows the user's lists as tappable rows, sorted by MeanderList's natural order, followed by one
 * extra row for making a new list. A tap reports the chosen list to the OnListSelectedListener, or
 * null for the extra row. getItemCount adds one for that trailing row, and onBindViewHolder tells
 * the two kinds of row apart by position alone, since both use the same layout and view type.
 */
package com.dralero.wila.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.data.lists.MeanderList;

import java.util.Collections;
import java.util.List;

public class AddToListAdapter extends RecyclerView.Adapter<AddToListAdapter.AddToListViewHolder> {
    private OnListSelectedListener listener;
    private List<MeanderList> items;

    public AddToListAdapter(OnListSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public AddToListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_to_list, parent, false);
        return new AddToListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddToListViewHolder holder, int position) {
        // Positions at or past the end of items bind the trailing row, including position 0 when
        // items is null; with three lists, position 3 is that row.
        if (items == null || position >= items.size()) {
            // Trailing row that creates a new list
            holder.titleView.setText(R.string.new_list);
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // null tells the listener that a new list should be made rather than an
                        // existing one chosen.
                        listener.onItemSelected(null);
                    }
                }
            });
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playlist_add_black, 0, 0, 0);
        } else {
            holder.titleView.setText(items.get(position).getTitle());
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind, so the row reports
                    // the right list after the data moved; NO_POSITION means the row is being
                    // removed.
                    if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemSelected(items.get(holder.getAdapterPosition()));
                    }
                }
            });
            // Clears the icon this view may still carry from when it last showed the trailing row.
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size()) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setItems(List<MeanderList> items) {
        if (items != null) {
            // Sorts the passed list in place, so the caller's list is reordered as well.
            Collections.sort(items);
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public static class AddToListViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        AddToListViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.title_text);
        }
    }

    public interface OnListSelectedListener {
        void onItemSelected(MeanderList list);
    }
}
