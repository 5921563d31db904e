/*
 * Lets a view holder ask its owner to start dragging that holder.
 */
package com.dralero.wila.adapter.touch;

import android.support.v7.widget.RecyclerView;

public interface DragStarter {
    public void startDrag(RecyclerView.ViewHolder viewHolder);
}
