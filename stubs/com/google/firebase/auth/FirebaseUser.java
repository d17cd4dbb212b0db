// Stand-in for Firebase Auth: com.google.firebase.auth.FirebaseUser. Profile fields come from the
// first linked provider's account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private final List<UserInfo> providerData = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    void addProvider(final AuthCredential credential) {
        providerData.add(new UserInfo() {
            public String getDisplayName() {
                return credential.displayName;
            }

            public String getEmail() {
                return credential.email;
            }

            public Uri getPhotoUrl() {
                return null;
            }
        });
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return providerData.isEmpty();
    }

    public String getDisplayName() {
        return providerData.isEmpty() ? null : providerData.get(0).getDisplayName();
    }

    public String getEmail() {
        return providerData.isEmpty() ? null : providerData.get(0).getEmail();
    }

    /**
     * This is always null, as is each provider entry's photo, while Firebase fills these from the
     * provider's profile.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.unmodifiableList(new ArrayList<>(providerData));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }
}
