/*
 * Row holder for a banner ad. It creates an AdView and adds it into the row view at construction.
 */
package com.dralero.wila.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.android.gms.ads.AdView

class AdViewHolder(private val parentView: ViewGroup) : RecyclerView.ViewHolder(parentView) {

    val adView = AdView(parentView.context)

    init {
        parentView.addView(adView)
    }
}
