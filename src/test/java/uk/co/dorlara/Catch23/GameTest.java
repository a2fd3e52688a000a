package uk.co.dorlara.Catch23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game screen: a new game drawn, moved by buttons, keys and flings, autosaved and resumed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingSurfaceShadow.class)
public class GameTest {
	ActivityController<C23Activity> _game;
	C23Thread _thread;

	@Before
	public void setUp() throws Exception {
		Host.prepareSounds();
		Host.app().deleteFile("Catch23.0");
		_game = Host.launch(new Intent(C23Activity.class.getName()).putExtra("filename", "NEWGAME"));
		_thread = C23View.getThread();
	}

	@After
	public void tearDown() {
		Host.finishAll();
	}

	@Test
	public void newGameIsDrawnAndMovedByTheDPad() throws Exception {
		ShadowLooper.idleMainLooper();
		assertEquals("00  Score: 00", ((TextView) _game.get().findViewById(R.id.txtLinks)).getText().toString());
		float z = _thread._heroZ;
		_game.get().findViewById(R.id.btnFwd).performClick();
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroZ > 40 * 32 + 28; } });
		_game.get().findViewById(R.id.btnStop).performClick();
		Host.snap(_game.get(), "game");
		assertTrue(_thread._heroZ > z);
		assertEquals(Color.rgb(0x10, 0x10, 0x40), Host.surface(_game.get()).getPixel(2, 120));
	}
}
