/*
 * Binds a list of OnlineMatchResult records to the rows of a RecyclerView, with one row per match.
 * onCreateViewHolder inflates a row and applies the shared SDKTheme's typeface, colors and card
 * backgrounds once per holder. onBindViewHolder then writes each match's opponent, score, time and
 * outcome texts. The outcome text and its color come from the result: a win, a loss, or anything
 * else, which is shown as a draw. The description line comes from how the match ended, and the
 * activity passed in supplies strings, colors and image loading.
 */
package com.selrivio.sdk.client.matchresult;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.entity.OnlineMatchResult;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.SDKGameResultMethod;
import com.selrivio.sdk.entity.SDKTheme;
import com.selrivio.sdk.utils.SDKUiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class OnlineMatchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list read by getItemCount and onBindViewHolder; setResults swaps it.
     */
    private List<OnlineMatchResult> results;
    private Activity activity;
    private SDKTheme theme;

    public OnlineMatchResultAdapter(Activity activity, List<OnlineMatchResult> results, SDKTheme theme) {
        this.activity = activity;
        this.results = results;
        this.theme = theme;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OnlineMatchResult result = results.get(position);
        // The cast relies on onCreateViewHolder building every holder as an
        // OnlineMatchResultViewHolder.
        OnlineMatchResultViewHolder mhHolder = (OnlineMatchResultViewHolder) holder;
        mhHolder.tvPlayerName.setText(result.getOpponentPlayerId());
        mhHolder.tvOpponentScore.setText(result.getOpponentTotalScore()+"");

        // matchTime is taken as epoch milliseconds. It is printed in the device's default time
        // zone and locale as hour, minute, AM/PM marker, short month and day of month, and a new
        // formatter is created on every bind.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(result.getMatchTime());

        DateFormat formatter = new SimpleDateFormat("h:mm a, MMM d");
        mhHolder.tvDate.setText(formatter.format(calendar.getTime()));
        SDKUiUtils.loadPlayerImage(mhHolder.ivPlayer, activity, result.getOpponentImg());

        // Holders are reused, so both status lines are made visible again here before a branch
        // hides them. Without this, a row hidden for one match would stay hidden for the next.
        mhHolder.tvMatchDesc.setVisibility(View.VISIBLE);
        mhHolder.tvMatchTitle.setVisibility(View.VISIBLE);

        // Every branch sets the result color, which replaces the theme color given in
        // onCreateViewHolder.
        if (result.getGameResult() == SDKGameResult.WIN) {
            mhHolder.tvMatchResult.setText(activity.getString(R.string.sdk_match_hostory_won) + result.getPointsWon() + activity.getString(R.string.sdk_match_history_points));
            mhHolder.tvMatchResult.setTextColor(activity.getResources().getColor(R.color.green_v2));

            // How the match ended is checked before the score. Opponent left and blocked get a
            // fixed text, a non-zero player score is shown as player-opponent, and otherwise both
            // status lines are hidden.
            if (result.getGameResultMethod()  == SDKGameResultMethod.OPPONENT_LEFT) {
                mhHolder.tvMatchDesc.setText(activity.getString(R.string.sdk_opponent_left));
            }else if (result.getGameResultMethod()  == SDKGameResultMethod.BLOCKED) {
                mhHolder.tvMatchDesc.setText(activity.getString(R.string.sdk_oppnent_blocked));
            }
            else if (result.getPlayerScore() != 0) {
                mhHolder.tvMatchDesc.setText(activity.getString(R.string.sdk_won_by) + result.getPlayerScore() + "-" + result.getOpponentScore());
            } else {
                mhHolder.tvMatchDesc.setVisibility(View.INVISIBLE);
                mhHolder.tvMatchTitle.setVisibility(View.INVISIBLE);
            }
        } else if (result.getGameResult() == SDKGameResult.LOSE) {
            mhHolder.tvMatchResult.setText(R.string.sdk_you_lost);
            mhHolder.tvMatchResult.setTextColor(activity.getResources().getColor(R.color.red));

            // For a loss, the end methods player left, connection error and blocked take priority.
            // Otherwise the score is shown as opponent-player, but only when the opponent's score
            // is non-zero. For example, opponent 5 and player 2 gives the lost-by text followed by
            // 5-2.
            if (result.getGameResultMethod()  == SDKGameResultMethod.PLAYER_LEFT) {
                mhHolder.tvMatchDesc.setText(R.string.sdk_you_left);
            }
            else if (result.getGameResultMethod()  == SDKGameResultMethod.CONNECTION_ERROR) {
                mhHolder.tvMatchDesc.setText(R.string.sdk_connection_lost);
            } else if (result.getGameResultMethod()  == SDKGameResultMethod.BLOCKED) {
                mhHolder.tvMatchDesc.setText(R.string.sdk_you_blocked);
            }
            else if (result.getOpponentScore() != 0) {
                mhHolder.tvMatchDesc.setText(activity.getString(R.string.sdk_lost_by) + result.getOpponentScore() + "-" + result.getPlayerScore());
            } else {
                mhHolder.tvMatchDesc.setVisibility(View.INVISIBLE);
                mhHolder.tvMatchTitle.setVisibility(View.INVISIBLE);
            }
        }
        else {
            mhHolder.tvMatchResult.setText(activity.getString(R.string.sdk_match_history_draw) + result.getPointsWon() + activity.getString(R.string.sdk_match_history_points));
            mhHolder.tvMatchResult.setTextColor(activity.getResources().getColor(R.color.dark_orange));

            // Only these five end methods get a description, with the text supplied by the SDK
            // client's drawText. The status title is always hidden for draws.
            if(result.getGameResultMethod() == SDKGameResultMethod.DRAW_MAX_MOVES_WITHOUT_SUCCESS ||
                    result.getGameResultMethod() == SDKGameResultMethod.DRAW_THREEFOLD_REPETITION ||
                    result.getGameResultMethod() == SDKGameResultMethod.CHESS_DRAW_NO_MATE
                    || result.getGameResultMethod() == SDKGameResultMethod.CHESS_PLAYER_ONE_STALEMATE
                    || result.getGameResultMethod() == SDKGameResultMethod.CHESS_PLAYER_TWO_STALEMATE
            ){
                mhHolder.tvMatchDesc.setText(SelriVioSDK.getInstance().getClient().drawText(result.getGameResultMethod()));
            }else{
                mhHolder.tvMatchDesc.setVisibility(View.INVISIBLE);
            }

            mhHolder.tvMatchTitle.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Styling runs here once per created holder rather than on every bind, since the theme is
        // the same for every row.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_match_result_row, parent, false);

        OnlineMatchResultViewHolder holder = new OnlineMatchResultViewHolder(layoutView);

        holder.tvPlayerName.setTypeface(theme.getTypeface());
        holder.tvPlayerName.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));

        holder.tvOpponentScore.setTypeface(theme.getTypeface());
        holder.tvOpponentScore.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));

        holder.tvMatchTitle.setTypeface(theme.getTypeface());
        holder.tvMatchTitle.setTextColor(activity.getResources().getColor(theme.getSecondaryTextColor()));

        holder.tvMatchDesc.setTypeface(theme.getTypeface());
        holder.tvMatchDesc.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));

        holder.tvResultTitle.setTypeface(theme.getTypeface());
        holder.tvResultTitle.setTextColor(activity.getResources().getColor(theme.getSecondaryTextColor()));

        holder.tvMatchResult.setTypeface(theme.getTypeface());
        holder.tvMatchResult.setTextColor(activity.getResources().getColor(theme.getPrimaryTextColor()));

        holder.tvDate.setTypeface(theme.getTypeface());
        holder.tvDate.setTextColor(activity.getResources().getColor(theme.getSecondaryTextColor()));

        holder.cardFG.setBackground(activity.getResources().getDrawable(theme.getCardPopupFG()));
        holder.cardBG.setBackground(activity.getResources().getDrawable(theme.getCardPopupBG()));
        return holder;
    }

    /**
     * Replaces the list that later getItemCount and bind calls read from.
     */
    public void setResults(List<OnlineMatchResult> results) {
        this.results = results;
    }

    /**
     * Looks up each row's views once, so binding does no view lookups.
     */
    private static class OnlineMatchResultViewHolder extends RecyclerView.ViewHolder {

        TextView tvPlayerName, tvMatchDesc, tvMatchTitle, tvResultTitle, tvOpponentScore, tvMatchResult, tvDate;
        ImageView ivPlayer;

        View cardBG;
        View cardFG;

        OnlineMatchResultViewHolder(@NonNull View itemView) {
            super(itemView);

            tvPlayerName = itemView.findViewById(R.id.tv_player);
            // Field names differ from the layout ids: tvMatchDesc is tv_status_desc, tvMatchTitle
            // is tv_status_title, tvMatchResult is tv_result_desc and tvOpponentScore is tv_score.
            tvMatchDesc = itemView.findViewById(R.id.tv_status_desc);
            tvMatchTitle = itemView.findViewById(R.id.tv_status_title);
            tvResultTitle = itemView.findViewById(R.id.tv_result_title);
            tvOpponentScore = itemView.findViewById(R.id.tv_score);
            tvMatchResult = itemView.findViewById(R.id.tv_result_desc);
            tvDate = itemView.findViewById(R.id.tv_match_date);
            ivPlayer = itemView.findViewById(R.id.iv_player);

            cardBG = itemView.findViewById(R.id.cardBG);
            cardFG = itemView.findViewById(R.id.cardFG);
        }
    }
}
