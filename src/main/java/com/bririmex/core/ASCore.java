package com.bririmex.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bririmex.core.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The main class. Handles the general game loop
 */
@TargetApi(5)
public class ASCore implements GLSurfaceView.Renderer {
	static final String TAG = "Core";

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int TOP_LEFT = 2;

	public static final int LANDSCAPE = 1;
	public static final int PORTRAIT = 0;

	public static final int ALIGN_NEAR = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_FAR = 2;

	public static final int ANDROID = 0;
	public static final int AMAZON = 1;
	public static final int BLACK_BERRY = 2;

	public static final int KEY_BACK = 1;

	String m_settingName = "Core";

	private boolean IS_PRO = false;
	boolean m_updatePro = false;

	/** Current operating system */
	private int SYSTEM = 0;

	int m_screenOrientation = 0;
	boolean m_fullscreen = true;

	/** 3D class. Used for the 3D perspective */
	AS3D m_3d = new AS3D();

	/** Ad banner position */
	int m_bannerPos = 0;
	/** Ad ID */
	String m_adID = "";
	/** Ad BlackBerry ID */
	String m_bbID = "";
	/** Ad ID */
	String m_fullscreenAdID = "";
    /** Ad Fullscreen second */
    int m_fullscreenSec = 300;
	/** Ad manager */
	ASAdManager m_adManager = null;
	/** Ad banner height */
	int m_bannerHeight = 0;
	/** Internal Ad Banner */
	ASImage m_myAd = new ASImage();
	/** Internal Ad Banner position */
	ASRectangle m_bannerRect = new ASRectangle(-10, -10, 1, 1);
	/** Internal ad banned clicked */
	boolean m_isAdBannerClicked = false;
	/** Draw internal ad */
	boolean m_drawInternalAd = true;

	/** Current Activity */
	ASActivity m_context = null;
	/** In app payment */
	ASPaymentManager m_paymentManager = null;
	/** Current Score */
	ASScore m_score = new ASScore();
	/** Disable game center */
	boolean m_disableGameCenter = false;

	/** Public key */
	String m_publicKey = "0";
	/** Social media */
	ASSocialMedia m_socialMedia = null;

	/** Maximum amount of layers */
	final int MAX_TEXTURE_LAYERS = 11;

	ASView m_view = null;

	ASApp m_app = null;

	int m_width = 800;
	int m_height = 600;

	ArrayList<MediaPlayer> m_sounds = new ArrayList<MediaPlayer>();

	/**
	 * 512 images fit per layer, fewer than MAX_IMGS_PER_LAYER, the stride used for image handles.
	 */
	ASImage[][] m_images = new ASImage[MAX_TEXTURE_LAYERS][512];
	int[] m_imageCount = new int[MAX_TEXTURE_LAYERS];
	int[] m_changeImages = new int[MAX_TEXTURE_LAYERS];
	boolean m_preLoadImages = false;

	ASPoint m_mousePos = new ASPoint();

	/** Texture id's from GL */
	int[] m_textures = new int[MAX_TEXTURE_LAYERS];
	/** Current layer */
	int m_usedLayers;
	/** Last used texture (OpenGL Id) */
	int m_lastTexture;

	int m_fontLayer;
	int m_fontSize = 12;
	float m_fontScaling;
	ASImage[] m_chars = new ASImage[256];
	ASImage[] m_numbers = new ASImage[12];
	int m_numberHeight;

	/** Line width */
	int m_penWidth = 1;
	/** Line image */
	ASImage m_lineImg = new ASImage();

	long m_time = 0;
	int m_frameTime;

	float m_timeWidth = 0;
	float m_timeHeight = 0;

	int m_frames = 0;
	int m_lastFPS = 30;
	long m_lastFPStime = 0;

	long m_lastTime;

	boolean m_use3D = false;
	boolean m_init = false;

	final int MAX_IMGS_PER_LAYER = 1000;

	int m_pendingInputEvents = 0;
	final static int MAX_INPUT_EVENTS = 300;

	/**
	 * One queued touch: the MotionEvent action and its position.
	 */
	class InputEvent {
		int action;
		int x, y;
	};

	InputEvent m_inputEvents[] = new InputEvent[MAX_INPUT_EVENTS];

	int inSampleSize = 1;

	int m_maxFPS = -1;
	long m_maxFrameTime = 0;

	long m_endTime;
	long m_startTime;

	Object lock = new Object();

	/** Temp image if an image was not found */
	ASImage m_tmpImage = null;

	float m_near, m_far, m_fovy;

	/**
	 * The main constructor.
	 * 
	 * @param activity
	 *            The current activity
	 * @param app
	 *            The ASApp implementation
	 */
	public ASCore(ASActivity activity, ASApp app) {
		m_fovy = 65;
		m_near = 0.1f;
		m_far = 50.0f;

		m_usedLayers = 1;

		log(TAG, "************ WELCOME TO ASGARD ************");

		m_context = activity;
		m_app = app;

		m_app.setCore(this);

		m_settingName = "Core";

		ASHttpRequest.APP = m_app;
		ASHttpRequest.CORE = this;

		for (int i = 0; i < MAX_INPUT_EVENTS; i++) {
			m_inputEvents[i] = new InputEvent();
		}
	}

	/** Returns the current os / operating system */
	public int system() {
		return SYSTEM;
	}

	/** Set the screen orientation */
	public void setScreenOrientation(int ori) {
		m_screenOrientation = ori;
	}

	/** Activate/Deactivate fullscreen */
	public void setFullscreen(boolean full) {
		m_fullscreen = full;
	}

	/** Set banner position */
	public void setBannerPos(int pos) {
		m_bannerPos = pos;
	}

	/** Returns the score object */
	public ASScore scoreInt() {
		return m_score;
	}

	/** Sets the settings name (used for load/save) */
	public void setName(String settingName) {
		m_settingName = settingName;
	}

	static public void log(String tag, String msg) {
		logV(tag, msg);
	}

	static public void logV(String tag, String msg) {
		Log.v("AS " + tag, msg);
	}

	static public void logI(String tag, String msg) {
		Log.i("AS " + tag, msg);
	}

	static public void logD(String tag, String msg) {
		Log.d("AS " + tag, msg);
	}

	static public void logE(String tag, String msg) {
		Log.e("AS " + tag, msg);
	}

	static public void logW(String tag, String msg) {
		Log.w("AS " + tag, msg);
	}

	/** Handle as pro version */
	public void runAsProVersion(boolean isPro) {
		IS_PRO = isPro;
	}

	/** Sets the locale public key */
	public void setPublicKey(String key) {
		m_publicKey = key;
	}

	/** Sets AdMob key */
	public void setAdId(String adID) {
		// The short overloads pass 500 for fullscreenSec, replacing the field's initial 300.
		setAdId(adID, "", 500);
	}

	/** Sets AdMob key */
	public void setAdId(String adID, String fullscreenAdID) {
		setAdId(adID, fullscreenAdID, 500);
	}

	/** Sets AdMob key */
	public void setAdId(String adID, String fullscreenAdID, int fullscreenSec) {
		m_adID = adID;
		m_fullscreenAdID = fullscreenAdID;
        m_fullscreenSec = fullscreenSec;
	}

	/** Sets AdMob key */
	public void setBlackBerryAdId(String adID) {
		m_bbID = adID;
	}

	/** Shows the fullscreen ad */
	public void showFullscreenAd() {
		// The fullscreen ad and the banner are shown only when isPayed() is false.
		if (m_adManager != null && !isPayed()) {
			m_adManager.showFullscreenAd();
		}
	}

	/** Activate / deactivate the ad banner */
	public void setAdBannerVisibility(boolean show) {
		m_drawInternalAd = show;

		if (m_adManager != null) {
			if (!show)
				m_adManager.hideAdView(true);
			else if (!isPayed()) {
				m_adManager.hideAdView(false);
			}
		}
	}

	/** Set the target frame rate */
	public void setFrameRate(int fps) {
		m_maxFPS = fps;
		// The integer division runs first, so the budget is whole milliseconds: 60 fps gives 1000
		// / 60 = 16 ms = 16,000,000 ns. fps must not be 0, which makes the division throw.
		m_maxFrameTime = ((1000 / fps) * 1000000);
	}


	/**
	 * This method initializes the GL renderer
	 */
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		Thread.currentThread().setName("ASCore");
		
		Rect3D.init();

		m_3d.set(this);

