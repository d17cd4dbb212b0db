/*
 * UI helpers for the SDK screens: blank-string checks, Glide loading of player images from assets
 * or the web, screen size in pixels, and the in-game chat popup. Both public chat entry points go
 * through showChatWindow and differ only in list orientation. The window acts as a toggle: the
 * caller keeps the returned window and passes it back next time. If that window is still showing,
 * it is closed instead of a new one being built.
 */
package com.selrivio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.callback.GamePlayCallback;
import com.selrivio.sdk.entity.EmojiChat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class SDKUiUtils {

    /**
     * A string of only spaces counts as empty, so "  " gives true, as does null.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static void loadPlayerImage(ImageView imageView, Context context, String uri) {
        loadPlayerImage(imageView, context, uri, false);
    }

    /**
     * uri is an asset path ("player_icons/iconN.png", GameServiceUtils.getPlayerImage) or a web address.
     */
    public static void loadPlayerImage(ImageView imageView, Context context, String uri, boolean rounded) {
        // A null or blank uri starts no request and leaves whatever the image view already shows.
        if (isEmpty(uri)) {
            return;
        }
        String model = uri.startsWith("player_icons/") ? "file:///android_asset/" + uri : uri;
        RequestBuilder<Drawable> request = Glide.with(context).load(model);
        if (rounded) {
            request = request.apply(RequestOptions.circleCropTransform());
        }
        request.into(imageView);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Opens the in-game chat choices (emoji images and short texts, each listed left to right); a
     * choice closes the window and goes to callback.onEmojiSent. A window already showing is closed.
     */
    public static PopupWindow showEmojiWindow(PopupWindow popupWindow, Activity activity, View anchor, GamePlayCallback callback) {
        return showChatWindow(popupWindow, activity, anchor, callback, LinearLayoutManager.HORIZONTAL);
    }

    /**
     * Same choices for a landscape board, listed top to bottom.
     */
    public static PopupWindow showLandscapeEmojiWindow(PopupWindow popupWindow, Activity activity, View anchor, GamePlayCallback callback) {
        return showChatWindow(popupWindow, activity, anchor, callback, LinearLayoutManager.VERTICAL);
    }

    private static PopupWindow showChatWindow(PopupWindow popupWindow, Activity activity, View anchor,
                                              final GamePlayCallback callback, int orientation) {
        // A call while the window is showing only closes it and returns that same, now closed,
        // window. Repeated calls therefore alternate between opening and closing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return popupWindow;
        }
        // Inflated with no parent because the popup supplies the container, so layout_ attributes
        // on the layout's root are not applied.
        View view = activity.getLayoutInflater().inflate(R.layout.emoji_chat_window, null);
        // The last argument makes the popup focusable, so it receives key events such as back.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ArrayList<EmojiChat> emojis = new ArrayList<>();
        ArrayList<EmojiChat> texts = new ArrayList<>();
        // Each EmojiChat constant goes to exactly one list, keeping enum order: type EMOJI_CHAT to
        // the emoji list, every other type to the text list.
        for (EmojiChat emojiChat : EmojiChat.values()) {
            (emojiChat.type() == SDKConstants.EMOJI_CHAT ? emojis : texts).add(emojiChat);
        }
        EmojiChatsAdapter emojiAdapter = new EmojiChatsAdapter(activity, emojis);
        emojiAdapter.setOnRecyclerViewItemClickListener(new EmojiChatsAdapter.RecyclerViewClickListener() {
            @Override
            public void onItemClick(EmojiChat emojiChat) {
                // The window is closed before the callback runs. A callback that passes this
                // window back to open the chat again therefore finds it not showing and gets a new
                // one.
                window.dismiss();
                callback.onEmojiSent(emojiChat);
            }
        });
        TextChatsAdapter textAdapter = new TextChatsAdapter(activity, texts,
                SelriVioSDK.getInstance().getClientCallback().sdkTheme());
        textAdapter.setOnRecyclerViewItemClickListener(new TextChatsAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(EmojiChat emojiChat) {
                window.dismiss();
                callback.onEmojiSent(emojiChat);
            }
        });
        RecyclerView rvEmojis = view.findViewById(R.id.rv_emoji_chats);
        // Both lists share the given orientation and neither is reversed: horizontal for the
        // portrait chooser, vertical for the landscape one.
        rvEmojis.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        rvEmojis.setAdapter(emojiAdapter);
        RecyclerView rvTexts = view.findViewById(R.id.rv_text_chats);
        rvTexts.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        rvTexts.setAdapter(textAdapter);
        // The window is centred in the anchor's window rather than placed beside the anchor,
        // because showAtLocation uses the anchor only for its window token.
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        return window;
    }
}
