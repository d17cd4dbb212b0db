/*
 * Shows emoji chats as images in a RecyclerView. Each row loads its item's drawable through Glide,
 * and a tap on the image hands that EmojiChat to the registered listener. The list is kept by
 * reference, so after changing it the caller must call a notify method for rows to redraw.
 */
package com.selrivio.sdk.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.entity.EmojiChat;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class EmojiChatsAdapter extends RecyclerView.Adapter<EmojiChatsAdapter.MyViewHolder> {

    Context context;
    ArrayList<EmojiChat> emojis;
    /**
     * Per instance, so a closed window's listener goes with its adapter.
     */
    private RecyclerViewClickListener mListener;

    public EmojiChatsAdapter(Context context, ArrayList<EmojiChat> emojis) {
        this.context = context;
        this.emojis = emojis;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView emojiImage;

        public MyViewHolder(View view) {
            super(view);
            emojiImage = view
                    .findViewById(R.id.emoji_image);
        }

    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }


    /**
     * Must be called before the first tap, because onClick calls mListener without a null check.
     */
    public void setOnRecyclerViewItemClickListener(RecyclerViewClickListener listener) {
        this.mListener = listener;
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        Glide.with(context).load(emojis.get(position).drawable()).into(holder.emojiImage);


        // A new click listener is set on every bind. Reading getAdapterPosition() at click time,
        // instead of the bound position, keeps the right item after inserts or moves.
        holder.emojiImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClick(emojis.get(holder.getAdapterPosition()));

            }
        });

    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, using the parent's
        // layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_emoji_row, parent, false);


        return new MyViewHolder(view);
    }


    public interface RecyclerViewClickListener {
        void onItemClick(EmojiChat emojiChat);
    }
}
