/*
 * Runs the game on its own thread, while the UI thread calls synchronized methods that share this
 * object's lock, so a tick's input, update and draw never interleave with a new game, a load, a
 * link or a jump. Touch and key input is queued by feedInput and applied only while isRunning
 * holds; otherwise each queued event is drained and dropped. The mode decides each tick: Move and
 * Gun walk, Shuttle rides, Room and Computer draw a room plan, and Won plays the end effect, then
 * becomes Exiting.
 */
package uk.co.dorlara.Catch23;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game itself: about every 50 ms it takes the queued input, updates the game one tick and
 * draws it on the view's surface. Angles run 0 to 255 (0 north, +z; 64 east, +x) and positions
 * are world units, 32 to a cell.
 */
public class C23Thread extends Thread {

	/**
	 * While the mode is Won or Exiting, no input or update runs; saveGame stores Computer as Room
	 * and Shuttle as Move.
	 */
	public static enum GameMode {Move, Gun, Shuttle, Room, Computer, Won, Exiting};

	/**
	 * A step on the x/z plane.
	 */
	static class Point {
		/**
		 * Displacement of one step along each axis, in world units.
		 */
		float _x, _z;
	}

	/**
	 * World units per walk step; running doubles it, and a shuttle moves eight steps per tick.
	 */
	static final float STEP = 4f;
	/**
	 * Target period of one loop pass; run sleeps whatever is left of it after the tick.
	 */
	static final int TICK_MS = 50;
	/** What the hero sees: this many cells ahead, 45 degrees either side. */
	static final int VIEW_RANGE = 8 * 32;
	/** The hero starts on this free cell, facing north. */
	static final int START_X = 40, START_Z = 40;
	/** Doors 0 to 15 are the link rooms; door 16 is the final room. */
	static final int FINAL_DOOR = 16;
	/**
	 * drawText indexes this by the door's _type, so its order follows the door type numbers.
	 */
	static final String[] ROOM_ITEMS = {"bombs", "a transmitter", "batteries", "a safe", "a booby trap"};

	static Shuttle[] shuttles;

	GameMode _Mode = GameMode.Move;
	float _heroX, _heroY, _heroZ;
	float _lastHeroX, _lastHeroZ;
	/**
	 * Digits of the game clock, refreshed by clockTick from characters 0, 1, 3 and 4 of getClock's
	 * "HH:MM:SS".
	 */
	char _hrTens = '2', _hrOnes = '2', _minTens = '0', _minOnes = '0';
	/**
	 * Number of linked rooms; setGameWon sets it to 17.
	 */
	int _noLnks;
	int _score;
	int _numBombs;
	/**
	 * Recomputed from the hero's position on every update and on load.
	 */
	int _quadNo = 1;
	/**
	 * Written first by saveGame; loadGame compares it to tell the running game from another one.
	 */
	UUID _gameId = UUID.randomUUID();
	boolean _showDebugInfo = false;
	/**
	 * World position of the door the spy marks, set by moveSpy.
	 */
	int _spyX, _spyZ;

	private final SurfaceHolder _surfaceHolder;
	private final Context _context;
	private final Handler _handler;
	private C23Activity _activity;
	/**
	 * Filled from the UI thread by feedInput and drained by run under the lock; every polled
	 * object goes back to its pool, even when it is ignored.
	 */
	private final ConcurrentLinkedQueue<InputObject> _inputQueue = new ConcurrentLinkedQueue<InputObject>();
	/**
	 * Volatile so the write in requestExitAndWait, made on another thread, ends the loop.
	 */
	private volatile boolean _run = true;
	/** Paused until the activity resumes, so no tick runs before a game is set up. */
	private boolean _surfaceReady, _paused = true, _hasFocus = true;
	private int _width = 320, _height = 480;
	private boolean _soundOn = true, _vibrateOn, _showTips = true, _runFast;
	/** 1 walking forward, -1 walking back, 0 standing. */
	private int _walkDir;
	/**
	 * _energy is 100 when full; _jumpTicks counts down from 20; _rideTicks is the shuttle steps
	 * left; _danger comes from QuadrantTimer.
	 */
	private int _angle, _energy = 100, _danger, _jumpTicks, _rideTicks;
	/**
	 * _gameMillis is the running time only; _lastTime is the uptime of the last clockTick.
	 */
	private long _gameMillis, _lastTime;
	private Door _door;
	private Shuttle _shuttle;
	private String _message = "";
	private long _messageUntil;
	private TheEndEffect _endEffect;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * SeenItem objects reused every frame, with _seenDepth as their parallel depths; beyond 128
	 * visible objects the rest are not drawn.
	 */
	private final SeenItem[] _seen = new SeenItem[128];
	private final float[] _seenDepth = new float[_seen.length];
	private int _numSeen;
	/** Side offset of the last object depthInView() found in view. */
	private float _side;

