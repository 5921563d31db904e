/*
 * Row holder for a header title. It looks up its text view once when created.
 */
package com.dralero.wila.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dralero.wila.R

class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView: TextView

    init {
        textView = itemView.findViewById(R.id.text)
    }
}
