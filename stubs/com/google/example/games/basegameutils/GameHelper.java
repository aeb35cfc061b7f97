// Stand-in for the games sign-in helper (com.google.example.games.basegameutils), whose sign-in
// service this build cannot reach. connect() signs the player in at once, without an account, and
// tells the listener; onStop() signs out again, as the helper disconnects when the activity stops.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {
    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private GameHelperListener m_listener = null;
    private boolean m_signedIn = false;

    public GameHelper(Activity activity, int clients) {
    }

    public void setup(GameHelperListener listener) {
        m_listener = listener;
    }

    public boolean isSignedIn() {
        return m_signedIn;
    }

    public void connect() {
        m_signedIn = true;
        if (m_listener != null)
            m_listener.onSignInSucceeded();
    }

    /** The player's session: what the leaderboard calls are made with */
    public GameHelper getApiClient() {
        return this;
    }

    public void onStop() {
        m_signedIn = false;
    }

    public void onActivityResult(int request, int response, Intent data) {
    }
}
