package uk.co.dorlara.Catch23;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.android.controller.ActivityController;

/**
 * A new game on the game screen, with the player's hands: keys, gestures, and a place to stand.
 */
public abstract class GameCase {
	ActivityController<C23Activity> _game;
	C23Thread _thread;

	/**
	 * Each test runs on a new game holding the game thread's lock, as the thread does for a tick,
	 * so all it reads lies between ticks; the game runs while the test waits in Host.
	 */
	@Rule
	public final TestRule _betweenTicks = new TestRule() {
		public Statement apply(final Statement test, Description description) {
			return new Statement() {
				public void evaluate() throws Throwable {
					Host.prepareSounds();
					Host.app().deleteFile("Catch23.0");
					try {
						_game = Host.launch(new Intent(C23Activity.class.getName()).putExtra("filename", "NEWGAME"));
						_thread = C23View.getThread();
						synchronized (_thread) {
							test.evaluate();
						}
					} finally {
						Host.finishAll();
					}
				}
			};
		}
	};

	void key(int keyCode) {
		_game.get().findViewById(R.id.catch23).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** A finger drawn across the game view by (dx, dy) in 100 ms; (0, 0) is a tap. */
	void swipe(float dx, float dy) {
		View view = _game.get().findViewById(R.id.catch23);
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160 + dx / 2, 240 + dy / 2, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160 + dx, 240 + dy, 0));
	}

	/** Turns the hero right by 16 a press: 4 presses face east, 8 south, 12 west. */
	void turnRight(int presses) {
		for (int i = 0; i < presses; i++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
	}

	Host.Check mode(final C23Thread.GameMode mode) {
		return new Host.Check() {
			public boolean ok() {
				return _thread._Mode == mode;
			}
		};
	}

	/** Walks forward from a cell until the mode changes (a room, a ride, the end). */
	void walkFrom(int cellX, int cellZ, int rightTurns) throws Exception {
		standAt(cellX, cellZ);
		turnRight(rightTurns);
		key(KeyEvent.KEYCODE_K);
		Host.waitFor(new Host.Check() {
			public boolean ok() {
				return _thread._Mode != C23Thread.GameMode.Move;
			}
		});
	}

	/** Puts the hero on a cell's centre. */
	void standAt(int cellX, int cellZ) {
		_thread._heroX = (cellX << 5) + 16;
		_thread._heroZ = (cellZ << 5) + 16;
	}

}
