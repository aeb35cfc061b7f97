/*
 * Runs a pair-matching card game on a grid of 3x4, 4x5 or 5x6 cards, where each pair id indexes
 * one of 15 theme images. start lays out the grid, loads and shuffles the theme and deals ids.
 * input stores the pointer while positions are reported; once none are, it hit-tests the grid and
 * opens a card through showCard. While an animation runs, draw calls animate each frame; animate
 * fades queued cards out, then in, and when both queues are empty it calls checkFinish, which
 * marks matched pairs and ends the game once none remain.
 */
package com.bririmex.find2;

import com.bririmex.core.ASImage;
import com.bririmex.core.ASPoint;
import com.bririmex.core.ASRectangle;

import java.util.Random;

public class Game {

	// card size
	int m_width = 0;
	int m_height = 0;
	int m_size = 0;
	/**
	 * Columns and rows per grid size, indexed by m_size; the first value is used as the column
	 * count and the second as the row count in layout and hit-testing.
	 */
	final int[][] SIZES = { { 3, 4 }, { 4, 5 }, { 5, 6 } };
	int m_theme = 0;
	boolean m_gameIsOver = false;

	// Layout
	int m_cardSize = 0;
	int m_cardSpaceX = 0;
	int m_cardSpaceY = 0;

	// Mouse control
	ASPoint m_mouse = new ASPoint(-1, -1);

	// Cards (algorithm)
	int m_card1 = -1;
	int m_card2 = -1;

	/**
	 * Half the largest grid (30 cards) gives 15 images, one per pair id.
	 */
	int m_maxImgs = 0;
	/**
	 * Indices of up to two cards whose fade-out (hide) or fade-in (show) animate is running; -1
	 * marks an empty slot.
	 */
	int[] m_hideCards = new int[2];
	int[] m_showCards = new int[2];
	// Cards (visuals)
	float m_animationTime = 0.0f;
	/**
	 * Length of one fade phase, measured in the units of the core's frameTime, which animate adds
	 * each frame.
	 */
	final float ANIMATION_TIME = 200.0f;
	boolean m_showAnimation = false;
	boolean timerActive = false;

	// data
	App m_menu;
	/**
	 * Pair id per card slot: values >= 0 are unmatched ids, while matched cards hold -id-1 (id 0
	 * becomes -1, id 5 becomes -6).
	 */
	int m_cardIds[];
	/**
	 * Face alpha per card: -1 draws the card back, and 0 to 255 draws the face at that alpha.
	 */
	int m_cardAnimation[];

	ASImage m_images[];

	// images
	ASImage m_cardImg;
	ASImage m_cardOnImg;
	ASImage m_cardOnRImg;
	ASImage m_cardOnGImg;

	/**
	 * Game object
	 *
	 * @param menu
	 */
	public Game(App menu) {

		m_menu = menu;

		// set card ARRAY
		int maxCards = 0;
		// Sized for the largest grid so a change of size never reallocates; 3x4, 4x5 and 5x6 give
		// a maximum of 30.
		for (int i = 0; i < SIZES.length; i++) {
			if ((SIZES[i][0] * SIZES[i][1]) > maxCards) {
				maxCards = SIZES[i][0] * SIZES[i][1];
			}
		}
		m_cardIds = new int[maxCards];
		m_cardAnimation = new int[maxCards];
		m_maxImgs = maxCards / 2;
		m_images = new ASImage[m_maxImgs];
		for (int i = 0; i < m_maxImgs; i++) {
			m_images[i] = null;
		}

		// card images
		m_cardImg = m_menu.core().loadImage("card");
		m_cardOnImg = m_menu.core().loadImage("card_on");
		m_cardOnRImg = m_menu.core().loadImage("card_onr");
		m_cardOnGImg = m_menu.core().loadImage("card_ong");

		timerActive = false;
	}

