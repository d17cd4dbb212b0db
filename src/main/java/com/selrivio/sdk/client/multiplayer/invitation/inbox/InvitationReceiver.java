package com.selrivio.sdk.client.multiplayer.invitation.inbox;

/**
 * Holds the callback that SDKFirebaseMessagingService hands invitation pushes to. With no callback
 * set, an invitation is shown as a notification instead.
 */
public class InvitationReceiver {
    private InvitationCallback invitationCallback;

    public InvitationCallback getInvitationCallback() {
        return invitationCallback;
    }

    public void setInvitationCallback(InvitationCallback invitationCallback) {
        this.invitationCallback = invitationCallback;
    }
}
