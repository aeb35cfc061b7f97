/*
 * Runs the page flow around a Game and a Timer: a main menu with a swappable settings row, a
 * size-and-theme picker, the running game, an exit dialog, a finish screen and a per-size
 * best-time list. setup loads assets and creates the game and timer, and sizeChanged does nothing
 * until it has. After setup's empty rectangles, setPage alone positions buttons: it clears every
 * visibility flag and lays out the current page. input then hit-tests the shared button arrays
 * each frame, and click dispatches on page and button id. Sound, volume, theme, map size, timer
 * mode and the 3 x 10 best-time table are read back in resume and written through core settings as
 * they change.
 */
package com.bririmex.find2;

import com.bririmex.core.ASApp;
import com.bririmex.core.ASCore;
import com.bririmex.core.ASImage;
import com.bririmex.core.ASPoint;
import com.bririmex.core.ASRectangle;

public class App extends ASApp {

    /**
     * Surface size in pixels; both stay 0 until sizeChanged, so any layout computed earlier, such
     * as setup's setPage call, yields zero-sized rectangles until a resize rebuilds them.
     */
    int m_width = 0, m_height = 0;

    /**
     * Page ids. m_page selects the draw method, the button layout and the click branch; PAGE_MAIN
     * and any id not listed in a switch take the main-menu default branch.
     */
    public final int PAGE_MAIN = 0;
    public final int PAGE_LEVEL = 2;
    public final int PAGE_GAME = 3;
    public final int PAGE_GAME_EXIT = 4;
    public final int PAGE_GAME_FINISH = 5;
    public final int PAGE_HIGHSCORE = 9;
    int m_page = PAGE_MAIN;

    /**
     * Main-menu button ids. The groups below reuse the same indices on other pages (PLAY, OK and
     * BACK are all 0; MORE_GAMES, RESET and SMALL are all 2). This works because setPage hides
     * every button and positions only the current page's ones, and click reads the id through
     * m_page.
     */
    final int BUTTON_PLAY = 0;
    final int BUTTON_HIGHSCORE = 1;
    final int BUTTON_MORE_GAMES = 2;
    final int BUTTON_EXIT = 3;
    final int BUTTON_SHARE = 4;
    final int BUTTON_HOME = 5;
    final int BUTTON_SETTINGS = 6;
    final int BUTTON_SOUND = 7;
    final int BUTTON_LOGO = 8;
    final int BUTTON_UNLOCK = 9;
    final int BUTTON_CLOCK = 10;
    
    /**
     * Exit-dialog ids: CANCEL is laid out bottom-left and OK bottom-right.
     */
    final int BUTTON_OK = 0;
    final int BUTTON_CANCEL = 1;
    
    /**
     * Ids used on the level, highscore, game and finish pages; CONTINUE is only laid out on the
     * level page.
     */
    final int BUTTON_BACK = 0;
    final int BUTTON_CONTINUE = 1;               
    final int BUTTON_RESET = 2;
    
    /**
     * Size picker ids; click maps them to m_mapSize 0, 1 and 2, which also index m_highscore and
     * m_leaderboards.
     */
    final int BUTTON_SMALL = 2;
    final int BUTTON_MIDDLE = 3;
    final int BUTTON_LARGE = 4;

    /**
     * Theme arrows, laid out only on the level page; they step m_theme through m_themes with
     * wraparound.
     */
    final int NEXT_THEME = 5;
    final int PREV_THEME = 6;
    
    /**
     * Laid out only on the highscore page, and only visible when the core reports it can show
     * scores.
     */
    final int BUTTON_SHOW_HIGHSCORE = 11;
    

    /**
     * Must stay above the largest id, 11, because every id indexes the three arrays below.
     */
    final int BUTTON_COUNT = 12;
    
    /**
     * Per id: hit rectangle, whether it is under the finger, and whether it may be hit. setPage
     * rewrites positions and visibility; input rewrites the active flags.
     */
    ASRectangle[] m_buttonPositions = new ASRectangle[BUTTON_COUNT];
    boolean[] m_activeButtons = new boolean[BUTTON_COUNT];
    boolean[] m_visibleButtons = new boolean[BUTTON_COUNT];

    /**
     * Visible button under the current touch, or -1. click reads it on release, and
     * drawCenterImage draws that id translucent.
     */
    int m_currentButton;
    /**
     * Latest touch point, -1 while no touch is tracked; input uses its x to tell a release from an
     * idle frame.
     */
    ASPoint m_currentPos = new ASPoint(-1, -1);
    /**
     * Where the current touch started; set on the first touched frame and cleared on release.
     */
    ASPoint m_downPos = new ASPoint(-1, -1);

    int[] m_serial = new int[5];

    ASPoint m_keyClick = new ASPoint(-1, -1);

    /**
     * One sixth of the width, set in sizeChanged. It is the side of every square button and the
     * height of the bottom strip and the banners.
     */
    int m_smallButtonSize = 0;
    ASRectangle m_backgroundRect = new ASRectangle(0, 0, 0, 0);
    ASImage m_background;
    int m_theme = 0;
    /**
     * Selected size 0 to 2. m_oldMapSize holds the size in effect when the highscore page was
     * entered, so setPage can roll back sizes browsed there.
     */
    int m_mapSize = 1;
    int m_oldMapSize = m_mapSize;

    /**
     * Best times per map size as [size][rank][field]: field 0 is written as 0, then minutes,
     * seconds and milliseconds. An entry with all four fields zero counts as empty, and ranks are
     * kept fastest first.
     */
    final int HIGHSCORELISTCOUNT = 10;
    int [][][] m_highscore = new int [3][HIGHSCORELISTCOUNT][4];
    /**
     * Leaderboard id per map size, indexed by m_mapSize.
     */
    String [] m_leaderboards = new String[3];
    
    /**
     * When true, the main menu's bottom row shows sound, clock and unlock, with the settings slot
     * drawn as back; otherwise it shows share, home and exit.
     */
    boolean m_showSettings = false;
    /**
     * Sound flag and volume; updateSoundSettings persists them and resume reads them back.
     */
    boolean m_sound = true;
    int m_volume = 50;
    final int SHOW_VOLUME_TIMER = 1500;
    int m_showVolume = 0;
    /**
     * Timed mode: the game's time is drawn and saveTimer records results. It is persisted as
     * setting timerMode, 1 or 0.
     */
    boolean m_timerMode = false;
   
