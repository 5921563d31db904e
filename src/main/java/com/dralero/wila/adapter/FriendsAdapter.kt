/*
 * Shows up to two sections of list or place results, friends' results first and then meander
 * results, each under a title row, with an optional ad row between them. Row positions are derived
 * from the two list sizes and whether an ad unit id is set. getItemViewType, onBindViewHolder and
 * getItemCount must therefore agree with the order setData diffs against. setData snapshots the
 * old rows, builds the new ones, computes a DiffUtil result, swaps in the new state and only then
 * dispatches. The last bound ad holder is kept so pause, resume and destroy reach its AdView.
 */
package com.dralero.wila.adapter

import android.content.Context
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import timber.log.Timber
import com.dralero.wila.R
import com.dralero.wila.data.lists.MeanderList
import com.dralero.wila.data.lists.Place
import com.dralero.wila.model.SearchService.ListResult
import com.dralero.wila.model.SearchService.PlaceResult
import com.dralero.wila.util.AdHelper
import com.dralero.wila.util.image.PicassoHolder

class FriendsAdapter(private val onItemSelectedListener: OnItemSelectedListener) : BaseListAdapter() {
    private val friendsLists: MutableList<ListResult>
    private val meanderLists: MutableList<ListResult>

    private var friendsTitle: String = ""
    private var meanderTitle: String = ""

    /**
     * Non-null only while an ad row is shown. It also serves as the ad row's diff identity.
     */
    private var adUnitId: String? = null
    /**
     * Last bound ad holder. destroy() clears it.
     */
    private var adHolder: AdViewHolder? = null

    /**
     * Chooses list or place wording for the section titles. Only setData reads it.
     */
    private var showLists: Boolean = true

    interface OnItemSelectedListener {
        fun onPlaceSelected(list: MeanderList, place: Place)

        fun onListSelected(list: MeanderList)
    }

    // Diff entry standing for a section title or the ad slot.
    class HeaderItem(private val title: String?) : ListDiffCallback.DiffItem {
        override fun areContentsTheSame(other: Any): Boolean {
            return equals(other)
        }

        /**
         * Two headers match only when their title text is equal, so a changed title diffs as a
         * removed row plus an inserted row.
         */
        override fun equals(other: Any?): Boolean {
            if (other is HeaderItem) {
                return title == other.title
            }
            return false
        }
    }

