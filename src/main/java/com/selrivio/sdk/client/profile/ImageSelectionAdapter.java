/*
 * Feeds a RecyclerView grid with a fixed set of player images and tracks one chosen image. Each
 * bind loads the image for its position and shows the highlight views only for the selected
 * position. A click on another image moves the highlight, records the new position and holder, and
 * reports the position through the callback. The owner reads the final choice through
 * selectedPosition().
 */
package com.selrivio.sdk.client.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKUiUtils;

public class ImageSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private ProfileActivity.ImageSelectionCallback callback;

    /**
     * -1 means nothing is chosen yet; a click moves it to a position from 0 to 23, and no code
     * sets it back to -1.
     */
    private int selectedPosition = -1;
    /**
     * Holder last seen showing the selected position, kept so the next click can hide its
     * highlight without a rebind.
     */
    private RecyclerView.ViewHolder selectedViewHolder;

    public ImageSelectionAdapter(Context context, ProfileActivity.ImageSelectionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        SDKUiUtils.loadPlayerImage(viewHolder.ivUser, context, GameServiceUtils.getPlayerImage(position));
        // A recycled holder shows the highlight of the position it is bound to now.
        int highlight = position == selectedPosition ? View.VISIBLE : View.INVISIBLE;
        viewHolder.selectedView.setVisibility(highlight);
        viewHolder.ivSelected.setVisibility(highlight);
        if (position == selectedPosition) {
            selectedViewHolder = viewHolder;
        }
        // The listener captures this bind's position, and each rebind sets a new listener, so a
        // click reports the position the holder shows now. A click on the image already selected
        // does nothing and fires no callback.
        viewHolder.ivUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position != selectedPosition) {
                    viewHolder.selectedView.setVisibility(View.VISIBLE);
                    viewHolder.ivSelected.setVisibility(View.VISIBLE);
                    // The old highlight is cleared before the new holder is recorded, so only one
                    // image shows as selected. A holder since rebound to this image keeps it.
                    if(selectedPosition != -1 && selectedViewHolder != viewHolder) {
                        ((ViewHolder)selectedViewHolder).selectedView.setVisibility(View.INVISIBLE);
                        ((ViewHolder)selectedViewHolder).ivSelected.setVisibility(View.INVISIBLE);
                    }
                    selectedPosition = position;
                    selectedViewHolder = viewHolder;
                    callback.onImageSelected(position);
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_img_row, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Returns -1 until the user taps an image, which is how the owner tells that no choice was
     * made.
     */
    public int selectedPosition() {
        return selectedPosition;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivUser;
        private ImageView ivSelected;
        private View selectedView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivUser = itemView.findViewById(R.id.iv_user);
            ivSelected = itemView.findViewById(R.id.iv_selected);
            selectedView  = itemView.findViewById(R.id.selected_view);

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Fixed at 24 items, positions 0 to 23, each mapped to an image by
        // GameServiceUtils.getPlayerImage.
        return 24;
    }


}