		int[] GLModes = new int[1];
		GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, GLModes, 0);
		log(TAG, "GL_MAX_TEXTURE_SIZE " + String.valueOf(GLModes[0]));

		// The exit dialog appears asynchronously, so initialisation continues until the user
		// confirms.
		if (GLModes[0] < 2048) {
			showExitMessage("Unsupported texture size");
		} 
		
		GLES11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES11.glShadeModel(GL10.GL_SMOOTH);
		GLES11.glClearDepthf(1.0f);
		GLES11.glDepthFunc(GLES11.GL_LEQUAL);
		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_NICEST);
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		GLES11.glEnable(GLES11.GL_BLEND); // Turn Blending On
		GLES11.glEnable(GLES11.GL_ALPHA);
		GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
		GLES11.glDisable(GLES11.GL_CULL_FACE);

		GLES11.glDisable(GLES11.GL_ALPHA);
		GLES11.glDisable(GLES11.GL_ALPHA_TEST);

		GLES11.glGenTextures(MAX_TEXTURE_LAYERS, m_textures, 0);
		resetViewPort();

		// Setup, the initial size and resume reach the app under its monitor, as every call into
		// m_app does here.
		synchronized (m_app) {
			m_app.setup(); // call setup
			m_app.sizeChanged(screenWidth(), screenHeight()); // init size
			m_app.resume(); // call resume
		}

		GLES11.glViewport(0, 0, m_width, m_height);
		GLES11.glMatrixMode(GL10.GL_PROJECTION);
		GLES11.glLoadIdentity();
		GLES11.glOrthof(0f, m_width, m_height, 0f, 0f, 1f);
		GLES11.glMatrixMode(GL10.GL_MODELVIEW);

		// m_init becomes true only in onSurfaceChanged. Until then resume() does nothing.
		m_init = false;
		m_view.startUpdateThread();
	}

	/**
	 * Called with the current view size
	 */
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		log(TAG, "Screen size  " + String.valueOf(width) + " x " + String.valueOf(height));

		synchronized (this) {
			resetViewPort();

			m_width = width;
			m_height = height;

			synchronized (m_app) {
				m_app.sizeChanged(screenWidth(), screenHeight()); // init size
			}
			m_init = true;
		}

		GLES11.glViewport(0, 0, m_width, m_height);
		GLES11.glMatrixMode(GL10.GL_PROJECTION);
		GLES11.glLoadIdentity();
		GLES11.glOrthof(0f, m_width, m_height, 0f, 0f, 1f);
		GLES11.glMatrixMode(GL10.GL_MODELVIEW);
	}

	/** Shows a message and closes the activity once it is confirmed */
	void showExitMessage(final String text) {
		// The dialog is built on the UI thread. It cannot be cancelled, and confirming it finishes
		// the activity.
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
				dlg.setTitle("Sorry :-(");
				dlg.setMessage(text);
				dlg.setCancelable(false);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						m_context.finish();
					}
				});
				dlg.show();
			}
		});
	}

	/**
	 * Called for each frame
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) {

		// Frame limiting is active only after setFrameRate with more than 1 fps. The wait sleeps
		// in 1 ms steps for the first 80% of the remaining time and yields for the rest. E.g. a 16
		// ms budget of which 6 ms were used waits 10 ms, sleeping until 8 ms have passed.
		if (m_maxFPS > 1) {
			// Get the current time
			m_endTime = System.nanoTime();

			// We want the time it took for the frame to complete, so subtract
			// the frame start time from frame end time
			long d = m_endTime - m_startTime;

			// The frame completed before the minimum frame time elapsed
			if (d < m_maxFrameTime) {
				d = m_maxFrameTime - d;

				long now = System.nanoTime();
				long diff;

				do {
					diff = System.nanoTime() - now;

					if (diff >= d)
						break;

					if (diff < d * 0.8) {
						try {
							Thread.sleep(1);
						} catch (Exception e) {

						}
					} else {
						Thread.yield();
					}

				} while (true); // Spin-sleep the thread
			}

			m_startTime = System.nanoTime();
		}

		internalDraw();
	}

	/**
	 * Renders the current frame
	 */
	private void internalDraw() {
		// Draw current frame
		GLES11.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		synchronized (lock) {
			// Update pro version
			if (m_updatePro)
				updateProInternal();

			m_3d.set(this);
			// The cached binding is cleared each frame, so the first draw call rebinds its layer.
			m_lastTexture = -1;

			// Preload images
			if (m_preLoadImages) {
				// Deferred loads queued by loadImageLayer or loadTexture are uploaded here, on the
				// GL thread, before anything is drawn this frame. The upload rebinds textures, so
				// m_lastTexture is cleared again afterwards.
				for (int i = 0; i < MAX_TEXTURE_LAYERS; i++) {
					if (m_changeImages[i] != -1) {
						loadImageLayer(m_changeImages[i], i, true);
						m_changeImages[i] = -1;
					}
				}
				m_preLoadImages = false;
				m_lastTexture = -1;
			}

			// Update time
			m_time = time();

			// Get the timeframe
			m_frameTime = (int) (m_time - m_lastTime);
			// Clamped to 1 ms so the time factors never reach zero when two frames fall within the
			// same millisecond.
			if (m_frameTime < 1)
				m_frameTime = 1;
			m_lastTime = m_time;

			// Calculate timefactore
			m_timeWidth = m_width * m_frameTime / 1000.0f;
			// Both factors are pixels per frame for a speed of one screen width or height per
			// second; e.g. 800 px wide at 16 ms gives 12.8.
			m_timeHeight = m_height * m_frameTime / 1000.0f;

			// Calculate FPS
			float diff = (m_time - m_lastFPStime) / 1000.0f;
			// FPS is recomputed once more than a second has passed since the last sample; e.g. 45
			// frames over 1.5 s gives 30. The frame count stops at 100000.
			if (diff > 1.0f) {
				m_lastFPS = (int) (m_frames / diff);
				if (m_lastFPS < 0)
					m_lastFPS = 1;
				m_frames = 0;
				m_lastFPStime = m_time;
			}
			if (m_frames < 100000)
				m_frames++;

			GLES11.glEnable(GLES11.GL_TEXTURE_2D);

			Rect3D.bind();

			// Reset the render color
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			if (m_lastTexture != 0) {
				m_lastTexture = 0;
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[0]);
			}

			// Update viewport
			if (m_bannerPos == TOP && !isPayed())
				Rect3D.setOffset(new ASPoint(0, m_bannerHeight));
			else
				Rect3D.setOffset(new ASPoint(0, 0));

			synchronized (m_app) {

				// Process inputs
				processInputEvents();

				draw3D();

				m_app.draw2D();
			}

			// Reset so the banner is drawn in true screen coordinates. While a TOP banner is
			// shown, the game above was drawn shifted down by its height.
			Rect3D.setOffset(new ASPoint(0, 0));

			// Banner background color
			setColor(0, 0, 0);

			// Render AdBanner
			if (!isPayed() && m_drawInternalAd) {
				boolean SHOW_INTERNAL_AD = true;
				if (m_adManager != null && m_adManager.adVisible())
					SHOW_INTERNAL_AD = false;

				m_bannerRect.X = 0;
				m_bannerRect.Y = 0;
				switch (m_bannerPos) {
				case TOP:
					m_bannerRect.X = m_width / 2 - m_bannerRect.Width / 2;
					fillRect(0, 0, m_width, m_bannerHeight);
					setColor(1.0f, 1.0f, 1.0f);
					if (SHOW_INTERNAL_AD)
						drawCenterImage(m_myAd, m_bannerRect);
					break;
				case TOP_LEFT:
					fillRect(m_bannerRect);
					setColor(1.0f, 1.0f, 1.0f);
					if (SHOW_INTERNAL_AD)
						drawCenterImage(m_myAd, m_bannerRect);
					break;
				default:
					// Draw bottom banner
					m_bannerRect.X = m_width / 2 - m_bannerRect.Width / 2;
					m_bannerRect.Y = m_height - m_bannerHeight;
					fillRect(0, m_height - m_bannerHeight, m_width,	m_bannerHeight);
					setColor(1.0f, 1.0f, 1.0f);
					if (SHOW_INTERNAL_AD)
						drawCenterImage(m_myAd, m_bannerRect);
					break;
				}

			}

			// Wait for layer change
			if (m_preLoadImages) {
				// Still set only if a load was queued during this frame's draw calls. The screen
				// is painted black so a frame whose image coordinates no longer match the bound
				// texture is not shown.
				setColor(0.0f, 0.0f, 0.0f);
				fillRect(0, 0, m_width, m_height);
			}
		}
	}

	/**
	 * Get the current FPS
	 */
	public int fps() {
		return m_lastFPS;
	}

	/**
	 * Sets SYSTEM to AMAZON if the Base64 of the SHA-1 or MD5 digest of any signing certificate
	 * contains one of the fixed fragments. Any failure, including a missing package, returns
	 * false.
	 */
	boolean hasAmazonSignature() {
		try {
			PackageInfo info = m_context.getPackageManager().getPackageInfo(
					m_context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {

				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				if (new String(Base64.encode(md.digest()))
						.contains("J/V915d2m8VPjADB5XjSO4O6Q0E")) {
					SYSTEM = AMAZON;
					return true;
				}

				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(signature.toByteArray());
				if (new String(Base64.encode(md5.digest()))
						.contains("3NcMuitloUR63S3MCFBTHg")) {
					SYSTEM = AMAZON;
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Sets SYSTEM to AMAZON when the installer package name matches the fixed value, ignoring
	 * case. A null installer or any exception returns false.
	 */
	boolean hasAmazonSignature1() {
		try {
			Application application = m_context.getApplication();
			String installerPackageName = application.getPackageManager()
					.getInstallerPackageName(application.getPackageName());

			if (installerPackageName != null
					&& installerPackageName.equalsIgnoreCase("com.amazon.venezia")) {
				SYSTEM = AMAZON;
				return true;
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Setup everything System dependent
	 */
	void setupSystemConfig() {
		// The checks run in order: a QNX os.name wins, then the build manufacturer, then the
		// installer name, then the signing certificates. The certificate check needs an SDK above
		// 8.
		SYSTEM = ANDROID;

		String os = System.getProperty("os.name");

		if (os.toLowerCase(Locale.ENGLISH).contains("qnx")) {
			SYSTEM = BLACK_BERRY;
		} else {
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
				SYSTEM = AMAZON;
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 5) {
					if (hasAmazonSignature1()) {
						SYSTEM = AMAZON;
						return;
					}
				}

				if (android.os.Build.VERSION.SDK_INT > 8)
					if (hasAmazonSignature()) {
						SYSTEM = AMAZON;
					}

				// Memory sizing runs only on this branch, and only when the installer check did
				// not return early. Otherwise inSampleSize keeps its initial value of 1.
				setLayerCount(1);
			}

		}
	}

	public void setLayerCount(int layers) {
		inSampleSize = 1;
        try {
            long maxMem = Runtime.getRuntime().maxMemory();
            log(TAG, "Max Memory " + String.valueOf(maxMem / 1024 / 1024) + "MB");

            // 2048 x 2048 ARGB_8888 pixels at 4 bytes each is 16 MB per layer. If the heap limit
            // is smaller, bitmaps are decoded at half width and height, which takes a quarter of
            // the memory.
            long needed = layers * 2048 * 2048 * 4;
            log(TAG, "Needed Memory " + String.valueOf(needed / 1024 / 1024) + "MB");
            if (needed > maxMem)
                inSampleSize = 2;

            log(TAG, "InSampleSize " + String.valueOf(inSampleSize));
        } catch (Exception e) {

        }
	}

	/**
	 * Should be called in the onCreate method
	 */
	public void init() {
		// Must run before the activity's content is set. SYSTEM decides the payment manager and
		// the ad id, m_app.configure() may change values read below, and requestWindowFeature is
		// only accepted before setContentView.
		setupSystemConfig();

		switch (system()) {
		case ANDROID:
			log(TAG, "System ANDROID");
			break;
		case AMAZON:
			log(TAG, "System AMAZON");
			break;
		case BLACK_BERRY:
			log(TAG, "System BLACKBERRY");
			break;
		default:
			log(TAG, "System UNKNOWN force ANDROID");
			SYSTEM = ANDROID;
		}

		m_app.configure();

		log(TAG, "Settings '" + m_settingName + "'");

		// In-app payment exists only on ANDROID with a public key longer than 10 characters, when
		// not forced pro, and on SDK 8 or later. Elsewhere isPayed() depends on IS_PRO alone.
		if (SYSTEM == ANDROID && m_publicKey.length() > 10 && !IS_PRO
				&& android.os.Build.VERSION.SDK_INT >= 8) {

			m_paymentManager = new ASPaymentManager();
			m_paymentManager.init(this, m_publicKey);
		}

		// Social media
		log(TAG, "Init social media");
		m_socialMedia = new ASSocialMedia();
		m_socialMedia.init(this);
		m_socialMedia.poll();

		// Reset images
		for (int i = 0; i < MAX_TEXTURE_LAYERS; i++) {
			m_imageCount[i] = 0;
			m_changeImages[i] = -1;
		}

		m_preLoadImages = false;

		m_lastTime = SystemClock.uptimeMillis();

		if (m_fullscreen) {
			log(TAG, "Switch to full screen");
			m_context.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_context.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (m_screenOrientation == LANDSCAPE) {
			log(TAG, "ScreenOrientation LANDSCAPE");
			m_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			log(TAG, "ScreenOrientation PORTRAIT");
			m_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		RelativeLayout relativeLayout = new RelativeLayout(m_context);
		FrameLayout.LayoutParams relativeLayoutLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// The game view
		m_view = new ASView(this);

		if (!isPayed()) {
			log(TAG, "Version FREE");

			if (system() == BLACK_BERRY && m_bbID.length() > 0) {
				m_adID = m_bbID;
				log(TAG, "Use BlackBerry Ad id");
			}

			m_adManager = new ASAdManager(this, m_adID, m_fullscreenAdID, m_fullscreenSec);
		} else {
			log(TAG, "Version PREMIUM");
		}

		if (!m_disableGameCenter)
			m_score.onCreate(this);

		// Add game view to layout
		relativeLayout.addView(m_view);

		// Add ad banner view to layout
		if (m_adManager != null) {
			m_adManager.addToLayout(relativeLayout, m_bannerPos);
			// The banner height is known only once the ad view is in the layout. Setting it also
			// resizes the internal banner and tells the app its new size.
			setBannerHeigt(m_adManager.bannerSize());
		}

		// Add main layout to view
		m_context.setContentView(relativeLayout, relativeLayoutLayoutParams);
	}

	/** Activates the ad banner */
	public void setBannerHeigt(int height) {
		// The internal ad is rescaled only when its image is loaded (taller than 10 px). A height
		// of 0 or 1 falls back to 50 px; e.g. a 320 x 50 image at height 100 becomes 640 x 100.
		m_bannerHeight = height;

		if (m_myAd.getHeight() > 10) {
			float h = m_bannerHeight;
			
			if (h <= 1)
				h = 50.0f;

			float scaleb = h / m_myAd.getHeight();
			int w = (int) (m_myAd.getWidth() * scaleb);
			m_bannerRect = new ASRectangle(0, 0, w, (int) h);
		}

		synchronized (m_app) {
			m_app.sizeChanged(screenWidth(), screenHeight());
		}

	}

	/** Loads a sound */
	public int loadSound(String file) {
		// Returns the index into m_sounds that playSound, stopSound and setVolume take, or -1 on
		// failure.
		int id = -1;

		try {
			id = m_context.getResources().getIdentifier(file, "raw",
					m_context.getPackageName());
		} catch (Exception ex) {
			logE(TAG, "Can not find sound file '" + file + "'");
		}

		if (id > 0) {
			try {
				synchronized (m_sounds) {
					m_sounds.add(MediaPlayer.create(m_context, id));
					return (m_sounds.size() - 1);
				}
			} catch (Exception e) {
				logE(TAG, "Error while loading the sound file '" + file + "'");
			}
		}

		return -1;
	}

	public void playSound(int index) {
		playSound(index, false);
	}

	/** Play loaded sound */
	public void playSound(final int index, final boolean loop) {
		// Each call runs on its own thread and locks the player. A playing sound restarts from 0
		// unless it is already looping and loop is requested. An out-of-range index is ignored.
		try {
			Thread t;
			t = new Thread(new Runnable() {
				public void run() {
					if (m_sounds.size() <= index || index < 0)
						return;

					MediaPlayer sound = m_sounds.get(index);
					synchronized (sound) {
						if (sound.isPlaying()) {
							if (!loop || !sound.isLooping()) {
								sound.seekTo(0);
							}
						} else {
							sound.setLooping(loop);
							sound.start();
						}
					}
				}
			});

			t.start();

		} catch (Exception e) {

		}
	}

	/** Stops a loaded sound */
	public void stopSound(final int index) {

		Thread t;
		t = new Thread(new Runnable() {
			public void run() {
				if (m_sounds.size() <= index || index < 0)
					return;

				MediaPlayer sound = m_sounds.get(index);
				synchronized (sound) {
					if (sound.isPlaying())
						sound.pause();
				}
			}
		});

		t.start();
	}

	/** Sets the volume (0-100) */
	public void setVolume(int vol) {
		for (int i = 0; i < m_sounds.size(); i++) {
			setVolume(i, vol);
		}
	}

	/** Sets the volume (0-100) for on sound */
	public void setVolume(final int index, final int vol) {
		Thread t;
		t = new Thread(new Runnable() {
			public void run() {
				if (m_sounds.size() <= index || index < 0)
					return;

				MediaPlayer sound = m_sounds.get(index);
				synchronized (sound) {
					// Clamped to 0..100 and mapped to 0.0..1.0; e.g. 50 gives 0.5 on both
					// channels.
					int nv = vol;
					if (nv < 0)
						nv = 0;
					else if (vol > 100)
						nv = 100;

					float v = nv / 100.0f;
					sound.setVolume(v, v);

				}
			}
		});

		t.start();
	}

	/** Returns the current screen width */
	public int screenWidth() {
		return m_width;
	}

	/** Returns the current screen height */
	public int screenHeight() {

		// Only TOP and BOTTOM banners take height from the game area. TOP_LEFT overlays the game,
		// so the full height is returned.
		if (m_bannerPos != TOP && m_bannerPos != BOTTOM)
			return m_height;

		return m_height - m_bannerHeight;
	}

	/**
	 * Queues a touch for the render thread. Consecutive events with the same action are merged and
	 * only the latest position is kept; e.g. a burst of ACTION_MOVE takes one slot.
	 */
	public void setInputInt(int x, int y, int i) {
		if (m_pendingInputEvents > 0) {
			if (m_inputEvents[m_pendingInputEvents - 1].action == i) {
				m_inputEvents[m_pendingInputEvents - 1].x = x;
				m_inputEvents[m_pendingInputEvents - 1].y = y;
				return;
			}
		}

		// At most MAX_INPUT_EVENTS - 1 (299) slots are used. When they are full, the newest event
		// overwrites the last slot instead of growing the queue.
		if (m_pendingInputEvents + 1 < MAX_INPUT_EVENTS) {
			m_inputEvents[m_pendingInputEvents].action = i;
			m_inputEvents[m_pendingInputEvents].x = x;
			m_inputEvents[m_pendingInputEvents].y = y;
			m_pendingInputEvents++;
		} else {
			m_inputEvents[m_pendingInputEvents - 1].action = i;
			m_inputEvents[m_pendingInputEvents - 1].x = x;
			m_inputEvents[m_pendingInputEvents - 1].y = y;
		}
	}

	/** Activate/deactivate the render loop */
	public void useRenderLoop(boolean use) {
		m_view.useRenderLoop(use);
	}

	/** If the renderLoop is not active, this method will force a redraw */
	public void updateScreen() {
		m_view.updateScreen();
	}

	/** Set the update interval */
	public void setInterval(int interval) {
		m_view.setInterval(interval);
	}

	/**
	 * Process the input events and calls the content input after it
	 */
	private void processInputEvents() {
		// Runs on the render thread under m_app's monitor. The queue is emptied even when a
		// handler throws, and the remaining events are dropped.
		try {
			for (int i = 0; i < m_pendingInputEvents; i++) {
				setInput(m_inputEvents[i].x, m_inputEvents[i].y,
						m_inputEvents[i].action);
			}
		} catch (Exception e) {
			Log.e(TAG, "input error: " + e.getMessage());
			e.printStackTrace();
		}

		m_pendingInputEvents = 0;
	}

	/** Input for the device */
	public void setInput(int x, int y, int action) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			m_isAdBannerClicked = false;

			if (!isPayed()) {
				boolean SHOW_INTERNAL_AD = true;
				if (m_adManager != null && m_adManager.adVisible())
					SHOW_INTERNAL_AD = false;

				if (SHOW_INTERNAL_AD)
					m_isAdBannerClicked = m_bannerRect.Contains(x, y);
			}

			break;
		// The app sees input() twice on release. The first call has the release point; the second
		// has the position set to -1, which inputPositions() reports as no touch.
		case MotionEvent.ACTION_UP:

			m_mousePos.x = x;
			m_mousePos.y = y;
			m_app.input();

			if (m_isAdBannerClicked && !isPayed()) {
				if (m_bannerRect.Contains(x, y)) {
					showMoreGames();
				}
			}

			m_mousePos.x = -1;
			m_mousePos.y = -1;
			m_isAdBannerClicked = false; // reset ad banner

			m_app.input();
			return;
		// Falls through to the position update below. A press that began on the banner stays armed
		// only while the finger remains inside m_bannerRect.
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			m_app.input();
			return;
		}

		m_mousePos.x = x;
		m_mousePos.y = y;

		if (m_isAdBannerClicked) {
			m_isAdBannerClicked = m_bannerRect.Contains(x, y);
		}

		m_app.input();
	}

	/** Returns the amount of touches */
	public int inputPositions() {
		if (m_mousePos.x != -1)
			return 1;

		return 0;
	}

	/** Returns the input position X from a touch point */
	public int inputPositionX(int n) {
		if (n == 0 && m_mousePos.x != -1)
			return m_mousePos.x;
		return 0;
	}

	/** Returns the input position Y from a touch point */
	public int inputPositionY(int n) {
		if (n == 0 && m_mousePos.y != -1) {
			// With the banner at TOP, all drawing is shifted down by its height, so touch Y is
			// shifted back into game coordinates.
			if (m_bannerPos == TOP)
				return (m_mousePos.y - adBannerHeight());

			return m_mousePos.y;
		}

		return 0;
	}

	/** Returns the current frame time */
	public int frameTime() {
		return m_frameTime;
	}

	/** Returns the horizontal time factor */
	public float widthTime() {
		return m_timeWidth;
	}

	/** Returns the vertical time factor */
	public float heightTime() {
		return m_timeHeight;
	}

	/** Quit the game */
	public void exit() {
		m_context.finish();
	}

	public void finish() {
		m_context.finish();
	}

	/** Loads a string setting */
	public String loadSetting(String key, String defaultValue) {
		// A value saved under another type makes the getter throw ClassCastException, which
		// returns the default here.
		try {
			SharedPreferences settings = m_context.getSharedPreferences(
					m_settingName, Context.MODE_PRIVATE);
			return settings.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Saves a string setting */
	public void saveSetting(String key, String value) {
		SharedPreferences settings = m_context.getSharedPreferences(
				m_settingName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, value);

		// Commit the edits!
		editor.commit();
	}

	/** Loads a int setting */
	public int loadSetting(String key, int defaultValue) {
		try {
			SharedPreferences settings = m_context.getSharedPreferences(
					m_settingName, Context.MODE_PRIVATE);
			return settings.getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Saves a int setting */
	public void saveSetting(String key, int value) {
		SharedPreferences settings = m_context.getSharedPreferences(
				m_settingName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(key, value);

		// Commit the edits!
		editor.commit();
	}

	/** Loads a double setting */
	public double loadSetting(String key, double defaultValue) {
		// Doubles are stored as floats, so only about seven significant digits survive; e.g. 0.1
		// reads back as 0.10000000149011612.
		try {
			SharedPreferences settings = m_context.getSharedPreferences(
					m_settingName, Context.MODE_PRIVATE);
			return settings.getFloat(key, (float) defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Saves a double setting */
	public void saveSetting(String key, double value) {
		SharedPreferences settings = m_context.getSharedPreferences(
				m_settingName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putFloat(key, (float) value);

		// Commit the edits!
		editor.commit();
	}

	/** Vibrates for the given milliseconds */
	public void vibrate(int mSek) {
		if (mSek == 0)
			return;

		try {
			Vibrator v = (Vibrator) m_context
					.getSystemService(Context.VIBRATOR_SERVICE);

			if (v != null) {
				v.vibrate(mSek);
			}
		} catch (Exception e) {

		}
	}

	/** Returns true if vibration is available */
	public boolean hasVibration() {
		// Before SDK 11, vibration is assumed except on BLACK_BERRY. Later versions ask the
		// Vibrator through reflection. A missing service counts as available, and any error as
		// unavailable.
		try {
			if (android.os.Build.VERSION.SDK_INT < 11) {
				if (SYSTEM == BLACK_BERRY)
					return false;
				return true;
			}

			Vibrator v = (Vibrator) m_context
					.getSystemService(Context.VIBRATOR_SERVICE);

			if (v != null) {
				// hasVibrator is looked up at runtime for older API levels
				Method vib = v.getClass().getMethod("hasVibrator");
				return (Boolean) vib.invoke(v);
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	int keyCore(int i) {
		if (i == KeyEvent.KEYCODE_BACK) {
			return KEY_BACK;
		}

		return -1;
	}

	/** Key callback */
	public boolean onKeyDown(int i) {
		// Only the back key is mapped. A press reports (key, -1) to keyInput and a release reports
		// (-1, key). Every key returns true.
		int key = keyCore(i);

		if (key != -1) {
			if (m_app != null)
				m_app.keyInput(key, -1);
		}

		return true;
	}

	/** Key callback */
	public boolean onKeyUp(int i) {
		int key = keyCore(i);

		if (key != -1) {
			if (m_app != null)
				m_app.keyInput(-1, key);
		}
		return true;
	}

	/** Activities resume method overload */
	public void resume() {
		// Acts only after the surface has been sized once; the first resume is sent from
		// onSurfaceCreated.
		if (m_init) {
			log(TAG, "Welcome back");

			if (m_socialMedia != null)
				m_socialMedia.poll();
			
			synchronized (m_app) {
				if (m_app != null)
					m_app.resume();
			}

			// call on resume
			if (m_adManager != null)
				m_adManager.resume();

			m_view.startUpdateThread();
		}

	}

	/** Activities start method overload */
	public void start() {
		m_score.onStart(this);
	}

	/** Activities stop method overload */
	public void stop() {

		log(TAG, "bye");
		m_view.stopUpdateThread();

		// call on stop
		m_score.onStop();

		try {
			for (int i = 0; i < m_sounds.size(); i++) {
				stopSound(i);
			}
		} catch (Exception e) {

		}

		try {
			if (m_app == null)
				return;

			synchronized (m_app) {
				m_app.stop();
			}

		} catch (Exception e) {

		}

	}

	/** Activities destroy method overload */
	public void destroy() {
		log(TAG, "bye bye");

		if (m_adManager != null)
			m_adManager.destroy();

		if (m_paymentManager != null)
			m_paymentManager.onDestroy();

		System.gc();
	}

	/** Activities pause method overload */
	public void pause() {
		// Pausing performs the full stop, then pauses the ads.
		stop();

		if (m_adManager != null) {
			m_adManager.pause();
		}
		System.gc();
	}

	/** Returns the current Activity */
	public ASActivity context() {
		return m_context;
	}

	/** Returns the hight of the ad banner */
	public int adBannerHeight() {
		if (isPayed())
			return 0;

		return m_bannerHeight;
	}

	/** Returns a monotonic time in milliseconds */
	public long time() {
		return System.nanoTime() / 1000000;
	}

	/** Returns get time in milliseconds since January 1, 1970 */
	public long currentMilliSecond() {
		return System.currentTimeMillis();
	}

	/** Returns get time in seconds since January 1, 1970 */
	public double currentSecond() {
		return System.currentTimeMillis() / 1000.0d;
	}

	/** Get score value from game center */
	public long score(String name) {
		return m_score.score(name);
	}

	/** Submits the score to game center */
	public boolean setScore(String board, long score) {
		return m_score.setScore(board, score);
	}
	
	/** Submits the score to game center */
	public boolean setScore(String board, long score, boolean lowerIsBetter) {
		return m_score.setScore(board, score);
	}

	/** Shows the score view of the leader boards */
	public void showScore(String scoreID) {
		m_score.showScore(scoreID, false);
	}

	/** Shows the score view of the leader boards */
	public void showScore(String scoreID, boolean lowScore) {
		m_score.showScore(scoreID, lowScore);
	}

	/** Return true if the score views can be shown */
	public boolean canShowScore() {
		return m_score.canShowScore();
	}

	/** Exit button needed */
	public boolean showExit() {
		return true;
	}

	/** Disables the game center */
	public void disableGameCenter() {
		m_disableGameCenter = true;
	}

	public void setAlpha(float a) {
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, a);
	}
	
	public void setAlpha(int a) {
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, a / 255.0f);
	}

	/** Set's the render color to white*/
	public void setColor() {
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/** Set's the render color to white */
	public void resetColor() {
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/** Set the render color */
	public void setColor(ASColor color) {
		GLES11.glColor4f(color.r, color.g, color.b, color.a);
	}

	/** Set the render color */
	public void setColor(float r, float g, float b) {
		GLES11.glColor4f(r, g, b, 1);
	}

	/** Set the render color */
	public void setColor(float r, float g, float b, float a) {
		GLES11.glColor4f(r, g, b, a);
	}

	/** Set the render color */
	public void setColor(int r, int g, int b) {
		GLES11.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, 1.0f);
	}

	/** Set the render color */
	public void setColor(int r, int g, int b, int a) {
		GLES11.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f);
	}

	/** Draw a rectangle with the current render color */
	public void drawRect(int x, int y, int w, int h) {
		drawLine(x, y, x + w, y);
		drawLine(x, y, x, y + h);
		drawLine(x + w, y, x + w, y + h);
		drawLine(x, y + h, x + w, y + h);
	}

	/** Draw a rectangle with the current render color */
	public void fillRect(ASRectangle r) {
		fillRect(r.X, r.Y, r.Width, r.Height);
	}

	/** Draw a rectangle with the current render color */
	public void fillRect(int x, int y, int w, int h) {
		GLES11.glDisable(GLES11.GL_TEXTURE_2D);
		Rect3D.draw(x, y, w, h, 0);
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
	}

	/** Set the line width */
	public void setPenWidth(int w) {
		m_penWidth = w;
	}

	/** Loads a text file from raw resoource */
	public String readTextFile(String name) {
		log(TAG, "Load text file '" + name + "'");
		int id = -1;
		try {
			id = m_context.getResources().getIdentifier(name, "raw",
					m_context.getPackageName());
		} catch (Exception ex) {

		}

		if (id <= 0) {
			logE(TAG, " Text File '" + name + "'  not found");
			return "";
		}

		return readTextFile(id);
	}

	/** Loads a text file from raw resoource */
	public String readTextFile(int id) {
		InputStream in_s = m_context.getResources().openRawResource(id);
		String s = "";

		try {
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			s = new String(b);
			in_s.close();
		} catch (IOException e) {

		}

		return s;
	}

	/** Draw a line */
	public void drawLine(int x, int y, int x2, int y2) {

		// Axis-aligned lines, and lines with no usable line image, become an untextured rectangle
		// m_penWidth thick, centred on the line.
		boolean drawRect = false;
		if (x == x2 || y == y2)
			drawRect = true;
		else if (m_lineImg.src.Width <= 0 || m_lineImg.src.Height <= 0)
			drawRect = true;

		if (!drawRect) {
			if (m_lastTexture != m_lineImg.Layer) {
				m_lastTexture = m_lineImg.Layer;
				GLES11.glBindTexture(GL10.GL_TEXTURE_2D,
						m_textures[m_lineImg.Layer]);
			}

			Rect3D.setTexture(m_lineImg.X, m_lineImg.Y, m_lineImg.W, m_lineImg.H);
		} else {
			GLES11.glDisable(GLES11.GL_TEXTURE_2D);
		}

		if (drawRect) {
			if (x == x2) {
				Rect3D.draw((int) (x - (float) m_penWidth / 2), y, m_penWidth, y2 - y, 0);
			} else {
				Rect3D.draw(x, (int) (y - (float) m_penWidth / 2), x2 - x, m_penWidth, 0);
			}

			GLES11.glEnable(GLES11.GL_TEXTURE_2D);

		} else {
			// A diagonal line is one textured quad as long as the segment, rotated about its
			// midpoint. E.g. (0,0) to (30,40) is 50 long, centred at (15,20), turned 53.13
			// degrees. The sign flips when x and y change in opposite directions.
			float rot = (float) Math.atan(Math.abs(y - y2) / (double) Math.abs(x - x2));

			if (x < x2 && y > y2) {
				rot *= -1;
			} else if (x > x2 && y < y2) {
				rot *= -1;
			}

			float cx = (x + x2) / 2.0f;
			float cy = (y + y2) / 2.0f;

			int dx = Math.abs(x - x2);
			int dy = Math.abs(y - y2);
			float len = (float) Math.sqrt((float) (dx * dx + dy * dy));

			if (m_lineImg.src.Width > 0 && m_lineImg.src.Height > 0)
				Rect3D.setTexture(m_lineImg.X, m_lineImg.Y, m_lineImg.W, m_lineImg.H);

			Rect3D.draw(cx - len / 2.0f, cy - m_penWidth / 2.0f, len, m_penWidth, (float) Math.toDegrees(rot));
		}
	}

	public void resetViewPort() {
		if (m_bannerPos == TOP && !isPayed())
			Rect3D.setOffset(new ASPoint(0, m_bannerHeight));
		else
			Rect3D.setOffset(new ASPoint(0, 0));

		
		GLES11.glViewport(0, 0, m_width, m_height);
	}

	/** Draws a image */
	public void drawImage(ASImage img, ASRectangle rect) {
		drawImage(img, rect.X, rect.Y, rect.Width, rect.Height, 0);
	}

	/** Draws a image */
	public void drawImage(ASImage img, ASRectangle rect, int rot) {
		drawImage(img, rect.X, rect.Y, rect.Width, rect.Height, rot);
	}

	/** Draws a image */
	public void drawImage(ASImage img, int x, int y) {
		drawImage(img, x, y, img.src.Width, img.src.Height, 0);
	}

	/** Draws a image */
	public void drawImage(ASImage img, int x, int y, int w, int h) {
		drawImage(img, x, y, w, h, 0);
	}

	/** Draws a image */
	public void drawImage(ASImage img, int x, int y, int w, int h, int rot) {
		if (m_lastTexture != img.Layer) {
			m_lastTexture = img.Layer;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[img.Layer]);
		}

		Rect3D.setTexture(img.X, img.Y, img.W, img.H);
		Rect3D.draw(x, y, w, h, rot);
	}

	/** Draws a image */
	public void drawImageF(ASImage img, float x, float y, float w, float h) {
		drawImageF(img, x, y, w, h, 0);
	}

	/** Draws a image */
	public void drawImageF(ASImage img, float x, float y, float w, float h,
			float rot) {
		if (m_lastTexture != img.Layer) {
			m_lastTexture = img.Layer;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[img.Layer]);
		}

		Rect3D.setTexture(img.X, img.Y, img.W, img.H);
		Rect3D.draw(x, y, w, h, rot);
	}

	/** Draws a image */
	public float drawCenterImage(ASImage img, ASRectangle rect) {
		return drawCenterImage(img, rect.X, rect.Y, rect.Width, rect.Height);
	}

	/** Draws a image */
	public float drawCenterImage(ASImage img, int x, int y, int w, int h) {

		if (img == null)
			return 1.0f;

		// A uniform scale fits the image inside w x h, and the result is centred. E.g. a 200 x 100
		// image in 100 x 100 is drawn 100 x 50 at y + 25; the scale 0.5 is returned.
		float scale = (float) w / img.src.Width;
		float scaleb = (float) h / img.src.Height;
		if (scale > scaleb)
			scale = scaleb;

		float ox = img.src.Width * scale;
		float oy = img.src.Height * scale;

		if (m_lastTexture != img.Layer) {
			m_lastTexture = img.Layer;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[img.Layer]);
		}

		Rect3D.setTexture(img.X, img.Y, img.W, img.H);
		Rect3D.draw(w / 2 + x - ox / 2, h / 2 + y - oy / 2, ox, oy, 0);

		return scale;
	}

	public void useNumberImages() {
		setCharImage('0', numberImage(0));
		setCharImage('1', numberImage(1));
		setCharImage('2', numberImage(2));
		setCharImage('3', numberImage(3));
		setCharImage('4', numberImage(4));
		setCharImage('5', numberImage(5));
		setCharImage('6', numberImage(6));
		setCharImage('7', numberImage(7));
		setCharImage('8', numberImage(8));
		setCharImage('9', numberImage(9));
		setCharImage('.', numberImage(10));
		setCharImage(':', numberImage(11));
	}

	public ASImage numberImage(int i) {
		if (i < 0 || i > 11)
			return m_numbers[0];

		return m_numbers[i];
	}

	public int drawNumber(int number, int x, int y, int w, int h, int align) {
		return drawNumber(number, x, y, w, h, align, 0);
	}

	/** Draws a number */
	public int drawNumber(int number, int x, int y, int w, int h, int align,
			int decPlaces) {
		// Negative numbers draw as 0. Digits are drawn right to left from the computed right edge.
		// The separator image m_numbers[10] goes after decPlaces digits, and short numbers are
		// padded with zeros; e.g. with decPlaces 2, 5 draws "0.05" and 123 draws "1.23". The
		// computed width is returned.
		if (number < 0)
			number = 0;

		int nw = 0;
		float scale = (float) h / m_numberHeight;

		if (decPlaces > 0) {
			int dw = (int) (m_numbers[10].getWidth() * scale);
			nw += dw;
		}

		int n = number;
		int digits = 0;
		while (true) {
			int t = n % 10;
			nw += m_numbers[t].getWidth() * scale;
			digits++;

			n /= 10;

			if (n <= 0)
				break;
		}

		// The zeros that pad a short number, as drawn below.
		for (; decPlaces > 0 && digits <= decPlaces; digits++) {
			nw += m_numbers[0].getWidth() * scale;
		}

		// align 1 centres the number in w and 2 right-aligns it. Any other value keeps x as the
		// left edge.
		if (align == 1)
			x = x + w / 2 - nw / 2;
		if (align == 2)
			x = x + w - nw;

		x += nw;

		n = number;
		int i = 0;
		boolean commaWritten = false;
		while (true) {
			int t = n % 10;

			i++;
			if (i > decPlaces && decPlaces > 0 && !commaWritten) {
				commaWritten = true;

				int dw = (int) (m_numbers[10].getWidth() * scale);
				x -= dw;
				drawImage(m_numbers[10], x, y, dw, h);
			}

			int digit = (int) (m_numbers[t].getWidth() * scale);
			x -= digit;
			drawImage(m_numbers[t], x, y, digit, h);

			n /= 10;

			if (n <= 0)
				break;
		}

		if (decPlaces > 0) {
			if (i <= decPlaces) {
				if (!commaWritten) {
					for (; i < decPlaces; i++) {
						int digit = (int) (m_numbers[0].getWidth() * scale);
						x -= digit;
						drawImage(m_numbers[0], x, y, digit, h);
					}

					int dw = (int) (m_numbers[10].getWidth() * scale);
					x -= dw;
					drawImage(m_numbers[10], x, y, dw, h);

					int digit = (int) (m_numbers[0].getWidth() * scale);
					x -= digit;
					drawImage(m_numbers[0], x, y, digit, h);
				}

			}
		}

		return nw;
	}

	/** Looks up an image in all layers */
	public ASImage loadImage(String name) {
		return loadImage(name, -1, true);
	}

	/** Loads an image */
	public ASImage loadImage(String name, int layer) {
		return loadImage(name, layer, true);
	}

	/** Loads an image */
	public ASImage loadImage(String name, int layer, boolean printError) {

		// Layer -1 searches every layer. Names match ignoring case, and the first hit wins.
		// Misses, including out-of-range layers, return one shared 1 x 1 placeholder on layer 0
		// rather than null.
		if (layer == -1) {
			for (int l = 0; l < MAX_TEXTURE_LAYERS; l++)
				for (int i = 0; i < m_imageCount[l]; i++) {

					if (m_images[l][i].name.equalsIgnoreCase(name)) {
						return m_images[l][i];
					}
				}
		} else if (layer >= 0 && layer < MAX_TEXTURE_LAYERS) {
			for (int i = 0; i < m_imageCount[layer]; i++) {
				if (m_images[layer][i].name.equalsIgnoreCase(name)) {
					return m_images[layer][i];
				}
			}
		}

		if (m_tmpImage == null) {
			m_tmpImage = new ASImage();
			m_tmpImage.W = 1.0f;
			m_tmpImage.H = 1.0f;
			m_tmpImage.Layer = 0;
			m_tmpImage.srcSize = 1;
			m_tmpImage.updateCoords();
		}

		if (printError)
			logE(TAG, "Image '" + name + "' not found");
		return m_tmpImage;
	}

	/**
	 * Loads an Animated Frame (multiple PNG's with '001', '002', '003', e.g.
	 * abc001)
	 */
	public ArrayList<ASAnimationFrame> loadAnimationFrames(String name) {
		Log.v("layer", "load image " + name);

		// Frames always go to layer 2, so handles start at 2 * MAX_IMGS_PER_LAYER = 2000 and index
		// straight into that layer for drawAnimationFrame. The load is immediate and replaces
		// everything on layer 2.
		int layer = 2;
		int offset = 2000;

		loadImageLayer(name, layer, false);

		ArrayList<ASAnimationFrame> ret = new ArrayList<ASAnimationFrame>();

		for (int i = 0; i < m_imageCount[layer]; i++) {
			int img = i + offset;

			// Extract the number
			String name1 = "";
			boolean found = false;
			// Leading zeros are skipped and the rest is parsed as an int, so every image name on
			// the layer must be a digit string. "007" gives frame 7. "000" leaves an empty string,
			// and parseInt throws NumberFormatException.
			for (int c = 0; c < m_images[layer][i].name.length(); c++) {
				char p = m_images[layer][i].name.charAt(c);
				if (p != '0')
					found = true;

				if (found)
					name1 += p;
			}

			int frame = Integer.parseInt(name1);
			ret.add(new ASAnimationFrame(img, frame));
		}

		return ret;
	}

	void setCharImage(char c, int img) {
		int n = c;
		if (n < 0 || n > 255)
			return;

		// Image handles encode layer * MAX_IMGS_PER_LAYER + index; e.g. 2005 is image 5 on layer
		// 2.
		int l = img / MAX_IMGS_PER_LAYER;
		int i = img % MAX_IMGS_PER_LAYER;

		if (l < 0 || l >= MAX_TEXTURE_LAYERS || i < 0 || i >= m_imageCount[l])
			return;

		ASImage imgI = m_images[l][i];
		if (imgI.src.Width < 1)
			return;

		m_chars[n] = imgI;
	}
	
	/** Loads a bitmap and returns the data */
	public ASRawTexture loadTexture(String name, int layer, boolean returnData) {
		log(TAG, "Load texture '" + name + "'");

		int id = -1;
		try {
			id = m_context.getResources().getIdentifier(name, "raw", m_context.getPackageName());
		} catch (Exception ex) {

		}

		if (id <= 0) {
			logE(TAG, " Texture '" + name + "'  not found");
			return null;
		}

		// Only records the resource id. The decode and GL upload happen in internalDraw on the
		// render thread, where the GL context is current.
		m_changeImages[layer] = id;
		m_preLoadImages = true;

		if (!returnData)
			return null;

		System.gc();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap img = BitmapFactory.decodeResource(m_context.getResources(), id, options);
		int s = img == null ? -1 : img.getWidth();
		if (s < 0) {
			Log.v("layer", " image error: the image is empty");
			return null;
		}
		
		m_lastTexture = layer;

		ASRawTexture ret = new ASRawTexture();
		ret.Width = img.getWidth();
		ret.Height = img.getHeight();
		ret.Data = new int[ret.Width * ret.Height];

		img.getPixels(ret.Data, 0, ret.Width, 0, 0, ret.Width, ret.Height);

		return ret;
	}

	/** Bitmap Help method is private, use loadImageLayer */
	private int loadImageLayer(int id, int layer, boolean lowMemArea) {
		System.gc();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = inSampleSize;

		Bitmap img = BitmapFactory.decodeResource(m_context.getResources(), id, options);
		int s = 1;

		if (img == null) {
			logE(TAG, "The texture data empty");
		} else {
			// Update textures
			GLES11.glDeleteTextures(1, m_textures, layer);
			// The old GL name in m_textures[layer] is deleted and a fresh one generated, so the
			// new bitmap never shares a texture object with the old one.
			GLES11.glGenTextures(1, m_textures, layer);
			System.gc();

			m_lastTexture = -1;
			if (m_lastTexture != layer) {
				m_lastTexture = layer;
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[layer]);
			}

			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR_MIPMAP_LINEAR);
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

			if (layer == 0) {
				// Do not repeat background / frame images
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
			} else {
				// Repeat all textures
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
				GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
			}

			// Mipmap generation is switched on before texImage2D. The GL_LINEAR_MIPMAP_LINEAR
			// minification filter needs a full mip chain, or sampling the texture fails.
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);

			// The width is scaled back by inSampleSize so image coordinates stay in the pixel
			// space of the full-size bitmap. E.g. a 2048 px texture decoded at inSampleSize 2 is
			// 1024 wide, and s is still 2048.
			s = img.getWidth() * inSampleSize;
			if (s < 10) {
				logE(TAG, "The texture is empty");
				s = 1;
			} else {
				m_lastTexture = layer;
				GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, img, 0);

				// Deferred loads only: their coordinates were parsed against the 2048 default, so
				// every image on the layer is renormalised to the decoded size.
				if (lowMemArea) {
					for (int i = 0; i < m_imageCount[layer]; i++) {
						m_images[layer][i].srcSize = s;
						m_images[layer][i].updateCoords();
					}
				}

				img.recycle();
				System.gc();

				m_changeImages[layer] = -1;
			}

		}

		return s;
	}

	/**
	 * Load all images from a layer. The image coords are read from the raw
	 * file with the name of the layer followed by 'c'
	 */
	public void loadImageLayer(String name) {
		loadImageLayer(name, 0, true);
	}

	/**
	 * Load all images from a layer. The image coords are read from the raw
	 * file with the name of the layer followed by 'c'
	 */
	public void loadImageLayer(String name, int layer) {
		loadImageLayer(name, layer, true);
	}

	/**
	 * Load all images from a layer. The image coords are read from the raw
	 * file with the name of the layer followed by 'c'
	 */
	public void loadImageLayer(String name, int layer, boolean preload) {
		log(TAG, "Load texture '" + name + "'");

		int id = -1;
		try {
			id = m_context.getResources().getIdentifier(name, "raw",
					m_context.getPackageName());
		} catch (Exception ex) {

		}

		if (id <= 0) {
			logE(TAG, " Texture '" + name + "'  not found");
			return;
		}

		// Queued layers have not been decoded yet. Their coordinates are normalised against 2048
		// until the upload in internalDraw rewrites srcSize with the real width.
		int s = 2048;

		if (preload) {
			m_changeImages[layer] = id;
			m_preLoadImages = true;
		} else {
			s = loadImageLayer(id, layer, preload);
		}

		loadImagePositions(readFile(name + "c"), layer, s);

		// Layer 0 also carries the font, the line image and the internal ad, which are looked up
		// by name once its coordinates are parsed.
		if (layer == 0) {
			// Use font
			loadFontPositions(0);
			m_lineImg = loadImage("system_line", layer);
			// Narrows the line image by 4 px on each side before its texture coordinates are
			// recomputed.
			m_lineImg.src.X += 4;
			m_lineImg.src.Width -= 8;
			m_lineImg.updateCoords();

			m_myAd = loadImage("myad", 0);
			float h = adBannerHeight();

			if (h <= 1) {
				h = 50.0f;
			}

			float scaleb = h / m_myAd.getHeight();
			int w = (int) (m_myAd.getWidth() * scaleb);
			m_bannerRect = new ASRectangle(0, 0, w, (int) h);
		}
	}

	/** Parses the space separated image coords, one image per line */
	public void loadImagePositions(String name, int layer, int size) {
		// Each line is "name x y width height". Runs of spaces become one ';' separator, and '\r'
		// and '=' are dropped. A last line without a newline is still added. Images already on the
		// layer are discarded first.
		String buffer = "";
		int len = name.length();

		m_imageCount[layer] = 0;

		boolean lastIsSpace = false;

		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);

			switch (c) {
			case '\n':
				addImageCoords(buffer, layer, size);
				buffer = "";
				break;
			case '\r':
			case '=':
				break;
			case ' ':
				if (!lastIsSpace) {
					lastIsSpace = true;
					buffer += ';';
				}
				break;
			default:
				lastIsSpace = false;
				buffer += c;
				break;
			}
		}

		addImageCoords(buffer, layer, size);

		System.gc();
	}

	/** Add Image coords from a string */
	public void addImageCoords(String buffer, int layer, int size) {
		// All five fields are needed: shorter lines are dropped and fields after the fifth are
		// ignored. Non-numeric coordinates throw NumberFormatException. m_images has 512 slots per
		// layer, so a 513th entry throws ArrayIndexOutOfBoundsException.
		int len = buffer.length();
		if (len <= 0)
			return;

		buffer += ';';
		len++;
		int state = 0;

		String value = "";

		ASImage img = new ASImage();
		img.srcSize = size;
		img.Layer = layer;

		for (int i = 0; i < len; i++) {
			char c = buffer.charAt(i);

			switch (c) {
			case ';':
				switch (state) {
				case 0:
					img.name = value;
					break;
				case 1:
					img.src.X = Integer.parseInt(value);
					break;
				case 2:
					img.src.Y = Integer.parseInt(value);
					break;
				case 3:
					img.src.Width = Integer.parseInt(value);
					break;
				case 4:
					img.src.Height = Integer.parseInt(value);
					break;
				}
				value = "";
				state++;
				break;
			default:
				value += c;
				break;
			}
		}

		if (state >= 5) {
			img.updateCoords();
			m_images[layer][m_imageCount[layer]] = img;
			m_imageCount[layer]++;
		}
	}

	/** Shares the game */
	public void shareGame() {
		if (m_socialMedia != null)
			m_socialMedia.shareGame();
	}

	/** Show the user profile */
	public void showProfile() {
		if (m_socialMedia != null)
			m_socialMedia.showProfile();
	}

	/** Show more games */
	public void showMoreGames() {
		if (m_socialMedia != null)
			m_socialMedia.showMoreGames();
	}

	/** Opens a link in the default browser */
	public void openLink(String link) {
		try {
			Intent browserIntent = new Intent(
					android.content.Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(link));
			browserIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_FORWARD_RESULT);

			m_context.startActivity(browserIntent);
		} catch (Exception e) {
			logE(TAG, "Can not open link '" + link + "'");
		}
	}

	/** Creates a ASPoint with the image grid size (uses a cell size of 30px) */
	public ASPoint gridSize(ASImage img) {
		return gridSize(img, 30);
	}

	/**
	 * Creates a ASPoint with the image grid size, which can be set from the
	 * user
	 */
	public ASPoint gridSize(ASImage img, int cellSize) {
		// Rounds up: an image 100 px wide needs 4 cells of 30.
		int w = img.getWidth() / cellSize;
		if (img.getWidth() % cellSize != 0)
			w++;

		int h = img.getHeight() / cellSize;
		if (img.getHeight() % cellSize != 0)
			h++;

		return new ASPoint(w, h);
	}

	/**
	 * Returns a rectangle which has a size of (cols x rows) and is at the
	 * grid-position (x,y)
	 */
	public ASRectangle gridRect(int x, int y, ASPoint size) {
		return gridRect(x, y, size.x, size.y);
	}

	/**
	 * Returns a rectangle which has a size of (cols x rows) and is at the
	 * grid-position (x,y)
	 */
	public ASRectangle gridRect(int x, int y, ASPoint size, int oriX, int oriY) {
		return gridRect(x, y, size.x, size.y, oriX, oriY);
	}

	/**
	 * Returns a rectangle which has a size of (cols x rows) and is at the
	 * grid-position (x,y)
	 */
	public ASRectangle gridRect(int x, int y, int cols, int rows) {
		return gridRect(x, y, cols, rows, ALIGN_CENTER, ALIGN_CENTER);
	}

	/**
	 * Returns a rectangle which has a size of (cols x rows) and is at the
	 * grid-position (x,y)
	 */
	public ASRectangle gridRect(int x, int y, int cols, int rows, int oriX, int oriY) {

		// The screen is split into 20 x 30 cells in portrait and 30 x 20 in landscape.
		if (m_screenOrientation == ASCore.PORTRAIT) {
			return gridRect(x, y, cols, rows, oriX, oriY, 20, 30);
		}

		return gridRect(x, y, cols, rows, oriX, oriY, 30, 20);
	}

	/**
	 * Returns a rectangle which has a size of (cols x rows) and is at the
	 * grid-position (x,y)
	 */
	public ASRectangle gridRect(int x, int y, int cols, int rows, int oriX, int oriY,
			int colCount, int rowCount) {
		// Cells are square and sized by the tighter axis; leftover pixels are placed by the
		// alignment. E.g. 800 x 600 with 30 x 20 cells gives s = 26, with 20 px spare across and
		// 80 down, so centring adds 10 and 40.
		int s = min(m_width / colCount, m_height / rowCount);

		int fw = m_width - (s * colCount);
		int fh = m_height - (s * rowCount);

		int ox = x * s;
		int oy = y * s;

		if (oriX == ALIGN_CENTER) {
			ox += fw / 2;
		} else if (oriX == ALIGN_FAR) {
			ox += fw;
		}

		if (oriY == ALIGN_CENTER) {
			oy += fh / 2;
		} else if (oriY == ALIGN_FAR) {
			oy += fh;
		}

		return new ASRectangle(ox, oy, cols * s, rows * s);
	}

	/** Read bin file from raw resources */
	public byte[] readBinFile(String name) {
		int id = -1;
		try {
			id = m_context.getResources().getIdentifier(name, "raw",
					m_context.getPackageName());
		} catch (Exception ex) {

		}

		if (id <= 0) {
			logE(TAG, "Can not load file '" + name + "'");
			return new byte[0];
		}

		InputStream in_s = m_context.getResources().openRawResource(id);
		byte[] b = new byte[0];

		try {
			b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
		} catch (IOException e) {
			e.printStackTrace();
			b = new byte[0];
		}

		return b;
	}

	/** Loads a text file from raw resources */
	public String readFile(String name) {
		int id = -1;
		try {
			id = m_context.getResources().getIdentifier(name, "raw",
					m_context.getPackageName());
		} catch (Exception ex) {

		}

		if (id <= 0) {
			logE(TAG, "Can not load file '" + name + "'");
			return "";
		}

		InputStream in_s = m_context.getResources().openRawResource(id);
		String s = "";

		try {
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			s = new String(b);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return s;
	}

	public void drawAnimationFrame(int img, int x, int y, int s, boolean rotate) {
		int l = img / MAX_IMGS_PER_LAYER;
		int i = img % MAX_IMGS_PER_LAYER;

		if (l < 0 || l >= MAX_TEXTURE_LAYERS || i < 0 || i >= m_imageCount[l])
			return;

		ASImage image = m_images[l][i];

		if (m_lastTexture != l) {
			m_lastTexture = l;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[l]);
		}

		if (!rotate) {
			Rect3D.setTexture(image.X, image.Y, image.W, image.H);
		} else {
			// A negative width with the origin moved to the right edge mirrors the frame
			// horizontally.
			Rect3D.setTexture(image.X + image.W, image.Y, -image.W, image.H);
		}

		Rect3D.draw(x, y, s, s, 0);
	}

	/**
	 * Characters are images named by their code, "0" to "254"; code 255 is not loaded here. Digits
	 * for drawNumber are "n0" to "n9", with "n10" as the decimal separator and "n11" used for ':'.
	 */
	public void loadFontPositions(int layer) {
		m_fontLayer = layer;

		for (int i = 0; i < 255; i++) {
			ASImage img = loadImage(String.valueOf(i), m_fontLayer, false);
			if (img != null)
				m_chars[i] = img;
			else
				m_chars[i] = new ASImage();
		}

		// The space character sets the native font height. If it has no height, textSize returns
		// an empty rectangle and drawText draws nothing.
		m_fontSize = m_chars[32].src.Height;
		m_fontScaling = 1.0f;

		m_numbers[0] = loadImage("n0", m_fontLayer, false);
		m_numbers[1] = loadImage("n1", m_fontLayer, false);
		m_numbers[2] = loadImage("n2", m_fontLayer, false);
		m_numbers[3] = loadImage("n3", m_fontLayer, false);
		m_numbers[4] = loadImage("n4", m_fontLayer, false);
		m_numbers[5] = loadImage("n5", m_fontLayer, false);
		m_numbers[6] = loadImage("n6", m_fontLayer, false);
		m_numbers[7] = loadImage("n7", m_fontLayer, false);
		m_numbers[8] = loadImage("n8", m_fontLayer, false);
		m_numbers[9] = loadImage("n9", m_fontLayer, false);
		m_numbers[10] = loadImage("n10", m_fontLayer, false);
		m_numbers[11] = loadImage("n11", m_fontLayer, false);

		m_numberHeight = m_numbers[0].getHeight();
	}

	public void setTextSize(int s) {
		m_fontScaling = 1.0f;

		if (m_fontSize < 1 || s < 1)
			return;

		// The requested size is doubled relative to the native glyph height; e.g. 32 px glyphs
		// with s = 16 give a scaling of 1.0.
		m_fontScaling = (float) (s * 2) / m_fontSize;
	}

	/** Creates a rect with the size of the text */
	public ASRectangle textSize(String s) {
		if (m_fontSize < 1)
			return new ASRectangle();

		int h = (int) (m_fontSize * m_fontScaling);

		int w = 0;
		// Characters above 255, or without a glyph, are measured as a space, as drawText draws
		// them.
		for (int i = 0; i < s.length(); i++) {
			int n = s.charAt(i);
			if (n < 0 || n > 255)
				n = 32;
			if (m_chars[n].src.Width < 1)
				n = 32;

			w += (int) (m_chars[n].src.Width * m_fontScaling);
		}

		return new ASRectangle(0, 0, w, h);
	}

	public void drawTextCenter(String txt, ASRectangle rect) {
		drawTextCenter(txt, rect, ALIGN_CENTER);
	}

	public void drawTextCenter(String txt, ASRectangle rect, int align) {
		ASRectangle r = textSize(txt);

		// The text is centred vertically on its height, because drawText takes y as the baseline.
		if (align == ALIGN_NEAR)
			drawText(txt, rect.X, rect.Y + rect.Height / 2 + r.Height / 2);
		else if (align == ALIGN_FAR)
			drawText(txt, rect.X + rect.Width - r.Width, rect.Y + rect.Height
					/ 2 + r.Height / 2);
		else
			drawText(txt, rect.X + rect.Width / 2 - r.Width / 2, rect.Y
					+ rect.Height / 2 + r.Height / 2);
	}

	public void drawText(String s, int x, int y) {
		drawText(s, x, y, true);
	}

	public void drawText(String s, int x, int y, boolean center) {
		if (m_fontSize < 1)
			return;

		// Start rendering
		if (m_lastTexture != m_fontLayer) {
			m_lastTexture = m_fontLayer;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D,
					m_textures[m_fontLayer]);
		}

		int h = (int) (m_fontSize * m_fontScaling);

		// y is treated as the text baseline, and glyphs start 80% of the line height above it.
		y = (int) (y - h * 0.8);

		for (int i = 0; i < s.length(); i++) {
			int n = s.charAt(i);
			if (n < 0 || n > 255)
				n = 32;
			if (m_chars[n].src.Width < 1)
				n = 32;

			ASImage img = m_chars[n];
			float w = (img.src.Width * m_fontScaling);
			Rect3D.setTexture(img.X, img.Y, img.W, img.H);
			Rect3D.draw(x, y, w, h, 0);

			x += w;
		}
	}

	public void setCharImage(char c, ASImage img) {
		int n = c;

		if (n < 0 || n > 255)
			return;

		m_chars[n] = img;
	}

	public void drawChar(char c, int x, int y, int size) {
		if (m_fontSize < 1)
			return;

		// Start rendering
		if (m_lastTexture != m_fontLayer) {
			m_lastTexture = m_fontLayer;
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D,
					m_textures[m_fontLayer]);
		}

		float h = m_fontSize * m_fontScaling;
		y -= (int) (h * 0.8);

		int n = c;
		if (n < 0 || n > 255)
			n = 32;
		if (m_chars[n].src.Width < 1)
			n = 32;

		ASImage img = m_chars[n];
		float w = (img.src.Width * m_fontScaling);

		float s = size / w;
		float b = size / h;
		if (s > b)
			s = b;

		float ox = w * s;
		float oy = h * s;

		Rect3D.setTexture(img.X, img.Y, img.W, img.H);
		Rect3D.draw(size / 2 + x - ox / 2, size / 2 + y - oy / 2, ox, oy, 0);
	}

	public static float randf() {
		return (float) Math.abs(Math.random());
	}

	/**
	 * Both bounds are inclusive because randf() stays below 1; rand(5, 8) gives 5 to 8.
	 */
	public static int rand(int min, int max) {
		return ((int) (randf() * (max - min + 1))) + min;
	}

	/**
	 * Gives 0 to max - 1.
	 */
	public static int rand(int max) {
		return (int) (randf() * max);
	}

	public static int rand() {
		return (int) Math.abs(randf() * Integer.MAX_VALUE);
	}

	/**
	 * Day of year
	 * 
	 * @return 1..366
	 */
	public int day() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	/** Month */
	public int month() {
		// Calendar months start at 0 for January.
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	/** Year */
	public int year() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Hour */
	public int hour() {
		// Calendar.HOUR is the 12-hour clock, 0 to 11.
		return Calendar.getInstance().get(Calendar.HOUR);
	}

	/** Returns an integer as a string */
	public static String int2str(int i) {
		return String.valueOf(i);
	}

	/** Returns a value bound to min and max value */
	public static int bound(int min, int v, int max) {
		if (v < min)
			return min;
		else if (v > max)
			return max;
		return v;
	}

	/** Returns a value bound to min and max value */
	public static float bound(float min, float v, float max) {
		if (v < min)
			return min;
		else if (v > max)
			return max;
		return v;
	}

	/** Returns the smaller value */
	public static double min(double a, double b) {
		if (a < b)
			return a;
		return b;
	}

	/** Returns the smaller value */
	public static float min(float a, float b) {
		if (a < b)
			return a;
		return b;
	}

	/** Returns the smaller value */
	public static int min(int a, int b) {
		if (a < b)
			return a;
		return b;
	}

	/** Returns the larger value */
	public static double max(double a, double b) {
		if (a > b)
			return a;
		return b;
	}

	/** Returns the larger value */
	public static float max(float a, float b) {
		if (a > b)
			return a;
		return b;
	}

	/** Returns the larger value */
	public static int max(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static double deg2rad(double deg) {
		return (deg * 0.017453292d);
	}

	public static double rad2deg(double rad) {
		return (rad * 57.295779513d);
	}

	public static float deg2rad(float deg) {
		return (deg * 0.017453292f);
	}

	public static float rad2deg(float rad) {
		return (rad * 57.2957795f);
	}

	/** Returns the sine */
	public static float sin(float degrees) {
		// The argument goes straight to Math.sin, which works in radians.
		return (float) Math.sin(degrees);
	}

	/** Returns the sine */
	public static double sin(double degrees) {
		return Math.sin(degrees);
	}

	/** Returns the cosine */
	public static float cos(float degrees) {
		// The argument goes straight to Math.cos, which works in radians.
		return (float) Math.cos(degrees);
	}

	/** Returns the cosine */
	public static double cos(double degrees) {
		return Math.cos(degrees);
	}

	/** Returns the absolute value */
	public static int abs(int v) {
		if (v < 0)
			return -v;
		return v;
	}

	/** Returns the absolute value */
	public static float abs(float v) {
		if (v < 0.0f)
			return (-v);
		return v;
	}

	/** Returns the absolute value */
	public static double abs(double v) {
		if (v < 0.0d)
			return (-v);
		return v;
	}

	/** Returns true if the In App payment is available */
	public boolean isPayable() {
		if (isPayed())
			return false;

		if (m_paymentManager == null)
			return false;

		return m_paymentManager.PRO_AVAILABLE;
	}

	/** Returns true if pro version */
	public boolean isPayed() {
		// IS_PRO overrides the payment manager.
		if (IS_PRO)
			return true;

		if (m_paymentManager == null)
			return false;

		return m_paymentManager.isPro();
	}

	/** Starts the payment process */
	public void pay() {
		if (!isPayable())
			return;

		if (m_paymentManager != null)
			m_paymentManager.getPro();
	}

	/** This method will be called in the next update loop */
	void updatePro() {
		// Only sets a flag. The layout change runs at the start of the next frame on the render
		// thread.
		m_updatePro = true;
	}

	/** Update layout to pro version */
	void updateProInternal() {
		m_updatePro = false;

		try {
			if (isPayed() && m_adManager != null) {
				m_adManager.hideAdView(true);
			}

			// Once paid, the banner height is dropped so screenHeight() gives the game the freed
			// space.
			if (isPayed()) {
				m_bannerHeight = 0;
			}

			m_app.sizeChanged(screenWidth(), screenHeight());
		} catch (Exception e) {

		}
	}

	/** Resonds to all on activity result call backs */
	public boolean onActivityResult(int request, int response, Intent data) {
		// The score handler gets the result first. The payment manager sees it only when the score
		// handler declines.
		if (m_score.onActivityResult(request, response, data))
			return true;

		synchronized (this) {
			if (m_paymentManager != null && m_paymentManager.onActivityResult(request,
					response, data))
				return true;
		}

		return false;
	}

	/** Enable 3D mode */
	public void enable3D(boolean b) {
		m_use3D = b;
	}

	/** Draw 3D graphic */
	void draw3D() {
		if (!m_use3D)
			return;

		/** Must be called first */
		m_app.drawBackground();

		// 3D
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();
		asPerspective(m_fovy, (float) m_width / m_height, m_near,
				m_far);

		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		m_app.draw3D();

		// For 2D rendering and for ads
		GLES11.glMatrixMode(GLES11.GL_TEXTURE);
		GLES11.glLoadIdentity();

		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);

		changeTo2D();

		resetViewPort();
	}

	/**
	 * Sets up an perspective projection matrix
	 * @param fovy Field of view y angle in degrees
	 * @param aspect Aspect ratio of screen
	 * @param zNear Z-position of nearest clipping plane
	 * @param zFar Z-position of farthest clipping plane
	 */
	public static void asPerspective(float fovy, float aspect, float zNear,
			float zFar) {
		// fovy * PI / 360 is half the field of view in radians. E.g. 65 degrees with near 0.1
		// gives top = 0.1 * tan(32.5 deg) = 0.0637; left and right scale it by the aspect ratio.
		float top = zNear
				* (float) Math.tan(fovy
						* (Math.PI / 360.0));
		float bottom = -top;
		float left = bottom * aspect;
		float right = top * aspect;
		GLES11.glFrustumf(left, right, bottom, top, zNear, zFar);
	}

	/**
	 * Sets the field of view and the near and far plane for 3D mode
	 */
	public void setNearFar(float fovy, float near, float far) {
		m_fovy = fovy;
		m_near = near;
		m_far = far;
	}

	/** Returns the 3D instance */
	public AS3D get3D() {
		return m_3d;
	}

	/** Return the GL texture id */
	int getTextureID(int id) {
		return m_textures[id];
	}

	/** Updates the camera */
	void changeTo2D() {
		// Restores the 2D state: an orthographic projection in pixels with y growing downward,
		// layer 0 bound, and the Rect3D arrays enabled again.
		GLES11.glDisable(GL10.GL_DEPTH_TEST);
		GLES11.glDisable(GL10.GL_CULL_FACE);

		GLES11.glMatrixMode(GL10.GL_PROJECTION);
		GLES11.glLoadIdentity();
		GLES11.glOrthof(0f, m_width, m_height, 0f, 0f, 1f);

		GLES11.glMatrixMode(GL10.GL_MODELVIEW);
		GLES11.glLoadIdentity();

		GLES11.glDisable(GL10.GL_FOG);

		m_lastTexture = -1;
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_textures[0]);

		Rect3D.bind();
	}

	/** Draws a filled triangle with the current render color */
	public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
		// Rect3D's arrays are disabled so the triangle uses only its own buffer. The modelview is
		// reset to identity, so the vertices are in screen pixels without the banner offset.
		Rect3D.unbind();
		GLES11.glDisable(GLES11.GL_TEXTURE_2D);

		float[] vertices = { x0, y0, 0, x1, y1, 0, x2, y2, 0 };

		FloatBuffer vertexBuffer;

		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		GLES11.glLoadIdentity();
		GLES11.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, vertexBuffer);

		GLES11.glDrawArrays(GLES11.GL_TRIANGLES, 0, 3);

		Rect3D.bind();
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
	}

	/** Object for base GL tasks */
	static class Rect3D {
		// Our vertex buffer.
		private static FloatBuffer vertexBuffer;

		// Our index buffer.
		private static ShortBuffer indexBuffer;

		private static FloatBuffer uvBuffer;

		public static float size = .5f;
		static float m_width = 1, m_height = 1;

		/**
		 * A unit square from 0 to 1 (size * 2 == 1), ordered bottom-left, top-left, bottom-right,
		 * top-right so GL_TRIANGLE_STRIP yields two triangles. The uvs below follow the same
		 * order.
		 */
		private static final float[] vertices = { 0.0f, size * 2, 0.0f, // 0,
																		// Bottom
																		// Left
				0.0f, 0.0f, 0.0f, // 1, Top Left
				size * 2, size * 2, 0.0f, // 2, Bottom Right
				size * 2, 0.0f, 0.0f // 3, Top Right
		};
		
		/* Texture coordinate-array */
		private static final float[] uvs = {
			0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		/* Model matrix */
		private static final float[] m_matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0,
				1, 0, 1, 0, 0, 1 };

		private static final float[] m_texMatrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0,
				0, 1, 0, 1, 0, 0, 1 };

		private static ASPoint m_offset = new ASPoint(0, 0);

		/**
		 * Must run on the GL thread before bind(). The buffers are direct and in native byte order
		 * because GL reads them outside the Java heap.
		 */
		public static void init() {

			// a float has 4 bytes so we allocate for each coordinate 4 bytes
			ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
			vertexByteBuffer.order(ByteOrder.nativeOrder());

			// allocates the memory from the byte buffer
			vertexBuffer = vertexByteBuffer.asFloatBuffer();

			// fill the vertexBuffer with the vertices
			vertexBuffer.put(vertices);

			// set the cursor position to the beginning of the buffer
			vertexBuffer.position(0);

			ByteBuffer vbb = ByteBuffer.allocateDirect(uvs.length * 4); // (# of coordinate values * 4 bytes per float)
			vbb.order(ByteOrder.nativeOrder());
			uvBuffer = vbb.asFloatBuffer();
			uvBuffer.put(uvs);
			uvBuffer.position(0);
		}

		/**
		 * Every later draw adds this offset. The given point itself is kept, not a copy.
		 */
		public static void setOffset(ASPoint offset) {
			m_offset = offset;
		}

		public static ASPoint offset() {
			return m_offset;
		}

		public static void setSize(int width, int height) {
			m_width = width;
			m_height = height;
		}

		/**
		 * Enables the shared vertex and uv arrays used by every draw(). fillTriangle disables
		 * them, so it has to bind again before any further quad is drawn.
		 */
		public static void bind() {
			// This will tell the BufferedtVertexBuffer that vertices
			// contains the coordinates.
			GLES11.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			// Point to our vertex buffer
			GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, vertexBuffer);

			GLES11.glEnable(GLES11.GL_TEXTURE_2D);

			// Set the texture coordinates
			GLES11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, uvBuffer);
		}
		
		public static void unbind() {
			// Disable the client state before leaving
			GLES11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			GLES11.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}

		/**
		 * Maps the 0..1 uvs onto a sub-rectangle of the bound texture by loading a scale (width,
		 * height) and translation (x, y) into the texture matrix. It leaves GL_MODELVIEW active,
		 * which draw() relies on.
		 */
		public static void setTexture(float x, float y, float width, float height) {
			
			GLES11.glMatrixMode(GLES11.GL_TEXTURE);
			
			m_texMatrix[0] = width;
			m_texMatrix[5] = height;
			m_texMatrix[12] = x;
			m_texMatrix[13] = y;
			GLES11.glLoadMatrixf(m_texMatrix, 0);
			
			GLES11.glMatrixMode(GL10.GL_MODELVIEW);

		}

		/**
		 * Draws the unit quad scaled to width x height at (x, y) plus the current offset. m_matrix
		 * is column-major, so indices 12 and 13 hold the translation. Loading it replaces whatever
		 * modelview matrix was active.
		 */
		public static void draw(float x, float y, float width, float height, float rotation) {
			m_matrix[12] = m_offset.x + x;
			m_matrix[13] = m_offset.y + y;
			GLES11.glLoadMatrixf(m_matrix, 0);

			// Rotation is in degrees about the quad centre. The translate-rotate-translate comes
			// before glScalef in code, so it acts on the already scaled vertices; e.g. a 100 x 20
			// quad turns about (50, 10).
			if (rotation != 0) {
				float w = width / 2;
				float h = height / 2;

				// Peforms any rotate specified
				GLES11.glTranslatef(w, h, 0);
				GLES11.glRotatef(rotation, 0, 0, 1);
				GLES11.glTranslatef(-w, -h, 0);
			}

			GLES11.glScalef(width, height, 1.0f);

			GLES11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
}