	public C23Thread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
		_surfaceHolder = surfaceHolder;
		_context = context;
		_handler = handler;
		for (int i = 0; i < _seen.length; i++) {
			_seen[i] = new SeenItem();
		}
		// Text size 14 scaled by screen density, e.g. 28 px at density 2.
		_paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public void setActivity(C23Activity activity) {
		_activity = activity;
	}

	public void loadAssets(Resources res) {
		Map.Load(res);
	}

	@Override
	public void run() {
		Log.w(getClass().getName(), "C23Thread run " + getId());
		while (_run) {
			long start = System.currentTimeMillis();
			// One lock spans input, update and draw, so synchronized calls from other threads land
			// only between ticks.
			synchronized (this) {
				InputObject input;
				while ((input = _inputQueue.poll()) != null) {
					// Input is still drained when not running, so it cannot pile up and all apply
					// at once after a resume.
					if (isRunning()) {
						handleInput(input);
					}
					input.returnToPool();
				}
				if (isRunning()) {
					update();
				}
				// Drawing runs even while paused, so the screen still shows game over, a room or
				// the end effect.
				if (_surfaceReady) {
					Canvas canvas = _surfaceHolder.lockCanvas();
					if (canvas != null) {
						try {
							draw(canvas);
						} finally {
							// In finally so the surface is released even if draw throws.
							_surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
			// E.g. a tick that took 12 ms sleeps 38 ms; one that took 60 ms does not sleep at all.
			long wait = TICK_MS - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
		Log.w(getClass().getName(), "C23Thread exit " + getId());
	}

	public void requestExitAndWait() {
		// The loop ends after the current pass, and join waits for it; called on this thread
		// itself, join would never return.
		_run = false;
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	public synchronized void surfaceCreated() {
		_surfaceReady = true;
	}

	public synchronized void surfaceDestroyed() {
		_surfaceReady = false;
	}

	public synchronized void setSurfaceSize(int width, int height) {
		_width = width;
		_height = height;
	}

	/**
	 * Each of these three changes one flag and passes the other one on unchanged.
	 */
	public void onPause() {
		hold(true, _hasFocus);
	}

	public void onResume() {
		hold(false, _hasFocus);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		hold(_paused, hasFocus);
	}

	/**
	 * The clock counts up to now, then stops or starts with the game.
	 */
	private synchronized void hold(boolean paused, boolean hasFocus) {
		// The clock counts first, under the old flags, so a pause interval is never added: after a
		// 10 s pause, clockTick sees the game paused and only moves _lastTime up to now.
		clockTick();
		_paused = paused;
		_hasFocus = hasFocus;
	}

	private boolean isRunning() {
		return !_paused && _hasFocus && _Mode != GameMode.Won && _Mode != GameMode.Exiting;
	}

	public void feedInput(InputObject input) {
		// Not synchronized: the concurrent queue lets the UI thread add while a tick runs.
		_inputQueue.add(input);
	}

	public void setSoundOn(boolean isOn) {
		_soundOn = isOn;
	}

	public void setVibrateOn(boolean isOn) {
		_vibrateOn = isOn;
	}

	public void setShowTips(boolean isOn) {
		_showTips = isOn;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// A game
	//
	public synchronized void initGame() {
		// Rebuilds the shared static world before the hero is placed in it; moveSpy below reads
		// Door state reset here.
		Map.init();
		Door.init();
		Tank.initTanks();
		Bomb.init();
		_gameId = UUID.randomUUID();
		// (40 << 5) + 16 = 1296, the centre of cell 40.
		_heroX = (START_X << 5) + 16;
		_heroZ = (START_Z << 5) + 16;
		_heroY = 0;
		_angle = 0;
		_walkDir = 0;
		_jumpTicks = 0;
		_door = null;
		_endEffect = null;
		_score = 0;
		_noLnks = 0;
		_numBombs = 3;
		_energy = 100;
		_gameMillis = 0;
		// _lastTime is set to now before clockTick, so no earlier time counts and the clock starts
		// at 22:00:00.
		_lastTime = SystemClock.uptimeMillis();
		clockTick();
		_quadNo = Map.whichQuad(_heroX, _heroZ)._quadNo;
		QuadrantTimer.init(_quadNo);
		moveSpy();
		_Mode = GameMode.Move;
		showDPad(true);
		sound(SoundManager.SND_dropped);
		sendScore();
		Log.w(getClass().getName(), "initGame " + _gameId);
	}

	public synchronized void addScore(int points) {
		_score += points;
		sendScore();
	}

	public synchronized void loseScore(int points) {
		_score -= points;
		sendScore();
	}

	public int getScore() {
		return _score;
	}

	private void sendScore() {
		// what 0, arg1 the link count, arg2 the score.
		_handler.sendMessage(_handler.obtainMessage(0, _noLnks, _score));
	}

	/**
	 * The clock starts at 22:00:00 and runs with the game's own running time.
	 */
	public synchronized void clockTick() {
		long now = SystemClock.uptimeMillis();
		if (isRunning()) {
			// Elapsed time is added only while running; otherwise it is skipped.
			_gameMillis += now - _lastTime;
		}
		_lastTime = now;
		String clock = getClock();
		_hrTens = clock.charAt(0);
		_hrOnes = clock.charAt(1);
		_minTens = clock.charAt(3);
		_minOnes = clock.charAt(4);
	}

	public String getClock() {
		// E.g. 90 minutes in: 79200 + 5400 = 84600 s, shown as 23:30:00; at two hours the sum
		// reaches 86400 and wraps to 00:00:00.
		long secs = (22 * 3600 + _gameMillis / 1000) % (24 * 3600);
		return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
	}

	public synchronized void saveGame(DataOutputStream dos) throws IOException {
		// The order of these writes is the file format; loadGame reads them back in the same
		// order.
		dos.writeLong(_gameId.getMostSignificantBits());
		dos.writeLong(_gameId.getLeastSignificantBits());
		// A load must never wait on a screen that is closed by then.
		GameMode mode = _Mode == GameMode.Computer ? GameMode.Room : _Mode == GameMode.Shuttle ? GameMode.Move : _Mode;
		dos.writeInt(mode.ordinal());
		dos.writeFloat(_heroX);
		dos.writeFloat(_heroZ);
		dos.writeInt(_angle);
		dos.writeFloat(_lastHeroX);
		dos.writeFloat(_lastHeroZ);
		// -1 when the hero is at no door.
		dos.writeInt(doorIndex());
		dos.writeInt(_score);
		dos.writeInt(_noLnks);
		dos.writeInt(_numBombs);
		dos.writeInt(_energy);
		dos.writeLong(_gameMillis);
		dos.writeInt(_spyX);
		dos.writeInt(_spyZ);
		Map.saveGame(dos);
	}

	public synchronized void loadGame(DataInputStream dis) throws IOException {
		UUID gameId = new UUID(dis.readLong(), dis.readLong());
		if (gameId.equals(_gameId)) {
			// This game is running: what changed since the autosave (the console's penalty) stays.
			Log.w(getClass().getName(), "loadGame - live game kept " + _gameId);
		} else {
			// When the ids match, the rest of the stream is left unread and the live state stays
			// as it is.
			_gameId = gameId;
			// The mode is stored by ordinal, so the enum's order is part of the save format.
			_Mode = GameMode.values()[dis.readInt()];
			_heroX = dis.readFloat();
			_heroZ = dis.readFloat();
			_angle = dis.readInt();
			_lastHeroX = dis.readFloat();
			_lastHeroZ = dis.readFloat();
			int door = dis.readInt();
			_door = door < 0 ? null : Door.doors[door];
			_score = dis.readInt();
			_noLnks = dis.readInt();
			_numBombs = dis.readInt();
			_energy = dis.readInt();
			_gameMillis = dis.readLong();
			_spyX = dis.readInt();
			_spyZ = dis.readInt();
			Map.loadGame(dis);
			// Transient motion is reset; _lastTime becomes now so time spent outside the game does
			// not count.
			_heroY = 0;
			_walkDir = 0;
			_jumpTicks = 0;
			_endEffect = null;
			_lastTime = SystemClock.uptimeMillis();
		}
		// Runs for both branches, so the clock digits, quadrant and score display always match the
		// state after a load.
		clockTick();
		_quadNo = Map.whichQuad(_heroX, _heroZ)._quadNo;
		sendScore();
	}

	public synchronized void setGameExiting() {
		_Mode = GameMode.Exiting;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Moving
	//
	static Point getAnyDXDZ(int angle) {
		// Angles 0 to 255 map onto a full turn: 64 gives pi / 2, i.e. east.
		double rad = angle * Math.PI / 128;
		Point pt = new Point();
		// Rounded to 1/256 of a unit, so the steps along an axis come out whole.
		pt._x = Math.round(Math.sin(rad) * STEP * 256) / 256f;
		pt._z = Math.round(Math.cos(rad) * STEP * 256) / 256f;
		return pt;
	}

	private void handleInput(InputObject input) {
		int key;
		if (input._eventType == InputObject.EVENT_TYPE_KEY) {
			// Of the key releases, only centre stops walking; the others are ignored.
			if (input._action == InputObject.ACTION_KEY_UP) {
				if (input._keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					_walkDir = 0;
				}
				return;
			}
			key = input._keyCode;
		} else if (input._action == InputObject.ACTION_TOUCH_FLING) {
			// A fling acts as the D-pad key of its main direction.
			if (Math.abs(input._distSpeedY) > Math.abs(input._distSpeedX)) {
				key = input._distSpeedY < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
			} else {
				key = input._distSpeedX < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
			}
		} else if (input._action == InputObject.ACTION_TOUCH_SINGLETAPUP) {
			key = KeyEvent.KEYCODE_DPAD_CENTER;
		} else {
			return;
		}
		// Up and down set walking that goes on every tick until stopped; left and right turn by
		// 16, a sixteenth of a turn, and & 0xff wraps it: 0 - 16 gives 240.
		if (_Mode == GameMode.Move || _Mode == GameMode.Gun) {
			switch (key) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_K:
				_walkDir = 1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_M:
				_walkDir = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_Q:
				_angle = (_angle - 16) & 0xff;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_W:
				_angle = (_angle + 16) & 0xff;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				_walkDir = 0;
				break;
			}
		} else if (_Mode == GameMode.Room) {
			switch (key) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				useItem();
				break;
			// Leaving puts the hero back where he stood before entering and turns him round by
			// 128, half a turn, facing away from the door.
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_M:
				_heroX = _lastHeroX;
				_heroZ = _lastHeroZ;
				_angle = (_angle + 128) & 0xff;
				_door = null;
				_Mode = GameMode.Move;
				break;
			}
		}
	}

	private void update() {
		clockTick();
		Bomb.tick(getClock());
		if (_Mode == GameMode.Shuttle) {
			Point d = getAnyDXDZ(_shuttle._angle);
			// Eight steps per tick: at angle 0 that is 32 units, one cell.
			_heroX += d._x * 8;
			_heroZ += d._z * 8;
			if (--_rideTicks <= 0) {
				_Mode = GameMode.Move;
				sound(SoundManager.SND_say_arrived);
			}
		} else if (_Mode == GameMode.Move || _Mode == GameMode.Gun) {
			if (_jumpTicks > 0) {
				_jumpTicks--;
				// Height follows half a sine over 20 ticks: 19 gives about 3.75 units, 10 the peak
				// of 24, 0 the ground again.
				_heroY = (float) Math.sin(Math.PI * _jumpTicks / 20) * 24;
			}
			if (_walkDir != 0) {
				walk();
			}
		}
		_quadNo = Map.whichQuad(_heroX, _heroZ)._quadNo;
		_danger = QuadrantTimer.update(_quadNo);
		// A tank is flagged as seen only while the hero is outside and it lies in his view cone;
		// otherwise the flag is cleared.
		boolean outside = _Mode == GameMode.Move || _Mode == GameMode.Gun || _Mode == GameMode.Shuttle;
		for (Tank tank : Tank.tanks) {
			if (outside && depthInView(tank) > 0) {
				tank._flags |= WorldObject.SEENFLAG;
			} else {
				tank._flags &= ~WorldObject.SEENFLAG;
			}
		}
		Tank.moveTanks();
	}

	private void walk() {
		Point d = getAnyDXDZ(_angle);
		// -1 or 1 when walking, doubled to -2 or 2 when running.
		float k = _walkDir * (_runFast ? 2 : 1);
		float x = _heroX + d._x * k;
		float z = _heroZ + d._z * k;
		// Cell index is world units >> 5, e.g. 1300 >> 5 = 40.
		int cx = (int) x >> 5;
		int cz = (int) z >> 5;
		// Only moves that cross into another cell are checked; moves within a cell always go
		// through.
		if (cx != ((int) _heroX >> 5) || cz != ((int) _heroZ >> 5)) {
			if (Map.isCellFree((int) x, (int) z)) {
				sound(SoundManager.SND_footstep);
			} else if (!passInto(cx, cz)) {
				return;
			}
		}
		_heroX = x;
		_heroZ = z;
	}

	/**
	 * Acts on what stands in the cell the hero walks into. Returns true when he passes over it.
	 */
	private boolean passInto(int cx, int cz) {
		boolean pass = true;
		// The scan stops at the first null entry.
		for (int i = 0; i < Map._allQuads.length && Map._allQuads[i] != null; i++) {
			WorldObject obj = Map._allQuads[i];
			if ((obj._x >> 5) != cx || (obj._z >> 5) != cz || (obj._flags & WorldObject.DEADFLAG) != 0) {
				continue;
			}
			// A door or a bus stop acts at once, and the hero does not move into that cell.
			if (obj._type >= Map.D1 && obj._type <= Map.D4) {
				enterRoom(obj);
				return false;
			}
			if (obj._type == Map.BUSSTOP) {
				startRide(Shuttle.find(obj._x, obj._z));
				return false;
			}
			// Any other object blocks, but the scan goes on, so a mine in the same cell still goes
			// off; a hero in the air (_heroY > 0) passes over a mine untouched.
			if (obj._type != Map.MINE) {
				pass = false;
			} else if (_heroY <= 0) {
				obj._flags |= WorldObject.DEADFLAG;
				sndLargeExplosion();
				takeDamage(50, "You stepped on a mine!");
			}
		}
		if (!pass) {
			_walkDir = 0;
		}
		return pass;
	}

	private void startRide(Shuttle shuttle) {
		_walkDir = 0;
		if (shuttle != null) {
			_shuttle = shuttle;
			// The ride lasts the shuttle's step count, starting from the centre of the stop's
			// cell.
			_rideTicks = shuttle._steps;
			_heroX = shuttle._x + 16;
			_heroZ = shuttle._z + 16;
			_Mode = GameMode.Shuttle;
			sound(SoundManager.SND_say_departing);
		}
	}

	public synchronized void jump() {
		// Only on the ground in Move mode; 20 ticks is about one second in the air.
		if (_Mode == GameMode.Move && _heroY <= 0) {
			_jumpTicks = 20;
		}
	}

	public synchronized void toggleRunFast() {
		_runFast = !_runFast;
	}

	public synchronized void debugGotoLastRoom() {
		if (_showDebugInfo) {
			Door last = Door.doors[FINAL_DOOR];
			_heroX = last._x + 16;
			// x is the door's cell centre and z half a cell below it, with angle 0 facing +z
			// towards the door.
			_heroZ = last._z - 16;
			_angle = 0;
			_walkDir = 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Rooms
	//
	private void enterRoom(WorldObject doorObj) {
		// Saved so that leaving the room puts the hero back here.
		_lastHeroX = _heroX;
		_lastHeroZ = _heroZ;
		_door = Door.findDoor(doorObj._x, doorObj._z);
		_walkDir = 0;
		_Mode = GameMode.Room;
		// Marked used before the damage, so the trap goes off only once.
		if (_door._type == Door.DBOOBY && !_door.getItemUsed()) {
			_door.setItemUsed();
			sndLargeExplosion();
			takeDamage(50, "The room was booby-trapped!");
		}
	}

	private void useItem() {
		switch (_door._type) {
		// Bombs add 3 and batteries refill energy to 100, each only once per room.
		case Door.DBOMB:
		case Door.DBATTS:
			if (_door.getItemUsed()) {
				showMessage("Nothing is left here.");
			} else {
				_door.setItemUsed();
				if (_door._type == Door.DBOMB) {
					_numBombs += 3;
					sound(SoundManager.SND_say_explosives);
				} else {
					_energy = 100;
					sound(SoundManager.SND_say_battery);
				}
			}
			break;
		case Door.DSAFE: {
			Intent i = new Intent(DirectoryActivity.class.getName());
			i.putExtra(DirectoryActivity.EXTRA_IS_SAVE, true);
			startActivityForResult(i, 3);
			break;
		}
		case Door.DRADIO:
			// A radio already linked does nothing; otherwise the console gets the 1-based room
			// number and the current link count.
			if (!_door.getItemUsed()) {
				_Mode = GameMode.Computer;
				Intent i = new Intent(ConsoleActivity.class.getName());
				i.putExtra(ConsoleActivity.EXTRA_ROOMNUM, doorIndex() + 1);
				i.putExtra(ConsoleActivity.EXTRA_NUMLINKS, _noLnks);
				startActivityForResult(i, 1);
			}
			break;
		}
	}

	private void startActivityForResult(final Intent intent, final int requestCode) {
		// Posted to the UI thread and returns at once, without waiting for the activity to start.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_activity.startActivityForResult(intent, requestCode);
			}
		});
	}

	/**
	 * Search by identity over Door.doors; -1 when _door is null or not in it.
	 */
	private int doorIndex() {
		for (int i = 0; i < Door.doors.length; i++) {
			if (Door.doors[i] == _door) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void exitComputer() {
		if (_Mode == GameMode.Computer) {
			_Mode = GameMode.Room;
		}
	}

	/**
	 * The current link room is linked. Returns -1 when that was the 16th link, else 0.
	 */
	public synchronized int nextLink() {
		// Marks the room used, flags its map door as linked, counts the link, adds 100 and moves
		// the spy on. E.g. at 15 links this makes 16 and returns -1.
		_door.setItemUsed();
		WorldObject doorObj = Map.findDoor(_door._x, _door._z);
		if (doorObj != null) {
			doorObj._flags |= WorldObject.LINKEDFLAG;
		}
		_noLnks++;
		addScore(100);
		moveSpy();
		return _noLnks == FINAL_DOOR ? -1 : 0;
	}

	/**
	 * The spy marks the next link room not linked yet, or the final room once all are.
	 */
	private void moveSpy() {
		// Defaults to the final room; the first unused link room among doors 0 to 15 replaces it.
		Door spy = Door.doors[FINAL_DOOR];
		for (int i = 0; i < FINAL_DOOR; i++) {
			if (!Door.doors[i].getItemUsed()) {
				spy = Door.doors[i];
				break;
			}
		}
		_spyX = spy._x;
		_spyZ = spy._z;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Danger
	//
	public boolean checkRange(int x, int z, int range) {
		// Inside a room the hero is out of every range.
		if (_Mode == GameMode.Room || _Mode == GameMode.Computer) {
			return false;
		}
		float dx = _heroX - x;
		float dz = _heroZ - z;
		// Squared distances avoid a square root, and range is made a float first, so its square
		// cannot overflow an int. E.g. offsets 3 and 4 with range 5: 25 <= 25, in range.
		return dx * dx + dz * dz <= (float) range * range;
	}

	public void patrolRed() {
		if (_Mode == GameMode.Move) {
			_Mode = GameMode.Gun;
		}
		// Move becomes Gun; other modes stay as they are, though the siren still plays.
		if (_soundOn) {
			SoundManager.playLoopedSound(SoundManager.SND_siren);
		}
	}

	public void patrolWhite() {
		if (_Mode == GameMode.Gun) {
			_Mode = GameMode.Move;
		}
	}

	public void tankDeath() {
		sound(SoundManager.SND_gunshot);
		takeDamage(100, "A tank shot you!");
	}

	public synchronized void takeDamage(int amount, String message) {
		_energy -= amount;
		showMessage(message);
		// E.g. from 100, a mine leaves 50 and a second one 0, which ends the game; a tank's 100
		// ends it at once.
		if (_vibrateOn) {
			((Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
		}
		if (_energy <= 0) {
			_Mode = GameMode.Exiting;
			_walkDir = 0;
			showDPad(false);
		}
	}

	public void sndLargeExplosion() {
		sound(SoundManager.SND_large_explosion);
	}

	/**
	 * The final room counts as the 17th link; the end effect plays, then the game is over.
	 */
	public synchronized void setGameWon() {
		// 16 links plus the final room; draw then plays the end effect.
		_noLnks = FINAL_DOOR + 1;
		_Mode = GameMode.Won;
		sendScore();
	}

	private void showMessage(String message) {
		_message = message;
		// The message stays on screen for 4 seconds.
		_messageUntil = SystemClock.uptimeMillis() + 4000;
	}

	private void sound(int index) {
		if (_soundOn) {
			SoundManager.playSound(index);
		}
	}

	private void showDPad(final boolean visible) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_activity.showDPad(visible);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Drawing
	//
	private void draw(Canvas canvas) {
		if (_Mode == GameMode.Won) {
			// Created lazily at the current surface size; when render returns true, the mode
			// becomes Exiting. No text is drawn over it.
			if (_endEffect == null) {
				_endEffect = new TheEndEffect(_context, _width, _height);
			}
			if (_endEffect.render(canvas)) {
				_Mode = GameMode.Exiting;
			}
			return;
		}
		// The room plan needs a door; without one the world is drawn.
		if (_door != null && (_Mode == GameMode.Room || _Mode == GameMode.Computer)) {
			drawRoom(canvas);
		} else {
			drawWorld(canvas);
		}
		drawText(canvas);
	}

	/**
	 * Depth of an object's cell centre ahead of the hero, or -1 when it is out of view.
	 */
	private float depthInView(WorldObject obj) {
		// The vector runs from the hero to the object's cell centre and is rotated into his frame:
		// depth along his facing, side to his right. E.g. at angle 0, an object 64 units north
		// gives depth 64 and side 0. Requiring |side| <= depth gives a cone 45 degrees either
		// side.
		float dx = obj._x + 16 - _heroX;
		float dz = obj._z + 16 - _heroZ;
		double rad = _angle * Math.PI / 128;
		float depth = (float) (dx * Math.sin(rad) + dz * Math.cos(rad));
		_side = (float) (dx * Math.cos(rad) - dz * Math.sin(rad));
		return depth > 0 && depth <= VIEW_RANGE && Math.abs(_side) <= depth ? depth : -1;
	}

	private void drawWorld(Canvas canvas) {
		// Sky fills the top half and ground the bottom half.
		_paint.setColor(0xFF101040);
		canvas.drawRect(0, 0, _width, _height / 2, _paint);
		_paint.setColor(0xFF203018);
		canvas.drawRect(0, _height / 2, _width, _height, _paint);
		_numSeen = 0;
		// Collects the map's objects, the tanks and the live bombs, then sorts them so nearer
		// rectangles are painted over farther ones.
		for (int i = 0; i < Map._allQuads.length && Map._allQuads[i] != null; i++) {
			see(Map._allQuads[i]);
		}
		for (Tank tank : Tank.tanks) {
			see(tank);
		}
		for (Bomb bomb : Bomb.bombs) {
			if ((bomb._flags & WorldObject.DEADFLAG) == 0) {
				see(bomb);
			}
		}
		// Far to near, keeping the map's order for equal depths (a door after its house).
		for (int i = 1; i < _numSeen; i++) {
			// Insertion sort by falling depth; it swaps only while the left depth is strictly
			// smaller, so equal depths keep their order.
			for (int j = i; j > 0 && _seenDepth[j - 1] < _seenDepth[j]; j--) {
				SeenItem item = _seen[j];
				_seen[j] = _seen[j - 1];
				_seen[j - 1] = item;
				float depth = _seenDepth[j];
				_seenDepth[j] = _seenDepth[j - 1];
				_seenDepth[j - 1] = depth;
			}
		}
		for (int i = 0; i < _numSeen; i++) {
			SeenItem s = _seen[i];
			_paint.setColor((s._item._flags & WorldObject.DEADFLAG) != 0 ? Color.GRAY : kindColour(s._item._type));
			canvas.drawRect(s._xMin, s._yMin, s._xMax, s._yMax, _paint);
		}
	}

	/**
	 * Projects an object in view to a rectangle standing on the ground line.
	 */
	private void see(WorldObject obj) {
		float depth = depthInView(obj);
		// Out of view, or the list is full.
		if (depth <= 0 || _numSeen == _seen.length) {
			return;
		}
		// Pixels per world unit, e.g. width 320 at depth 64 gives 2.5. The eye is 16 units above
		// the ground plus the jump height, so there the ground line is 240 + 16 * 2.5 = 280 on a
		// 480-high screen.
		float scale = _width / 2f / depth;
		float x = _width / 2f + _side * scale;
		float ground = _height / 2f + (16 + _heroY) * scale;
		int type = obj._type;
		// Doors and poles are 5 units either side, everything else 12.
		float half = (type >= Map.D1 && type <= Map.D4 || type == Map.POLE ? 5 : 12) * scale;
		// Dead objects are drawn as 4-unit stubs.
		float height = ((obj._flags & WorldObject.DEADFLAG) != 0 ? 4 : kindHeight(type)) * scale;
		_seen[_numSeen].init(obj, x - half, x + half, ground - height, ground);
		_seenDepth[_numSeen++] = depth;
	}

	private static int kindColour(int type) {
		if (type >= Map.B1 && type <= Map.B13) {
			return 0xFF8B5A2B;
		}
		switch (type) {
		case Map.D1: case Map.D2: case Map.D3: case Map.D4: return 0xFF3A1A08;
		case Map.TREE: return 0xFF20A020;
		case Map.BUSSTOP: return 0xFFFFD700;
		case Map.MINE: return 0xFFFF2020;
		case Map.POLE: return 0xFFE0E0E0;
		case Map.TANK: return 0xFF607030;
		case Map.TANK1: return 0xFFFF6000;
		case Map.BOMB: return 0xFFFF00FF;
		default: return 0xFF909090;
		}
	}

	private static int kindHeight(int type) {
		if (type >= Map.B1 && type <= Map.B13) {
			return 48;
		}
		switch (type) {
		case Map.SPIRE: return 96;
		case Map.D1: case Map.D2: case Map.D3: case Map.D4: return 28;
		case Map.TREE: return 40;
		case Map.POLE: return 56;
		case Map.BUSSTOP: return 24;
		case Map.TANK: case Map.TANK1: return 20;
		case Map.MINE: case Map.BOMB: return 6;
		default: return 16;
		}
	}

	/**
	 * The room's plan: 3 x 3 cells, walls dark, each thing a labelled square.
	 */
	private void drawRoom(Canvas canvas) {
		canvas.drawColor(0xFF302820);
		// Cell size is a quarter of the shorter side, e.g. 80 on 320 x 480; the grid starts half a
		// cell from the left and below four text lines.
		float size = Math.min(_width, _height) / 4f;
		float top0 = _paint.getTextSize() * 4;
		int[] inCell = new int[9];
		WorldObject[] room = Map.whichRoom(_door.getRoomNo());
		for (int i = 0; room[i] != null; i++) {
			WorldObject obj = room[i];
			// Room objects lie in cells 1 to 3 on each axis; higher z is drawn higher. E.g. x 64,
			// z 96 gives column 1, row 0.
			int col = obj._x / 32 - 1;
			int row = 3 - obj._z / 32;
			float left = size / 2 + col * size;
			float top = top0 + row * size;
			String label = roomLabel(obj._type);
			// Types with no label are drawn as wall squares.
			if (label == null) {
				_paint.setColor(0xFF606060);
				canvas.drawRect(left, top, left + size, top + size, _paint);
			} else {
				// Labelled things in one cell stack in thirds of it, in the order they appear.
				int n = inCell[row * 3 + col]++;
				float y = top + 8 + n * size / 3;
				// Radio and safe are blue; other things are brown.
				_paint.setColor(obj._type == Map.TRANSM || obj._type == Map.SAFE ? 0xFF2060FF : 0xFFA07040);
				canvas.drawRect(left + 6, y, left + size - 6, y + size / 3 - 4, _paint);
				_paint.setColor(Color.WHITE);
				canvas.drawText(label, left + 10, y + size / 3 - 10, _paint);
			}
		}
	}

	private static String roomLabel(int type) {
		switch (type) {
		case Map.DESK: return "Desk";
		case Map.TABLE: return "Table";
		case Map.CUPBD: return "Cupboard";
		case Map.TV: return "TV";
		case Map.CHAIR: return "Chair";
		case Map.FILECAB: return "Files";
		case Map.SHELF: return "Shelf";
		case Map.TRANSM: return "Radio";
		case Map.THING: return "Thing";
		case Map.BED: return "Bed";
		case Map.SAFE: return "Safe";
		case Map.D1: case Map.D2: case Map.D3: case Map.D4: return "Door";
		default: return null;
		}
	}

	private void drawText(Canvas canvas) {
		float line = _paint.getTextSize() * 1.25f;
		float y = line;
		String clock = getClock();
		_paint.setColor(Color.WHITE);
		// The score is shown with a trailing 0, so a stored 100 reads 1000.
		canvas.drawText(clock + "  Links " + _noLnks + "/16  Score " + _score + "0", 4, y, _paint);
		canvas.drawText("Energy " + _energy + "  Bombs " + _numBombs + "  Danger " + _danger, 4, y += line, _paint);
		// One line for each countdown Bomb.getTimers returns for this clock.
		for (String countdown : Bomb.getTimers(clock)) {
			canvas.drawText("Bomb " + countdown, 4, y += line, _paint);
		}
		if (SystemClock.uptimeMillis() < _messageUntil) {
			canvas.drawText(_message, 4, y += line, _paint);
		}
		if (_showDebugInfo) {
			canvas.drawText("Cell " + ((int) _heroX >> 5) + "," + ((int) _heroZ >> 5) + " angle " + _angle
					+ " quad " + _quadNo + " " + _Mode, 4, y += line, _paint);
		}
		// The bottom lines are built upward from the foot of the screen.
		y = _height - line;
		if (_door != null && (_Mode == GameMode.Room || _Mode == GameMode.Computer)) {
			canvas.drawText("This room holds " + ROOM_ITEMS[_door._type]
					+ (_door.getItemUsed() ? " (used)" : ""), 4, y -= line, _paint);
			if (_showTips) {
				canvas.drawText("Centre: use it.  Back: leave the room.", 4, y -= line, _paint);
			}
		}
		if (_Mode == GameMode.Gun) {
			_paint.setColor(Color.RED);
			canvas.drawText("WARNING: a tank has you in its sights!", 4, y -= line, _paint);
		}
		if (_Mode == GameMode.Exiting) {
			_paint.setColor(Color.YELLOW);
			canvas.drawText("GAME OVER - press 'Menu'", 4, y -= line, _paint);
		}
	}
}
