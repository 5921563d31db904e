/*
 * Row holder that shows a round avatar image. It finds the image view once, and its inner Picasso
 * target turns each loaded bitmap into a circular drawable sized to the avatar thumbnail
 * dimension.
 */
package com.dralero.wila.adapter

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.dralero.wila.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class AvatarHolder(view: View) : RecyclerView.ViewHolder(view) {

    val avatarView: ImageView
    /**
     * Kept as a field so each holder reuses one target, because Picasso holds targets only weakly.
     */
    val target: AvatarTarget = AvatarTarget()

    init {
        avatarView = view.findViewById(R.id.image)
    }

    inner class AvatarTarget : Target {

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            val dimen = avatarView.getResources().getDimensionPixelOffset(R.dimen.avatar_thumb_dimen)
            // Scales to a square of that dimension without filtering, so non-square sources are
            // stretched.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, dimen, dimen, false)
            val drawable = RoundedBitmapDrawableFactory.create(avatarView.getResources(), scaledBitmap)
            drawable.setCircular(true)
            avatarView.setImageDrawable(drawable)
        }

        override fun onBitmapFailed(drawable: Drawable?) {
            avatarView.setImageDrawable(null)
        }

        override fun onPrepareLoad(drawable: Drawable?) {

        }
    }
}
