/*
 * Row holder for list and place rows that adds selection support through SelectableViewHolder and
 * two Picasso targets. One target draws the owner's avatar as a small circle at the start of the
 * owner text; the other draws a place photo with rounded corners into the icon view. The adapters
 * decide which of these views are visible for their layout.
 */
package com.dralero.wila.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.adapter.selection.SelectableViewHolder;
import com.dralero.wila.adapter.selection.SelectionController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ListViewHolder extends SelectableViewHolder {
    final ImageView iconView;
    final ImageView dragHandle;
    final TextView titleView;
    final TextView ownerView;
    final TextView descriptionView;
    final View beenToCheck;
    final Target avatarTarget;
    final Target placeImageTarget;

    ListViewHolder(View itemView) {
        // Without a controller the holder is built with a null SelectionController.
        this(itemView, null);
    }

    ListViewHolder(View itemView, SelectionController controller) {
        super(itemView, controller);
        setSelectedColor(ContextCompat.getColor(itemView.getContext(), R.color.selected_item_color));

        iconView = itemView.findViewById(R.id.icon);
        titleView = itemView.findViewById(R.id.title_text);
        ownerView = itemView.findViewById(R.id.owner_text);
        descriptionView = itemView.findViewById(R.id.description_text);
        beenToCheck = itemView.findViewById(R.id.been_to_check_box);
        dragHandle = itemView.findViewById(R.id.drag_handle);
        avatarTarget = new AvatarTarget();
        placeImageTarget = new PlaceImageTarget();
    }

    class AvatarTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The avatar is scaled to a square of avatar_thumb_dimen pixels on both sides before
            // being made circular, because the compound drawable takes the bitmap's own size as
            // its bounds.
            int size = ownerView.getResources().getDimensionPixelOffset(R.dimen.avatar_thumb_dimen);
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
            RoundedBitmapDrawable profileIcon = RoundedBitmapDrawableFactory.create(ownerView.getResources(), bitmap);
            profileIcon.setCircular(true);
            // The relative variant puts the avatar on the start side, which is the right side in
            // right-to-left layouts.
            ownerView.setCompoundDrawablesRelativeWithIntrinsicBounds(profileIcon, null, null, null);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load removes any avatar left over from an earlier binding.
            ownerView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    class PlaceImageTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            RoundedBitmapDrawable placeImage = RoundedBitmapDrawableFactory.create(iconView.getResources(), bitmap);
            // The radius comes from icon_corner_radius in pixels, so the photo gets rounded
            // corners rather than a circle.
            placeImage.setCornerRadius(iconView.getResources().getDimension(R.dimen.icon_corner_radius));
            iconView.setImageDrawable(placeImage);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            iconView.setImageDrawable(null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
