/*
 * Base activity that builds the core from the app returned by register(), installs the crash
 * reporter and passes each lifecycle step and activity result on to the core.
 */
package com.bririmex.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ASActivity extends Activity {
	static final String TAG = "ASActivity";
	ASCore m_core = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_core = new ASCore(this,register());
		// The reporter is installed unless the stored flag is nonzero, and a missing flag reads as
		// 0; any failure here is ignored so init still runs.
		try {
		if (getPreferences(MODE_PRIVATE).getInt("useASBugReport", 0) == 0)
			Thread.setDefaultUncaughtExceptionHandler(new ASBug(this, m_core));
		}
		catch (Exception e) {
		}
		m_core.init();
	}
	
	protected void onResume() {
		super.onResume();
		
		if (m_core != null)
			m_core.resume();
	}
	
	protected void onStop()
	{
        // On the way down the core acts before super; in onStart and onResume it acts after super.
        if (m_core != null)
    	    m_core.stop();

        super.onStop();	
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        if (m_core != null)
            m_core.start();
    }
	
	public void onDestroy() {
		if (m_core != null) {
			m_core.destroy();
		}
		super.onDestroy();
	}
	public void onPause() {
		if (m_core != null) {
			m_core.pause();
		}
		super.onPause();
	}
	
	public abstract ASApp register();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_core != null) {
			// The core sees the result first, and the default handling runs only when it returns
			// false.
			if (!m_core.onActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