    ASImage m_backImg;
    ASImage m_continueImg;
    ASImage m_cancelImg;
    ASImage m_okImg;
    ASImage m_replayImg;
    ASImage m_settingsImg;
    ASImage m_hideImg;
    ASImage m_exitTextImg;
    ASImage m_moreGamesTextImg;
    ASImage m_highscoreImg;
    ASImage m_playTextImg;
    ASImage m_soundOnImg, m_soundOffImg;
    ASImage m_gameLeaveImg;
    ASImage m_gameFinishImg;
    ASImage m_logo;
    /**
     * Digit images n0 to n11, handed out by getNumber.
     */
    public ASImage[] m_number = new ASImage[12];
    ASImage m_locked;
    ASImage m_next;
    ASImage m_prev;
    ASImage m_small;
    ASImage m_middle;
    ASImage m_large;
    ASImage m_clock;
    ASImage m_clockOff;
    ASImage m_leaderboard;

    /**
     * Theme preview images; their count bounds m_theme.
     */
    ASImage[] m_themes = new ASImage[3];
    ASImage m_topBanner;
    ASImage m_bottomBanner;
    /**
     * Banner rectangles, computed in sizeChanged.
     */
    ASRectangle m_topBannerRect = new ASRectangle(0, 0, 0, 0);
    ASRectangle m_bottomBannerRect = new ASRectangle(0, 0, 0, 0);

    ASImage m_share;
    ASImage m_home;

    /**
     * Sound handles from loadSound in setup; 0 before that.
     */
    int m_finishSound = 0;
    int m_gameOverSound = 0;

    /**
     * Both are created in setup; sizeChanged treats a non-null m_game as the sign that setup has
     * run.
     */
    Game m_game = null;
    Timer m_timer = null;

    /**
     * Hands the framework a fresh instance rather than this one.
     */
    @Override
    public ASApp register() {
        return new App();
    }

    @Override
    public void configure() {
        // Static configuration of layers, orientation, fullscreen and ad placement; none of it
        // depends on state set in setup.
        core().setLayerCount(2);

        core().setName("ASFind2");
        core().setScreenOrientation(ASCore.PORTRAIT);
        core().setFullscreen(true);
        core().setBannerPos(ASCore.BOTTOM);
        core().runAsProVersion(false);

        core().setPublicKey("YOUR_LICENSE_PUBLIC_KEY");
        core().setAdId("YOUR_BANNER_AD_UNIT_ID", "YOUR_FULLSCREEN_AD_UNIT_ID", 300);
        core().setBlackBerryAdId("YOUR_BLACKBERRY_AD_UNIT_ID");
    }

