/*
 * RecyclerView adapter that shows preset chat phrases as text rows in the theme's typeface and
 * hands the tapped EmojiChat to the listener. It follows EmojiChatsAdapter, but binds chat() text
 * instead of an image and inflates chat_text_row.
 */
package com.selrivio.sdk.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.entity.EmojiChat;
import com.selrivio.sdk.entity.SDKTheme;

import java.util.ArrayList;

public class TextChatsAdapter extends RecyclerView.Adapter<TextChatsAdapter.MyViewHolder> {

    Context context;
    ArrayList<EmojiChat> emojis;
    /**
     * Per instance, as in EmojiChatsAdapter. It must be set before any row
     * is clicked, or the click throws.
     */
    private OnRecyclerViewItemClickListener mListener;
    /**
     * Read in each ViewHolder's constructor, so it must be non-null when the first row is created.
     */
    private SDKTheme theme;

    public TextChatsAdapter(Context context, ArrayList<EmojiChat> emojis, SDKTheme theme) {
        this.context = context;
        this.emojis = emojis;
        this.theme = theme;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView chatText;

        public MyViewHolder(View view) {
            super(view);
            chatText = view
                    .findViewById(R.id.emoji_text);
            // Set once per holder instead of on each bind, because recycled holders keep their
            // typeface.
            chatText.setTypeface(theme.getTypeface());
        }

    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }


    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.chatText.setText(emojis.get(position).chat());

        // Replaced on every bind; the position is read at click time, so a tap reports the item at
        // the row's current position.
        holder.chatText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClicked(emojis.get(holder.getAdapterPosition()));

            }
        });
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_text_row, parent, false);


        return new MyViewHolder(view);
    }

    public interface OnRecyclerViewItemClickListener {
        public void onItemClicked(EmojiChat emojiChat);
    }

}
