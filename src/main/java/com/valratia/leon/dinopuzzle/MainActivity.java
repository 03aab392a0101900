/*
 * Runs the game as a full-screen landscape activity that loads one shared LgfScript, shows it
 * through a Draw2D view fed by a MyMouse, and has the script save its data when the activity stops
 * or is destroyed. If loading fails, onCreate returns before any content view is set.
 */
package com.valratia.leon.dinopuzzle;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MainActivity extends Activity {
	private static LgfScript lgf=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// lgf is static, so the loaded script outlives a recreated activity in the same process
		// and is loaded only once; one that failed to load is loaded again.
		if(lgf==null||!lgf.getReady()) {
			try {
				if(!loadLgfScript())return;
			} catch(IOException exception) {
				return;
			}
		}
		// The window rect starts empty, so touches are ignored until setWindowRect supplies the
		// real screen area; the dimension's right and bottom give the picture size.
		MyMouse mouse=new MyMouse(new Rect(0, 0, 0, 0), lgf.getDimension());
				Draw2D dr2d=new Draw2D(this, lgf, mouse);
				setContentView(dr2d);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean  loadLgfScript() throws IOException {

		// The new script is stored before loading, so lgf stays set even when loading fails or
		// throws.
		lgf=new LgfScript();

		try {
			lgf.loadFromFile(MainActivity.this, getPreferences(MODE_PRIVATE));
		} catch (UnsupportedEncodingException exception) {
			return false;
		}
		if(!lgf.getReady())return false;
		return true;
	}
	/**
	 * Reads one byte at a time until read returns -1; an empty stream gives an empty array.
	 */
	protected byte[] convertStreamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
		int next=is.read();

		while (next > -1)
		{
			buffer.write(next);
			next=is.read();
		}

		buffer.flush();
		return buffer.toByteArray();
	}


	@Override
	protected void onStop() {
		lgf.saveData();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		lgf.saveData();
		super.onDestroy();
	}
}
