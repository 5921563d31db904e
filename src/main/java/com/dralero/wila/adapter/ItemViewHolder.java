/*
 * Holds the icon, title and description views of a row, plus a Picasso Target that puts a loaded
 * bitmap into the icon as a circular image, or clears the icon if loading fails.
 */
package com.dralero.wila.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.wila.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView titleView;
    final TextView descriptionView;
    /**
     * Kept in a field so the same target lives as long as the holder and can be handed to Picasso
     * on each bind.
     */
    final Target iconTarget;

    public ItemViewHolder(View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(R.id.title_text);
        descriptionView = itemView.findViewById(R.id.description_text);
        iconTarget = new PhotoTarget();
    }

    class PhotoTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            RoundedBitmapDrawable profileIcon = RoundedBitmapDrawableFactory.create(iconView.getResources(), bitmap);
            profileIcon.setCircular(true);
            iconView.setImageDrawable(profileIcon);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            iconView.setImageDrawable(null);
        }

        /**
         * Nothing is shown while loading, so the icon keeps its current drawable until the load
         * ends.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
