package com.selrivio.sdk.client.leaderboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;
import com.selrivio.sdk.R;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.entity.LeaderBoardRow;
import com.selrivio.sdk.entity.SDKTheme;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKUiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one board, highest score first, read page by page (leaderboard_page_size rows, at
 * most leaderboard_max_pages pages) from the board's Cloud Function. The next page is asked for
 * when the last row is shown.
 */
abstract class LeaderBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface LoadingCallback {
        void onLoad();
    }

    private final FragmentActivity activity;
    private final LoadingCallback loadingCallback;
    protected final String leaderboardId;
    private final SDKTheme theme;
    private final List<LeaderBoardRow> rows = new ArrayList<>();
    private int nextPage = 0;
    private boolean loading;
    private boolean lastPage;

    LeaderBoardAdapter(FragmentActivity activity, LoadingCallback loadingCallback, String leaderboardId, SDKTheme theme) {
        this.activity = activity;
        this.loadingCallback = loadingCallback;
        this.leaderboardId = leaderboardId;
        this.theme = theme;
        loadNextPage();
    }

    /**
     * The board's callable and its arguments besides the page.
     */
    abstract HttpsCallableReference leadersRecord();

    abstract Map<String, Object> arguments();

    private void loadNextPage() {
        if (loading || lastPage) {
            return;
        }
        loading = true;
        final int pageSize = SDKRemoteConfigHelper.leaderboardPageSize();
        Map<String, Object> data = new HashMap<>(arguments());
        data.put("leaderboardId", leaderboardId);
        data.put("limit", pageSize);
        data.put("page", nextPage);
        leadersRecord().call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                loading = false;
                List<?> page = null;
                if (task.isSuccessful() && task.getResult().getData() instanceof List) {
                    page = (List<?>) task.getResult().getData();
                } else {
                    SDKLoggingHelper.logException(LeaderBoardAdapter.class.getSimpleName(), task.getException());
                }
                int start = rows.size();
                if (page != null) {
                    for (Object item : page) {
                        Map<?, ?> doc = (Map<?, ?>) item;
                        LeaderBoardRow row = new LeaderBoardRow();
                        row.setRank(rows.size() + 1);
                        row.setuId((String) doc.get("uId"));
                        row.setpName((String) doc.get("pName"));
                        row.setImg((String) doc.get("img"));
                        row.setScore(doc.get("score") instanceof Number ? ((Number) doc.get("score")).longValue() : 0);
                        rows.add(row);
                    }
                }
                nextPage++;
                lastPage = page == null || page.size() < pageSize || nextPage >= SDKRemoteConfigHelper.leaderboardMaxPages();
                notifyItemRangeInserted(start, rows.size() - start);
                loadingCallback.onLoad();
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.leader_board_row, parent, false);
        RowHolder holder = new RowHolder(view);
        holder.tvRank.setTypeface(theme.getTypeface());
        holder.tvPlayer.setTypeface(theme.getTypeface());
        holder.tvScore.setTypeface(theme.getTypeface());
        holder.tvRank.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));
        holder.tvPlayer.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));
        holder.tvScore.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RowHolder rowHolder = (RowHolder) holder;
        LeaderBoardRow row = rows.get(position);
        rowHolder.tvRank.setText(String.valueOf(row.getRank()));
        rowHolder.tvPlayer.setText(row.getpName());
        rowHolder.tvScore.setText(String.valueOf(row.getScore()));
        SDKUiUtils.loadPlayerImage(rowHolder.ivPlayer, activity, row.getImg());
        // The signed-in player's own row stands out.
        User user = SelriVioSDK.getInstance().getUser();
        boolean own = user != null && user.getUid().equals(row.getuId());
        rowHolder.cardBG.setBackgroundColor(activity.getResources().getColor(own ? theme.getTabColor() : theme.getPrimaryColor()));
        if (position == rows.size() - 1) {
            loadNextPage();
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final View cardBG;
        final TextView tvRank;
        final ImageView ivPlayer;
        final TextView tvPlayer;
        final TextView tvScore;

        RowHolder(View view) {
            super(view);
            cardBG = view.findViewById(R.id.cardBG);
            tvRank = view.findViewById(R.id.tv_rank);
            ivPlayer = view.findViewById(R.id.iv_player);
            tvPlayer = view.findViewById(R.id.tv_player);
            tvScore = view.findViewById(R.id.tv_score);
        }
    }
}
