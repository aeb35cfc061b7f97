// Stand-in for the games service's leaderboards (com.google.android.gms.games), which this build
// cannot reach. Submitted scores are kept per board in this process; the intents name the board
// and carry its scores for the leaderboard screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Games {

    public static class Leaderboards {
        public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
        public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
        public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
        public static final String EXTRA_SCORES = "scores";

        static final Map<String, ArrayList<Long>> m_scores = new HashMap<String, ArrayList<Long>>();

        public static synchronized Intent getLeaderboardIntent(GameHelper client, String leaderboardId) {
            ArrayList<Long> scores = m_scores.get(leaderboardId);
            return new Intent(ACTION_SHOW_LEADERBOARD)
                    .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                    .putExtra(EXTRA_SCORES, scores == null ? new ArrayList<Long>() : scores);
        }

        public static Intent getAllLeaderboardsIntent(GameHelper client) {
            return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
        }

        public static synchronized void submitScore(GameHelper client, String leaderboardId, long score) {
            if (!m_scores.containsKey(leaderboardId))
                m_scores.put(leaderboardId, new ArrayList<Long>());
            m_scores.get(leaderboardId).add(score);
        }
    }
}
