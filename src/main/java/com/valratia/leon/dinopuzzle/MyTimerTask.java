package com.valratia.leon.dinopuzzle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class MyTimerTask  extends Thread {
	private SurfaceHolder surfaceHolder;
	private MyMouse mouse;
	private LgfScript lgf;
	private Rect in_grf_rect;  //область картинки, которая подлежит растягиванию
	private Rect out_grf_rect; //область экрана, в пределах которой выводится изображение
	private boolean first_run;
	private volatile boolean running;
	private Paint mPaint;

	public MyTimerTask(SurfaceHolder surfaceHolder, LgfScript prog, MyMouse mouse, Rect in_grf_rect, Rect out_grf_rect) {
		this.surfaceHolder = surfaceHolder;
		this.lgf=prog;
		this.mouse=mouse;
		this.in_grf_rect=in_grf_rect;
		this.out_grf_rect=out_grf_rect;
		this.first_run=true;
		this.running=false;
		mPaint=new Paint();
		// Filtering smooths the scaled copy from in_grf_rect to out_grf_rect.
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		Canvas c;
		while (running) 
		{
			// Each step is padded by busy-waiting to 50 ms from this point, about 20 steps per
			// second.
			long time=System.currentTimeMillis();
			// A false result ends the thread even though running stays true.
			if(!lgf.work(mouse.getX(), mouse.getY(), mouse.getButton())) return;
			// Clearing the click bits after each step means a click reaches exactly one work call.
			// Held bits remain.
			mouse.releasButtonClick();

			// The surface is redrawn only for a new picture, the first frame or one that found no canvas.
			if(lgf.getFlagNewgrf()||first_run)
			{
				c = null;
				try        {
					c = surfaceHolder.lockCanvas(null);
					// Without a canvas the frame is drawn at the next step.
					first_run=c==null;
					if(c!=null)c.drawBitmap(lgf.getScreen(), in_grf_rect, out_grf_rect, mPaint);
				}       finally       {
					if (c!=null)       { // do this in a finally so that if an exception is thrown during the above, we don't leave the Surface in an inconsistent state
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
			while((System.currentTimeMillis()-time)<50);

		}
	}
}
