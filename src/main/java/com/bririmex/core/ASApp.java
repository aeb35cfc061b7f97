/*
 * Hooks a game overrides: the abstract ones must be written, the empty ones are optional.
 */
package com.bririmex.core;

public abstract class ASApp extends ASActivity {

	/**
	 * Apart from ASActivity's field of the same name; filled only through setCore.
	 */
	private ASCore m_core = null;
	
	void setCore(ASCore core) {
			m_core = core;
	}
	
	public ASCore core() {
			return m_core;
	}
	
	public abstract void setup();
	
	public abstract void configure();
	public abstract void resume();
	public abstract void input();
	public abstract void stop();
	
	public void keyInput(int down, int up) {
		
	}
	
	public abstract void sizeChanged(int w, int h);
	public void drawBackground() {		
	}
	public void draw2D() {		
	}
	public void draw3D() {		
	}
	
	/**
	 * Gets the reply text of each ASHttpRequest with the id given to setId.
	 */
	public void processReply(String msg, int id) {
		
	}
}
