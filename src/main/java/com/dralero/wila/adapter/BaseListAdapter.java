package com.dralero.wila.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Shared base type for list adapters; it adds only no-op lifecycle hooks for the host to call.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
