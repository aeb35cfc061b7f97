package com.bririmex.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;

/**
 * The ASScore class wrappers game service (Google Play Game service) calls for high score leadboard integration (automatic call login function
 * from google services at before calls any score methods) It can save score to local setting and send current score to service
 *
 * Need to add to code location callback onActivityResult (to ASCore class)
 */
public class ASScore implements GameHelper.GameHelperListener {

    private static final String TAG = "Score";
    // Request code we use when invoking other Activities to complete the
    // sign-in flow.
    final int RC_RESOLVE 	= 5000;

    // Request code when invoking Activities whose result we don't care about.
    final int RC_UNUSED 	= 5001;

    // The game helper object.
    GameHelper mHelper = null;

    // save ASCore instance
    ASCore  	m_core 		= null;

    boolean 	m_isSignInProcess = false;

    ArrayList<Long> m_sendScores = new ArrayList<Long>();
    ArrayList<String> m_sendScoreIds = new ArrayList<String>();
    boolean m_useService = false;
    boolean m_showBoard = false;
    String  m_currentBoardId = "";
    boolean m_multiBoard = false;

    public ASScore() {
    }

    /**
     * Retrieve the score for this game's board
     * @return
     */
    public long score(String boardId) {

        return m_core.loadSetting("AS_SCORE_BEST_"+boardId, 0);
    }

    /**
     * Try set best score for player. If the best score score is better than what is saved, send the score to local setting and sends if
     * service enabled. Otherwise, does not update the score.
     *
     * @return true if the score was better than what we had, false if not.
     */
    public boolean setScore(String boardId, long score) {
        boolean ret = false;
        if (score > score(boardId)) {
            m_core.saveSetting("AS_SCORE_BEST_"+boardId, (int)score);
            ret = true;
        }
        if (canShowScore() && m_useService)
        {
            if (mHelper.isSignedIn()) {
                setScoreInt(boardId, score);
            }
            else {
                if (m_isSignInProcess) {
                    m_sendScores.add(score);
                    m_sendScoreIds.add(boardId);
                }
                else
                {
                    m_isSignInProcess = true;
                    m_sendScores.add(score);
                    m_sendScoreIds.add(boardId);
                    mHelper.connect();
                }
            }
        }
        return ret;
    }

    /**
     * Show the leader board with the current player's score
     */
    public void showScore(String boardId, boolean multiBoard) {
        if (canShowScore() && !m_isSignInProcess) {
            m_currentBoardId = boardId;
            m_multiBoard = multiBoard;
            if (mHelper.isSignedIn()) {
                showBoardInt(boardId);
            }
            else {
                m_isSignInProcess = true;
                m_showBoard = true;
                long currentScore = score(boardId);
                if (m_core.loadSetting("AS_SCORE_BEST_ONLINE_"+boardId, 0) < currentScore && currentScore > 0 && !m_useService) {
                    m_core.saveSetting("AS_SCORE_BEST_ONLINE_"+boardId, (int)currentScore);
                    ASCore.log(TAG, "send new init score");
                    m_sendScores.add(currentScore);
                    m_sendScoreIds.add(boardId);
                }
                mHelper.connect();
            }
        }
    }

    /**
     * check can works score or not
     */
    public boolean canShowScore() {
        if (mHelper != null)
            return true;
        else
            return false;
    }

    void showBoardInt(String boardId)
    {
        m_showBoard = false;
        if (m_multiBoard) {
            m_core.context().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), RC_UNUSED);
        }
        else {
            m_core.context().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
                    mHelper.getApiClient(), boardId), RC_UNUSED);
        }
        ASCore.logD(TAG, "show board");
    }

    void setScoreInt(String boardId, long score)
    {
        Games.Leaderboards.submitScore(mHelper.getApiClient(), boardId, score);
        ASCore.logD(TAG, "send score "+String.valueOf(score));
    }

    public void onCreate(ASCore core) {
        m_core = core;
        m_useService = (m_core.loadSetting("AS_SCORE_USE_SERVICE", 0) == 1);
        if (m_useService)
            ASCore.logD(TAG, "use service yes");
        else
            ASCore.logD(TAG, "use service no");
        if (core.system() == ASCore.ANDROID && Build.VERSION.SDK_INT > 8) //only Google system on Android 2.3 and later
        {
            initHelper();
        }
    }

    public void onStart(ASCore core) {

    }

    public void onStop() {
        if (mHelper != null && !m_isSignInProcess) {
            try {
                mHelper.onStop();
            } catch (Exception e) {
            }
        }
    }

    private void initHelper() {
        if (mHelper == null) {
            ASCore.logV(TAG, "init helper");
            mHelper = new GameHelper(m_core.context(), GameHelper.CLIENT_GAMES);
            mHelper.setup(this);
        }
    }

    public boolean onActivityResult(int request, int response, Intent data) {
        if (mHelper != null) {
            try {
                mHelper.onActivityResult(request, response, data);
            } catch (Exception e) {
                ASCore.logE(TAG, "onActivityResult error");
            }
            if (response == 10001) { //sign out
                ASCore.logV(TAG, "sign out");
                m_useService = false;
                m_core.saveSetting("AS_SCORE_USE_SERVICE", 0);
                mHelper = null;
                initHelper();
            }
        }
        return false;
    }

    void showMessage(final String title, final String text) {
        if (m_core != null) {
            try {
                m_core.context().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(m_core.context());
                        dlg.setTitle(title);
                        dlg.setMessage(text);
                        dlg.setCancelable(false);
                        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        dlg.show();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSignInFailed() {
        m_isSignInProcess = false;
    }

    @Override
    public void onSignInSucceeded() {
        if (m_isSignInProcess) {
            m_isSignInProcess = false;
            m_useService = true;
            m_core.saveSetting("AS_SCORE_USE_SERVICE", 1);
        }
        for (int i=0; i<m_sendScores.size(); i++)
        {
            setScoreInt(m_sendScoreIds.get(i), m_sendScores.get(i));
        }
        m_sendScoreIds.clear();
        m_sendScores.clear();
        if (m_showBoard && m_currentBoardId.length() > 0)
        {
            showBoardInt(m_currentBoardId); //events does call before activity result returns
        }
    }

}
