// Stand-in for the Facebook SDK: com.facebook.GraphResponse (passed to the callbacks; the app
// reads the answer from the callback's JSON argument).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
