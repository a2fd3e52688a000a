/*
 * Shows the splash layout while a background thread loads sounds. The thread then waits up to
 * three seconds, or until a touch, before finishing and opening the high score screen. The touch
 * handler and the thread share the volatile _active flag, and onDestroy interrupts the thread.
 */
package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class SplashScreen extends Activity {
	/**
	 * The UI thread writes this flag on touch and the splash thread reads it, so volatile makes
	 * the change visible to the wait loop.
	 */
	protected volatile boolean _active = true;
	protected long _msSplashTime = 3000; // time to display the splash screen in ms
	protected long _msStartTime;
	private Thread _splashThread = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.w(getClass().getName(),"SplashScreen - Create @ " + Thread.currentThread().getId());		
		setContentView(R.layout.splash);

		if (_splashThread != null)
		{
			// thread still exists
			Log.w(getClass().getName(),"SplashScreen - Thread EXISTED @ " + System.currentTimeMillis());
		}
		else {
		
			Log.w(getClass().getName(),"SplashScreen - new Thread  @ " + System.currentTimeMillis());
			final SplashScreen sPlashScreen = this;
		
			_splashThread = new Thread() {
				@Override
				public void run() 
				{
					Log.w(getClass().getName(),"SplashScreen - Thread  run @ " + System.currentTimeMillis());
					// The start time is taken before sound loading, so loading time counts within
					// the 3000 ms.
					_msStartTime = System.currentTimeMillis();
						try {
								Log.w(getClass().getName(),"SplashScreen - " + Thread.currentThread().getId() + " - SOUND loading...");
								SoundManager.initSounds(sPlashScreen);
								Log.w(getClass().getName(),"SplashScreen SOUND loaded!");
								
								// Polls every 100 ms and ends once the clock passes start plus
								// splash time, or once a touch clears _active.
								while (_active && (System.currentTimeMillis() < _msStartTime + _msSplashTime)) {
									sleep(100);
								}
								
						} catch (InterruptedException e) {
							return;
						} finally {
							Log.w(getClass().getName(),"SplashScreen - Thread  exit @ " + System.currentTimeMillis());
						}
						// An interrupted wait returns above, so a splash that is gone opens nothing.
						finish();
						// Opens the next screen through an action string equal to HighScore's
						// class name, so an intent filter must declare that action.
						startActivity(new Intent(HighScore.class.getName()));
				}
			};
			_splashThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_splashThread.interrupt();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		Log.w(getClass().getName(),"SplashScreen - onTouchEvent @ " + Thread.currentThread().getId());
		
		// Only the initial press ends the wait; every event is reported as handled.
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		return true;
	}
}
