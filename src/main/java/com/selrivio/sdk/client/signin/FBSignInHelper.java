/*
 * Fetches the signed-in Facebook account's friends and profile through Graph API requests built on
 * the current access token, and reports results through the two callback interfaces. The friends
 * path turns each JSON entry into an FBFriend, stores the friend ids as a JSON array in
 * preferences, asks PlayWithFriendsCache to refresh, then hands the list to the caller. The login
 * path copies the Facebook id and name onto the SDK's shared User, stores that user as JSON in
 * preferences and writes it to the remote player record. Both requests run asynchronously, so
 * results arrive only in the callbacks.
 */
package com.selrivio.sdk.client.signin;

import android.content.Context;
import android.os.Bundle;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.multiplayer.PlayWithFriendsCache;
import com.selrivio.sdk.entity.FBFriend;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.PrefDao;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBSignInHelper {

    public static void fetchFacebookFriendsList(Context context, FBFriendsCallback callback) {
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray array, GraphResponse response) {
                        List<FBFriend> fbFriends = new ArrayList<>();
                        List<String> friendsPids = new ArrayList<>();
                        // Any parse failure, including a null array from a failed request, is
                        // logged and swallowed; the callback below then gets whatever friends were
                        // added before the failure, possibly none, and neither the preference
                        // write nor the cache refresh happens.
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject friend = array.getJSONObject(i);
                                // Each entry must carry id, name and a nested picture.data.url,
                                // matching the fields requested below; one missing key ends the
                                // loop for all remaining friends.
                                fbFriends.add(new FBFriend(friend.getString("id"),
                                        friend.getString("name"),
                                        friend.getJSONObject("picture")
                                                .getJSONObject("data")
                                                .getString("url")));
                                friendsPids.add(friend.getString("id"));
                            }

                            Gson gson = new Gson();
                            PrefDao.saveStringVal(context, "pref_room_cache",
                                    gson.toJson(friendsPids));

                            PlayWithFriendsCache.getInstance().refreshFBFriends();
                        } catch (Exception e) {
                            SelriVioSDK.getInstance().getClientCallback()
                                    .logException(FBSignInHelper.class.getSimpleName(), e);
                        }

                        // Called on success and failure alike and not null-checked, so callers
                        // must pass a callback.
                        callback.friendsList(fbFriends);
                    }
                });
        Bundle parameters = new Bundle();
        // Without picture in this field list, the nested URL lookup above would throw for every
        // friend.
        parameters.putString("fields", "id, name, picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static AccessToken fbAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public static boolean isFBLoggedIn() {
        // Only the presence of a current token is checked; its expiry is not.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static void onFBLogin(Context context, FBLoginCallback fbLoginCallback) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Mutates the SDK-wide User in place, so other holders of that object
                            // see the new Facebook id and name even if a later step fails.
                            User user = SelriVioSDK.getInstance().getUser();
                            user.setFid(object.getString("id"));
                            user.setFbName(object.getString("name"));

                            Gson gson = new Gson();
                            PrefDao.saveStringVal(context, "pref_user_data", gson.toJson(user));

                            // The remote record is keyed by the user's uid, not by the Facebook
                            // id.
                            SDKRemoteDatabaseHelper.playerRecord(user.getUid()).set(user);
                            if (fbLoginCallback != null) {
                                fbLoginCallback.onSuccess();
                            }
                        } catch (Exception e) {
                            SelriVioSDK.getInstance().getClientCallback()
                                    .logException(FBSignInHelper.class.getSimpleName(), e);

                            // A null object from a failed request also lands here, through the
                            // exception thrown by the first getString call.
                            if (fbLoginCallback != null) {
                                fbLoginCallback.onFailure();
                            }
                        }

                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public interface FBLoginCallback {
        void onSuccess();

        void onFailure();
    }

    public interface FBFriendsCallback {
        void friendsList(List<FBFriend> fbFriends);
    }
}
