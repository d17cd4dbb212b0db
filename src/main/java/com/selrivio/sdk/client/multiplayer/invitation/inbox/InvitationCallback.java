package com.selrivio.sdk.client.multiplayer.invitation.inbox;

import com.selrivio.sdk.entity.PushNotification;

/**
 * Receives an online invitation push while the host app has registered for it through
 * InvitationReceiver.
 */
public interface InvitationCallback {
    void onInvitationReceived(PushNotification pushNotification);
}
