/*
 * Plays App as a user would: it taps the centres of button rectangles and card cells through Host,
 * then reads the page, button and game fields and the "ASFind2" settings the app saves. Tests call
 * start() themselves, so settings or handlers can be prepared before the app launches. close()
 * destroys the host and turns purchase approval off again. Helpers compute card centres from the
 * game's layout and find pairs by equal card ids, which lets finishGame clear a board. The tests
 * after the divider call setPage, keyInput, saveTimer, resume and Timer directly to pin down
 * rules.
 */
package com.bririmex.find2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bririmex.core.Host;
import com.bririmex.core.PostListener;
import com.bririmex.core.util.IabHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's jobs through App as it runs, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * This is null after tests that close the host themselves, so close() skips it.
	 */
	Host host;
	App app;

	void start() {
		host = new Host(App.class);
		app = (App) host.game;
	}

	/**
	 * The purchase approval is static, so it is turned off here; otherwise it would carry into the
	 * next test.
	 */
	@After
	public void close() {
		if (host != null)
			host.close();
		IabHelper.approvePurchasesForTest(false);
	}

	/**
	 * These are the same preferences the core saves to, so tests can seed values or check what was
	 * saved.
	 */
	SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ASFind2", 0);
	}

	/**
	 * Taps the middle of the button's rectangle.
	 */
	void tap(int button) {
		host.tap(app.m_buttonPositions[button]);
	}

	/**
	 * Cards are laid out column by column: card i sits in column i / rows and row i % rows, and
	 * its centre is space + (size + space) * index + size / 2 on each axis. With 3 rows, card 4 is
	 * column 1, row 1.
	 */
	void tapCard(int i) {
		Game g = app.m_game;
		int rows = g.SIZES[g.m_size][1];
		host.tap(g.m_cardSpaceX + (g.m_cardSize + g.m_cardSpaceX) * (i / rows) + g.m_cardSize / 2,
				g.m_cardSpaceY + (g.m_cardSize + g.m_cardSpaceY) * (i % rows) + g.m_cardSize / 2);
	}

	/**
	 * This loop has no bound and ends only when another card with the same id exists. Matched
	 * cards share a negative id, so they still find each other.
	 */
	int pairOf(int i) {
		for (int j = 0; ; j++)
			if (j != i && app.m_game.m_cardIds[j] == app.m_game.m_cardIds[i])
				return j;
	}

	/** PLAY, the map size, CONTINUE */
	void startGame(int sizeButton) {
		tap(app.BUTTON_PLAY);
		tap(sizeButton);
		tap(app.BUTTON_CONTINUE);
	}

	/** Turns every pair that is left and waits for the end */
	void finishGame() {
		// The small map has 12 cards. Cards already matched have negative ids and are skipped.
		int count = 12;
		for (int i = 0; i < count; i++) {
			if (app.m_game.m_cardIds[i] >= 0) {
				int j = pairOf(i);
				tapCard(i);
				tapCard(j);
			}
		}
		// These frames let the last match end the game before the test checks the result.
		host.frames(300);
	}

	Intent started() {
		return shadowOf(host.activity).getNextStartedActivity();
	}

	boolean playing(int sound) {
		return host.sound(sound).isPlaying();
	}

	@Test
	public void startShowsTheMainMenu() {
		start();
		assertEquals(app.PAGE_MAIN, app.m_page);
		for (int b : new int[] { app.BUTTON_PLAY, app.BUTTON_HIGHSCORE, app.BUTTON_MORE_GAMES, app.BUTTON_SETTINGS,
				app.BUTTON_SHARE, app.BUTTON_HOME, app.BUTTON_EXIT })
			assertTrue(app.m_visibleButtons[b]);
		// Every image was found, and the texture limit passed.
		assertEquals(0, Host.logged("not found"));
		assertEquals(0, Host.logged("Unsupported texture size"));
		assertEquals(1, Host.logged("System ANDROID"));
		// settings "ASFind2", with the start counter
		assertEquals(2, settings().getInt("social_media_start_counts", 0));
		assertTrue(host.core.isPayable());
		assertTrue(host.core.canShowScore());
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
		// the atlases and the sounds
		assertEquals(128, host.core.loadImage("card", 1).getWidth());
		assertEquals(256, app.m_playTextImg.getWidth());
		assertEquals(0, app.m_finishSound);
		assertEquals(1, app.m_gameOverSound);
		assertNotNull(host.sound(1));
		// the ad banner at the bottom, taken from the game's height
		AdView banner = adView();
		assertNotNull(banner);
		// The banner takes 50 pixels, leaving 800 - 50 = 750 for the game.
		assertEquals(50, banner.getLayoutParams().height);
		assertEquals(750, app.m_height);
	}

	AdView adView() {
		// Returns the first AdView among the children of the content view's first child, or null
		// when there is none.
		ViewGroup layout = (ViewGroup) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof AdView)
				return (AdView) layout.getChildAt(i);
		return null;
	}

	@Test
	public void chooseAGame() {
		start();
		tap(app.BUTTON_PLAY);
		assertEquals(app.PAGE_LEVEL, app.m_page);
		// Each size button saves mapSize at once: LARGE saves 2 and SMALL saves 0.
		tap(app.BUTTON_LARGE);
		assertEquals(2, settings().getInt("mapSize", -1));
		tap(app.BUTTON_SMALL);
		assertEquals(0, settings().getInt("mapSize", -1));
		// From theme 1, two NEXT taps save 0 and PREV then saves 2, so the three themes wrap in a
		// cycle.
		assertEquals(1, app.m_theme);
		tap(app.NEXT_THEME);
		tap(app.NEXT_THEME);
		assertEquals(0, settings().getInt("theme", -1));
		tap(app.PREV_THEME);
		assertEquals(2, settings().getInt("theme", -1));
		tap(app.BUTTON_CONTINUE);
		assertEquals(app.PAGE_GAME, app.m_page);
		assertEquals(0, app.m_game.m_size);
		// The game takes its size and theme from the level page, and theme 2 gives images named
		// fruit_.
		assertEquals(2, app.m_game.m_theme);
		assertTrue(app.m_game.m_images[0].name.startsWith("fruit_"));
	}

	@Test
	public void playToTheEnd() {
		start();
		startGame(app.BUTTON_SMALL);
		// Counts earlier fullscreen-ad waits, so the test can show that the end of the game
		// requests one more.
		int asked = Host.logged("bevor showing the next fullscreen ad");
		tapCard(0);
		// A tapped card's animation goes to 255.
		assertEquals(255, app.m_game.m_cardAnimation[0]);
		finishGame();
		assertEquals(app.PAGE_GAME_FINISH, app.m_page);
		assertEquals(asked + 1, Host.logged("bevor showing the next fullscreen ad"));
		// RESET deals again: all 12 ids are non-negative and every animation is back at -1.
		tap(app.BUTTON_RESET);
		assertEquals(app.PAGE_GAME, app.m_page);
		for (int i = 0; i < 12; i++) {
			assertTrue(app.m_game.m_cardIds[i] >= 0);
			assertEquals(-1, app.m_game.m_cardAnimation[i]);
		}
		// BACK on the finish page leads to the level page.
		app.setPage(app.PAGE_GAME_FINISH);
		tap(app.BUTTON_BACK);
		assertEquals(app.PAGE_LEVEL, app.m_page);
	}

	@Test
	public void leaveAGame() {
		start();
		startGame(app.BUTTON_MIDDLE);
		// The BACK button and the device's back key both open the exit page, and the key also
		// closes it again.
		tap(app.BUTTON_BACK);
		assertEquals(app.PAGE_GAME_EXIT, app.m_page);
		tap(app.BUTTON_CANCEL);
		assertEquals(app.PAGE_GAME, app.m_page);
		host.back();
		assertEquals(app.PAGE_GAME_EXIT, app.m_page);
		host.back();
		assertEquals(app.PAGE_GAME, app.m_page);
		tap(app.BUTTON_BACK);
		int asked = Host.logged("bevor showing the next fullscreen ad");
		// OK goes to the level page and asks for a fullscreen ad, without finishing the activity.
		tap(app.BUTTON_OK);
		assertEquals(app.PAGE_LEVEL, app.m_page);
		assertEquals(asked + 1, Host.logged("bevor showing the next fullscreen ad"));
		assertFalse(host.activity.isFinishing());
	}

	@Test
	public void timerMode() {
		start();
		// CLOCK in the settings row saves timerMode 1, and the second SETTINGS tap closes the row
		// before PLAY.
		tap(app.BUTTON_SETTINGS);
		tap(app.BUTTON_CLOCK);
		assertEquals(1, settings().getInt("timerMode", 0));
		tap(app.BUTTON_SETTINGS);
		startGame(app.BUTTON_SMALL);
		host.frames(100);
		// The timer stays at 0 until the first card is tapped.
		assertEquals(0, app.m_timer.m_milisec + app.m_timer.m_sec);
		tapCard(0);
		int ran = app.m_timer.m_sec * 1000 + app.m_timer.m_milisec;
		assertTrue(ran > 0);
		// The exit page holds the timer, so 200 ms of frames leave it unchanged.
		tap(app.BUTTON_BACK);
		int paused = app.m_timer.m_sec * 1000 + app.m_timer.m_milisec;
		host.frames(200);
		assertEquals(paused, app.m_timer.m_sec * 1000 + app.m_timer.m_milisec);
		tap(app.BUTTON_CANCEL);
		finishGame();
		assertEquals(app.PAGE_GAME_FINISH, app.m_page);
		// A high score is {0, minutes, seconds, milliseconds}. The small map's rank 0 is saved
		// under highscore_0_0_<field> and sent to the leaderboard in milliseconds, as (min * 60 +
		// sec) * 1000 + ms.
		int[] time = { 0, app.m_timer.m_min, app.m_timer.m_sec, app.m_timer.m_milisec };
		assertArrayEquals(time, app.m_highscore[0][0]);
		assertEquals(time[2], settings().getInt("highscore_0_0_2", -1));
		assertEquals(time[3], settings().getInt("highscore_0_0_3", -1));
		assertEquals((time[1] * 60 + time[2]) * 1000 + time[3], host.core.score("YOUR_LEADERBOARD_ID_SMALL"));
	}

	@Test
	public void highscores() {
		// Seeds the middle map's best time, 12 s 345 ms, before App starts.
		settings().edit().putInt("highscore_1_0_2", 12).putInt("highscore_1_0_3", 345).commit();
		start();
		tap(app.BUTTON_HIGHSCORE);
		assertEquals(app.PAGE_HIGHSCORE, app.m_page);
		assertArrayEquals(new int[] { 0, 0, 12, 345 }, app.m_highscore[1][0]);
		// mapSize starts at 1. SMALL on the high-score page changes it, BACK brings back 1, and 1
		// survives a pause and resume.
		assertEquals(1, app.m_mapSize);
		tap(app.BUTTON_SMALL);
		assertEquals(0, app.m_mapSize);
		tap(app.BUTTON_BACK);
		assertEquals(app.PAGE_MAIN, app.m_page);
		assertEquals(1, app.m_mapSize);
		host.controller.pause().resume();
		assertEquals(1, app.m_mapSize);
		tap(app.BUTTON_HIGHSCORE);
		// SHOW_HIGHSCORE opens the middle map's leaderboard, with 12 * 1000 + 345 = 12345 among
		// the scores.
		tap(app.BUTTON_SHOW_HIGHSCORE);
		Intent board = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(Games.Leaderboards.ACTION_SHOW_LEADERBOARD, board.getAction());
		assertEquals("YOUR_LEADERBOARD_ID_MIDDLE", board.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		assertTrue(((ArrayList<?>) board.getSerializableExtra(Games.Leaderboards.EXTRA_SCORES)).contains(12345L));
	}

	@Test
	public void settingsRow() {
		start();
		// Opening the settings row replaces SHARE, HOME and EXIT with SOUND, CLOCK and UNLOCK.
		tap(app.BUTTON_SETTINGS);
		assertTrue(app.m_visibleButtons[app.BUTTON_SOUND] && app.m_visibleButtons[app.BUTTON_CLOCK]
				&& app.m_visibleButtons[app.BUTTON_UNLOCK]);
		assertFalse(app.m_visibleButtons[app.BUTTON_SHARE] || app.m_visibleButtons[app.BUTTON_HOME]
				|| app.m_visibleButtons[app.BUTTON_EXIT]);
		// Turning sound off saves "off" and a volume of 50 and keeps the finish sound silent;
		// turning it on again plays that sound.
		tap(app.BUTTON_SOUND);
		assertEquals("off", settings().getString("sound", ""));
		assertEquals(50, settings().getInt("volume", 0));
		assertFalse(playing(app.m_finishSound));
		tap(app.BUTTON_SOUND);
		assertEquals("on", settings().getString("sound", ""));
		assertTrue(playing(app.m_finishSound));
		// Without approval, the purchase ends and the game stays unpaid.
		tap(app.BUTTON_UNLOCK);
		assertEquals(1, Host.logged("Purchase finished"));
		assertFalse(host.core.isPayed());
		tap(app.BUTTON_SETTINGS);
		assertTrue(app.m_visibleButtons[app.BUTTON_SHARE] && app.m_visibleButtons[app.BUTTON_HOME]
				&& app.m_visibleButtons[app.BUTTON_EXIT]);
		assertFalse(app.m_visibleButtons[app.BUTTON_SOUND]);
	}

	@Test
	public void shareProfileMoreGamesExit() throws Exception {
		start();
		// SHARE starts a chooser that wraps a send intent with the app's address as its text.
		tap(app.BUTTON_SHARE);
		Intent share = started();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://apps-vendor.example/index.php?id=com.bririmex.find2", send.getStringExtra(Intent.EXTRA_TEXT));
		tap(app.BUTTON_HOME);
		assertEquals("http://apps-vendor.example/profile.html", started().getDataString());
		// MORE_GAMES opens the store search and also POSTs page=play to /GetPage.php.
		try (PostListener vendor = new PostListener()) {
			tap(app.BUTTON_MORE_GAMES);
			assertEquals("market://search?q=pub:ExampleStudio", started().getDataString());
			Map<String, String> post = vendor.next();
			assertEquals("/GetPage.php", post.get("path"));
			assertEquals("play", post.get("page"));
		}
		tap(app.BUTTON_EXIT);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void restartKeepsSettings() {
		start();
		// Each choice below is saved, so a fresh start reads them all back: sound off, volume 50,
		// timer on, large map, theme 2, and the 7 s the timer held.
		tap(app.BUTTON_SETTINGS);
		tap(app.BUTTON_SOUND);
		tap(app.BUTTON_CLOCK);
		tap(app.BUTTON_SETTINGS);
		tap(app.BUTTON_PLAY);
		tap(app.BUTTON_LARGE);
		tap(app.NEXT_THEME);
		app.m_timer.m_sec = 7;
		app.saveTimer();
		host.close();
		start();
		assertFalse(app.m_sound);
		assertEquals(50, app.m_volume);
		assertTrue(app.m_timerMode);
		assertEquals(2, app.m_mapSize);
		assertEquals(2, app.m_theme);
		assertEquals(7, app.m_highscore[2][0][2]);
	}

	@Test
	public void rateReminder() {
		// A counter of 29 makes the first start show the rating dialog.
		settings().edit().putInt("social_media_start_counts", 29).commit();
		start();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(" Rate Find2", shadowOf(rate).getTitle().toString());
		// Rating opens the store page and sets the counter to -10000, and later starts leave it
		// there.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.bririmex.find2", started().getDataString());
		assertEquals(-10000, settings().getInt("social_media_start_counts", 0));
		host.controller.pause().resume();
		assertEquals(-10000, settings().getInt("social_media_start_counts", 0));

		// Back at 29, the next resume asks again. The negative answer resets the counter, so the
		// following resume counts 1.
		settings().edit().putInt("social_media_start_counts", 29).commit();
		host.controller.pause().resume();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != rate && again.isShowing());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		host.controller.pause().resume();
		assertEquals(1, settings().getInt("social_media_start_counts", 0));
	}

	@Test
	public void ads() {
		start();
		assertEquals(View.VISIBLE, adView().getVisibility());
		// no fill: the internal banner is drawn in the banner's place and opens more games
		host.tap(240, 775);
		assertEquals("market://search?q=pub:ExampleStudio", started().getDataString());
		int waits = Host.logged("bevor showing the next fullscreen ad");
		// At start the fullscreen ad has a 300 s wait. After 300 s the call logs no wait, and the
		// call after that logs one again.
		host.core.showFullscreenAd();
		assertEquals(waits + 1, Host.logged("wait 300 sec bevor showing the next fullscreen ad"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		host.core.showFullscreenAd();
		assertEquals(waits + 1, Host.logged("bevor showing the next fullscreen ad"));
		host.core.showFullscreenAd();
		assertEquals(waits + 2, Host.logged("bevor showing the next fullscreen ad"));
	}

	@Test
	public void crashReport() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] before = new Throwable[1];
		// This is installed before the app starts, so the crash reporter passes crashes on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> before[0] = e);
		start();
		try (PostListener reports = new PostListener()) {
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "crasher");
			crash.start();
			crash.join();
			// The report is a POST to /CrashReport.php carrying the system, message, stack,
			// version, package and thread name as form fields.
			Map<String, String> post = reports.next();
			assertEquals("/CrashReport.php", post.get("path"));
			assertEquals("A-35", post.get("SYSTEM"));
			assertEquals("boom", post.get("MESSAGE"));
			assertTrue(post.get("STACK").startsWith("java.lang.IllegalStateException: boom"));
			assertEquals("1", post.get("VERSION"));
			assertEquals("com.bririmex.find2", post.get("APP"));
			assertEquals("crasher", post.get("THREAD"));
			// then the crash goes on to the handler installed before
			assertEquals("boom", before[0].getMessage());
		}
		// host is set to null so close() skips it, and the original handler is restored.
		host.close();
		host = null;
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void paidState() {
		// With approvals on, UNLOCK makes the game paid. The banner height drops to 0, the game
		// gets the full 800, UNLOCK is hidden, the banner turns invisible, and both flags are
		// saved as 1 in the activity's preferences.
		IabHelper.approvePurchasesForTest(true);
		start();
		tap(app.BUTTON_SETTINGS);
		tap(app.BUTTON_UNLOCK);
		assertTrue(host.core.isPayed());
		assertEquals(0, host.core.adBannerHeight());
		assertEquals(800, app.m_height);
		assertFalse(app.m_visibleButtons[app.BUTTON_UNLOCK]);
		assertEquals(View.INVISIBLE, adView().getVisibility());
		SharedPreferences prefs = host.activity.getPreferences(Activity.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("isPremium", 0));
		assertEquals(1, prefs.getInt("useASBugReport", 0));
		int waits = Host.logged("bevor showing the next fullscreen ad");
		// A paid game logs no fullscreen-ad wait.
		host.core.showFullscreenAd();
		assertEquals(waits, Host.logged("bevor showing the next fullscreen ad"));
		host.close();
		// After a restart, the paid version is logged and no AdView is added.
		start();
		assertEquals(1, Host.logged("Version PREMIUM"));
		assertEquals(null, adView());
	}

	// ---- the rules the jobs rest on

	@Test
	public void cardRules() {
		start();
		startGame(app.BUTTON_SMALL);
		Game g = app.m_game;
		// c is whichever of cards 1 and 2 is not b, so a, b and c are three different cards.
		int a = 0, b = pairOf(0), c = a + 1 == b ? 2 : 1;
		tapCard(a);
		tapCard(a); // a lone open card stays as it is
		assertEquals(a, g.m_card1);
		assertEquals(-1, g.m_card2);
		assertFalse(playing(app.m_gameOverSound));
		tapCard(c); // unequal: both stay open, lose sound
		assertEquals(c, g.m_card2);
		assertEquals(255, g.m_cardAnimation[a]);
		assertEquals(255, g.m_cardAnimation[c]);
		assertTrue(playing(app.m_gameOverSound));
		tapCard(a); // tapping one of two open cards closes the other
		assertEquals(a, g.m_card1);
		assertEquals(-1, g.m_card2);
		assertEquals(-1, g.m_cardAnimation[c]);
		tapCard(c);
		tapCard(b); // a third card closes both and opens alone
		assertEquals(b, g.m_card1);
		assertEquals(-1, g.m_card2);
		assertEquals(-1, g.m_cardAnimation[a]);
		assertFalse(playing(app.m_finishSound));
		tapCard(a); // equal: matched and greyed out, win sound
		// Matched cards get the same negative id.
		assertTrue(g.m_cardIds[a] < 0 && g.m_cardIds[b] < 0);
		assertEquals(g.m_cardIds[a], g.m_cardIds[b]);
		assertTrue(playing(app.m_finishSound));
		tapCard(b); // a matched card does not turn
		// After tapping the matched card, no card is open.
		assertEquals(-1, g.m_card1);
		assertEquals(app.PAGE_GAME, app.m_page);
	}

	@Test
	public void timerCarries() {
		// A Timer with no owner adds milliseconds and carries them over. 999 + 2 gives 1 s 1 ms;
		// adding 59000 gives 1 min 0 s; and 1:00.001 + 2:05.500 gives 3:05.501.
		Timer t = new Timer(null);
		t.add(999);
		assertEquals(999, t.m_milisec);
		t.add(2);
		assertEquals(1, t.m_sec);
		assertEquals(1, t.m_milisec);
		t.add(59000);
		assertEquals(1, t.m_min);
		assertEquals(0, t.m_sec);
		t.add(125500);
		assertEquals(3, t.m_min);
		assertEquals(5, t.m_sec);
		assertEquals(501, t.m_milisec);
		// After stop, add leaves the time as it is.
		t.stop();
		t.add(1000);
		assertEquals(5, t.m_sec);
	}

	@Test
	public void saveTimerRanks() {
		start();
		app.m_timerMode = true;
		app.m_mapSize = 0;
		// The ten small-map ranks hold 1:00 to 1:09.
		for (int i = 0; i < 10; i++)
			app.m_highscore[0][i] = new int[] { 0, 1, i, 0 };
		// an equal time goes after the one there, the rest shift down and the last drops out
		setTime(1, 3, 0);
		// 1:03 goes to rank 4, behind the existing 1:03. The later times move down one and 1:09
		// drops out, so rank 9 becomes 1:08, saved as highscore_0_9_2 = 8.
		app.saveTimer();
		assertArrayEquals(new int[] { 0, 1, 3, 0 }, app.m_highscore[0][3]);
		assertArrayEquals(new int[] { 0, 1, 3, 0 }, app.m_highscore[0][4]);
		assertArrayEquals(new int[] { 0, 1, 8, 0 }, app.m_highscore[0][9]);
		assertEquals(8, settings().getInt("highscore_0_9_2", -1));
		// milliseconds decide between equal seconds
		setTime(1, 0, 0);
		// Rank 0 becomes 1:00.500, so 1:00.000 goes before it.
		app.m_highscore[0][0][3] = 500;
		app.saveTimer();
		assertArrayEquals(new int[] { 0, 1, 0, 0 }, app.m_highscore[0][0]);
		// slower than all ten: not listed
		setTime(2, 0, 0);
		app.saveTimer();
		// Rank 9 is now 1:07, because the previous insert pushed out 1:08.
		assertArrayEquals(new int[] { 0, 1, 7, 0 }, app.m_highscore[0][9]);
		// outside timer mode nothing is saved
		app.m_timerMode = false;
		setTime(0, 0, 1);
		app.saveTimer();
		assertArrayEquals(new int[] { 0, 1, 0, 0 }, app.m_highscore[0][0]);
	}

	/**
	 * Resets the timer, then sets its fields directly.
	 */
	void setTime(int min, int sec, int ms) {
		app.m_timer.reset();
		app.m_timer.m_min = min;
		app.m_timer.m_sec = sec;
		app.m_timer.m_milisec = ms;
	}

	@Test
	public void setPageButtonSets() {
		start();
		// Each row lists a page followed by the only buttons that page shows, and the count check
		// catches any extra visible button.
		int[][] pages = { { app.PAGE_LEVEL, app.BUTTON_BACK, app.BUTTON_CONTINUE, app.BUTTON_SMALL, app.BUTTON_MIDDLE,
				app.BUTTON_LARGE, app.NEXT_THEME, app.PREV_THEME },
				{ app.PAGE_HIGHSCORE, app.BUTTON_BACK, app.BUTTON_SMALL, app.BUTTON_MIDDLE, app.BUTTON_LARGE,
						app.BUTTON_SHOW_HIGHSCORE },
				{ app.PAGE_GAME, app.BUTTON_BACK }, { app.PAGE_GAME_EXIT, app.BUTTON_OK, app.BUTTON_CANCEL },
				{ app.PAGE_GAME_FINISH, app.BUTTON_BACK, app.BUTTON_RESET } };
		for (int[] page : pages) {
			app.setPage(page[0]);
			int visible = 0;
			for (boolean v : app.m_visibleButtons)
				visible += v ? 1 : 0;
			assertEquals(page.length - 1, visible);
			for (int i = 1; i < page.length; i++)
				assertTrue(app.m_visibleButtons[page[i]]);
		}
		// the settings row: four buttons with unlock, three spread wider without it
		app.setPage(app.PAGE_MAIN);
		// The settings row appears once m_showSettings is set and setPage is called again.
		app.m_showSettings = true;
		app.setPage(app.PAGE_MAIN);
		assertTrue(app.m_visibleButtons[app.BUTTON_UNLOCK]);
		// With four buttons, SOUND sits at x 133. After paying there are three, with SOUND at 200
		// and CLOCK at 400.
		assertEquals(133, app.m_buttonPositions[app.BUTTON_SOUND].X);
		IabHelper.approvePurchasesForTest(true);
		host.core.pay();
		// These frames let the paid state reach the page layout.
		host.frames(50);
		assertFalse(app.m_visibleButtons[app.BUTTON_UNLOCK]);
		assertEquals(200, app.m_buttonPositions[app.BUTTON_SOUND].X);
		assertEquals(400, app.m_buttonPositions[app.BUTTON_CLOCK].X);
		// another page closes the settings row
		app.setPage(app.PAGE_LEVEL);
		app.setPage(app.PAGE_MAIN);
		assertFalse(app.m_showSettings);
	}

	@Test
	public void keyInputPerPage() {
		start();
		// Each pair is a page and the page the back key leads to from it.
		int[][] backs = { { app.PAGE_MAIN, app.PAGE_MAIN }, { app.PAGE_LEVEL, app.PAGE_MAIN },
				{ app.PAGE_HIGHSCORE, app.PAGE_MAIN }, { app.PAGE_GAME, app.PAGE_GAME_EXIT },
				{ app.PAGE_GAME_EXIT, app.PAGE_GAME }, { app.PAGE_GAME_FINISH, app.PAGE_LEVEL } };
		for (int[] page : backs) {
			app.setPage(page[0]);
			app.keyInput(1, -1); // pressed, not yet released
			assertEquals(page[0], app.m_page);
			// Only the release changes the page.
			app.keyInput(-1, 1);
			assertEquals(page[1], app.m_page);
		}
	}

	@Test
	public void resumeFallsBackAndSubmitsBetterTimes() {
		start();
		// The out-of-range theme 3 and mapSize -1 fall back to 1. The large map's first time of 3
		// s gives 3000 ms, which replaces the stored 1000 as the leaderboard score.
		settings().edit().putInt("theme", 3).putInt("mapSize", -1).putInt("highscore_2_0_2", 3)
				.putInt("AS_SCORE_BEST_YOUR_LEADERBOARD_ID_LARGE", 1000).commit();
		app.resume();
		assertEquals(1, app.m_theme);
		assertEquals(1, app.m_mapSize);
		assertEquals(3000, host.core.score("YOUR_LEADERBOARD_ID_LARGE"));
		// -1 and 3 also fall back to 1, while 2 and 2 are kept.
		settings().edit().putInt("theme", -1).putInt("mapSize", 3).commit();
		app.resume();
		assertEquals(1, app.m_theme);
		assertEquals(1, app.m_mapSize);
		settings().edit().putInt("theme", 2).putInt("mapSize", 2).commit();
		app.resume();
		assertEquals(2, app.m_theme);
		assertEquals(2, app.m_mapSize);
	}
}
