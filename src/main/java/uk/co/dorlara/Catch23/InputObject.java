/*
 * Holds one key or touch event as a reusable record: useEvent or useEventHistory copies the fields
 * out of an Android event, getEvent or getEvents builds MotionEvents from them again, and
 * returnToPool puts the object back in the queue it came from. Each object keeps a reference to
 * its pool, and fields are overwritten on reuse rather than cleared.
 */
package uk.co.dorlara.Catch23;

import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ArrayBlockingQueue;

public class InputObject {
	// Types
	public static final byte EVENT_TYPE_KEY = 1;
	public static final byte EVENT_TYPE_TOUCH = 2;

	// Generic Actions.
	public static final int ACTION_KEY_DOWN = 1;
	public static final int ACTION_KEY_UP = 2;
	public static final int ACTION_TOUCH_DOWN = 3;
	public static final int ACTION_TOUCH_MOVE = 4;

	// Gesture detection actions.
	public static final int ACTION_TOUCH_SINGLETAPUP = 5;
	public static final int ACTION_TOUCH_SHOWPRESS = 6;
	public static final int ACTION_TOUCH_LONGPRESS = 7;
	public static final int ACTION_TOUCH_SCROLL = 8;
	public static final int ACTION_TOUCH_FLING = 9;

	public long _time;

	public int _keyCode;

	public byte _eventType;
	public int _action;
	public float _x;
	public float _y;
	public float _x2;
	public float _y2;
	public float _distSpeedX;
	public float _distSpeedY;
	public ArrayBlockingQueue<InputObject> _pool;

	public InputObject(ArrayBlockingQueue<InputObject> pool) {
		_pool = pool;
	}

	public void useEvent(KeyEvent event) {
		_eventType = EVENT_TYPE_KEY;
		_action = event.getAction() == KeyEvent.ACTION_DOWN ? ACTION_KEY_DOWN : ACTION_KEY_UP;
		_time = event.getEventTime();
		_keyCode = event.getKeyCode();
	}

	public void useEvent(int action, MotionEvent e1, MotionEvent e2, float distX, float distY) {
		_eventType = EVENT_TYPE_TOUCH;
		_action = action;
		_time = e1.getEventTime();
		_x = e1.getX();
		_y = e1.getY();
		// Without a second event, the second point keeps the values from the object's earlier use.
		if (e2 != null) {
			_x2 = e2.getX();
			_y2 = e2.getY();
		}
		_distSpeedX = distX;
		_distSpeedY = distY;
	}

	public MotionEvent getEvent() {
		// Uses the stored time as both down time and event time and passes the stored action code
		// through unchanged.
		return MotionEvent.obtain(_time, _time, _action, _x, _y, 0);
	}

	public Pair<MotionEvent, MotionEvent> getEvents() {
		return Pair.create(MotionEvent.obtain(_time, _time, _action, _x, _y, 0), 
				MotionEvent.obtain(_time, _time, _action, _x2, _y2, 0));
	}

	/**
	 * Records one earlier sample from a batched move event as a move; its coordinates are cut to
	 * whole pixels.
	 */
	public void useEventHistory(MotionEvent event, int historyItem) {
		_eventType = EVENT_TYPE_TOUCH;
		_action = ACTION_TOUCH_MOVE;
		_time = event.getHistoricalEventTime(historyItem);
		_x = (int) event.getHistoricalX(historyItem);
		_y = (int) event.getHistoricalY(historyItem);
	}

	public void returnToPool() {
		// Adds this object back to the queue it was created with, so it can be used again.
		_pool.add(this);
	}
}
