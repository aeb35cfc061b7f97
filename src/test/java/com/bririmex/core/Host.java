package com.bririmex.core;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for a game under Robolectric: launches its activity as Android would, does
 * the renderer thread's part (surface created, 480x800, frames) and passes taps and the back key.
 */
public class Host {
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	public final ActivityController<? extends ASActivity> controller;
	public final ASActivity activity;
	public final ASCore core;
	/** The app that the core runs */
	public final ASApp game;
	private final Thread.UncaughtExceptionHandler m_handlerBefore;

	public Host(Class<? extends ASActivity> activityClass) {
		m_handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
		// The raw sounds are short tones
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		controller = Robolectric.buildActivity(activityClass).setup();
		activity = controller.get();
		core = activity.m_core;
		game = core.m_app;
		core.onSurfaceCreated(null, null);
		core.onSurfaceChanged(null, WIDTH, HEIGHT);
		frames(300);
	}

	/** Renders frames for at least ms milliseconds, running the UI thread's work between them */
	public void frames(long ms) {
		long end = System.nanoTime() + ms * 1000000;
		do {
			core.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		} while (System.nanoTime() < end);
	}

	/** A tap in the middle of r */
	public void tap(ASRectangle r) {
		tap(r.X + r.Width / 2, r.Y + r.Height / 2);
	}

	/** A tap: down and up at (x,y) through the game view */
	public void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		core.m_view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		core.m_view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** The device's back key, pressed and released */
	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Waits until the GL thread has run what the view queued, then renders 300 ms */
	private void settle() {
		final CountDownLatch done = new CountDownLatch(1);
		core.m_view.queueEvent(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		frames(300);
	}

	/** The sound that loadSound gave index i */
	public MediaPlayer sound(int i) {
		return core.m_sounds.get(i);
	}

	/** How many log messages so far contain text */
	public static int logged(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(text))
				n++;
		return n;
	}

	/** Stops the activity as Android would and puts the uncaught-exception handler back */
	public void close() {
		controller.pause().stop().destroy();
		Thread.setDefaultUncaughtExceptionHandler(m_handlerBefore);
	}
}
