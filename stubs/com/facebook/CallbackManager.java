// Stand-in for the Facebook SDK: com.facebook.CallbackManager. The LoginButton stand-in completes
// its callback itself, so there is no activity result to route.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
