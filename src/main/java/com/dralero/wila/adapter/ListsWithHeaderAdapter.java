/*
 * Shows one list as a header row at position 0 followed by its places, optionally filtered to one
 * category. setData sorts and keeps all places; applyFilter builds the visible subset for the
 * chosen category and diffs header plus places against what was shown before. Place rows support
 * tap, long-press to start multi-selection through the SelectionController and, for the list's
 * owner on the unfiltered view, a drag handle that hands the holder to the DragStarter. The header
 * shows the description, editable by the owner and linkified for others.
 */
package com.dralero.wila.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dralero.wila.R;
import com.dralero.wila.adapter.touch.DragStarter;
import com.dralero.wila.adapter.selection.SelectionController;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.util.TintHelper;
import com.dralero.wila.util.image.PicassoHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListsWithHeaderAdapter extends RecyclerView.Adapter<ListViewHolder> {
    private HeaderListener listener;
    private MeanderList currentList;
    private List<Place> allPlaces;
    private List<Place> visiblePlaces;
    private int selectedCategory;
    private Context context;
    private SelectionController selectionController;
    private Repository repository;
    private final DragStarter dragStarter;

    public ListsWithHeaderAdapter(Context context, Repository repository, HeaderListener listener, DragStarter dragStarter, SelectionController selectionController) {
        // -1 means no category filter, so all places are visible.
        selectedCategory = -1;
        // Starts empty so getItemCount and the diff in applyFilter work before any data arrives.
        visiblePlaces = new ArrayList<>();
        this.context = context;
        this.repository = repository;
        this.selectionController = selectionController;
        this.listener = listener;
        this.dragStarter = dragStarter;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_lists, parent, false);
            final ListViewHolder holder = new ListViewHolder(view, selectionController);
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lists, parent, false);
            final ListViewHolder holder = new ListViewHolder(view, selectionController);
            holder.iconView.setVisibility(View.VISIBLE);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final ListViewHolder holder, int position) {
        holder.bindSelection();

        if (getItemViewType(position) == 1) {
            // Position 0 is the header, so place rows are shifted by one: position 3 shows
            // visiblePlaces[2].
            final Place place = visiblePlaces.get(position - 1);
            holder.titleView.setText(place.getName());
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(place.getCategoryDrawable(), 0, 0, 0);
            holder.titleView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.default_margin));
            holder.beenToCheck.setVisibility(place.isBeenTo() ? View.VISIBLE : View.GONE);
            holder.descriptionView.setText(place.getDescription());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // When toggleHolder returns true the tap counts as a selection change; only a
                    // false result passes it on as a place click.
                    if (!selectionController.toggleHolder(holder) && listener != null) {
                        listener.onPlaceClicked(visiblePlaces.get(holder.getAdapterPosition() - 1));
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press outside selection mode starts it with this row selected and
                    // consumes the event; inside selection mode it returns false and leaves the
                    // event unconsumed.
                    if (!selectionController.isSelectionMode()) {
                        if (listener != null)
                            listener.onSelectionStarted();

                        selectionController.setSelectionMode(true);
                        selectionController.setSelected(holder, true);
                        return true;
                    }

                    return false;
                }
            });
            PicassoHolder.loadImage(place.getPlaceId(), holder.placeImageTarget);

            // Reordering is only offered to the list owner on the unfiltered view
            if (isCurrentUserList() && selectedCategory == -1) {
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the first touch of a gesture starts the drag; returning false
                        // leaves the event for other handlers.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            dragStarter.startDrag(holder);
                        }
                        return false;
                    }
                });
            } else {
                holder.dragHandle.setVisibility(View.GONE);
            }
        } else {
            // Without a list the header is left as it was last bound.
            if (currentList == null) {
                return;
            }

            if (isCurrentUserList()) {
                // The mask is cleared before setText, because TextView applies auto-linking when
                // text is set, so the owner's editable header gets no links.
                holder.titleView.setAutoLinkMask(0);
                // An empty description is replaced by the edit_description prompt so the owner has
                // something to tap.
                String description = TextUtils.isEmpty(currentList.getDescription()) ?
                        context.getString(R.string.edit_description) : currentList.getDescription();
                holder.titleView.setText(description);
                holder.titleView.setVisibility(View.VISIBLE);
                int textColor = holder.titleView.getCurrentTextColor();
                Drawable editDrawable = TintHelper.tintDrawable(context, R.drawable.ic_create, textColor);
                holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(editDrawable, null, null, null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onHeaderClicked();
                        }
                    }
                });
                holder.itemView.setClickable(true);
            } else {
                // Visitors get web addresses, phone numbers and similar text turned into links;
                // the mask is set before setText so it applies to the new text.
                holder.titleView.setAutoLinkMask(Linkify.ALL);
                holder.titleView.setText(currentList.getDescription());
                holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                // The header text is hidden when the list has no description.
                holder.titleView.setVisibility(TextUtils.isEmpty(holder.titleView.getText()) ? View.GONE : View.VISIBLE);
                // Listener and clickability are reset because the same holder may earlier have
                // been bound as the owner's editable header.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            }
        }
    }

    @Override
    public void onViewRecycled(ListViewHolder holder) {
        if (holder != null && holder.iconView != null) {
            holder.iconView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // One extra for the header, so the count is never below one.
        return (visiblePlaces == null ? 0 : visiblePlaces.size()) + 1;
    }

    public List<Place> getVisiblePlaces() {
        return visiblePlaces;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }


    /**
     * False when there is no list or no signed-in user id, which keeps drag handles and editing
     * off.
     */
    private boolean isCurrentUserList() {
        String userId = repository.getUid();
        return currentList != null && userId != null && userId.equals(currentList.getUid());

    }

    public void setData(MeanderList newList, List<Place> newPlaces) {
        List<Place> sortedPlaces = new ArrayList<>();
        if (newPlaces != null) {
            sortedPlaces.addAll(newPlaces);
        }
        // Sorting a copy keeps the caller's list as it was; null places become an empty list.
        Collections.sort(sortedPlaces);
        allPlaces = sortedPlaces;

        // Reapplies the current category, so a filter chosen earlier stays in force for the new
        // data.
        applyFilter(newList, selectedCategory);
    }

    public void setCategory(int category) {
        applyFilter(currentList, category);
        // Rebinds every visible place row after the diff, because drag-handle visibility depends
        // on the category and any row the diff does not mark as changed would keep its old handle
        // state.
        notifyItemRangeChanged(1, visiblePlaces.size());
    }

    private void applyFilter(MeanderList newList, int category) {
        // With no list nothing changes, not even selectedCategory, so setCategory before setData
        // has no effect.
        if (newList == null) {
            return;
        }

        selectedCategory = category;

        List<Place> filteredPlaces = new ArrayList<>();
        if (category == -1) {
            filteredPlaces.addAll(allPlaces);
        } else {
            for (Place place : allPlaces) {
                if (place.getCategory() == category) {
                    filteredPlaces.add(place);
                }
            }
        }

        // The header item is diffed together with the places
        List<Object> oldList = new ArrayList<>();
        // The old header entry is the previous list, which is null on the first call.
        oldList.add(currentList);
        oldList.addAll(visiblePlaces);

        List<Object> newItems = new ArrayList<>();
        newItems.add(newList);
        newItems.addAll(filteredPlaces);

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(oldList, newItems));
        // State is replaced before dispatching so bind calls read the new list and places.
        currentList = newList;
        visiblePlaces = filteredPlaces;
        result.dispatchUpdatesTo(this);
    }

    public int getCategory() {
        return selectedCategory;
    }

    public interface HeaderListener {
        void onHeaderClicked();
        void onPlaceClicked(Place place);
        void onSelectionStarted();
    }
}
