package com.dralero.wila.adapter

import android.support.v7.util.DiffUtil

class ListDiffCallback(private val oldList: List<DiffItem?>?, private val newList: List<DiffItem?>?) : DiffUtil.Callback() {

    /**
     * Null lists count as zero rows, but the position callbacks below assume both lists are
     * non-null.
     */
    override fun a(): Int {
        return oldList?.size ?: 0
    }

    override fun b(): Int {
        return newList?.size ?: 0
    }

    /**
     * Items match only when both are non-null and of the same class; a null on either side never
     * matches.
     */
    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val o = oldList!![oldItemPosition]
        val n = newList!![newItemPosition]
        return if (o != null && n != null && o::class == n::class) o == n else false
    }

    override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val o = oldList!![oldItemPosition]
        val n = newList!![newItemPosition]
        return if (o != null && n != null && o::class == n::class) o.areContentsTheSame(n) else false
    }

    interface DiffItem {
        fun areContentsTheSame(other: Any): Boolean
    }

    companion object {

        @JvmStatic
        fun areEqual(a: Any?, b: Any?): Boolean {
            return a == b
        }
    }
}
