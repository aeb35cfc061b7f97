/*
 * Wraps a GLSurfaceView whose renderer is the ASCore, and passes touches and the back key to the
 * core on the GL thread through queueEvent. Rendering is either continuous or on demand, as chosen
 * by useRenderLoop. In on-demand mode, frames come from requestRender calls made after input and
 * from an optional UpdateThread that queues a redraw every m_updateIntervall milliseconds.
 * startUpdateThread and stopUpdateThread work as a pair: each start creates a fresh thread, and
 * each stop clears its running flag and joins it.
 */
package com.bririmex.core;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ASView extends GLSurfaceView {

    static final String TAG = "View";
    static final int MIN_UPDATE_INTERVAL = 100;
    static final int MAX_SLEEP_TIME = 1000;
    private static final String UPDATETAG = "UpdateThread";

    /*
     * Member variables
     */
    private ASCore m_core = null;
    /**
     * Milliseconds between update-thread redraws; also compared with MIN_UPDATE_INTERVAL to decide
     * whether input triggers a redraw. Copied into each new UpdateThread when it starts.
     */
    int m_updateIntervall = 1000;
    boolean m_useLoop = true;


    /*
     * Update thread
     */
    UpdateThread m_updateThread = null;

    /**
     * Background timer that, on each cycle, queues updateScreenInt onto the GL thread and then
     * sleeps m_sleepTime ms; it leaves the loop once running is cleared.
     */
    public class UpdateThread extends Thread {
        /**
         * Volatile so the loop sees the flag when stopUpdateThread clears it from another thread.
         */
        private volatile boolean running = false;
        private int m_sleepTime = 1000;

        public UpdateThread() {
            setName("ASUpdateThread");
        }

        public void setRunning(boolean run) {
            running = run;
        }

        public boolean isRunning() {
            return running;
        }

        public void setInterval(int ms) {
            m_sleepTime = ms;
            ASCore.logD(UPDATETAG, "set interval: " + String.valueOf(ms) + " ms");
        }

        @Override
        public void run() {
            ASCore.logD(UPDATETAG, "start loop");
            // m_sleepTime is read again on each cycle, so a setInterval call takes effect from the
            // next sleep.
            while (running) {
                queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        updateScreenInt();
                    }
                });
                // sleep
                int time = m_sleepTime;
                // Sleeps in chunks of at most MAX_SLEEP_TIME, so 2500 ms runs as 1000, 1000, 500.
                // If running is cleared after a full chunk, the remainder is still slept before
                // breaking, so a stop waits out the whole interval.
                while (time > 0) {
                    try {
                        if (time > MAX_SLEEP_TIME) {
                            time -= MAX_SLEEP_TIME;
                            sleep(MAX_SLEEP_TIME);
                            if (!running) {
                                // sleep the remaining time before leaving
                                sleep(time);
                                break;
                            }
                        } else {
                            sleep(time);
                            time = 0;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only ends the current sleep; the outer loop keeps going
                        // while running is true.
                        break;
                    }
                }
            }
            ASCore.logD(UPDATETAG, "exit loop");
        }
    }

    /*
     * Create view and set values
     */
    public ASView(ASCore core) {
        super(core.context());
        m_core = core;
        // The core acts as the Renderer, so frames are drawn by it on the GL thread; GLSurfaceView
        // requires setRenderer before setRenderMode.
        this.setRenderer(m_core);
        this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Lets the view take focus from touch so it can receive key events such as the back key.
        setFocusableInTouchMode(true);
    }

    /*
     * Events
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Always reports the touch as handled; errors from queueing or from the core are
        // swallowed. The event is read now, as Android reuses it once this call returns.
        final int x = (int)event.getX(), y = (int)event.getY(), action = event.getAction();
        try {
            if (m_core != null) {
                this.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            m_core.setInputInt(x, y, action);
                            // Input asks for an immediate redraw only when the interval is at
                            // least MIN_UPDATE_INTERVAL (100 ms); in continuous mode the request
                            // adds nothing.
                            if (m_updateIntervall >= MIN_UPDATE_INTERVAL) {
                                requestRender();
                            }
                        } catch (Exception e1) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // The back key counts as handled only if it was queued; if queueEvent throws, the
                // event falls through to the superclass.
                this.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        m_core.onKeyUp(KeyEvent.KEYCODE_BACK);
                        // Continuous mode redraws on its own, while on-demand mode needs an
                        // explicit request to show the core's response.
                        if (!m_useLoop) {
                            requestRender();
                        }
                    }
                });
                return true;
            } catch (Exception e) {
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void useRenderLoop(boolean use) {
        m_useLoop = use;
        // WHEN_DIRTY draws only on requestRender, which comes from input, updateScreen and the
        // update thread via updateScreenInt.
        if (m_useLoop) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            ASCore.logD(UPDATETAG, "use render loop: true");
        } else {
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            ASCore.logD(UPDATETAG, "use render loop: false");
        }
    }

    /*
     * Request screen update
     */
    public void updateScreen() {
        try {
            // Uses strictly greater than MIN_UPDATE_INTERVAL, so an interval of exactly 100 ms
            // gets no redraw here, unlike the >= test for touch input.
            if (!m_useLoop && m_updateIntervall > MIN_UPDATE_INTERVAL) {
                requestRender();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Request screen update
     */
    public void updateScreenInt() {
        try {
            // Runs on the GL thread when queued by UpdateThread and requests a frame whatever the
            // interval.
            if (!m_useLoop) {
                requestRender();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Update Thread
     */
    public void startUpdateThread() {
        // The null check means a second call while a thread exists creates no extra one; a Thread
        // cannot be restarted, so each start builds a new instance.
        if (m_updateThread == null) {
            ASCore.log(UPDATETAG, "start");
            m_updateThread = new UpdateThread();
            m_updateThread.setRunning(true);
            m_updateThread.setInterval(m_updateIntervall);
            m_updateThread.start();
        }
    }

    public void stopUpdateThread() {
        if (m_updateThread != null) {
            m_updateThread.setRunning(false);

            // join is retried after interrupts so the method returns only once the loop has
            // exited, which can take up to a full interval because of how the thread sleeps.
            boolean retry = true;
            while (retry) {
                try {
                    m_updateThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            // Clearing the field lets a later startUpdateThread create a new thread.
            m_updateThread = null;
        }
    }

    public void setInterval(int ms) {
        m_updateIntervall = ms;
        // A running thread picks up the new value at its next cycle; with no thread, the value is
        // used at the next start.
        if (m_updateThread != null) {
            m_updateThread.setInterval(ms);
        }
    }
}
