/*
 * Lists mutual friends as avatar rows. setFriends replaces the contents of the single friends list
 * and refreshes every row. Binding loads each picture through Picasso into the holder's target,
 * and a click reports the friend at the holder's current adapter position. FriendList doubles as a
 * DiffItem whose identity ignores its contents and whose content check compares users index by
 * index.
 */
package com.dralero.wila.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import timber.log.Timber
import com.dralero.wila.R
import com.dralero.wila.data.facebook.FacebookUser
import com.dralero.wila.util.image.PicassoHolder

class MutualFriendAdapter(private val onUserSelectedListener: OnUserSelectedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created empty and changed in place. It is never reassigned.
     */
    val friends: FriendList = FriendList(null)

    interface OnUserSelectedListener {
        fun onUserSelected(user: FacebookUser)
    }

    class FriendList(collection: Collection<FacebookUser>?) : ArrayList<FacebookUser>(), ListDiffCallback.DiffItem {

        init {
            if (collection != null) {
                addAll(collection)
            }
        }

        /**
         * Any two FriendList instances count as the same item, whatever they contain.
         */
        override fun equals(other: Any?): Boolean {
            return other is FriendList
        }

        override fun areContentsTheSame(other: Any): Boolean {
            if (other is FriendList) {
                val count = size

                if (count != other.size) {
                    return false
                }

                // Collects the indices whose users differ by the user's own areContentsTheSame.
                // The list counts as unchanged only if none are found.
                val changedIndices = ArrayList<Int>()

                for (i in indices) {
                    if (!get(i).areContentsTheSame(other[i])) {
                        changedIndices.add(i)
                    }
                }

                for (i in changedIndices) {
                    return false
                }
                return true
            }
            return false
        }
    }

    fun setFriends(friends: FriendList) {
        this.friends.clear()
        this.friends.addAll(friends)
        // A full refresh, with no diffing of the old and new users.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createFriendHolder(parent, viewType)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        unbindFriend(holder as AvatarHolder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindFriend(holder as AvatarHolder, position)
    }

    fun createFriendHolder(parent: ViewGroup, viewType: Int): AvatarHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mutual_friend, parent, false)
        val holder = AvatarHolder(view)
        view.setOnClickListener { view ->
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return@setOnClickListener
            val friend = friends[holder.getAdapterPosition()]
            onUserSelectedListener.onUserSelected(friend)
        }
        view.setOnLongClickListener { view ->
            Toast.makeText(view.getContext(), holder.avatarView.getContentDescription(), Toast.LENGTH_SHORT).show()
            true
        }
        return holder
    }

    fun bindFriend(holder: AvatarHolder, position: Int) {
        val friend = friends[position]
        // No image request is made when the friend has no picture URL.
        if (!TextUtils.isEmpty(friend.pictureUrl)) {
            Timber.d(friend.pictureUrl)
            PicassoHolder.getPicasso().load(friend.pictureUrl).into(holder.target)
        }
        holder.avatarView.setContentDescription(friend.name)
    }

    fun unbindFriend(holder: AvatarHolder) {
        holder.avatarView.setImageDrawable(null)
    }

    override fun getItemCount(): Int {
        return friends.size
    }

}