	/**
	 * Calculate sizes for layout
	 *
	 * @param width
	 * @param height
	 */
	public void sizeChanged(int width, int height) {

		m_width = width;
		m_height = height;

		// height without the button bar
		int h = m_height - m_menu.buttonSize();
		// calculate card size
		int x = SIZES[m_size][0];
		int y = SIZES[m_size][1];

		//card size with space around it
		m_cardSize = Math.min(h / (y + 1), m_width / (x + 1));

		// Spreads the leftover space evenly over count+1 gaps: (480-360)/4 = 30 and (720-480)/5 =
		// 48, so card columns start at 30 + 150*col.
		m_cardSpaceX = (m_width - (m_cardSize * x)) / (x + 1);
		m_cardSpaceY = (h - (m_cardSize * y)) / (y + 1);
	}

    /**
     *
     * @param theme
     * @param size
     */
	public void start(int theme, int size) {
		m_size = size;
		m_theme = theme;

		// m_size is set first so the layout uses the new grid; width and height come from the last
		// sizeChanged call and are 0 before any call.
		sizeChanged(m_width, m_height);
		loadTheme();
		mix();
        timerActive = false;
	}

	/**
	 * RESET
	 */
	public void reset() {
		mix();
	}

	/**
	 * Load the images of the current theme
	 */
	public void loadTheme() {

		// reset images
		for (int i = 0; i < m_maxImgs; i++) {
			if (m_images[i] != null) {
				m_images[i] = null;
			}
		}
		// Each listed theme fills all 15 slots; any other value leaves every slot null.
		switch (m_theme) {
		case 0:
			m_images[0] = m_menu.core().loadImage("color_0");
			m_images[1] = m_menu.core().loadImage("color_1");
			m_images[2] = m_menu.core().loadImage("color_2");
			m_images[3] = m_menu.core().loadImage("color_3");
			m_images[4] = m_menu.core().loadImage("color_4");
			m_images[5] = m_menu.core().loadImage("color_5");
			m_images[6] = m_menu.core().loadImage("color_6");
			m_images[7] = m_menu.core().loadImage("color_7");
			m_images[8] = m_menu.core().loadImage("color_8");
			m_images[9] = m_menu.core().loadImage("color_9");
			m_images[10] = m_menu.core().loadImage("color_10");
			m_images[11] = m_menu.core().loadImage("color_11");
			m_images[12] = m_menu.core().loadImage("color_12");
			m_images[13] = m_menu.core().loadImage("color_13");
			m_images[14] = m_menu.core().loadImage("color_14");
			break;
		case 1:
			m_images[0] = m_menu.core().loadImage("animal_0");
			m_images[1] = m_menu.core().loadImage("animal_1");
			m_images[2] = m_menu.core().loadImage("animal_2");
			m_images[3] = m_menu.core().loadImage("animal_3");
			m_images[4] = m_menu.core().loadImage("animal_4");
			m_images[5] = m_menu.core().loadImage("animal_5");
			m_images[6] = m_menu.core().loadImage("animal_6");
			m_images[7] = m_menu.core().loadImage("animal_7");
			m_images[8] = m_menu.core().loadImage("animal_8");
			m_images[9] = m_menu.core().loadImage("animal_9");
			m_images[10] = m_menu.core().loadImage("animal_10");
			m_images[11] = m_menu.core().loadImage("animal_11");
			m_images[12] = m_menu.core().loadImage("animal_12");
			m_images[13] = m_menu.core().loadImage("animal_13");
			m_images[14] = m_menu.core().loadImage("animal_14");
			break;
		case 2:
			m_images[0] = m_menu.core().loadImage("fruit_0");
			m_images[1] = m_menu.core().loadImage("fruit_1");
			m_images[2] = m_menu.core().loadImage("fruit_2");
			m_images[3] = m_menu.core().loadImage("fruit_3");
			m_images[4] = m_menu.core().loadImage("fruit_4");
			m_images[5] = m_menu.core().loadImage("fruit_5");
			m_images[6] = m_menu.core().loadImage("fruit_6");
			m_images[7] = m_menu.core().loadImage("fruit_7");
			m_images[8] = m_menu.core().loadImage("fruit_8");
			m_images[9] = m_menu.core().loadImage("fruit_9");
			m_images[10] = m_menu.core().loadImage("fruit_10");
			m_images[11] = m_menu.core().loadImage("fruit_11");
			m_images[12] = m_menu.core().loadImage("fruit_12");
			m_images[13] = m_menu.core().loadImage("fruit_13");
			m_images[14] = m_menu.core().loadImage("fruit_14");
			break;
		default:
			break;
		}

		// mix imgs
		if (m_theme != 0) {
			Random r = new Random();
			int c1, c2;
			ASImage tmp;

			for (int i = 0; i < 30 + 3; i++) {
				c1 = r.nextInt(15);
				c2 = r.nextInt(15);

				tmp = m_images[c1];
				m_images[c1] = m_images[c2];
				m_images[c2] = tmp;
			}
		}
		// run GC
		System.gc();
	}

