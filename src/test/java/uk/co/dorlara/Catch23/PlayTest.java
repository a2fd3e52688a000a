/*
 * Plays through the game's events on the running game held in _game and _thread. Tests walk or
 * stand the hero in given cells, press keys, and let the game thread tick through Host.waitFor and
 * Host.let. They then check the thread's fields, the static world tables (Door.doors, Bomb.bombs,
 * Tank.tanks, Map, QuadrantTimer), and the activities, dialogs and toasts that appear. Console
 * tests launch the requested console activity, type into its rows, and feed its result back in
 * Android's order before restarting the game. Bomb tests move the shadow system clock instead of
 * waiting.
 */
package uk.co.dorlara.Catch23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playing: rooms, the console, bombs, tanks, shuttles, mines and the end of a game.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameCase {
	/**
	 * Right-turn counts for walkFrom, four to a quarter turn, so WEST's twelve is three quarters
	 * round.
	 */
	static final int EAST = 4, SOUTH = 8, WEST = 12;

	/**
	 * Presses the key, then waits up to 5 s for the game to reach the given mode.
	 */
	void key(int keyCode, C23Thread.GameMode expected) throws Exception {
		key(keyCode);
		Host.waitFor(mode(expected));
	}

	@Test
	public void aDoorLeadsIntoARoomWhoseItemIsUsedOnce() throws Exception {
		// Walking east from cell (42, 40) enters a room. `_lastHeroX` keeps the outside cell, 43,
		// that the hero returns to.
		walkFrom(42, 40, EAST);
		assertEquals(C23Thread.GameMode.Room, _thread._Mode);
		assertEquals(43, (int) _thread._lastHeroX >> 5);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The room's item adds bombs up to 6. A second try, after Space, must leave it at 6.
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._numBombs == 6; } });
		key(KeyEvent.KEYCODE_SPACE);
		Host.let(200);
		assertEquals(6, _thread._numBombs);
		float x = _thread._lastHeroX;
		key(KeyEvent.KEYCODE_DPAD_DOWN, C23Thread.GameMode.Move);
		// Leaving the room puts the hero back at the x he came in from.
		assertEquals(x, _thread._heroX, 0.01f);
	}

	@Test
	public void batteriesRestoreEnergyAndABoobyTrapHurtsOnce() throws Exception {
		_thread.takeDamage(60, "hit");
		// After 60 damage, the battery room west of (38, 40) restores energy.
		walkFrom(38, 40, WEST);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Host.let(200);
		key(KeyEvent.KEYCODE_DPAD_DOWN, C23Thread.GameMode.Move);
		walkFrom(42, 44, 0); // turned round on leaving: east
		assertEquals(C23Thread.GameMode.Room, _thread._Mode);
		key(KeyEvent.KEYCODE_DPAD_DOWN, C23Thread.GameMode.Move);
		// The booby-trap room hurts on entry, leaving exactly 50: 49 more damage keeps the room
		// and 1 more ends the game. Its second entry, checked by the same sums, must not hurt
		// again.
		walkFrom(42, 44, 8);
		assertEquals(C23Thread.GameMode.Room, _thread._Mode);
		_thread.takeDamage(49, "hit");
		assertEquals(C23Thread.GameMode.Room, _thread._Mode);
		_thread.takeDamage(1, "hit");
		assertEquals(C23Thread.GameMode.Exiting, _thread._Mode);
	}

	@Test
	public void theSafeSavesTheGameInTheChosenSlot() throws Exception {
		// The safe is south of (40, 38). Using it asks for a save slot, and answering with a file
		// name writes that file.
		walkFrom(40, 38, SOUTH);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Host.waitFor(new Host.Check() { public boolean ok() { return shadowOf(_game.get()).peekNextStartedActivityForResult() != null; } });
		Intent slots = shadowOf(_game.get()).getNextStartedActivity();
		assertEquals(DirectoryActivity.class.getName(), slots.getAction());
		assertTrue(slots.getBooleanExtra("isSave", false));
		shadowOf(_game.get()).receiveResult(slots, Activity.RESULT_OK, new Intent().putExtra("isSave", true).putExtra("filename", "Catch23.2"));
		assertTrue(Host.app().getFileStreamPath("Catch23.2").exists());
	}

	/**
	 * Walks to a console room, uses it, and returns the intent the game asks a result for.
	 */
	Intent openConsole(int cellX, int cellZ, int rightTurns) throws Exception {
		walkFrom(cellX, cellZ, rightTurns);
		key(KeyEvent.KEYCODE_DPAD_CENTER, C23Thread.GameMode.Computer);
		Host.waitFor(new Host.Check() { public boolean ok() { return shadowOf(_game.get()).peekNextStartedActivityForResult() != null; } });
		return shadowOf(_game.get()).getNextStartedActivity();
	}

	static void enter(Activity console, int row, String text) {
		((TextView) console.findViewById(row)).setText(text);
		console.findViewById(R.id.btnValidate).performClick();
	}

	/** Android's order for this app's target: the result, then the restart, then the resume. */
	void comeBack(Intent request, Activity console) {
		// Passes on the console's own result code and intent, so the game sees what the console
		// set.
		shadowOf(_game.get()).receiveResult(request, shadowOf(console).getResultCode(), shadowOf(console).getResultIntent());
		// Restart and resume run after the result, as the comment above requires; idling runs what
		// they post.
		_game.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theConsoleTakesNameCodeAndElementAndMakesTheLink() throws Exception {
		Intent request = openConsole(40, 42, 0);
		assertEquals(1, request.getIntExtra(ConsoleActivity.EXTRA_ROOMNUM, 0));
		_game.pause().stop();
		Activity console = Host.launch(request).get();
		enter(console, R.id.txtName, "ANN ROBERTS");
		// A wrong name costs 10 points. The link later adds 100, taking -10 to 90.
		assertEquals(-10, _thread._score);
		enter(console, R.id.txtName, "Peter Thomas");
		assertEquals(View.VISIBLE, console.findViewById(R.id.trCode).getVisibility());
		// A wrong code keeps the code row showing.
		enter(console, R.id.txtCode, "CK-22");
		assertEquals(View.VISIBLE, console.findViewById(R.id.trCode).getVisibility());
		enter(console, R.id.txtCode, "ck23");
		assertTrue(((TextView) console.findViewById(R.id.txtLog)).getText().toString().contains("78P08M"));
		// A wrong element leaves the console open; the right one finishes it.
		enter(console, R.id.txtLink, "PLUTONIUM");
		assertFalse(console.isFinishing());
		enter(console, R.id.txtLink, "platinum");
		assertTrue(console.isFinishing());
		comeBack(request, console);
		assertEquals(1, _thread._noLnks);
		assertEquals(90, _thread._score);
		assertEquals(C23Thread.GameMode.Room, _thread._Mode);
		assertTrue(Door.doors[0].getItemUsed());
		assertEquals(WorldObject.LINKEDFLAG, Map.findDoor(Door.doors[0]._x, Door.doors[0]._z)._flags & WorldObject.LINKEDFLAG);
		assertEquals(Door.doors[1]._x, _thread._spyX);
		// The link pushes this quadrant's timer entry above 1000.
		assertTrue(QuadrantTimer._qstTab[_thread._quadNo - 1] > 1000);
		assertTrue(ShadowToast.showedToast("Link made: 1 of 16."));
		// Using the console again after the link changes nothing.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Host.let(200);
		assertEquals(C23Thread.GameMode.Room, _thread._Mode);
	}

	@Test
	public void theSixteenthLinkPointsTheSpyAtTheFinalRoom() throws Exception {
		// Marks doors 1 to 15 used and sets 15 links, so the link made here is the sixteenth.
		for (int i = 1; i < 16; i++) {
			Door.doors[i].setItemUsed();
		}
		_thread._noLnks = 15;
		Intent request = openConsole(40, 42, 0);
		_game.pause().stop();
		shadowOf(_game.get()).receiveResult(request, Activity.RESULT_OK, new Intent());
		_game.restart().resume();
		assertEquals(16, _thread._noLnks);
		assertEquals(Door.doors[16]._x, _thread._spyX);
		assertTrue(ShadowToast.showedToast(Host.app().getString(R.string.console_activated_final)));
	}

	@Test
	public void theFinalRoomWantsAll16LinksAndThenWinsTheGame() throws Exception {
		_thread._showDebugInfo = true;
		// debugGotoLastRoom is used with debug info on; the console there reports room 17.
		_thread.debugGotoLastRoom();
		_thread._noLnks = 15;
		Intent request = openConsole((int) _thread._heroX >> 5, (int) _thread._heroZ >> 5, 0);
		assertEquals(17, request.getIntExtra(ConsoleActivity.EXTRA_ROOMNUM, 0));
		_game.pause().stop();
		Activity console = Host.launch(request).get();
		// With the 15 links the console was given, the final name does not finish it. Relaunched
		// with 16, the same name returns RESULT_WONGAME.
		enter(console, R.id.txtName, "CATCH 23");
		assertFalse(console.isFinishing());
		console = Host.launch(request.putExtra(ConsoleActivity.EXTRA_NUMLINKS, 16)).get();
		enter(console, R.id.txtName, "CATCH 23");
		assertEquals(C23Activity.RESULT_WONGAME, shadowOf(console).getResultCode());
		comeBack(request, console);
		assertEquals(17, _thread._noLnks);
		assertEquals(C23Thread.GameMode.Won, _thread._Mode);
		// The win runs on to Exiting, allowed up to 30 s.
		Host.waitFor(mode(C23Thread.GameMode.Exiting), 30);
		assertEquals(C23Thread.GameMode.Exiting, _thread._Mode);
		TheEndEffect end = new TheEndEffect(Host.app(), 320, 480);
		Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		// Renders the ending until it reports it is done, then samples its last frame.
		while (!end.render(new Canvas(frame))) {
		}
		assertEquals(Color.rgb(0, 0, 64), frame.getPixel(160, 100)); // the dark closes in
	}

	TimePickerDialog bombPicker() {
		shadowOf(_game.get()).clickMenuItem(6); // Bomb
		return (TimePickerDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aTimedBombFlattensWhatIsNearScoresAndHurts() throws Exception {
		standAt(37, 40);
		// The picker's default time makes a bomb for "22:02" on the test clock and takes one from
		// the bag, leaving 2.
		bombPicker().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, _thread._numBombs);
		assertEquals("22:02", Bomb.bombs[0]._time);
		Host.waitFor(new Host.Check() { public boolean ok() { return Bomb.bombs[0]._countdown.length() > 0; } });
		assertEquals("00:02:00", Bomb.bombs[0]._countdown);
		// Moving the clock 3 minutes passes the bomb's time, so it goes off on a later tick.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._score > 0; } });
		// The blast scores 2 and flags door 18's cell dead. It also costs 25 energy: 74 more
		// leaves the hero alive and 1 more ends the game.
		assertEquals(2, _thread._score);
		assertEquals(WorldObject.DEADFLAG, Map.findDoor(Door.doors[18]._x, Door.doors[18]._z)._flags & WorldObject.DEADFLAG);
		_thread.takeDamage(74, "hit");
		assertEquals(C23Thread.GameMode.Move, _thread._Mode);
		_thread.takeDamage(1, "hit");
		assertEquals(C23Thread.GameMode.Exiting, _thread._Mode);
	}

	@Test
	public void theBombMenuRefusesAFourthTimerAndAnEmptyBag() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Three live timers are the most allowed. Once they are cleared, an empty bag gives
			// its own toast.
			Bomb.add(new Bomb(0, 0, 1, "23:00"));
		}
		shadowOf(_game.get()).clickMenuItem(6);
		assertEquals("Only 3 active bomb timers allowed.", ShadowToast.getTextOfLatestToast());
		Bomb.init();
		_thread._numBombs = 0;
		shadowOf(_game.get()).clickMenuItem(6);
		assertEquals("Out of bombs!.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blowingUpALinkRoomEndsTheGame() throws Exception {
		// Cell (40, 42) is where the console tests start for room 1. A bomb there destroys a link
		// room, and that ends the game.
		standAt(40, 42);
		Bomb.add(new Bomb((int) _thread._heroX, (int) _thread._heroZ, 11, "22:01"));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		Host.waitFor(mode(C23Thread.GameMode.Exiting));
		assertEquals(C23Thread.GameMode.Exiting, _thread._Mode);
	}

	@Test
	public void aTankDrivingOntoABombSetsItOff() throws Exception {
		// The bomb sits at cell (56, 52) in tank 0's path, with up to 15 s to reach it. Bit 1 set
		// on both the bomb and the tank, with 50 points, shows the blast.
		Bomb.add(new Bomb(56 << 5, 52 << 5, 7, "23:59"));
		Host.waitFor(new Host.Check() { public boolean ok() { return (Bomb.bombs[0]._flags & 1) != 0; } }, 15);
		assertEquals(1, Tank.tanks[0]._flags & 1);
		assertEquals(50, _thread._score);
	}

	@Test
	public void aTankThatSeesTheHeroInRangeTurnsOnHimAndFires() throws Exception {
		// Standing at cell (50, 50) within a tank's sight puts the game in Gun mode, marks the
		// tank as having seen the hero, and the shot ends the game.
		standAt(50, 50);
		Host.waitFor(mode(C23Thread.GameMode.Gun));
		assertEquals(C23Thread.GameMode.Gun, _thread._Mode);
		assertTrue((Tank.tanks[0]._flags & WorldObject.SEENFLAG) != 0);
		Host.waitFor(mode(C23Thread.GameMode.Exiting));
		assertEquals(C23Thread.GameMode.Exiting, _thread._Mode);
	}

	@Test
	public void aBusStopRidesTheHeroToItsShuttlesEnd() throws Exception {
		// The bus stop east of (42, 36) starts Shuttle mode, which ends in Move at the centre of
		// cell (84, 36).
		walkFrom(42, 36, EAST);
		assertEquals(C23Thread.GameMode.Shuttle, _thread._Mode);
		Host.waitFor(mode(C23Thread.GameMode.Move));
		assertEquals((84 << 5) + 16, _thread._heroX, 0.01f);
		assertEquals((36 << 5) + 16, _thread._heroZ, 0.01f);
	}

	@Test
	public void aMineGoesOffUnderfootButNotUnderAJump() throws Exception {
		standAt(36, 43);
		// With a jump under way, the hero passes z cell 45 unhurt: after landing, 99 damage still
		// leaves him in Move. The same walk on foot ends the game.
		_thread.jump();
		key(KeyEvent.KEYCODE_K);
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroZ > 45 << 5; } });
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroY == 0; } });
		_thread.takeDamage(99, "hit");
		assertEquals(C23Thread.GameMode.Move, _thread._Mode);
		standAt(36, 43);
		key(KeyEvent.KEYCODE_K);
		Host.waitFor(mode(C23Thread.GameMode.Exiting));
		assertEquals(C23Thread.GameMode.Exiting, _thread._Mode);
	}

	@Test
	public void deathEndsTheGameAndStartNewRecordsTheHiScore() throws Exception {
		// Starts the game from the high-score screen, so the game's result goes back there.
		HighScore hs = Host.<HighScore>launch(new Intent(HighScore.class.getName())).get();
		shadowOf(hs).clickMenuItem(2); // Start new
		Intent start = shadowOf(hs).getNextStartedActivity();
		_game = Host.launch(start);
		_thread = C23View.getThread();
		_thread.addScore(42);
		// 100 damage ends the game and hides the button bar.
		_thread.takeDamage(100, "hit");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, _game.get().findViewById(R.id.btnLayout).getVisibility());
		shadowOf(_game.get()).clickMenuItem(1); // Start new: no question once the game is over
		assertTrue(_game.get().isFinishing());
		// Delivering the game's result to the high-score screen opens the name dialog. After
		// saving, row 0 reads 420 for the 42 points added here.
		shadowOf(hs).receiveResult(start, shadowOf(_game.get()).getResultCode(), shadowOf(_game.get()).getResultIntent());
		EnterNameDialog name = (EnterNameDialog) ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.txtName)).setText("DOT");
		name.findViewById(R.id.btnSave).performClick();
		assertEquals("DOT", ScreensTest.row(hs, 0, R.id.txtName));
		assertEquals("420", ScreensTest.row(hs, 0, R.id.txtScore));
	}

	@Test
	public void startNewAsksFirstWhileTheGameIsOn() throws Exception {
		// While the game is on, Start New asks first. Yes finishes with RESULT_OK and leaves no
		// autosave file.
		shadowOf(_game.get()).clickMenuItem(1);
		assertFalse(_game.get().isFinishing());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(_game.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(_game.get()).getResultCode());
		assertFalse(Host.app().getFileStreamPath("Catch23.0").exists());
	}

	@Test
	public void aBombSetBeforeMidnightCountsDownAcrossIt() {
		Bomb bomb = new Bomb(0, 0, 1, "00:05");
		// From 23:50:00 to a bomb set for 00:05, the countdown crosses midnight: 15 minutes, so
		// 900 seconds and "00:15:00".
		assertEquals(15 * 60, bomb.setCountdown("23:50:00"));
		assertEquals("00:15:00", bomb._countdown);
		// A bomb 20 minutes ahead on the same day must also get a nonzero countdown.
		assertNotEquals(0, new Bomb(0, 0, 1, "22:30").setCountdown("22:10:00"));
	}
}
