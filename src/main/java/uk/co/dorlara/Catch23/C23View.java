/*
 * SurfaceView that builds and starts the game thread in its constructor and forwards surface and
 * focus changes to it. It turns key and gesture input into InputObjects taken from a fixed pool of
 * 32. The pool exists only between surfaceCreated and surfaceDestroyed, and input arriving while
 * it is null is dropped. Each input takes an object from the pool, blocking while all are in use,
 * fills it and hands it to the thread with feedInput. The thread and pool are static so other
 * classes reach them through getThread and getInputPool, and a newer view replaces both.
 */
package uk.co.dorlara.Catch23;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * View that draws, takes keystrokes, etc. for the C23 sim.  Has a C23Thread
 * that handles the game. Feeds input objects to the C23Thread via an object pool
 */
public class C23View extends SurfaceView implements SurfaceHolder.Callback
{
	private static C23Activity _activity;
	static final int INPUT_QUEUE_SIZE = 32;
	/**
	 * Built in createInputObjectPool and set to null in surfaceDestroyed; each InputObject is
	 * given a reference to it.
	 */
	private static ArrayBlockingQueue<InputObject> _inputObjectPool;
	private static C23Thread _thread;
	private GestureDetector _gestureDetector;
	
	public static C23Thread getThread() {
		return _thread;
	}
	public static ArrayBlockingQueue<InputObject> getInputPool() {
		return _inputObjectPool;
	}
	
  public C23View(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    Log.w(this.getClass().getName(), "C23View Ctor!");
    // register our interest in hearing about changes to our surface
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
    // make the view focusable so it can handle events
    setFocusable(true);
    setFocusableInTouchMode(true);
    // The context must be a C23Activity, or this cast throws ClassCastException.
    _activity = (C23Activity)context;
    _thread = new C23Thread(getHolder(), getContext(),
    		new Handler() {
    			@Override
    			public void handleMessage(Message msg)
    			{
    				_activity.showScore(msg.arg1, msg.arg2);
    				super.handleMessage(msg);
    			}
    		}
    );
    // With long press turned off, this detector does not call the listener's onLongPress.
    _gestureDetector = new GestureDetector(getContext(), new C23GestureListener(getContext())); // not creating listener every time
    _gestureDetector.setIsLongpressEnabled(false);
    _thread.setActivity(_activity);
    _thread.start();
    Log.w(this.getClass().getName(), "Create - Start C23Thread " + _thread.getId()+
    							" ("+Thread.currentThread().getId()+")");
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
  	Log.w(this.getClass().getName(), "surfaceCreated "+" ("+Thread.currentThread().getId()+")");
  	// Each surface creation replaces any earlier pool with a fresh one of 32 objects.
  	createInputObjectPool();
    _thread.surfaceCreated();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  	Log.w(this.getClass().getName(), "surfaceChanged "+" ("+Thread.currentThread().getId()+")");
    _thread.setSurfaceSize(width, height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
  	Log.w(this.getClass().getName(), "surfaceDestroyed "+" ("+Thread.currentThread().getId()+")");
    _thread.surfaceDestroyed();
    // From here on, the null checks in the input handlers drop key and gesture input until the
    // next surfaceCreated.
    _inputObjectPool = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
  	// The detector's callbacks run inside this call and queue their InputObjects first. The 32 ms
  	// sleep then holds this thread after every motion event, which slows how often events reach
  	// the detector.
  	_gestureDetector.onTouchEvent(event);
    try{
  		Thread.sleep(32L);
  	}
  	catch(InterruptedException e) {}
  	return true;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg) {
  	boolean handled = false;
  	// Back with no repeat is reported as handled without queueing anything, so this view consumes
  	// it. The listed game keys are queued, and any other key returns false.
  	if(_inputObjectPool != null) {
    if (keyCode == KeyEvent.KEYCODE_BACK &&
    msg.getRepeatCount() == 0) {
    	handled = true;
    } else if(_thread != null
    		&&(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE
    		|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
    		|| keyCode == KeyEvent.KEYCODE_Q || keyCode == KeyEvent.KEYCODE_W || keyCode == KeyEvent.KEYCODE_M || keyCode == KeyEvent.KEYCODE_K
    		)) {
			try
			{
				// Blocks while all 32 objects are out; if interrupted, nothing is queued but the
				// key still counts as handled.
				InputObject input = _inputObjectPool.take();
				input.useEvent(msg);
				_thread.feedInput(input);
			}
			catch (InterruptedException e) {}
    		handled = true;
    }
 		}
 		return handled;
  }
  
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent msg) {
  	boolean handled = false;
  	// Same key list as onKeyDown, but Back is not consumed on release.
  	if(_inputObjectPool != null
  			&& _thread != null
      		&&(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE
      		|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
      		|| keyCode == KeyEvent.KEYCODE_Q || keyCode == KeyEvent.KEYCODE_W || keyCode == KeyEvent.KEYCODE_M || keyCode == KeyEvent.KEYCODE_K
      		)) {
			try
			{
				InputObject input = _inputObjectPool.take();
				input.useEvent(msg);
				_thread.feedInput(input);
			}
			catch (InterruptedException e) {}
  		handled = true;
 		}
 		return handled;
  }
  
  
	  @Override
		  public void onWindowFocusChanged(boolean hasFocus)
		  {
		    super.onWindowFocusChanged(hasFocus);
		    _thread.onWindowFocusChanged(hasFocus);
		  }

	  @Override
		 protected void onDetachedFromWindow()
		 {
			  super.onDetachedFromWindow();
			 Log.w(this.getClass().getName(), "onDetachedFromWindow "+" ("+Thread.currentThread().getId()+")");
		 }
	  
	  /**
	   * Fills the queue exactly to capacity, so add does not fail here.
	   */
	  public void createInputObjectPool() {
		  _inputObjectPool = new ArrayBlockingQueue<InputObject>(INPUT_QUEUE_SIZE);
	      for(int i = 0; i < INPUT_QUEUE_SIZE; i++)
	          _inputObjectPool.add(new InputObject(_inputObjectPool));
	  }
	  
	  /**
	   * Static so the gesture listener can call it without a view reference.
	   */
	  public static void sendToInputQueue(int action, MotionEvent e1, MotionEvent e2, float distSpeedX, float distSpeedY) {
			try
			{
				// Read once into a local so the null check and take use the same pool even if
				// surfaceDestroyed clears the field in between.
				ArrayBlockingQueue<InputObject> pool = getInputPool();
				if(pool != null) {
				 InputObject input = pool.take();
				 input.useEvent(action, e1, e2, distSpeedX, distSpeedY);
				 getThread().feedInput(input);
				}
			}
			catch (InterruptedException e) {}			
	  }
}