	/**
	 * Mix cards
	 */
	public void mix() {
		Random r = new Random();

		// Each pair id is placed once in the first half and once in the second; 12 cards give ids
		// 0..5 at slots 0..5 and again at 6..11.
		int count = SIZES[m_size][0] * SIZES[m_size][1];

		//Create array with ids
		for (int i = 0; i < count / 2; i++) {
			m_cardIds[i] = i;
			m_cardIds[(count / 2) + i] = i;
            m_cardAnimation[i] = -1;
            m_cardAnimation[(count / 2) + i] = -1;
		}
		int c1, c2;
		int id;
		//Swap random cards between both halves
		for (int i = 0; i < 34 + 35; i++) {
			c1 = r.nextInt(count / 2);
			c2 = (count / 2) + r.nextInt(count / 2);

			id = m_cardIds[c1];
			m_cardIds[c1] = m_cardIds[c2];
			m_cardIds[c2] = id;
		}

		// Clears the open cards and pending animations so no state from the previous round carries
		// into the new deal.
		m_card1 = -1;
		m_card2 = -1;
        m_hideCards[0] = -1;
        m_showCards[0] = -1;
        m_hideCards[1] = -1;
        m_showCards[1] = -1;

        m_animationTime = 0.0f;
        m_showAnimation = false;
        timerActive = false;
	}

	/**
     * Input Events
     *
	 *
	 * @return event handeled
	 */
	public boolean input() {

		boolean ret = false;

        // A tap during an animation finishes it at once; animate still adds the frame time, which
        // keeps the time at or past ANIMATION_TIME.
        if (m_showAnimation)
        {
            // stop animation
            m_animationTime = ANIMATION_TIME;
            animate();
        }

        //get Mouse
        if (m_menu.core().inputPositions() > 0) {
            m_mouse.x = m_menu.core().inputPositionX(0);
            m_mouse.y = m_menu.core().inputPositionY(0);
            if (m_mouse.y >= 0 && m_mouse.y < (m_height - m_menu.buttonSize())) {
                ret = true;
            }
            return ret;
        }

        // Game events
        if (m_mouse.y >= 0 && m_mouse.y < (m_height - m_menu.buttonSize())) {
            ASRectangle r;
            int px = 0, py = 0, i = 0;

            // Find card
            for (int x = 0; x < SIZES[m_size][0]; x++) {
                for (int y = 0; y < SIZES[m_size][1]; y++) {
                    // Slot index i advances down each column (i = col*rows + row), the same order
                    // draw uses.
                    px = m_cardSpaceX + (m_cardSize + m_cardSpaceX) * x;
                    py = m_cardSpaceY + (m_cardSize + m_cardSpaceY) * y;
                    r = new ASRectangle(px, py, m_cardSize, m_cardSize);
                    if (r.Contains(m_mouse.x, m_mouse.y)) {
                        //show this card
                        if (m_cardIds[i] >= 0) {
                            showCard(i);
                        }
                    }
                    i++;
                }
            }
            // reset mouse
            m_mouse.x = -1;
            m_mouse.y = -1;

            ret = true;
        }

		return ret;
	}

