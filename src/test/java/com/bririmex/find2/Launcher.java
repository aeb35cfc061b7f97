package com.bririmex.find2;

import com.bririmex.core.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts App in Robolectric and plays the taps given in the system property "taps", for example
 * "240,360 80,760 back": a tap at (x,y), or the device's back key. Prints the core's log and, after
 * each tap, the page that App shows. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	int m_printed = 0;

	@Test
	public void run() {
		Host host = new Host(App.class);
		App app = (App) host.game;
		printLog();
		System.out.println("page: " + page(app));
		String taps = System.getProperty("taps", "").trim();
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
			if (tap.equals("back")) {
				host.back();
			} else {
				String[] xy = tap.split(",");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			}
			printLog();
			System.out.println("after " + tap + " page: " + page(app));
		}
		host.close();
		printLog();
	}

	void printLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; m_printed < logs.size(); m_printed++) {
			ShadowLog.LogItem item = logs.get(m_printed);
			if (item.tag.startsWith("AS "))
				System.out.println(item.tag + ": " + item.msg);
		}
	}

	static String page(App app) {
		int page = app.m_page;
		return page == app.PAGE_MAIN ? "main" : page == app.PAGE_LEVEL ? "level" : page == app.PAGE_GAME ? "game"
				: page == app.PAGE_GAME_EXIT ? "exit dialog" : page == app.PAGE_GAME_FINISH ? "finish"
				: page == app.PAGE_HIGHSCORE ? "highscore" : String.valueOf(page);
	}
}
