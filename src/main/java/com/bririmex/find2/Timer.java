package com.bririmex.find2;

/**
 * Stopwatch drawn from the digit images in m_number; indexes 10 and 11 are the separators.
 */
public class Timer {

	// scaling
	float m_scaling = 1;
	int m_height = 32;

	int m_timerScore = -1;
	int m_numberWidth = 0;
	int m_dotWidth = 0;

	// Animation
	boolean m_showPoints = true;

	// calculation
	public int m_milisec = 0;
	public int m_sec = 0;
	public int m_min = 0;

	// current status
	boolean m_stop = false;

	App m_menu;

	public Timer(App menu) {
		m_menu = menu;
	}

	/**
	 * Calculate sizes for layout
	 *
	 * @param width
	 * @param height
	 */
	public void sizeChanged(int width, int height) {

		// Reserves 16 digit widths plus 20 px, and scaling only ever shrinks. Digits 40 px wide on
		// a 480 px screen give 460 / 16 / 40 ≈ 0.72, a number width of 30 and a dot width of 15.
		float counter = 16;

		int w = m_menu.m_number[0].getWidth();

		if ((w * counter) + 20 > width) {
			m_scaling = (width - 20) / counter / w;
		}
		m_numberWidth = ((int) (w * m_scaling)) + 2;
		m_dotWidth = m_numberWidth / 2;
	}

	/**
	 * Get the necessary width for the timer
	 *
	 * @return width in pixel
	 */
	public int width() {
		if (m_timerScore != -1) {
			// Time alone needs 6 digits (3 for minutes, 2 for seconds, 1 for tenths) and two
			// separators. A score adds two digits and a two-digit gap.
			return (m_numberWidth * 10) + (m_dotWidth * 2);
		} else {
			return (m_numberWidth * 6) + (m_dotWidth * 2);
		}
	}

	/**
	 * Get the necessary height for the timer
	 *
	 * @return height in pixel
	 */
	public int height() {
		return (int) (m_menu.m_number[0].getHeight() * m_scaling);
	}

	/**
	 * RESET
	 */
	public void reset() {
		m_milisec = 0;
		m_sec = 0;
		m_min = 0;
		m_stop = false;
	}

	/**
	 * Add milliseconds to the timer
	 *
	 * @param msek
	 *            miliseconds
	 */
	public void add(int msek) {
		if (!m_stop) {
			m_milisec += msek;
			// Carries whole seconds and minutes, so one call may add more than 1000 ms. The colon
			// shows on even seconds and is only re-evaluated when a second passes.
			if (m_milisec >= 1000) {
				// add sec
				m_sec += m_milisec / 1000;
				m_milisec = m_milisec % 1000;
				// add min
				if (m_sec >= 60) {
					m_min += m_sec / 60;
					m_sec = m_sec % 60;
				}
				if ((m_sec % 2) == 0) {
					m_showPoints = true;
				} else {
					m_showPoints = false;
				}
			}
		}
	}

	/**
	 * Stop the tiemer
	 */
	public void stop() {
		m_stop = true;
	}

	/**
	 * If the game is over
	 */
	public void pause() {
		m_showPoints = true;
	}

	/**
	 * Draw the timer
	 *
	 * @param x
	 *            left
	 * @param y
	 *            top
	 */
	public void drawTimer(int x, int y) {

		try {
			// score
			if (m_timerScore != -1) {
				drawNumber(x, y, m_timerScore / 10);
				x += m_numberWidth;
				drawNumber(x, y, m_timerScore % 10);
				x += m_numberWidth;
				x += m_numberWidth * 2;
			}
			// min
			drawNumber(x, y, m_min / 100);
			x += m_numberWidth;
			drawNumber(x, y, (m_min % 100) / 10);
			x += m_numberWidth;
			drawNumber(x, y, m_min % 10);
			x += m_numberWidth;
			// dot
			if (m_showPoints) {
				// Separator 11 blinks with m_showPoints; separator 10 is always drawn.
				drawNumber(x, y, 11);
			}
			x += m_dotWidth;
			// sec
			drawNumber(x, y, m_sec / 10);
			x += m_numberWidth;
			drawNumber(x, y, m_sec % 10);
			x += m_numberWidth;
			drawNumber(x, y, 10);
			x += m_dotWidth;
			// tenths of a second
			drawNumber(x, y, (m_milisec % 1000) / 100);
		} catch (Exception e) {
		}
	}

	/**
	 * Draw a number number: 0 - 9 space: 10 point: 11
	 */
	private void drawNumber(int x, int y, int number) {
		m_menu.core().drawImage(
				m_menu.m_number[number],
				x,
				y,
				(int) (m_menu.m_number[number].getWidth() * m_scaling),
				(int) (m_menu.m_number[number].getHeight() * m_scaling));
	}
}
