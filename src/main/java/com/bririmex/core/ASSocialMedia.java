/*
 * Runs the rate, share, profile and more-games actions for the app, choosing a store scheme or a
 * web page from ASCore.system(). init must run first, because it fills the static m_core, package
 * name and title that the other methods read; the static openRate reaches them from the dialog's
 * click listener. A launch counter kept in ASCore settings ties poll, showRateDialog and openRate
 * together: poll counts calls and shows the dialog at 30, and the negative value that openRate
 * writes stops it. Launch failures are caught and either fall back to a web page or are ignored.
 */
package com.bririmex.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * ASSocialMedia class can show "Rate Game" dialog ("rate me" when user played 30 times), open developer site with games, share page
 */
public class ASSocialMedia {

    /**
     * Number of poll calls between rate prompts; the counter is compared with >=, so the dialog
     * shows on the call that brings it to 30.
     */
    private static final int STARTS_UNTIL_RATE = 30;
    /**
     * Static so that the static openRate, called from the dialog's click listener, can reach the
     * core; it is null until init runs, and the methods that check it do nothing while it is null.
     */
    static ASCore m_core = null;
    /**
     * Application title
     */
    static String APP_TITLE = "this app";

    /**
     * Application link key
     */
    static String APP_PNAME = "com.bririmex.core";

