// Stand-in for the Facebook SDK: com.facebook.GraphRequest. "/me" answers with the account behind
// the access token (only the fields asked in the "fields" parameter among id, name, email);
// "/me/friends" answers with an empty list, as this machine knows no other Facebook users.
// Callbacks run on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The GraphResponse passed to callbacks holds nothing, where the SDK's holds the JSON and any
 * error; with no access token the callback gets null JSON and no error. executeAsync returns
 * nothing instead of a GraphRequestAsyncTask.
 */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (objectCallback != null) {
                JSONObject me = me();
                objectCallback.onCompleted(me, new GraphResponse());
            } else if (arrayCallback != null) {
                JSONArray friends = accessToken == null ? null : new JSONArray();
                arrayCallback.onCompleted(friends, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        if (accessToken == null) return null;
        String fields = parameters.getString("fields");
        List<String> asked = Arrays.asList((fields == null ? "id,name" : fields).replace(" ", "").split(","));
        JSONObject me = new JSONObject();
        try {
            if (asked.contains("id")) me.put("id", accessToken.getUserId());
            if (asked.contains("name")) me.put("name", accessToken.name());
            if (asked.contains("email") && accessToken.email() != null) me.put("email", accessToken.email());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
