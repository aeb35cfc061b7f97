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
		switch (app.m_page) {
		case 0:
			return "main";
		case 2:
			return "level";
		case 3:
			return "game";
		case 4:
			return "exit dialog";
		case 5:
			return "finish";
		case 9:
			return "highscore";
		}
		return String.valueOf(app.m_page);
	}
}
