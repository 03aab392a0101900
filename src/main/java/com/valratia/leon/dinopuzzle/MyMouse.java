/*
 * Maps screen touches to coordinates in the picture's own resolution and keeps a button bit mask
 * that MyTimerTask reads each step before clearing its click bits. Points outside the window rect
 * are ignored, so setWindowRect must first give a non-empty area.
 */
package com.valratia.leon.dinopuzzle;

import android.graphics.Rect;

public class MyMouse {
	public MyMouse(Rect wr, Rect grf) {
		window_rect=wr;
		lgfgrf_x=grf.right; 
		lgfgrf_y=grf.bottom;
	}
	public void setWindowRect (Rect wr) {
		window_rect=wr;
	}

	public int getX () {
		return controlstr_x;
	}
	public int getY () {
		return controlstr_y;
	}
	public int getButton () {
		return controlstr_button;
	}
	// button 1 sets bits 0-1 (click and held), button 3 sets bits 2-3
	public void mousePressed(int x, int y, int button) {
		if(window_rect.contains(x, y)==false) return;
		if(button==1)
			controlstr_button|=((2<<1)-1);
		else 
			if(button==3)
				controlstr_button|=(((2<<1)-1)<<2);
			else return;

		// Scales into picture space with integer division: with a window from 0 to 800 wide and a
		// 400-wide picture, x=600 becomes 600*400/800=300.
		controlstr_x=(x-window_rect.left)*lgfgrf_x/(window_rect.right-window_rect.left);
		controlstr_y=(y-window_rect.top)*lgfgrf_y/(window_rect.bottom-window_rect.top);
	}
	public void mouseMove(int x, int y) {
		// A move outside the window keeps the last position.
		if(window_rect.contains(x, y)==false) {
			return;
		}  

		controlstr_x=(x-window_rect.left)*lgfgrf_x/(window_rect.right-window_rect.left);
		controlstr_y=(y-window_rect.top)*lgfgrf_y/(window_rect.bottom-window_rect.top);
	}
	// clears the "held" bit of the released button
	public void mouseReleased(int button) {
		if(button==1) 
			controlstr_button&=0xfd;
		else 
			if(button==3)
				controlstr_button&=0xf7;
	}

	// clears the one-shot "click" bits of both buttons
	public void releasButtonClick ( ) {
		controlstr_button&=0xfa;
	}

	private Rect window_rect;
	private int lgfgrf_x; //разрешение картинки .grf
	private int lgfgrf_y;
	private int controlstr_button=0;
	private int controlstr_y=0;
	private int controlstr_x=0;

}
