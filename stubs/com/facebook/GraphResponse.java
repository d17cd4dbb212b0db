// Stand-in for the Facebook SDK: com.facebook.GraphResponse.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;

    GraphResponse(JSONObject jsonObject, JSONArray jsonArray) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }
}