	/**
	 * Show card
	 *
	 * @param i
	 */
	void showCard(int i) {

        // A card that is not open starts a new animation: if two cards are open they are queued to
        // fade out and the new card becomes m_card1; otherwise it takes the free slot.
        if ((m_card1 != i) && (m_card2 != i))
        {
            // card isn't the same as before
            m_animationTime = 0.0f;
            m_showAnimation = true;
            timerActive = true;

            //Cards 1 and 2 already on, hide it
            if ((m_card1 != -1) && (m_card2 != -1)) {
                m_hideCards[0] = m_card1;
                m_hideCards[1] = m_card2;
                m_card1 = -1;
                m_card2 = -1;
            }
            // Its possible to add more cards
            if (m_card1 == -1) {
                m_card1 = i;
                m_showCards[0] = i;
            } else if (m_card2 == -1) {
                m_card2 = i;
                m_showCards[1] = i;
            }
        } else if (m_card1 != -1 && m_card2 != -1) {
            // card was the same as before
            if (m_card1 != i) {
                m_hideCards[0] = m_card1;
            }
            if (m_card2 != i) {
                m_hideCards[0] = m_card2;
            }
            m_animationTime = 0.0f;
            m_showAnimation = true;
            m_card1 = i;
            m_card2 = -1;
        }
	}

	/**
	 * Check matches and end of game
	 */
    void checkFinish() {
        // 2 cards: remove or sound
        if ((m_card1 != -1) && (m_card2 != -1)) {
            //two the same cards
            if (m_cardIds[m_card1] == m_cardIds[m_card2]) {
                // Equal ids form a match: both become negative and are queued in m_hideCards so
                // their animation state returns to -1, and the open slots are cleared.
                m_animationTime = 0.0f;
                m_showAnimation = true;
                // Encoding as -id-1 keeps id 0 apart from unmatched values: 0 becomes -1 and 3
                // becomes -4.
                m_cardIds[m_card1] = (m_cardIds[m_card1] * -1) - 1;
                m_cardIds[m_card2] = (m_cardIds[m_card2] * -1) - 1;
                m_hideCards[0] = m_card1;
                m_hideCards[1] = m_card2;
                m_card1 = -1;
                m_card2 = -1;

                m_menu.playFinishSound();
                return;
            } else {
                // A mismatch leaves both cards open; the next tap on a different card fades them
                // out.
                m_menu.playWrongSound();
            }
        }

        // find cards
        int count = SIZES[m_size][0] * SIZES[m_size][1];
        // Any card with an id >= 0 means pairs remain, so the game continues.
        for (int i = 0; i < count; i++) {
            if (m_cardIds[i] >= 0) {
                return;
            }
        }
        //Game is over
        m_menu.saveTimer();
        m_menu.setPage(m_menu.PAGE_GAME_FINISH);
        m_menu.core().showFullscreenAd();
    }

	/**
	 * Draws a card in a card
	 *
	 * @param imgId
	 * @param x
	 * @param y
	 */
	void drawCard(int imgId, int x, int y) {

		// The picture fits an 80% square centred in the card; 120 px cards give a size of 96 and a
		// 12 px border.
		int size = (int) (m_cardSize * 0.8);
		int o = (m_cardSize - size) / 2;
		x += o;
		y += o;
		int sx, sy;
		float scale;

		ASImage img = m_images[imgId];
		scale = Math.min((float)size / img.getWidth(), (float)size / img.getHeight());
		// Images are only ever shrunk: a 192x128 image at size 96 gets scale 0.5 and is drawn at
		// 96x64, centred, while images that already fit are drawn centred at their own size.
		if (scale < 1) {
			sx = (int) (img.getWidth() * scale);
			sy = (int) (img.getHeight() * scale);
			m_menu.core().drawImage(img, x + (size / 2) - (sx / 2),
					y + (size / 2) - (sy / 2), sx, sy);
		} else {
			m_menu.core().drawImage(img, x + (size / 2) - (img.getWidth() / 2),
					y + (size / 2) - (img.getHeight() / 2));
		}
	}

