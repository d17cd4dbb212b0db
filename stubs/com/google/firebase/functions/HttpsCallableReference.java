// Stand-in for Firebase Functions: com.google.firebase.functions.HttpsCallableReference.
// Answers the three leaderboard functions from the in-memory Firestore's leaderboard documents:
//   getLeaders        {leaderboardId}                 -> player_db/leader_board/{leaderboardId}
//   getMonthlyLeaders {leaderboardId, year, month}    -> player_db/monthly_leader_board/{id}/{year}/{month}
//   getWeeklyLeaders  {leaderboardId, year, weekNum}  -> player_db/weekly_leader_board/{id}/{year}/{weekNum}
// Optional "limit" (rows per page) and "page" (from 0). The result data is a List of Maps, each
// one document's fields (id, uId, pName, img, score, wCnt, lCnt, dCnt, ...), highest score first.
// Any other name fails with NOT_FOUND.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        // The answer is computed in this thread and the Task is already complete; a real callable
        // goes to the server and completes later.
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        try {
            // Data that is not a Map is treated as absent, though a real callable passes any
            // JSON-encodable value to the function.
            source.setResult(new HttpsCallableResult(answer(data instanceof Map ? (Map<?, ?>) data : null)));
        } catch (FirebaseFunctionsException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private Object answer(Map<?, ?> data) throws FirebaseFunctionsException {
        String path;
        switch (name) {
            case "getLeaders":
                path = "player_db/leader_board/" + arg(data, "leaderboardId");
                break;
            case "getMonthlyLeaders":
                path = "player_db/monthly_leader_board/" + arg(data, "leaderboardId") + "/" + number(data, "year") + "/" + number(data, "month");
                break;
            case "getWeeklyLeaders":
                path = "player_db/weekly_leader_board/" + arg(data, "leaderboardId") + "/" + number(data, "year") + "/" + number(data, "weekNum");
                break;
            default:
                throw new FirebaseFunctionsException("No function named " + name, FirebaseFunctionsException.Code.NOT_FOUND);
        }
        Query query = FirebaseFirestore.getInstance().collection(path).orderBy("score", Query.Direction.DESCENDING);
        List<DocumentSnapshot> docs = query.get().getResult().getDocuments();
        int limit = data != null && data.get("limit") instanceof Number ? ((Number) data.get("limit")).intValue() : docs.size();
        int page = data != null && data.get("page") instanceof Number ? ((Number) data.get("page")).intValue() : 0;
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = page * limit; i < docs.size() && i < (page + 1) * limit; i++) out.add(docs.get(i).getData());
        return out;
    }

    private static String arg(Map<?, ?> data, String key) throws FirebaseFunctionsException {
        Object v = data == null ? null : data.get(key);
        if (!(v instanceof String) || ((String) v).isEmpty())
            throw new FirebaseFunctionsException("Missing argument " + key, FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        return (String) v;
    }

    private static long number(Map<?, ?> data, String key) throws FirebaseFunctionsException {
        Object v = data == null ? null : data.get(key);
        if (!(v instanceof Number))
            throw new FirebaseFunctionsException("Missing argument " + key, FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        return ((Number) v).longValue();
    }
}
