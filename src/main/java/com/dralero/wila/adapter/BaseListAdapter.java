package com.dralero.wila.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Shared base type for list adapters; it adds nothing beyond the RecyclerView adapter.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
