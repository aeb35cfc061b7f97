/*
 * Exercises ASCore the way a game calls it, with App running inside a Host that Robolectric
 * launches and that renders frames from the test thread. Each test gets a fresh Host in start().
 * close() destroys it and resets the static texture limit and the purchase approval, so a test
 * that changes them leaves the next test as it found it. Work that lands on other threads, such as
 * sound changes and queued GL events, is awaited by polling or by a latch. Log text is checked
 * through Host.logged and logIndex. The first tests cover whole features; those after the divider
 * cover the rules beneath them.
 */
package com.bririmex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.bririmex.core.util.IabHelper;
import com.bririmex.core.util.IabResult;
import com.bririmex.core.util.Purchase;
import com.bririmex.find2.App;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's jobs as a game calls them, with App as the game, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * Tests that close and rebuild the host themselves set it to null once it is closed, so
	 * close() skips it.
	 */
	Host host;
	ASCore core;

	@Before
	public void start() {
		host = new Host(App.class);
		core = host.core;
	}

	/**
	 * ShadowGpu.maxTextureSize and the purchase approval are static, so both go back to their
	 * defaults here; otherwise a test that changed them would carry that change into the next
	 * test.
	 */
	@After
	public void close() {
		if (host != null)
			host.close();
		ShadowGpu.maxTextureSize = 2048;
		IabHelper.approvePurchasesForTest(false);
	}

	/** Waits for what a sound thread does */
	void waitFor(MediaPlayer sound, boolean playing) throws InterruptedException {
		// Sound calls take effect on another thread, so this polls up to 200 times with 10 ms
		// pauses, about two seconds, before the final assert reports the state.
		for (int i = 0; i < 200 && sound.isPlaying() != playing; i++)
			Thread.sleep(10);
		assertEquals(playing, sound.isPlaying());
	}

	/**
	 * Gives the index of the first log message containing text, or -1; lifecycle compares two such
	 * indexes to check the order of messages.
	 */
	static int logIndex(String text) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (int i = 0; i < logs.size(); i++)
			if (logs.get(i).msg.contains(text))
				return i;
		return -1;
	}

	@Test
	public void imageAtlas() {
		ASImage play = core.loadImage("play");
		// Names match without regard to case, and the same ASImage object comes back each time.
		assertSame(play, core.loadImage("PLAY", 0));
		assertEquals(256, play.getWidth());
		assertEquals(64, play.getHeight());
		assertEquals(0, play.Layer);
		// queued layers are decoded on the render thread; then coordinates follow the atlas width
		assertEquals(1024, play.srcSize);
		// Y is src.Y divided by the 1024-pixel atlas width, and W is 256 / 1024 = 0.25.
		assertEquals(play.src.Y / 1024f, play.Y, 0);
		assertEquals(0.25f, play.W, 0);
		assertEquals(1, core.loadImage("card").Layer);
		// "card" is not in layer 0, so asking layer 0 for it gives the same placeholder as an
		// unknown name.
		assertSame(core.loadImage("missing"), core.loadImage("card", 0));

		// loadImageLayer only queues the atlas, so srcSize reads 2048 until frames have run and
		// 1024 after them.
		core.loadImageLayer("images1", 3);
		assertEquals(2048, core.loadImage("card", 3).srcSize);
		host.frames(10);
		assertEquals(1024, core.loadImage("card", 3).srcSize);
		// With false as the third argument, the test reads srcSize 1024 at once, without rendering
		// any frames.
		core.loadImageLayer("images1", 4, false);
		assertEquals(1024, core.loadImage("card_on", 4).srcSize);
		// a layer that is not there leaves the layer as it was
		core.loadImageLayer("nothing", 4, false);
		// The message is matched as it is logged, with two spaces.
		assertEquals(1, Host.logged("Texture 'nothing'  not found"));
		assertEquals(4, core.loadImage("card_on", 4).Layer);
	}

	@Test
	public void text() {
		ASImage a = core.loadImage("65");
		ASImage b = core.loadImage("66");
		// The width is the sum of the 'A' and 'B' glyph widths, and 32 is the height at the
		// default text size.
		ASRectangle size = core.textSize("AB");
		assertEquals(a.getWidth() + b.getWidth(), size.Width);
		assertEquals(32, size.Height);
		// drawChar fits the glyph into the size given
		core.drawChar('A', 0, 40, 16);
		// The larger of the two factors passed to glScalef equals the requested size of 16.
		assertEquals(16, Math.max(ShadowGpu.scaleX, ShadowGpu.scaleY), 0.001);
		// Size 8 halves the default height from 32 to 16, and halves each glyph width with integer
		// division per glyph.
		core.setTextSize(8);
		assertEquals(16, core.textSize("AB").Height);
		assertEquals(a.getWidth() / 2 + b.getWidth() / 2, core.textSize("AB").Width);
		core.setTextSize(16);
		// setCharImage swaps the glyph for 'A', so measuring uses the 256-pixel play image.
		core.setCharImage('A', core.loadImage("play"));
		assertEquals(256, core.textSize("A").Width);
	}

	@Test
	public void numbers() {
		int width = core.loadImage("n9").getWidth() + core.loadImage("n0").getWidth() + core.loadImage("n7").getWidth();
		// drawNumber returns the drawn width: the widths of n9, n0 and n7 at height 32, doubled at
		// height 64.
		assertEquals(width, core.drawNumber(907, 0, 0, 100, 32, ASCore.ALIGN_CENTER));
		assertEquals(width * 2, core.drawNumber(907, 0, 0, 100, 64, ASCore.ALIGN_FAR));
		// m_chars holds the text glyphs until useNumberImages maps the digits to n0..n9, '.' to
		// n10 and ':' to n11.
		assertNotSame(core.loadImage("n1"), core.m_chars['1']);
		core.useNumberImages();
		assertSame(core.loadImage("n1"), core.m_chars['1']);
		assertSame(core.loadImage("n10"), core.m_chars['.']);
		assertSame(core.loadImage("n11"), core.m_chars[':']);
	}

	@Test
	public void rawFiles() {
		// readFile and readTextFile give the same text. An unknown name gives an empty string, or
		// an empty array from readBinFile.
		String coords = core.readFile("imagesc");
		assertTrue(coords.contains("\nplay "));
		assertEquals(coords, core.readTextFile("imagesc"));
		byte[] tone = core.readBinFile("win");
		// The first four bytes of the win sound are the RIFF header of a WAV file.
		assertEquals("RIFF", new String(tone, 0, 4));
		assertEquals("", core.readFile("nothing"));
		assertEquals("", core.readTextFile("nothing"));
		assertEquals(0, core.readBinFile("nothing").length);

		// loadTexture returns the decoded 1024 x 1024 pixels and, with true, marks layer 5 for
		// change. The mark stays positive until frames run, and then reads -1.
		ASRawTexture texture = core.loadTexture("images1", 5, true);
		assertEquals(1024, texture.Width);
		assertEquals(1024, texture.Height);
		assertEquals(1024 * 1024, texture.Data.length);
		assertTrue(core.m_changeImages[5] > 0);
		host.frames(10);
		assertEquals(-1, core.m_changeImages[5]);
		// A missing texture gives null and leaves the mark at -1.
		assertNull(core.loadTexture("nothing", 5, true));
		assertEquals(-1, core.m_changeImages[5]);
	}

	@Test
	public void settingsAndTheirTypes() {
		// Each overload stores its own type, and a read with a default of another type gets that
		// default back.
		core.saveSetting("name", "find");
		core.saveSetting("count", 12);
		core.saveSetting("ratio", 0.25);
		assertEquals("find", core.loadSetting("name", ""));
		assertEquals(12, core.loadSetting("count", 0));
		assertEquals(0.25, core.loadSetting("ratio", 0.0), 0);
		// The values land in the SharedPreferences file "ASFind2", which Android code can read
		// directly.
		assertEquals("ASFind2", core.m_settingName);
		assertEquals(12, RuntimeEnvironment.getApplication().getSharedPreferences("ASFind2", 0).getInt("count", 0));
		// read as another type: the default
		assertEquals(7, core.loadSetting("name", 7));
		assertEquals("none", core.loadSetting("count", "none"));
		assertEquals(1.5, core.loadSetting("count", 1.5), 0);
		assertEquals(3, core.loadSetting("absent", 3));
	}

	@Test
	public void sound() throws Exception {
		// The result is index 2 because App already loaded two sounds, as 0 and 1; an unknown name
		// gives -1.
		int tone = core.loadSound("lose");
		assertEquals(2, tone);
		assertEquals(-1, core.loadSound("nothing"));
		MediaPlayer sound = host.sound(tone);
		core.playSound(tone);
		waitFor(sound, true);
		assertFalse(sound.isLooping());
		core.stopSound(tone);
		waitFor(sound, false);
		core.playSound(tone, true);
		waitFor(sound, true);
		assertTrue(sound.isLooping());
		// Volume is a percentage. 20 sets 0.2 on every loaded sound, sound 0 included, and 150 on
		// a single sound is capped at 1.
		core.setVolume(20);
		waitForVolume(sound, 0.2f);
		waitForVolume(host.sound(0), 0.2f);
		core.setVolume(tone, 150);
		waitForVolume(sound, 1f);
	}

	/**
	 * Polls like waitFor, then checks both channels, because the volume change shows up only after
	 * a delay.
	 */
	void waitForVolume(MediaPlayer sound, float volume) throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(sound).getLeftVolume() != volume; i++)
			Thread.sleep(10);
		assertEquals(volume, shadowOf(sound).getLeftVolume(), 0);
		assertEquals(volume, shadowOf(sound).getRightVolume(), 0);
	}

	@Test
	public void touchQueueMergesAndFills() throws InterruptedException {
		// the view hands on the touch as it was, though Android reuses the event once it returns
		CountDownLatch held = new CountDownLatch(1), ran = new CountDownLatch(1);
		// The first queued task blocks the GL thread until held is released. The touch therefore
		// waits in the queue while the test changes the same MotionEvent object.
		core.m_view.queueEvent(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
			}
		});
		// Clears the queue so the touch lands in slot 0.
		core.m_pendingInputEvents = 0;
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0);
		core.m_view.onTouchEvent(down);
		down.setLocation(1, 2);
		down.setAction(MotionEvent.ACTION_UP);
		// This task is queued behind the touch, so once ran counts down the touch has been
		// handled.
		core.m_view.queueEvent(ran::countDown);
		held.countDown();
		ran.await(5, TimeUnit.SECONDS);
		// The queued entry keeps 30, 40 and DOWN, not the later 1, 2 and UP.
		assertEquals(30, core.m_inputEvents[0].x);
		assertEquals(40, core.m_inputEvents[0].y);
		assertEquals(MotionEvent.ACTION_DOWN, core.m_inputEvents[0].action);

		// Trace: the DOWN at 1 takes slot 0, the MOVE at 2 takes slot 1, and the MOVE at 3
		// replaces it. Two events remain, with x 3 in slot 1.
		core.m_pendingInputEvents = 0;
		core.setInputInt(1, 1, MotionEvent.ACTION_DOWN);
		core.setInputInt(2, 2, MotionEvent.ACTION_MOVE);
		core.setInputInt(3, 3, MotionEvent.ACTION_MOVE);
		assertEquals(2, core.m_pendingInputEvents);
		assertEquals(3, core.m_inputEvents[1].x);
		// The 400 alternating events would add 400 entries, but the count stops at 299. The last
		// slot holds the newest event, x 399 as a MOVE.
		for (int i = 0; i < 400; i++)
			core.setInputInt(i, i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
		assertEquals(299, core.m_pendingInputEvents);
		assertEquals(399, core.m_inputEvents[298].x);
		assertEquals(MotionEvent.ACTION_MOVE, core.m_inputEvents[298].action);
		// Empties the queue so later frames see no leftover input.
		core.m_pendingInputEvents = 0;
	}

	@Test
	public void inputPositionsAndTheTopBanner() {
		// A MOVE counts as one held position, and an index past the held positions reads 0.
		core.setInput(100, 200, MotionEvent.ACTION_MOVE);
		assertEquals(1, core.inputPositions());
		assertEquals(100, core.inputPositionX(0));
		assertEquals(200, core.inputPositionY(0));
		assertEquals(0, core.inputPositionY(1));
		// With the banner on top, y reads 50 pixels less: 200 becomes 150.
		core.setBannerPos(ASCore.TOP);
		assertEquals(150, core.inputPositionY(0));
		// UP releases the position, so none remain and index 0 reads 0.
		core.setInput(100, 200, MotionEvent.ACTION_UP);
		assertEquals(0, core.inputPositions());
		assertEquals(0, core.inputPositionX(0));
	}

	@Test
	public void time() {
		// After 1.1 s of frames the last frame time is at least 1 ms. widthTime and heightTime
		// scale it to the distance covered in one frame at one screen width or height per second,
		// for example 480 * frame / 1000.
		host.frames(1100);
		int frame = core.frameTime();
		assertTrue(frame >= 1);
		assertEquals(480 * frame / 1000.0f, core.widthTime(), 0.0001);
		assertEquals(800 * frame / 1000.0f, core.heightTime(), 0.0001);
		assertTrue(core.fps() > 0);
		// Two frames after setFrameRate(50), the measured frame time is at least 10 ms.
		core.setFrameRate(50);
		core.onDrawFrame(null);
		core.onDrawFrame(null);
		assertTrue(core.frameTime() >= 10);
		long before = core.time();
		assertTrue(core.time() >= before);
		// The second and millisecond clocks agree to within a second, and the hour is compared to
		// within one.
		assertEquals(core.currentMilliSecond() / 1000.0, core.currentSecond(), 1);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR), core.year());
		assertEquals(now.get(Calendar.MONTH), core.month());
		assertEquals(now.get(Calendar.DAY_OF_YEAR), core.day());
		assertEquals(now.get(Calendar.HOUR), core.hour(), 1);
	}

	@Test
	public void gridLayout() {
		// The play image, 256 x 64 pixels, is given as 9 by 3 grid cells.
		ASPoint cells = core.gridSize(core.loadImage("play"));
		assertEquals(9, cells.x);
		assertEquals(3, cells.y);
		// portrait 480x800: 20 x 30 cells of 24 px, 80 px spare in height
		assertRect(24, 88, 72, 96, core.gridRect(1, 2, 3, 4));
		// Vertical FAR puts all 80 spare pixels above, so y = 48 + 80 = 128. The size comes from
		// cells: 9 * 24 by 3 * 24.
		assertRect(24, 128, 216, 72, core.gridRect(1, 2, cells, ASCore.ALIGN_NEAR, ASCore.ALIGN_FAR));
		// Vertical NEAR adds no offset, so y = 48. Horizontal FAR changes nothing, because 20
		// cells fill the 480-pixel width.
		assertRect(24, 48, 72, 96, core.gridRect(1, 2, 3, 4, ASCore.ALIGN_FAR, ASCore.ALIGN_NEAR));
		core.setScreenOrientation(ASCore.LANDSCAPE);
		// landscape: 30 x 20 cells of 16 px, 480 px spare in height
		assertRect(16, 272, 48, 64, core.gridRect(1, 2, 3, 4));
	}

	/**
	 * Compares all four fields at once, so a failure shows the whole rectangle.
	 */
	static void assertRect(int x, int y, int w, int h, ASRectangle r) {
		assertArrayEquals(new int[] { x, y, w, h }, new int[] { r.X, r.Y, r.Width, r.Height });
	}

	@Test
	public void alphaTest() {
		// ShadowGpu records the last glEnable, which must be GL_ALPHA_TEST.
		core.get3D().enableAlpha();
		assertEquals(GLES10.GL_ALPHA_TEST, ShadowGpu.enabled);
	}

	@Test
	public void renderLoop() {
		// Without the loop the view renders only on request, and updateScreen and setInterval work
		// in that mode. Turning the loop back on starts the update thread.
		core.useRenderLoop(false);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, core.m_view.getRenderMode());
		core.updateScreen();
		core.setInterval(500);
		assertEquals(1, Host.logged("set interval: 500 ms"));
		core.useRenderLoop(true);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, core.m_view.getRenderMode());
		assertNotNull(core.m_view.m_updateThread);
	}

	@Test
	public void vibration() {
		Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration goes through the system Vibrator, which records the 120 ms.
		assertTrue(core.hasVibration());
		core.vibrate(120);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void httpRequest() throws Exception {
		final String[] reply = new String[2];
		// Replies go to ASHttpRequest.APP as processReply(message, id), so this App records them.
		ASHttpRequest.APP = new App() {
			@Override
			public void processReply(String msg, int id) {
				reply[0] = msg;
				reply[1] = String.valueOf(id);
			}
		};
		// With the listener running, the POSTed field arrives and the reply is the listener's "ok
		// <path>" with the request's id 7.
		try (PostListener vendor = new PostListener()) {
			ASHttpRequest request = new ASHttpRequest();
			request.setId(7);
			request.addValue("game", "find2");
			request.send("http://apps-vendor.example/score.php");
			assertEquals("find2", vendor.next().get("game"));
			awaitReply(reply);
			assertEquals("ok /score.php", reply[0]);
			assertEquals("7", reply[1]);
		}
		// With the listener closed the request fails, and the error text still reaches
		// processReply with id 8.
		reply[0] = null;
		ASHttpRequest failing = new ASHttpRequest();
		failing.setId(8);
		failing.send("http://apps-vendor.example/score.php");
		awaitReply(reply);
		assertTrue(reply[0].startsWith("An error was encountered."));
		assertEquals("8", reply[1]);
	}

	/**
	 * Runs the main looper's tasks and sleeps 10 ms, up to 500 times, until processReply has set a
	 * reply.
	 */
	void awaitReply(String[] reply) throws InterruptedException {
		for (int i = 0; i < 500 && reply[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void openLink() {
		// openLink starts an ACTION_VIEW activity for the address as given.
		core.openLink("http://apps-vendor.example/news.html");
		Intent link = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://apps-vendor.example/news.html", link.getDataString());
	}

	@Test
	public void helpers() {
		// rand(5, 8) includes both ends, and rand(3) stays below 3.
		for (int i = 0; i < 200; i++) {
			int r = ASCore.rand(5, 8);
			assertTrue(r >= 5 && r <= 8);
			assertTrue(ASCore.rand(3) < 3);
		}
		// bound takes the low end, the value and the high end: 12 is clamped to 10, and 0.1 is
		// raised to 0.5.
		assertEquals(10, ASCore.bound(0, 12, 10));
		assertEquals(0.5f, ASCore.bound(0.5f, 0.1f, 1f), 0);
		assertEquals(2, ASCore.min(2, 3));
		assertEquals(3.5, ASCore.max(3.5, 1.0), 0);
		assertEquals(4, ASCore.abs(-4));
		assertEquals(Math.PI, ASCore.deg2rad(180.0), 1e-6);
		assertEquals(90f, ASCore.rad2deg((float) (Math.PI / 2)), 1e-3);
		assertEquals(1f, ASCore.sin((float) (Math.PI / 2)), 1e-6);
		assertEquals(-1.0, ASCore.cos(Math.PI), 1e-9);

		ASPointF a = new ASPointF(0, 0), b = new ASPointF(10, 20), c = new ASPointF(10, 0);
		// Halfway from (0,0) to (10,20), x is 5. For the quadratic curve the expected values fit
		// (10,0) as the control point: x = 0.5 * 10 + 0.25 * 10 = 7.5 and y = 0.25 * 20 = 5.
		assertEquals(5f, ASPointF.getLinePos(a, b, 0.5f).x, 0);
		assertEquals(7.5f, ASPointF.calcBezierPoint(a, b, c, 0.5f).x, 1e-6);
		assertEquals(5f, ASPointF.calcBezierPoint(a, b, c, 0.5f).y, 1e-6);
		ASPointF cubic = ASPointF.calcBezierPoint(a, c, b, new ASPointF(0, 20), 0.5f);
		assertEquals(5f, cubic.x, 1e-6);
		assertEquals(10f, cubic.y, 1e-6);

		// push_back grows past 150 entries, and clear empties the vector so contains finds
		// nothing.
		ASVector<String> names = new ASVector<String>(String.class);
		for (int i = 0; i < 150; i++)
			names.push_back("n" + i);
		assertEquals(150, names.size);
		assertTrue(names.contains("n149"));
		names.clear();
		assertFalse(names.contains("n0"));
	}

	@Test
	public void screenAndDevice() {
		// 750 is 800 less a 50-pixel bottom banner, and the test expects TOP_LEFT to report the
		// full 800.
		assertEquals(480, core.screenWidth());
		assertEquals(750, core.screenHeight());
		core.setBannerPos(ASCore.TOP_LEFT);
		assertEquals(800, core.screenHeight());
		assertEquals(ASCore.ANDROID, core.system());
		// exit finishes the activity.
		core.exit();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void smallTexturesShowTheExitMessage() {
		// The texture limit is read when the host starts, so the host is rebuilt after the limit
		// is lowered to 1024.
		host.close();
		ShadowGpu.maxTextureSize = 1024;
		host = new Host(App.class);
		AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unsupported texture size", shadowOf(sorry).getMessage().toString());
		// The dialog's positive button finishes the activity once the main looper runs.
		sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void lifecycle() throws Exception {
		// A looping sound stops on pause and the update thread goes away. Resume adds one to the
		// start counter and starts the thread again.
		MediaPlayer sound = host.sound(0);
		core.playSound(0, true);
		waitFor(sound, true);
		host.controller.pause();
		waitFor(sound, false);
		assertNull(core.m_view.m_updateThread);
		assertEquals(1, Host.logged("pause ad view"));
		int starts = core.loadSetting("social_media_start_counts", 0);
		host.controller.resume();
		assertEquals(starts + 1, core.loadSetting("social_media_start_counts", 0));
		assertEquals(1, Host.logged("Welcome back"));
		assertEquals(1, Host.logged("resume ad view"));
		assertNotNull(core.m_view.m_updateThread);
		// activity results go to the leaderboards first, then to billing
		core.showScore("board");
		// The leaderboard screen returns result code 10001, and the sign-out is logged before
		// billing logs request 5001.
		Intent board = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		shadowOf(host.activity).receiveResult(board, 10001, null);
		assertTrue(logIndex("sign out") >= 0);
		assertTrue(logIndex("sign out") < logIndex("onActivityResult(5001,10001"));
		// Destroying the activity logs the teardown of the ad view and of the billing helper. host
		// is then set to null so close() does not close it twice.
		host.close();
		host = null;
		assertEquals(1, Host.logged("destroy ad view"));
		assertEquals(1, Host.logged("Destroying helper"));
	}

	// ---- the rules the jobs rest on

	@Test
	public void coordinatesParse() {
		// Trace: extra spaces, CRLF and the "=" token are skipped. "short", with only three
		// numbers, is dropped, and so is the empty line. The extra word after c's four numbers is
		// ignored, and the last line counts without a newline: 4 images.
		core.loadImagePositions("a  1 2 3 4\r\nb = 5 6 7 8\nshort 1 2 3\n\nc 9 10 11 12 extra\nlast 1 1 2 2", 6, 100);
		assertEquals(4, core.m_imageCount[6]);
		ASImage a = core.loadImage("a", 6);
		assertRect(1, 2, 3, 4, a.src);
		// With an atlas width of 100, W is 3 / 100 = 0.03.
		assertEquals(0.03f, a.W, 1e-6);
		assertRect(5, 6, 7, 8, core.loadImage("b", 6).src);
		assertRect(9, 10, 11, 12, core.loadImage("c", 6).src);
		assertEquals(2, core.loadImage("last", 6).getHeight());
		assertEquals(0, Host.logged("Image 'last' not found"));
	}

	@Test
	public void missingImageGivesThePlaceholder() {
		// An unknown name, an unknown name in layer 1 and a known name in layer 11 all give one
		// shared placeholder, and each logs "not found". false as the third argument skips the
		// log.
		ASImage missing = core.loadImage("nothing");
		assertSame(missing, core.loadImage("nothing", 1));
		assertSame(missing, core.loadImage("play", 11));
		assertEquals(3, Host.logged("not found"));
		assertSame(missing, core.loadImage("nothing", 0, false));
		assertEquals(3, Host.logged("not found"));
		assertEquals(0, missing.Layer);
		assertEquals(1, missing.getWidth());
		assertEquals(1, missing.getHeight());
		// The placeholder is one pixel, and its texture coordinates span the full range of 1.
		assertEquals(1f, missing.W, 0);
		assertEquals(1f, missing.H, 0);
	}

	@Test
	public void drawNumberWidthWithDecimalPlaces() {
		// These are the widths of a digit and of the decimal point at height 32.
		int digit = core.loadImage("n0").getWidth();
		int dot = core.loadImage("n10").getWidth();
		// 0.05, 0.23, 1.23 and 12.34
		assertEquals(digit * 3 + dot, core.drawNumber(5, 0, 0, 200, 32, ASCore.ALIGN_NEAR, 2));
		assertEquals(digit * 3 + dot, core.drawNumber(23, 0, 0, 200, 32, ASCore.ALIGN_NEAR, 2));
		assertEquals(digit * 3 + dot, core.drawNumber(123, 0, 0, 200, 32, ASCore.ALIGN_NEAR, 2));
		assertEquals(digit * 4 + dot, core.drawNumber(1234, 0, 0, 200, 32, ASCore.ALIGN_CENTER, 2));
		// negative numbers draw as 0
		assertEquals(digit, core.drawNumber(-42, 0, 0, 200, 32, ASCore.ALIGN_NEAR));
	}

	@Test
	public void textSizeMeasuresUnknownCharactersAsSpace() {
		// Character 0x416 has no glyph and '~' has a zero-width glyph, so both measure as a space.
		int space = core.loadImage("32").getWidth();
		assertEquals(space, core.textSize("\u0416").Width);
		core.setCharImage('~', new ASImage());
		core.m_chars['~'].src.Width = 0;
		assertEquals(space, core.textSize("~").Width);
		// Size 0 falls back to the default height of 32.
		core.setTextSize(0);
		assertEquals(32, core.textSize("~").Height);
	}

	@Test
	public void scoreKeepsTheBest() {
		// setScore returns true and stores the score only when it beats the best, so 50 is
		// refused.
		assertTrue(core.setScore("board", 100));
		assertFalse(core.setScore("board", 50));
		assertEquals(100, core.score("board"));
		assertTrue(core.setScore("board", 150, true));
		assertEquals(150, core.score("board"));
	}

	@Test
	public void purchaseNeedsTheDeveloperPayload() {
		// The payload "someone else's" fails verification, logs the error dialog and leaves the
		// game unpaid.
		ASPaymentManager billing = core.m_paymentManager;
		billing.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok"),
				new Purchase(ASPaymentManager.SKU_PREMIUM, "someone else's"));
		assertEquals(1, Host.logged("alert dialog: Error: Error purchasing. Authenticity verification failed."));
		assertFalse(core.isPayed());
		// A payload of "x" followed by the stored payload passes.
		assertTrue(billing.verifyDeveloperPayload(new Purchase(ASPaymentManager.SKU_PREMIUM, "x" + billing.payload)));
		assertEquals("com.bririmex.find2.pro", ASPaymentManager.SKU_PREMIUM);
	}

	@Test
	public void rateReminderCountsStarts() {
		// App's setup has already counted two starts. Each poll adds one, and a negative counter
		// stays as it is.
		assertEquals(2, core.loadSetting("social_media_start_counts", 0));
		core.m_socialMedia.poll();
		assertEquals(3, core.loadSetting("social_media_start_counts", 0));
		core.saveSetting("social_media_start_counts", -3);
		core.m_socialMedia.poll();
		assertEquals(-3, core.loadSetting("social_media_start_counts", 0));
		// From 28, the first poll reaches 29 with no dialog. The next poll shows the rating dialog
		// and sets the counter to 0.
		core.saveSetting("social_media_start_counts", 28);
		core.m_socialMedia.poll();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		core.m_socialMedia.poll();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, core.loadSetting("social_media_start_counts", -1));
	}

	@Test
	public void fullscreenAdWaits() {
		// After 180 s the wait left is 300 - 180 = 120 s. After forceFullscreenAd, the next call
		// logs the full 300 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		core.showFullscreenAd();
		assertEquals(1, Host.logged("wait 120 sec"));
		core.m_adManager.forceFullscreenAd();
		core.showFullscreenAd();
		assertEquals(1, Host.logged("wait 300 sec"));
	}

	@Test
	public void crashOfAPaidUserGoesToTheHandlerBefore() throws Exception {
		// The crash handler is chosen at start, so the host is rebuilt with purchases approved;
		// this handler records each crash passed on to it.
		host.close();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] before = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> before[0] = e);
		IabHelper.approvePurchasesForTest(true);
		host = new Host(App.class);
		// pay() succeeds because approvals are on.
		host.core.pay();
		assertTrue(host.core.isPayed());
		try (PostListener reports = new PostListener()) {
			// The crash reaches the handler set before, and nothing is POSTed for a paid user,
			// although ASBug is still the handler in this run.
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("paid");
			});
			crash.start();
			crash.join();
			assertEquals("paid", before[0].getMessage());
			assertEquals(0, reports.received());
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ASBug);
		}
		// the purchase turns reporting off from the next start on
		host.close();
		host = new Host(App.class);
		// After the restart, ASBug is no longer installed.
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ASBug);
		host.close();
		// host is set to null so close() skips it, and the handler is restored for later tests.
		host = null;
		Thread.setDefaultUncaughtExceptionHandler(original);
	}
}
