/*
 * Drives the game screen as a player would and checks the game thread's state between ticks: the
 * first frame, moving by buttons, keys and flings, a blocked cell, the autosave that pausing
 * writes, a slot save restored into a fresh launch, and a save stream that loads and saves back to
 * the same bytes. Positions are in world units with 32 to a cell, so `x >> 5` is the cell and
 * `cell * 32 + 16` its centre.
 */
package uk.co.dorlara.Catch23;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game screen: a new game drawn, moved by buttons, keys and flings, autosaved and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends GameCase {
	@Test
	public void newGameIsDrawnAndMovedByTheDPad() throws Exception {
		// Runs the UI work the game posted to the main looper, so the links and score text shows
		// the new game's values.
		ShadowLooper.idleMainLooper();
		assertEquals("00  Score: 00", ((TextView) _game.get().findViewById(R.id.txtLinks)).getText().toString());
		float z = _thread._heroZ;
		_game.get().findViewById(R.id.btnFwd).performClick();
		// The forward button keeps the hero going until Stop. The target 40 * 32 + 28 = 1308 is 12
		// units past the centre of cell 40 at 1296.
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroZ > 40 * 32 + 28; } });
		_game.get().findViewById(R.id.btnStop).performClick();
		Host.snap(_game.get(), "game");
		assertTrue(_thread._heroZ > z);
		// Reads the game's own surface bitmap rather than the snapshot.
		assertEquals(Color.rgb(0x10, 0x10, 0x40), Host.surface(_game.get()).getPixel(2, 120));
	}

	@Test
	public void keysAndFlingsTurnAndMoveTheHero() throws Exception {
		for (int i = 0; i < 4; i++) {
			key(KeyEvent.KEYCODE_W);
		}
		swipe(10, -200);
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroX > 41 * 32; } });
		// After the four W presses and the upward fling, only x changes: x passes 41 * 32 = 1312
		// while z stays on cell 40's centre.
		assertEquals(40 * 32 + 16, _thread._heroZ, 0.01f);
		// A zero fling stops the hero; x read 200 ms apart must not change.
		swipe(0, 0);
		Host.let(200);
		float x = _thread._heroX;
		Host.let(200);
		assertEquals(x, _thread._heroX, 0.01f);
		swipe(-200, 10);
		swipe(-200, 10);
		key(KeyEvent.KEYCODE_Q);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_M);
		// These inputs start a move along z that ends below 40 * 32 + 4 = 1284; the check after
		// Space shows x never moved.
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroZ < 40 * 32 + 4; } });
		key(KeyEvent.KEYCODE_SPACE);
		assertEquals(x, _thread._heroX, 0.01f);
	}

	@Test
	public void anOccupiedCellStopsTheHero() throws Exception {
		// Eight right turns and K send the hero along z. He gets only one cell, to z cell 37, and
		// stays there after 1.5 s, still centred on x cell 36 and still in Move mode.
		standAt(36, 38);
		for (int i = 0; i < 8; i++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		key(KeyEvent.KEYCODE_K);
		Host.let(1500);
		assertEquals(37, (int) _thread._heroZ >> 5);
		assertEquals(36 * 32 + 16, _thread._heroX, 0.01f);
		assertEquals(C23Thread.GameMode.Move, _thread._Mode);
	}

	@Test
	public void pauseWritesTheAutosaveAndTheNextStartResumesIt() throws Exception {
		standAt(42, 38);
		java.util.UUID id = _thread._gameId;
		// Pausing alone must write the autosave file "Catch23.0".
		_game.pause();
		assertTrue(Host.app().getFileStreamPath("Catch23.0").exists());
		Host.finishAll();
		// A new launch named by the same file must carry the old game id and position.
		_game = Host.launch(new Intent(C23Activity.class.getName()).putExtra("filename", "Catch23.0"));
		_thread = C23View.getThread();
		assertEquals(id, _thread._gameId);
		assertEquals(42 * 32 + 16, _thread._heroX, 0.01f);
	}

	@Test
	public void aSlotSaveLoadsBackTheWholeGame() throws Exception {
		// Sets one value in each table the save holds, so the later load can only pass if it
		// restores every one of them.
		_thread.addScore(7);
		_thread._numBombs = 1;
		Map._allQuads[3]._flags = 1;
		Door.doors[20].setItemUsed();
		Tank.tanks[1]._x = 1234;
		Bomb.add(new Bomb(100, 200, 11, "22:30"));
		QuadrantTimer._qstTab[2] = 999;
		_game.get().saveGame("Catch23.3");
		Host.finishAll();
		_game = Host.launch(new Intent(C23Activity.class.getName()).putExtra("filename", "NEWGAME"));
		// Changes the quadrant table after a new game, so its loaded value must come from the slot
		// file.
		QuadrantTimer.init(1);
		Host.finishAll();
		_game = Host.launch(new Intent(C23Activity.class.getName()).putExtra("filename", "Catch23.3"));
		_thread = C23View.getThread();
		assertEquals(7, _thread._score);
		assertEquals(1, _thread._numBombs);
		assertEquals(1, Map._allQuads[3]._flags);
		assertTrue(Door.doors[20].getItemUsed());
		// The game runs on meanwhile: tanks move 4 a tick, and the danger falls 1 every other tick.
		assertEquals(1234, Tank.tanks[1]._x, 8);
		assertEquals("22:30", Bomb.bombs[0]._time);
		assertEquals(999, QuadrantTimer._qstTab[2], 2);
	}

	@Test
	public void aSaveReadsBackUnchanged() throws Exception {
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		_thread.saveGame(new DataOutputStream(first));
		// A second thread gets the saved bytes. Saving again must give identical bytes, so each
		// field is read back in the order and width it was written.
		C23Thread other = new C23Thread(null, Host.app(), new Handler(Looper.getMainLooper()));
		other.loadGame(new DataInputStream(new ByteArrayInputStream(first.toByteArray())));
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		other.saveGame(new DataOutputStream(second));
		assertArrayEquals(first.toByteArray(), second.toByteArray());
	}
}
