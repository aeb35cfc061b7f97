/*
 * Wraps OpenGL ES 1.1 fixed-function calls in small methods for transforms, fog, color, texturing,
 * culling, depth, blending and vertex arrays. Each call changes state of the current GL context,
 * so calls belong on the thread that owns that context, and a setting stays in force until it is
 * changed. A drawing pass sets the vertex and texture arrays, binds a texture, then calls
 * drawTriangles.
 */
package com.bririmex.core;

import android.opengl.GLES11;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class AS3D {

	public static int CLOCK_WISE = GL10.GL_CW;
	public static int COUNTER_CLOCK_WISE = GL10.GL_CCW;
	
	public static int FRONT = GL10.GL_FRONT;
	public static int BACK = GL10.GL_BACK;
	public static int FRONT_AND_BACK = GL10.GL_FRONT_AND_BACK;
	
	/**
	 * Set by set() and read only by bindTexture, which needs it to turn a layer into a texture
	 * name.
	 */
	ASCore m_core = null;
	
	void set(ASCore core)
	{
		m_core = core;
	}
	
	public void loadIdentity() {
		GLES11.glLoadIdentity();
	}
	
	public void translate(float x, float y, float z) {
		GLES11.glTranslatef(x, y, z);
	}
	
	public void rotate(float r, float x, float y, float z) {
		GLES11.glRotatef(r,x,y,z);
	}
	
	/**
	 * count is in triangles, read from index 0 of the arrays given to setVertexData and
	 * setTextureData: count 4 draws 12 vertices.
	 */
	public void drawTriangles(int count) {
		GLES11.glDrawArrays(GL11.GL_TRIANGLES, 0, count*3);
	}
	
	public void setFogColor(float r, float g, float b) { setFogColor(r,g,b,1.0f); }
	public void setFogColor(float r,float g,float b, float a) {
		float[] fc = new float[4];
		fc[0] = r;
		fc[1] = g;
		fc[2] = b;
		fc[3] = a;
		GLES11.glFogfv(GL11.GL_FOG_COLOR, fc, 0);
	}
	
	public void setFogDensity(float d) {
		GLES11.glFogf(GL11.GL_FOG_DENSITY, d);
	}
	
	public void setColor(float r,float g,float b, float a) {
		GLES11.glColor4f(r, g, b, a);
	}
	public void setColor(float r,float g,float b) { 
		GLES11.glColor4f(r, g, b, 1.0f);
	}
	
	public void disableFog() {
		GLES11.glDisable(GL10.GL_FOG);
	}
	public void enableFog() {
		GLES11.glEnable(GL10.GL_FOG);
	}
	
	public void bindTexture(int layer)
	{
		GLES11.glBindTexture(GL10.GL_TEXTURE_2D, m_core.getTextureID(layer));
	}
	
	/**
	 * Replaces the texture matrix with a plain translation, then leaves the matrix mode on
	 * modelview, whatever mode was current before, so later translate and rotate calls act on
	 * geometry again.
	 */
	public void setTextureOffset(float x, float y, float z)
	{
		GLES11.glMatrixMode(GLES11.GL_TEXTURE);
		GLES11.glLoadIdentity();
		GLES11.glTranslatef(x,y,z);
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
	}
	
	public void enableTexture()
	{
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
	}
	public void disableTexture()
	{
		GLES11.glDisable(GLES11.GL_TEXTURE_2D);
	}
	
	public void setFrontFace(int face) {
		GLES11.glFrontFace(face);
	}
	
	public void enableCullFace() {
		GLES11.glEnable(GL11.GL_CULL_FACE);
	}
	public void disableCullFace() {
		GLES11.glDisable(GL11.GL_CULL_FACE);
	}
	public void setCullFace(int t) {
		GLES11.glCullFace(t);
	}
	
	public void enableDepthTest() {
		GLES11.glEnable(GL11.GL_DEPTH_TEST);
	}
	public void disableDepthTest() {
		GLES11.glDisable(GL11.GL_DEPTH_TEST);
	}
	
	public void enableBlend() {
		GLES11.glEnable(GLES11.GL_BLEND);
	}
	
	public void disableBlend() {
		GLES11.glDisable(GLES11.GL_BLEND);
	}
	
	public void enableAlpha() {
		GLES11.glEnable(GLES11.GL_ALPHA_TEST);
	}
	
	public void disableAlpha() {
		GLES11.glDisable(GLES11.GL_ALPHA_TEST);
	}
	
	
	/**
	 * Three floats per vertex, packed with no gap; GL reads the buffer at draw time, so it must
	 * stay unchanged until the draw.
	 */
	public void setVertexData(FloatBuffer data) {
		GLES11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, data);
	}
	/**
	 * Two floats per vertex, with the same packing and lifetime as the vertex data.
	 */
	public void setTextureData(FloatBuffer data) {
		GLES11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, data);
	}
}