    /**
     * Initialized for class with main layer class
     *
     * @param layer current ASCore class for work with activity
     */
    public void init(ASCore layer) {
        m_core = layer;

        // APP_PNAME is the store id in every rate, share and web link, so init must run before any
        // of them.
        APP_PNAME = layer.context().getApplicationContext().getPackageName();
        PackageManager lPackageManager = layer.context().getPackageManager();

        try {
            //get the application name
            ApplicationInfo lApplicationInfo = lPackageManager.getApplicationInfo(APP_PNAME, 0);
            // If the package lookup throws, the empty catch leaves APP_TITLE as it was, which is
            // the default text on first use.
            APP_TITLE = (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "this app");
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Method poll program play lesson count and show "rate game" dialog if program played enough or exit (not show)
     */
    public void poll() {
        if (m_core != null && !m_core.isPayed()) {
            // The default of 1 means a fresh install starts at 1: the first poll saves 2, so the
            // first prompt comes on the 29th call.
            int counts = m_core.loadSetting("social_media_start_counts", 1);
            // A negative value means openRate has run (it saves -10000), so the count stays frozen
            // and no prompt is shown.
            if (counts < 0)
                return;
            counts++;
            m_core.saveSetting("social_media_start_counts", counts);

            if (counts >= STARTS_UNTIL_RATE) {
                // Reset to 0 before showing, so after "Remind me later" the prompt comes back only
                // after 30 more polls.
                m_core.saveSetting("social_media_start_counts", 0);
                if (!m_core.isPayed()) //not payed
                {
                    showRateDialog();
                }
            }

        }
    }

    /**
     * Invoked when need show "Rate Game" dialog
     */
    void showRateDialog() {
        if (m_core != null) {
            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(m_core.context());

            // Setting Alert Dialog Title
            alertDialog2.setTitle(" Rate " + APP_TITLE);

            // Setting Alert Dialog Message
            alertDialog2.setMessage("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");

            // On pressing rate button
            alertDialog2.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Rating goes through the static openRate, which also marks the counter so
                    // poll stops prompting.
                    ASSocialMedia.openRate();
                    dialog.cancel();
                }
            });

            // on pressing cancel button
            alertDialog2.setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only closes the dialog; poll has already reset the counter to 0.
                    dialog.cancel();
                }
            });

            // Showing Alert Message
            alertDialog2.show();
        }
    }

    /**
     * Open URL for current application (open Google Play application with current APP_PNAME title or open browser for the developer server
     * redirect page)
     */
    static void openRate() {
        if (null != m_core) {
            // Saved before any launch is tried, so even a failed launch stops further prompts.
            m_core.saveSetting("social_media_start_counts", -10000);
            String sys = "android";
            if (m_core.system() == ASCore.ANDROID) {
                // On Android the store app's market scheme is tried first; if no activity takes
                // it, the exception is swallowed and the web fallback below runs with sys still
                // "android".
                try {
                    m_core.context().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + APP_PNAME)));
                    return;
                } catch (Exception e) {
                }
            }
            // sys tells the web page which store to redirect to; systems other than these two keep
            // "android".
            if (m_core.system() == ASCore.BLACK_BERRY) {
                sys = "blackberry";
            } else if (m_core.system() == ASCore.AMAZON) {
                sys = "amazon";
            }

            try {
                Intent market = new Intent(Intent.ACTION_VIEW);
                market.setData(Uri.parse("http://apps-vendor.example/rate.php?id=" + APP_PNAME + "&sys=" + sys));
                market.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                m_core.context().startActivity(market);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Open the developer profile page
     */
    public void showProfile() {
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_FORWARD_RESULT;
        try {
            Intent market = new Intent(Intent.ACTION_VIEW);
            market.setData(Uri.parse("http://apps-vendor.example/profile.html"));
            market.setFlags(flags);
            m_core.context().startActivity(market);
        } catch (Exception e) {
        }
    }

    /**
     * Share a link to the game by the system share chooser (Amazon link or developer site link), or open the developer share page
     * if that fails or on Blackberry
     */
    public void shareGame() {
        if (m_core != null) {
            // Amazon shares a text with its store link; if that launch throws, control falls
            // through to the share page below.
            if (m_core.system() == ASCore.AMAZON) {
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=" + APP_PNAME);
                    m_core.context().startActivity(Intent.createChooser(sharingIntent, "Share"));
                    return;
                } catch (Exception e) {
                }
            } else if (m_core.system() != ASCore.BLACK_BERRY) {
                // Every other system except BlackBerry shares the developer site link, while
                // BlackBerry skips sharing and goes straight to the share page.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://apps-vendor.example/index.php?id=" + APP_PNAME);
                    m_core.context().startActivity(Intent.createChooser(sharingIntent, "Share"));
                    return;
                } catch (Exception e) {
                }
            }

            // Reached on BlackBerry or when a chooser launch threw; a failure here is ignored.
            try {
                Intent market = new Intent(Intent.ACTION_VIEW);
                market.setData(Uri.parse("http://apps-vendor.example/share.php?id=" + APP_PNAME));
                market.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                m_core.context().startActivity(market);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Open more games page in Google Play or a developer site page for Amazon, Blackberry or when Google Play is not available
     */
    public void showMoreGames() {
        if (m_core != null) {
            int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_FORWARD_RESULT;
            // Set only when the store search opens, not when the web fallback does, so the request
            // at the end is sent only after a store open.
            boolean sendAndroidReq = false;
            if (m_core.system() == ASCore.AMAZON) {
                try {
                    Intent market = new Intent(Intent.ACTION_VIEW);
                    market.setData(Uri.parse("http://apps-vendor.example/GetPage.php?page=amazon"));
                    market.setFlags(flags);
                    m_core.context().startActivity(market);
                } catch (Exception e) {
                }
            } else if (m_core.system() == ASCore.BLACK_BERRY) {
                try {
                    Intent market = new Intent(Intent.ACTION_VIEW);
                    market.setData(Uri.parse("http://apps-vendor.example/GetPage.php?page=blackberry"));
                    market.setFlags(flags);
                    m_core.context().startActivity(market);
                } catch (Exception e) {
                }
            } else {
                try {
                    Intent market = new Intent(Intent.ACTION_VIEW);
                    market.setData(Uri.parse("market://search?q=pub:ExampleStudio"));
                    market.setFlags(flags);
                    m_core.context().startActivity(market);
                    // Placed after startActivity, so it stays false if the launch throws.
                    sendAndroidReq = true;
                } catch (Exception e) {
                    // The store app could not be opened, so the site's market page is opened
                    // instead.
                    try {
                        Intent market = new Intent(Intent.ACTION_VIEW);
                        market.setData(Uri.parse("http://apps-vendor.example/GetPage.php?page=market"));
                        market.setFlags(flags);
                        m_core.context().startActivity(market);
                    } catch (Exception e1) {
                    }
                }
            }
            // The request is built and sent inside a Runnable posted to the UI thread; an
            // exception while posting is ignored.
            if (sendAndroidReq && m_core.system() == ASCore.ANDROID)
            {
                try {
                    m_core.context().runOnUiThread(new Runnable() {
                        public void run() {
                            ASHttpRequest r = new ASHttpRequest();
                            r.addValue("page", "play");
                            r.send("http://apps-vendor.example/GetPage.php");
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }
}