	/**
	 * Animate Cards
	 */
	public void animate() {

		m_animationTime += m_menu.core().frameTime();
		// At the end of a phase, the hide queue is settled first (alpha -1) and the show queue
		// only in a later phase. A tap with two open cards therefore fades them out over one
		// ANIMATION_TIME before the new card fades in over the next.
		if (m_animationTime >= ANIMATION_TIME) {
            //animation end

            // Cards are hidden
            if ((m_hideCards[0] != -1) || (m_hideCards[1] != -1)) {
                // remove animation
                if (m_hideCards[0] != -1) {
                    m_cardAnimation[m_hideCards[0]] = -1;
                }
                if (m_hideCards[1] != -1) {
                    m_cardAnimation[m_hideCards[1]] = -1;
                }
                m_hideCards[0] = -1;
                m_hideCards[1] = -1;
            } else if ((m_showCards[0] != -1) || (m_showCards[1] != -1)) {
                //Cards are shown
                if (m_showCards[0] != -1) {
                    m_cardAnimation[m_showCards[0]] = 255;
                }
                if (m_showCards[1] != -1) {
                    m_cardAnimation[m_showCards[1]] = 255;
                }
                m_showCards[0] = -1;
                m_showCards[1] = -1;
            }
            m_animationTime = 0.0f;

            // The animation stops and the match is checked only when both queues are empty, so
            // checkFinish runs after the last fade-in.
            if ((m_hideCards[0] == -1) && (m_hideCards[1] == -1)
                    && (m_showCards[0] == -1) && (m_showCards[1] == -1)) {
                m_showAnimation = false;
                // current animation end
                checkFinish();
            }
        } else {
            // animate
            int animationV = (int) ((m_animationTime / ANIMATION_TIME) * 255);
            if ((m_hideCards[0] != -1) || (m_hideCards[1] != -1)) {
                // is hiding
                if (m_hideCards[0] != -1) {
                    m_cardAnimation[m_hideCards[0]] = 255 - animationV;
                }
                if (m_hideCards[1] != -1) {
                    m_cardAnimation[m_hideCards[1]] = 255 - animationV;
                }
            } else {
                if (m_showCards[0] != -1) {
                    m_cardAnimation[m_showCards[0]] = animationV;
                }
                if (m_showCards[1] != -1) {
                    m_cardAnimation[m_showCards[1]] = animationV;
                }
            }
        }
	}

	/**
     * Draw the game
     *
	 * @param active
	 */
	public void draw(boolean active) {

		// The animation advances once per drawn frame by the core's frame time.
		if (m_showAnimation) {
			animate();
		}

		int x, y, px, py, i = 0;

		// Draw game
		for (x = 0; x < SIZES[m_size][0]; x++) {
			for (y = 0; y < SIZES[m_size][1]; y++) {
				px = m_cardSpaceX + (m_cardSize + m_cardSpaceX) * x;
				py = m_cardSpaceY + (m_cardSize + m_cardSpaceY) * y;
				if (m_cardIds[i] >= 0) {
					//Draw card
					if (m_cardAnimation[i] < 0) {
						// draw card
						m_menu.core().drawImage(m_cardImg, px, py, m_cardSize,
								m_cardSize);
					} else {
						//Draw open card over
						if (m_card1 != m_card2 && m_card2 != -1 && !m_showAnimation){
							m_menu.core().drawImage(m_cardOnRImg, px, py,
									m_cardSize, m_cardSize);
						} else {
							m_menu.core().drawImage(m_cardOnImg, px, py,
									m_cardSize, m_cardSize);
						}
						//Draw card
						m_menu.core().setAlpha(m_cardAnimation[i]);
						drawCard(m_cardIds[i], px, py);
						m_menu.core().setAlpha(255);
					}
				} else {
					//draw inactive card
					m_menu.core().setAlpha(100);
					m_menu.core().drawImage(m_cardOnGImg, px, py, m_cardSize,
							m_cardSize);
					drawCard((m_cardIds[i] + 1) * -1, px, py);
	
					m_menu.core().setAlpha(255);
				}
				i++;
			}
		}
	}
}
