/*
 * Shows a form for the room id in place of reading the room_id extra: the parent's onCreate calls
 * onSignInSuccess once the player is signed in, and this override builds the form. Its join button
 * calls the inherited joinRoom with the typed id, so the checks, the expiry and the results are
 * the parent's.
 */
package com.selrivio.sdk.client.multiplayer.invitation.select.joiner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.multiplayer.invitation.sharedroom.SharedRoomActivity;
import com.selrivio.sdk.utils.SDKUiUtils;

/**
 * Joins a shared room by the id the player types in, the same way as a room opened by its link.
 */
public class JoinRoomActivity extends SharedRoomActivity {

    @Override
    public void onSignInSuccess() {
        ViewGroup rootView = rootView();
        final View view = getLayoutInflater().inflate(R.layout.join_room_view, rootView, false);
        view.setBackground(getResources().getDrawable(theme.getBg()));
        ((TextView) view.findViewById(R.id.tv_join_room_note)).setText(SelriVioSDK.getInstance().getClient().sharableRoomNoteText(SelriVioSDK.getInstance().getClient().defaultGameVariant()));
        ((ImageView) view.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed, which finishes with the failed result.
                onBackPressed();
            }
        });
        view.findViewById(R.id.tv_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String roomId = ((EditText) view.findViewById(R.id.et_room_id)).getText().toString().trim();
                // The id is trimmed first; an empty or blank id is ignored and the form stays
                // open.
                if (SDKUiUtils.isNotEmpty(roomId)) {
                    joinRoom(roomId);
                }
            }
        });
        rootView.addView(view);
    }
}