    init {
        this.friendsLists = ArrayList<ListResult>()
        this.meanderLists = ArrayList<ListResult>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
            return ItemHolder(itemView)
        } else if (viewType == TYPE_AD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ad_view, parent, false) as ViewGroup
            val holder = AdViewHolder(view)
            AdHelper.configureAd(holder.adView, adUnitId)
            return holder
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lists, parent, false)
            val holder = ListViewHolder(view)
            // Friend rows hide the check box and the drag handle, and show the icon and the owner
            // name.
            holder.beenToCheck.visibility = View.GONE
            holder.iconView.visibility = View.VISIBLE
            holder.ownerView.visibility = View.VISIBLE
            holder.dragHandle.visibility = View.GONE
            return holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.textView.setText(if (position == friendsHeaderPosition) friendsTitle else meanderTitle)
        } else if (holder is AdViewHolder) {
            // Remembered so that pause, resume and destroy reach this AdView.
            adHolder = holder
            AdHelper.loadAdRequest(holder.adView)
        } else if (holder is ListViewHolder) {

            val vh = holder
            // Friends items sit at positions 1..friendsCount. For example, with 3 friends, an ad
            // and 2 meander lists, the meander header is at 5, so position 6 maps to
            // meanderLists[6 - 5 - 1] = 0.
            val item = if (position <= friendsCount) friendsLists[position - 1] else meanderLists[position - meanderHeaderPosition - 1]
            val isPlace = item is PlaceResult
            vh.titleView.text = if (isPlace) (item as PlaceResult).place.getName() else item.list.getTitle()
            vh.descriptionView.text = if (isPlace) (item as PlaceResult).place.getDescription() else item.list.getDescription()
            PicassoHolder.loadImage(item.list.getPlaceId(), vh.placeImageTarget)
            vh.ownerView.setText(item.owner.name)
            if (!TextUtils.isEmpty(item.owner.pictureUrl)) {
                PicassoHolder.getPicasso().load(item.owner.pictureUrl).into(vh.avatarTarget)
            }
            // The listener captures the item bound now, so a click reports the row's data as of
            // its last bind.
            vh.itemView.setOnClickListener { view ->
                if (item is PlaceResult) {
                    onItemSelectedListener.onPlaceSelected(item.list, item.place)
                } else {
                    onItemSelectedListener.onListSelected(item.list)
                }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ListViewHolder) {
            val vh = holder
            vh.iconView.setImageDrawable(null)
            vh.ownerView.setCompoundDrawables(null, null, null, null)
        } else if (holder is AdViewHolder) {
            // Recycling the ad row destroys whichever AdView destroy() currently holds and drops
            // the reference to it.
            destroy()
        }
    }

    override fun getItemCount(): Int {
        var itemCount = 0
        // Each non-empty section adds one header row. For example, 3 friends, 2 meander lists and
        // an ad give 4 + 3 + 1 = 8.
        itemCount += if (friendsCount > 0) friendsCount + 1 else 0
        itemCount += if (meanderCount > 0) meanderCount + 1 else 0
        return if (hasAd()) itemCount + 1 else itemCount
    }

    private val friendsHeaderPosition: Int
        get() = if (friendsCount > 0) 0 else -1

    // Comes after the friends section and, when shown, the ad slot.
    private val meanderHeaderPosition: Int
        get() = if (meanderCount > 0) {
            // For example, 3 friends with an ad put the header at 3 + 2 = 5. No friends but an ad
            // put it at 1. No friends and no ad put it at 0.
            if (friendsCount > 0) friendsCount + if (hasAd()) 2 else 1 else if (hasAd()) 1 else 0
        } else {
            -1
        }

    private val adPosition: Int
        get() = if (friendsCount > 0) friendsCount + 1 else if (meanderCount > 0) {
            0
        } else {
            -1
        }

    override fun getItemViewType(position: Int): Int {
        return if (position == friendsHeaderPosition || position == meanderHeaderPosition) {
            TYPE_HEADER
        } else if (position == adPosition) {
            TYPE_AD
        } else {
            TYPE_ITEM
        }
    }

    override fun pause() {
        Timber.d("pause")
        val adHolder = this.adHolder
        if (adHolder != null) {
            adHolder.adView.pause()
        }
    }

    override fun resume() {
        Timber.d("resume")
        val adHolder = this.adHolder
        if (adHolder != null) {
            adHolder.adView.resume()
        }
    }

    override fun destroy() {
        Timber.d("destroy")
        val adHolder = this.adHolder
        if (adHolder != null) {
            adHolder.adView.destroy()
            this.adHolder = null
        }
    }

    private val friendsCount: Int
        get() = friendsLists.size

    private val meanderCount: Int
        get() = meanderLists.size

    private fun hasAd(): Boolean {
        return adUnitId != null
    }

    companion object {
        private val TYPE_HEADER = 0
        private val TYPE_ITEM = 1
        private val TYPE_AD = 2
    }

    fun clear() {
        friendsLists.clear()
        meanderLists.clear()
        friendsTitle = ""
        meanderTitle = ""
        adUnitId = null
        notifyDataSetChanged()
    }

    fun setShowLists(showLists: Boolean) {
        // Takes effect only on the next setData call, when the titles are rebuilt.
        this.showLists = showLists
    }

    fun setData(context: Context, friendsLists: List<ListResult>, meanderLists: List<ListResult>, location: String) {
        val newFriendsTitle = context.getString(if (showLists) R.string.friends_lists else R.string.friends_places, location)
        val newMeanderTitle = context.getString(if (showLists) R.string.meander_lists else R.string.meander_places, location)

        // The old snapshot is built from current state before anything is replaced. It uses the
        // header, items, ad, header, items order that the position getters assume.
        val oldItems = ArrayList<ListDiffCallback.DiffItem>()
        if (this.friendsLists.size > 0) {
            oldItems.add(HeaderItem(friendsTitle))
            oldItems.addAll(this.friendsLists)
        }
        // Checked before adUnitId is reassigned below, so it reflects the ad row currently shown.
        if (hasAd()) {
            oldItems.add(HeaderItem(adUnitId))
        }
        if (this.meanderLists.size > 0) {
            oldItems.add(HeaderItem(meanderTitle))
            oldItems.addAll(this.meanderLists)
        }

        val newItems = ArrayList<ListDiffCallback.DiffItem>()
        if (friendsLists.size > 0) {
            newItems.add(HeaderItem(newFriendsTitle))
            newItems.addAll(friendsLists)
        }
        // An ad row is added only when AdHelper.isTestMode() is true and at least one section has
        // results. Otherwise the ad id is cleared.
        if (AdHelper.isTestMode() && friendsLists.size + meanderLists.size > 0) {
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            newItems.add(HeaderItem(adUnitId))
        } else {
            adUnitId = null
        }
        if (meanderLists.size > 0) {
            newItems.add(HeaderItem(newMeanderTitle))
            newItems.addAll(meanderLists)
        }

        val result = DiffUtil.calculateDiff(ListDiffCallback(oldItems, newItems))

        this.friendsTitle = newFriendsTitle
        this.meanderTitle = newMeanderTitle
        this.friendsLists.clear()
        this.friendsLists.addAll(friendsLists)
        this.meanderLists.clear()
        this.meanderLists.addAll(meanderLists)

        // Dispatch comes after the new state is stored, because the notifications make the
        // RecyclerView read counts and bind rows against it.
        result.dispatchUpdatesTo(this)
    }
}