    @Override
    public void setup() {
        // Image layers are loaded before any loadImage call below.
        core().loadImageLayer("images");
        core().loadImageLayer("images1", 1);

        // Zeroing marks every slot empty; resume then overwrites the table from saved settings.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < HIGHSCORELISTCOUNT; y++) {
                for (int z = 0; z < 4; z++) {
                    m_highscore[x][y][z] = 0;
                }
            }
        }
        m_leaderboards[0] = "YOUR_LEADERBOARD_ID_SMALL";
        m_leaderboards[1] = "YOUR_LEADERBOARD_ID_MIDDLE";
        m_leaderboards[2] = "YOUR_LEADERBOARD_ID_LARGE";

        // resume runs here as well as when the app comes back. It restores sound, volume, theme,
        // size and timer mode, and reloads the best-time table.
        m_timer = new Timer(this);
        
        m_game = new Game(this);    
        resume();     

        // Empty rectangles, so hit tests never meet null before the first real layout.
        for (int i = 0; i < BUTTON_COUNT; i++) {
            m_buttonPositions[i] = new ASRectangle(0, 0, 0, 0);
        }
        for (int i = 0; i < 5; i++) {
            m_serial[i] = 0;
        }
        // m_width and m_height are still 0 here, so this only sets visibility; sizeChanged calls
        // setPage again with real sizes.
        setPage(m_page);

        m_share = core().loadImage("share");
        m_home = core().loadImage("home");
        m_background = core().loadImage("menubackground");
        m_logo = core().loadImage("logo");
        m_gameFinishImg = core().loadImage("finish");
        m_gameLeaveImg = core().loadImage("leavegame");
        m_highscoreImg = core().loadImage("highscore");
        m_moreGamesTextImg = core().loadImage("more_games");
        m_playTextImg = core().loadImage("play");
        m_exitTextImg = core().loadImage("leave");
        m_settingsImg = core().loadImage("settings");
        m_hideImg = core().loadImage("hide");
        m_soundOnImg = core().loadImage("sound_on");
        m_soundOffImg = core().loadImage("sound_off");
        m_okImg = core().loadImage("ok");
        m_cancelImg = core().loadImage("cancel");
        m_replayImg = core().loadImage("replay");
        m_continueImg = core().loadImage("continue_game");
        m_backImg = core().loadImage("back");

        m_number[0] = core().loadImage("n0");
        m_number[1] = core().loadImage("n1");
        m_number[2] = core().loadImage("n2");
        m_number[3] = core().loadImage("n3");
        m_number[4] = core().loadImage("n4");
        m_number[5] = core().loadImage("n5");
        m_number[6] = core().loadImage("n6");
        m_number[7] = core().loadImage("n7");
        m_number[8] = core().loadImage("n8");
        m_number[9] = core().loadImage("n9");
        m_number[10] = core().loadImage("n10");
        m_number[11] = core().loadImage("n11");

        m_locked = core().loadImage("locked");
        m_prev = core().loadImage("prev");
        m_next = core().loadImage("next");
        m_small = core().loadImage("small");
        m_middle = core().loadImage("middle");
        m_large = core().loadImage("large");

        m_themes[0] = core().loadImage("colors");
        m_themes[1] = core().loadImage("animals");
        m_themes[2] = core().loadImage("fruit");
        
        m_clock = core().loadImage("ticker");
        m_clockOff = core().loadImage("ticker_off");
        
        
        m_finishSound = core().loadSound("win");
        m_gameOverSound = core().loadSound("lose");

        m_topBanner = core().loadImage("top_banner");
        m_bottomBanner = core().loadImage("bottom_banner");
        m_leaderboard = core().loadImage("leaderboard");
    }

    @Override
    public void sizeChanged(int width, int height) {
        // Ignored until setup has created the game; the background and banner images used below
        // are loaded in the same setup call.
        if (m_game != null) {
            m_width = width;
            m_height = height;

            // For example, a 480 x 800 surface gives 80-pixel buttons.
            m_smallButtonSize = m_width / 6;

            // Rebuilds the current page's button rectangles for the new size; setPage does not use
            // the banner rectangles computed below.
            setPage(m_page);

            // Cover scaling: the larger ratio fills both axes and crops the other. For example, a
            // 600 x 900 image on 480 x 800 takes 0.889 over 0.8 and is drawn 533 x 800 at x = -26.
            double scale = (double) core().screenWidth()
                    / m_background.getWidth();
            double scaleY = (double) core().screenHeight()
                    / m_background.getHeight();
            if (scaleY > scale) {
                scale = scaleY;
            }

            int bgsx = (int) (m_background.getWidth() * scale);
            int bgsy = (int) (m_background.getHeight() * scale);
            m_backgroundRect = new ASRectangle(m_width / 2 - bgsx / 2, m_height
                    / 2 - bgsy / 2, bgsx, bgsy);

            // Banners are scaled to button height and stretched to at least the full width,
            // centred horizontally. The top one starts one pixel above the screen and the bottom
            // one reaches one pixel below it.
            scale = (double) m_smallButtonSize
                    / m_topBanner.getHeight();
            int sx = (int) (m_topBanner.getWidth() * scale);
            if(sx < width) 
                sx = width;
            int sy = (int) (m_topBanner.getHeight() * scale);
            m_topBannerRect = new ASRectangle(m_width / 2 - sx / 2, -1, sx,
                    sy);

            scale = (double) m_smallButtonSize
                    / m_bottomBanner.getHeight();
            sx = (int) (m_bottomBanner.getWidth() * scale);
            if(sx < width) 
                sx = width;
            sy = (int) (m_bottomBanner.getHeight() * scale);
            m_bottomBannerRect = new ASRectangle(m_width / 2 - sx / 2, m_height
                    - sy, sx, sy + 1);
            
            // Game and timer get the same size so their own layouts match this one.
            m_game.sizeChanged(width, height);
            m_timer.sizeChanged(width, height);
            
            // Drops the pressed button, whose rectangle came from the old layout.
            m_currentButton = -1;
        }
    }

    /**
     * Side of a square button in pixels; 0 before the first sizeChanged.
     */
    public int buttonSize() {
        return m_smallButtonSize;
    }
    

    @Override
    public void draw2D() {
        // The background is drawn each frame before the page, so every page sits on it.
        core().setPenWidth(1);

        // draw background
        core().drawImage(m_background, m_backgroundRect.X, m_backgroundRect.Y,
                m_backgroundRect.Width, m_backgroundRect.Height);

        switch (m_page) {
        case PAGE_GAME:
            drawGame();
            break;
        default:
            drawMain();
            break;
        case PAGE_GAME_EXIT:
            drawGameExit();
            break;
        case PAGE_LEVEL:
            drawLevel();
            break;
        case PAGE_GAME_FINISH:
            drawGameFinish();
            break;
        case PAGE_HIGHSCORE:
            drawHighscore();
            break;
        }
    }

    @Override
    public void input() {
        // While playing, the game sees input first. When it reports the input handled, button
        // tracking is skipped for that frame.
        if (m_page == PAGE_GAME && m_game.input()) {
            return;
        }

        // Only the first pointer is tracked. The button under it is found again every frame, so
        // sliding off a button clears m_currentButton and sliding onto another selects it. Only
        // visible buttons count, and the lowest id wins where rectangles overlap.
        if (core().inputPositions() > 0) {
            if (m_downPos.x == -1) {
                m_downPos.x = core().inputPositionX(0);
                m_downPos.y = core().inputPositionY(0);
            }

            m_currentButton = -1;
            for (int i = 0; i < BUTTON_COUNT; i++) {
                m_activeButtons[i] = false;
            }

            m_currentPos.x = core().inputPositionX(0);
            m_currentPos.y = core().inputPositionY(0);
            for (int i = 0; i < BUTTON_COUNT; i++) {
                if (m_visibleButtons[i]
                        && m_buttonPositions[i].Contains(m_currentPos.x,
                                m_currentPos.y)) {
                    m_currentButton = i;
                    m_activeButtons[i] = true;
                    break;
                }
            }
        } else {
            // A release is a frame with no pointers after a tracked touch. click must run before
            // the reset below because it reads m_currentButton; if the finger ended off every
            // button, that is -1 and no case matches.
            if (m_currentPos.x != -1) {
                click();
                for (int i = 0; i < BUTTON_COUNT; i++) {
                    m_activeButtons[i] = false;
                }
            }
            // Back to idle, so the following empty frames do not click again.
            m_currentPos.x = -1;
            m_currentPos.y = -1;
            m_downPos.x = -1;
            m_downPos.y = -1;
            m_currentButton = -1;
        }
    }

    /**
     * Acts on the button that was under the finger at release, interpreted per page.
     */
    private void click() {
        switch (m_page) {
        // Main menu, and any page without its own case.
        default:
            switch (m_currentButton) {
            case BUTTON_PLAY:
                setPage(PAGE_LEVEL);
                break;
            case BUTTON_HIGHSCORE:
                 setPage(PAGE_HIGHSCORE);
                 break;
            case BUTTON_MORE_GAMES:
                core().showMoreGames();
                break;
            case BUTTON_EXIT:
                core().exit();
                break;
            case BUTTON_SHARE:
                core().shareGame();
                break;
            case BUTTON_HOME:
                core().showProfile();
                break;
            // Toggles the settings row. setPage with the same page keeps the flag, since only
            // entering main from another page clears it, and it re-lays the bottom row with the
            // other set of buttons visible.
            case BUTTON_SETTINGS:
                m_showSettings = (m_showSettings ? false : true);
                setPage(PAGE_MAIN);
                break;
            // Reacts only while settings show. The new state is saved first, and switching sound
            // on plays the finish sound once.
            case BUTTON_SOUND:
                if (m_showSettings) {
                    m_sound = (m_sound ? false : true);
                    updateSoundSettings();
                    if (m_sound) {
                        playFinishSound();
                    }
                }
                break;
            case BUTTON_UNLOCK:
                // Payment is requested only when the core offers it and it has not been made yet.
                if(core().isPayable() && !core().isPayed()) {
                    core().pay();
                }
                break;
            case BUTTON_CLOCK:
                // Persisted as 1 or 0, the values resume compares against.
                m_timerMode = !m_timerMode;
                if(m_timerMode) {
                    core().saveSetting("timerMode", 1);
                } else {
                    core().saveSetting("timerMode", 0);
                }
                break;
            }
            break;
            
        // The size picker and theme arrows share this branch. Sizes are saved at once; on the
        // highscore page, setPage rolls them back when the page is left.
        case PAGE_LEVEL:
        case PAGE_HIGHSCORE:
            
            switch (m_currentButton) {
            case BUTTON_SMALL:
                m_mapSize = 0;
                core().saveSetting("mapSize", m_mapSize);
                break;
            case BUTTON_MIDDLE:
                m_mapSize = 1;
                core().saveSetting("mapSize", m_mapSize);
                break;
            case BUTTON_LARGE:
                m_mapSize = 2;
                core().saveSetting("mapSize", m_mapSize);
                break;
            // Wraps to 0 past the last theme; with 3 themes, 2 goes to 0.
            case NEXT_THEME:
                m_theme++;
                if (m_theme >= m_themes.length)
                    m_theme = 0;
                core().saveSetting("theme", m_theme);
                break;
            // Wraps to the last theme below 0; with 3 themes, 0 goes to 2.
            case PREV_THEME:
                m_theme--;
                if (m_theme < 0)
                    m_theme = m_themes.length - 1;
                core().saveSetting("theme", m_theme);
                break;
            case BUTTON_BACK:
                setPage(PAGE_MAIN);
                break;
            case BUTTON_CONTINUE:
                startGame();
                break;
            // Opens the platform leaderboard of the size currently browsed, before setPage
            // restores the previous size.
            case BUTTON_SHOW_HIGHSCORE:
                if(core().canShowScore() && m_page == PAGE_HIGHSCORE) {
                    core().showScore(m_leaderboards[m_mapSize]);
                }
                break;
            }
            break;
        case PAGE_GAME:
            switch (m_currentButton) {
            case BUTTON_BACK:
                setPage(PAGE_GAME_EXIT);
                break;
            }
            break;
            
        case PAGE_GAME_EXIT:
            
            switch (m_currentButton) {
            // OK abandons the game for the level picker and shows a full-screen ad; CANCEL returns
            // to the running game.
            case BUTTON_OK:
                setPage(PAGE_LEVEL);
                core().showFullscreenAd();
                break;
            case BUTTON_CANCEL:
                setPage(PAGE_GAME);
                break;
            }
            break;
            
        case PAGE_GAME_FINISH:
            
            switch (m_currentButton) {
            case BUTTON_BACK:
                setPage(PAGE_LEVEL);
                break;
            // Replay switches back to the game page, then resets game and timer for a new round
            // with the same theme and size.
            case BUTTON_RESET:
                setPage(PAGE_GAME);
                m_game.reset();
                m_timer.reset();
                break;
            }
            break;
        }
    }

    public void setPage(int page) {
        // Entering the main menu from another page closes the settings row; re-setting main while
        // already there keeps it.
        if(page != m_page && page == PAGE_MAIN) {
            m_showSettings = false;
        }
        
        // m_page still holds the previous page here. Leaving or re-entering the highscore page
        // undoes size browsing by restoring the size saved on entry, in the settings too.
        if(m_page == PAGE_HIGHSCORE) {
            m_mapSize = m_oldMapSize;
            core().saveSetting("mapSize", m_mapSize);
        } 
        
        // All flags are cleared, so only the buttons made visible below for the new page can be
        // hit.
        m_page = page;
        for (int i = 0; i < BUTTON_COUNT; i++) {
            m_visibleButtons[i] = false;
        }

        // Main-menu metrics. At 480 x 800 with 80-pixel buttons: menu width 320, row height 94,
        // step (480 - 423) / 5 = 11, and x = 80 centres the rows.
        int mainMenuWidth = (m_width - m_smallButtonSize * 2);
        int mainMenuHeight = (int) (m_height / 8.5);
        int step = (int) (((int) (m_height * 0.6) - mainMenuHeight * 4.5) / 5.0);

        int x = (m_width - mainMenuWidth) / 2;

        switch (m_page) {
        default:
            // The logo takes the height left after four rows with gaps and the bottom strip: 800 -
            // 105 * 4 - 80 = 300, placed at y 22. The play, highscore and more-games rows then
            // start at 355, 460 and 565.
            int y = step * 2;
            int logoSize = m_height - (mainMenuHeight + step) * 4 - m_smallButtonSize;

            m_buttonPositions[BUTTON_LOGO] = new ASRectangle(0, y, m_width,
                    logoSize);
            y += step * 3 + logoSize;

            m_buttonPositions[BUTTON_PLAY] = new ASRectangle(x, y,
                    mainMenuWidth, mainMenuHeight);
            y += mainMenuHeight + step;
            m_buttonPositions[BUTTON_HIGHSCORE] = new ASRectangle(x, y,
                    mainMenuWidth, mainMenuHeight);
            y += mainMenuHeight + step;
            m_buttonPositions[BUTTON_MORE_GAMES] = new ASRectangle(x, y,
                    mainMenuWidth, mainMenuHeight);

            m_visibleButtons[BUTTON_HIGHSCORE] = true;
            m_visibleButtons[BUTTON_PLAY] = true;
            m_visibleButtons[BUTTON_MORE_GAMES] = true;

            // Bottom strip: settings at the left edge, exit at the right edge, and share and home
            // side by side meeting at the centre.
            m_buttonPositions[BUTTON_HOME] = new ASRectangle(m_width / 2,
                    m_height - m_smallButtonSize, m_smallButtonSize,
                    m_smallButtonSize);
            m_buttonPositions[BUTTON_SHARE] = new ASRectangle(m_width / 2
                    - m_smallButtonSize, m_height - m_smallButtonSize,
                    m_smallButtonSize, m_smallButtonSize);
            m_buttonPositions[BUTTON_SETTINGS] = new ASRectangle(0, m_height
                    - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            m_buttonPositions[BUTTON_EXIT] = new ASRectangle(m_width
                    - m_smallButtonSize, m_height - m_smallButtonSize,
                    m_smallButtonSize, m_smallButtonSize);

            // 4 buttons
            float sstep = ((m_width - m_smallButtonSize * 4)
                    / 3.0f);
            // Without payment the unlock slot is hidden, so the gaps are spread for three buttons.
            // At 480 px with 80-pixel buttons, four buttons give gaps of 53.3 and slots at 0, 133,
            // 266 and 400; three give gaps of 120, with sound at 200 and clock at 400.
            if(!core().isPayable()) {
                sstep = ((m_width - m_smallButtonSize * 3)
                        / 2.0f);   
            }
            
            float x1 = m_smallButtonSize + sstep;
            m_buttonPositions[BUTTON_SOUND] = new ASRectangle((int)x1, m_height - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            x1 += m_smallButtonSize + sstep;
            m_buttonPositions[BUTTON_CLOCK] = new ASRectangle((int)x1, m_height - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            x1 += m_smallButtonSize + sstep;
            m_buttonPositions[BUTTON_UNLOCK] = new ASRectangle((int)x1, m_height - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            
            // The settings row takes the place of exit, home and share; the settings slot stays
            // visible in both states as the toggle.
            m_visibleButtons[BUTTON_EXIT] = !m_showSettings;
            m_visibleButtons[BUTTON_HOME] = !m_showSettings;
            m_visibleButtons[BUTTON_SHARE] = !m_showSettings;
            m_visibleButtons[BUTTON_SOUND] = m_showSettings;
            m_visibleButtons[BUTTON_CLOCK] = m_showSettings;
            m_visibleButtons[BUTTON_UNLOCK] =  m_showSettings && core().isPayable();

            m_visibleButtons[BUTTON_SETTINGS] = true;

            break;
        case PAGE_LEVEL:
        case PAGE_HIGHSCORE:
            // Entering the highscore page records the size to restore later. Its leaderboard
            // button sits bottom-right, where the level page puts continue.
            if(m_page == PAGE_HIGHSCORE) {
                m_oldMapSize = m_mapSize;
                m_buttonPositions[BUTTON_SHOW_HIGHSCORE] = new ASRectangle(m_width - m_smallButtonSize, m_height - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
                m_visibleButtons[BUTTON_SHOW_HIGHSCORE] = core().canShowScore();
            }
            
            m_buttonPositions[BUTTON_BACK] = new ASRectangle(0, m_height
                    - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            m_visibleButtons[BUTTON_BACK] = true;

            if(m_page ==PAGE_LEVEL) {
                m_buttonPositions[BUTTON_CONTINUE] = new ASRectangle(m_width
                        - m_smallButtonSize, m_height - m_smallButtonSize,
                        m_smallButtonSize, m_smallButtonSize);
                m_visibleButtons[BUTTON_CONTINUE] = true;
            }

            // The three size squares, each a third of the width, run across the top.
            int squareSize = (m_width / 3);
            int sdx = (m_width - (squareSize * 3)) / 4;

            m_buttonPositions[BUTTON_SMALL] = new ASRectangle(sdx, sdx,
                    squareSize, squareSize);
            m_visibleButtons[BUTTON_SMALL] = true;
            m_buttonPositions[BUTTON_MIDDLE] = new ASRectangle(sdx * 2
                    + squareSize, sdx, squareSize, squareSize);
            m_visibleButtons[BUTTON_MIDDLE] = true;
            m_buttonPositions[BUTTON_LARGE] = new ASRectangle(m_width
                    - (squareSize + sdx), sdx, squareSize, squareSize);
            m_visibleButtons[BUTTON_LARGE] = true;

            if(m_page ==PAGE_LEVEL) {
                // Level page: the theme preview fills the band between the squares and the bottom
                // strip, with the arrows centred vertically in it. At 480 x 800 the band starts at
                // y 160 with height 560, and the arrows sit at y 400.
                int themeSize = m_height - m_smallButtonSize - squareSize - sdx * 2;
                m_buttonPositions[BUTTON_LOGO] = new ASRectangle(0, sdx
                        * 2 + squareSize,
    
                m_width, themeSize);
    
                int posY = m_height - m_smallButtonSize - themeSize / 2
                        - m_smallButtonSize / 2;
                m_buttonPositions[PREV_THEME] = new ASRectangle(0, posY,
                        m_smallButtonSize, m_smallButtonSize);
                m_visibleButtons[PREV_THEME] = true;
                m_buttonPositions[NEXT_THEME] = new ASRectangle(m_width
                        - m_smallButtonSize, posY, m_smallButtonSize,
                        m_smallButtonSize);
                m_visibleButtons[NEXT_THEME] = true;
            }

            break;
        case PAGE_GAME:
            // The game page gets only the back button.
            m_buttonPositions[BUTTON_BACK] = new ASRectangle(0, m_height
                    - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            m_visibleButtons[BUTTON_BACK] = true;
            break;
           
        case PAGE_GAME_EXIT:
                // Cancel bottom-left, OK bottom-right.
                m_buttonPositions[BUTTON_CANCEL] = new ASRectangle(0, m_height - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
                m_visibleButtons[BUTTON_CANCEL] = true;
                m_buttonPositions[BUTTON_OK] = new ASRectangle(m_width - m_smallButtonSize, m_height - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
                m_visibleButtons[BUTTON_OK] = true;
                break;
        case PAGE_GAME_FINISH:
            // Replay bottom-right, back bottom-left.
            m_buttonPositions[BUTTON_RESET] = new ASRectangle(m_width
                    - m_smallButtonSize, m_height - m_smallButtonSize,
                    m_smallButtonSize, m_smallButtonSize);
            m_visibleButtons[BUTTON_RESET] = true;

            m_buttonPositions[BUTTON_BACK] = new ASRectangle(0, m_height
                    - m_smallButtonSize, m_smallButtonSize, m_smallButtonSize);
            m_visibleButtons[BUTTON_BACK] = true;
            break;
        }
    }

    @Override
    public void resume() {
        // Skipped entirely when no core is attached.
        if(core() != null) {
            // Stored as the text on or off by updateSoundSettings; off does not contain on, so
            // only on enables sound.
            if(core().loadSetting("sound", "on").contains("on")) {
                m_sound = true;
            } else {
                m_sound = false;
            }
            
            m_volume = core().loadSetting("volume", 50);
            core().setVolume(m_volume);
            m_theme = core().loadSetting("theme", 1);
            m_mapSize = core().loadSetting("mapSize", 1);
                      
            if(core().loadSetting("timerMode", 0) == 1) {
                m_timerMode = true;
            } else {
                m_timerMode = false;
            }
            
            // Stored values outside the valid ranges fall back to theme 1 and size 1, the same as
            // the defaults.
            if (m_theme >= m_themes.length || m_theme < 0) {
                m_theme= 1;
            }

            if (m_mapSize >= 3 || m_mapSize < 0) {
                m_mapSize = 1;
            }
        
            loadTimer();
        }
    }

    void loadTimer() {
        // Each of the 3 x 10 x 4 cells has its own key, highscore_size_rank_field, and a missing
        // key reads as 0.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < HIGHSCORELISTCOUNT; y++) {
                for (int z = 0; z < 4; z++) {
                    m_highscore[x][y][z] = core().loadSetting("highscore_"+x+"_"+y+"_"+z,0);
                }
            }
        }
        
        // Converts each size's top entry to milliseconds and pushes it only when the leaderboard's
        // current score is lower. For example, 1 min 5 s 250 ms gives (60 + 5) * 1000 + 250 =
        // 65250.
        for(int i = 0; i < 3; i++) {
            int min = m_highscore[i][0][1];
            int sec = m_highscore[i][0][2];
            int milisec = m_highscore[i][0][3];
            int ms = min * 60;
            ms = (ms + sec) * 1000 + milisec;
            if(core().score(m_leaderboards[i]) < ms) {
                core().setScore(m_leaderboards[i],ms);
            }
        }
    }

    public void saveTimer() {
        // Only timed games produce results; the timer is stopped before its fields are read.
        if(!m_timerMode)
            return;
        m_timer.stop();
        
        // Inserts into the sorted list for the current size. The first slot that is empty, or
        // holds a strictly slower time compared by minutes, then seconds, then milliseconds, takes
        // the result; equal times go after it. Example: with 1:10.000 and 1:30.000 stored, a new
        // 1:20.500 passes rank 0 and lands at rank 1.
        for(int i = 0; i < HIGHSCORELISTCOUNT; i++) {
            boolean setNewScore = false;
            if(m_highscore[m_mapSize][i][0] == 0 && m_highscore[m_mapSize][i][1] == 0 && m_highscore[m_mapSize][i][2] == 0 && m_highscore[m_mapSize][i][3] == 0) {
                setNewScore = true;
            } else {
                if(m_timer.m_min < m_highscore[m_mapSize][i][1]) {
                    setNewScore = true;
                } else if(m_highscore[m_mapSize][i][1] == m_timer.m_min) {
                    if(m_timer.m_sec < m_highscore[m_mapSize][i][2]) {
                        setNewScore = true;
                    } else if(m_highscore[m_mapSize][i][2] == m_timer.m_sec && m_timer.m_milisec < m_highscore[m_mapSize][i][3]) {
                        setNewScore = true;
                    }
                }
            }
            
            if(setNewScore) {
                // Shifts later entries down from the bottom up, so each is copied before it is
                // overwritten; the tenth entry drops off. If no slot qualifies, the list stays
                // unchanged.
                for(int j = HIGHSCORELISTCOUNT - 1; j > i; j--) {
                    for(int h = 0; h < 4; h++) {
                        m_highscore[m_mapSize][j][h] = m_highscore[m_mapSize][j-1][h];
                    }
                }
                
                m_highscore[m_mapSize][i][0] = 0;
                m_highscore[m_mapSize][i][1] = m_timer.m_min;
                m_highscore[m_mapSize][i][2] = m_timer.m_sec;
                m_highscore[m_mapSize][i][3] = m_timer.m_milisec;
                break;
            }
        }
        
        // The leaderboard gets the time in milliseconds even when it did not enter the local list.
        int ms = m_timer.m_min * 60;
        ms = (m_timer.m_sec + ms) * 1000 + m_timer.m_milisec;
        core().setScore(m_leaderboards[m_mapSize],ms);
        
        // The whole table for every size is written back, 120 settings per save.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < HIGHSCORELISTCOUNT; y++) {
                for (int z = 0; z < 4; z++) {
                    core().saveSetting("highscore_"+x+"_"+y+"_"+z, m_highscore[x][y][z]);
                }
            }
        }
       
    }
    
    @Override
    public void stop() {

    }

    /**
     * Fits the image inside the button's rectangle, keeping its aspect; the smaller ratio wins.
     * For example, a 200 x 100 image in an 80 x 80 button takes 0.4 and draws 80 x 40.
     */
    float drawCenterImage(ASImage img, int id) {
        float scale = (float) m_buttonPositions[id].Width / img.getWidth();
        float scaleY = (float) m_buttonPositions[id].Height / img.getHeight();
        if(scale > scaleY) {
            scale = scaleY;
        }
        return drawCenterImage(img, id, scale);
    }
    
    /**
     * Draws centred on button id at the given scale. The button under the finger is drawn at alpha
     * 150, after which alpha is set to 255 whatever the caller had set. A pressed size square in
     * drawLevel therefore shows at 150 instead of dimmed. Returns the scale used.
     */
    float drawCenterImage(ASImage img, int id, float scale) {
        if (id == m_currentButton) {
            core().setAlpha(150);
        }
        int x = (int) (img.getWidth() * scale);
        int y = (int) (img.getHeight() * scale);
        core().drawImage(
                img,
                m_buttonPositions[id].X + m_buttonPositions[id].Width / 2 - x
                        / 2,
                m_buttonPositions[id].Y + m_buttonPositions[id].Height / 2 - y
                        / 2, x, y);
        if (id == m_currentButton) {
            core().setAlpha(255);
        }
        
        return scale;
    }

    /**
     * The same fit-and-centre for any rectangle, without the pressed highlight.
     */
    void drawCenterImage(ASImage img, ASRectangle r) {
        float scale = (float) r.Width / img.getWidth();
        float scaleY = (float) r.Height / img.getHeight();
        if(scale > scaleY) {
            scale = scaleY;
        }
        int x = (int) (img.getWidth() * scale);
        int y = (int) (img.getHeight() * scale);
        core().drawImage(img, r.X + r.Width / 2 - x / 2, r.Y + r.Height / 2
                - y / 2, x, y);
    }

    void drawMain() {
        drawCenterImage(m_playTextImg, BUTTON_PLAY);
        drawCenterImage(m_moreGamesTextImg, BUTTON_MORE_GAMES);
        drawCenterImage(m_highscoreImg, BUTTON_HIGHSCORE);


        // draw logo
        drawCenterImage(m_logo, BUTTON_LOGO);

        // The banner is drawn before the bottom-row buttons, so they appear on top of it.
        core().drawImage(m_bottomBanner, m_bottomBannerRect.X, m_bottomBannerRect.Y,
                m_bottomBannerRect.Width, m_bottomBannerRect.Height);

        if(!m_showSettings) {
            drawCenterImage(m_share, BUTTON_SHARE);
            drawCenterImage(m_home, BUTTON_HOME);
            drawCenterImage(m_settingsImg, BUTTON_SETTINGS);
            drawCenterImage(m_exitTextImg, BUTTON_EXIT);
        } else {
            // In settings mode the settings slot shows the back image, and the clock and sound
            // slots show their current state.
            drawCenterImage(m_backImg, BUTTON_SETTINGS);
            if(m_timerMode) {
                drawCenterImage(m_clock, BUTTON_CLOCK);
            } else {
                drawCenterImage(m_clockOff, BUTTON_CLOCK);
            }
            if(m_sound)
                drawCenterImage(m_soundOnImg, BUTTON_SOUND);
            else
                drawCenterImage(m_soundOffImg, BUTTON_SOUND);
            if(core().isPayable()) {
                drawCenterImage(m_locked, BUTTON_UNLOCK);
            }
        }
    }

    void drawGame() {
       
       core().drawImage(m_bottomBanner, m_bottomBannerRect.X, m_bottomBannerRect.Y,
                m_bottomBannerRect.Width, m_bottomBannerRect.Height);
       
        // draw game
        m_game.draw(true);

        drawCenterImage(m_backImg, BUTTON_BACK);
        
        if (m_timerMode) {
            // The timer advances by the frame time only while the game reports its timer active,
            // so counting is driven by drawing frames.
            if(m_game.timerActive) {
                m_timer.add(core().frameTime());
            }
            
            // Centres the timer vertically in the bottom strip and insets it the same amount from
            // the right edge; with an 80-pixel strip and a 40-pixel timer, o is 20.
            int o = (m_smallButtonSize - m_timer.height()) / 2;
            m_timer.drawTimer(m_width - m_timer.width() - o, m_height - m_timer.height() - o);
        }
    }

    void drawGameExit() {
        core().drawImage(m_bottomBanner, m_bottomBannerRect.X, m_bottomBannerRect.Y,
                m_bottomBannerRect.Width, m_bottomBannerRect.Height);
 
        m_game.draw(false);

        // A translucent black layer dims the frozen game under the leave message.
        core().setColor(0, 0, 0, 100);
        core().fillRect(0, 0, m_width, m_height);
        core().resetColor();

        int border = m_smallButtonSize / 2;

        // The message area keeps a half-button margin at the top and sides and ends above two
        // button heights; at 480 x 800 with 80-pixel buttons it is 40, 40, 400, 600.
        drawCenterImage(
                m_gameLeaveImg,
                new ASRectangle(border, border, m_width - m_smallButtonSize, m_height
                        - m_smallButtonSize * 2 - border));

        drawCenterImage(m_okImg, BUTTON_OK);
        drawCenterImage(m_cancelImg, BUTTON_CANCEL);

        if(m_timerMode) {
            int o = (m_smallButtonSize - m_timer.height()) / 2;
            // The timer is paused on every frame the dialog is drawn, and shown centred between
            // cancel and OK.
            m_timer.pause();
            m_timer.drawTimer(m_width / 2 - m_timer.width()/2, m_height - m_timer.height() - o);
        }
    }
    
    /**
     * Uses the exit dialog's overlay layout, with replay and back as its buttons.
     */
    void drawGameFinish() {
        core().drawImage(m_bottomBanner, m_bottomBannerRect.X, m_bottomBannerRect.Y,
                m_bottomBannerRect.Width, m_bottomBannerRect.Height);
 
      m_game.draw(false);

        core().setColor(0, 0, 0, 100);
        core().fillRect(0, 0, m_width, m_height);
        core().resetColor();

        int border = m_smallButtonSize / 2;

        drawCenterImage(
                m_gameFinishImg,
                new ASRectangle(border, border, m_width - m_smallButtonSize, m_height
                        - m_smallButtonSize * 2 - border));

        drawCenterImage(m_replayImg, BUTTON_RESET);
        drawCenterImage(m_backImg, BUTTON_BACK);
 
        if (m_visibleButtons[BUTTON_CONTINUE]) {
            drawCenterImage(m_continueImg, BUTTON_CONTINUE);
        }

        if(m_timerMode) {
            int o = (m_smallButtonSize - m_timer.height()) / 2;
            m_timer.pause();
            m_timer.drawTimer(m_width / 2 - m_timer.width()/2, m_height - m_timer.height() - o);
        }
    }
    
    /**
     * The page switches first, then the game starts with the chosen theme and size, then the timer
     * resets, so each game begins at zero.
     */
    void startGame() { 
        setPage(PAGE_GAME);
        m_game.start(m_theme, m_mapSize);
        m_timer.reset();
    }
    
    void drawLevel() {
        core().drawImage(m_bottomBanner, m_bottomBannerRect.X, m_bottomBannerRect.Y,
                m_bottomBannerRect.Width, m_bottomBannerRect.Height);
       
        drawCenterImage(m_backImg, BUTTON_BACK);

        // The selected size is drawn opaque and the other two at alpha 70; alpha returns to 255
        // before the arrows, continue and theme preview.
        int aOff = 70;

        if (m_mapSize == 0) {
            core().setAlpha(255);
        } else {
            core().setAlpha(aOff);
        }

        drawCenterImage(m_small, BUTTON_SMALL);

        if (m_mapSize == 1) {
            core().setAlpha(255);
        } else {
            core().setAlpha(aOff);
        }

        drawCenterImage(m_middle, BUTTON_MIDDLE);

        if (m_mapSize == 2) {
            core().setAlpha(255);
        } else {
            core().setAlpha(aOff);
        }

        drawCenterImage(m_large, BUTTON_LARGE);
        core().setAlpha(255);
        
        drawCenterImage(m_next, NEXT_THEME);
        drawCenterImage(m_prev, PREV_THEME);
        
        drawCenterImage(m_continueImg, BUTTON_CONTINUE);
        drawCenterImage(m_themes[m_theme], BUTTON_LOGO);
    }
    
  void drawHighscore() {
      core().drawImage(m_bottomBanner, m_bottomBannerRect.X, m_bottomBannerRect.Y,
            m_bottomBannerRect.Width, m_bottomBannerRect.Height);
   
      drawCenterImage(m_backImg, BUTTON_BACK);
 
      if(m_visibleButtons[BUTTON_SHOW_HIGHSCORE])
          drawCenterImage(m_leaderboard, BUTTON_SHOW_HIGHSCORE);

      // Same dimming as the level page, so the highlighted square shows which size's list is
      // listed below.
      int aOff = 70;

      if (m_mapSize == 0) {
          core().setAlpha(255);
      } else {
          core().setAlpha(aOff);
      }

      drawCenterImage(m_small, BUTTON_SMALL);

      if (m_mapSize == 1) {
          core().setAlpha(255);
      } else {
          core().setAlpha(aOff);
      }

      drawCenterImage(m_middle, BUTTON_MIDDLE);

      if (m_mapSize == 2) {
          core().setAlpha(255);
      } else {
          core().setAlpha(aOff);
      }

      drawCenterImage(m_large, BUTTON_LARGE);
      core().setAlpha(255);

      
      
      // Ten rows share the height between the size squares and the bottom strip, each centred in
      // its band. At 480 x 800 the band starts at 160, step is 56, and rows sit at 188 to 692.
      int y = m_buttonPositions[BUTTON_LARGE].Y + m_buttonPositions[BUTTON_LARGE].Height;
      int step = (m_height - y - m_smallButtonSize) / HIGHSCORELISTCOUNT;
      y+=step/2;
     
      // The game's timer object is reused to draw each row. Its rank and time fields are
      // overwritten per entry, so afterwards it holds the tenth entry's time; startGame resets it
      // before the next game.
      m_timer.pause();
      for(int i = 0; i < HIGHSCORELISTCOUNT; i++) {
          m_timer.m_timerScore = i+1;
          m_timer.m_min = m_highscore[m_mapSize][i][1];
          m_timer.m_sec = m_highscore[m_mapSize][i][2];
          m_timer.m_milisec = m_highscore[m_mapSize][i][3];
          m_timer.drawTimer(m_width / 2 - m_timer.width()/2, y);
          y+=step;
      }
      
      // Clearing the rank keeps the last row's number from staying on the shared timer.
      m_timer.m_timerScore = -1;
  }
  
  /**
   * Valid for 0 to 11; any other index throws ArrayIndexOutOfBoundsException.
   */
  public ASImage getNumber(int i) {
      return m_number[i];
  }
  
  /**
   * Plays only while sound is on; the finish sound is the win sound loaded in setup.
   */
  public void playFinishSound() {
      if(m_sound) {
        core().playSound(m_finishSound);
      }
  }
  
  /**
   * Also gated by the sound flag; uses the lose sound loaded in setup.
   */
  public void playWrongSound() {
      if(m_sound) {
        core().playSound(m_gameOverSound);
      }
  }

  /**
   * Applies the volume and persists sound as on or off text plus the volume, in the form resume
   * reads.
   */
  void updateSoundSettings() {
      core().setVolume(m_volume);
      if(m_sound) {
          core().saveSetting("sound", "on");
      } else {
          core().saveSetting("sound", "off");
      }
      core().saveSetting("volume", m_volume);
  }

  @Override
  public void keyInput(int down, int up) {
      if(up == -1)
          return;
      
      // KEY_BACK mirrors the on-screen back button. The game opens the exit dialog, the dialog
      // returns to the game, finish returns to levels, and levels and highscore return to the main
      // menu.
      switch(m_page) {
      case PAGE_MAIN:
          break;
      case PAGE_GAME:
          if(up == ASCore.KEY_BACK) {
              setPage(PAGE_GAME_EXIT);
          }
          break;

      case PAGE_HIGHSCORE:
      case PAGE_LEVEL:
          if(up == ASCore.KEY_BACK) {
              setPage(PAGE_MAIN);
          }
          break;
      case PAGE_GAME_FINISH:
          if(up == ASCore.KEY_BACK) {
              setPage(PAGE_LEVEL);
          }
          break;
      case PAGE_GAME_EXIT:
          if(up == ASCore.KEY_BACK) {
              setPage(PAGE_GAME);
          }
          break;
      }
  }

}
