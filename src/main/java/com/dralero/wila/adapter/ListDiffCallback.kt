/*
 * DiffUtil callback that compares two snapshot lists. A null list counts as empty.
 */
package com.dralero.wila.adapter

import android.support.v7.util.DiffUtil

class ListDiffCallback<T>(private val oldList: List<T?>?, private val newList: List<T?>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList?.size ?: 0
    }

    override fun getNewListSize(): Int {
        return newList?.size ?: 0
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val o = oldList!![oldItemPosition]
        val n = newList!![newItemPosition]
        // Items match only when both are non-null, have the same runtime class and are equal by
        // equals().
        return if (o != null && n != null && o::class == n::class) o == n else false
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val o = oldList!![oldItemPosition]
        val n = newList!![newItemPosition]
        // Content comparison is delegated to the old item, which must implement DiffItem.
        return if (o != null && n != null && o::class == n::class) (o as DiffItem).areContentsTheSame(n) else false
    }

    interface DiffItem {
        fun areContentsTheSame(other: Any): Boolean
    }

    companion object {

        @JvmStatic
        fun areEqual(a: Any?, b: Any?): Boolean {
            // Equality by Kotlin ==, which also accepts nulls.
            return a == b
        }
    }
}
