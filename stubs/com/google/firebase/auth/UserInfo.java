// Stand-in for Firebase Auth: com.google.firebase.auth.UserInfo.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();
}
