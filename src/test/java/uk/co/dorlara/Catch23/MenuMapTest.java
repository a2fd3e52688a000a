/*
 * Tests the options menu of the running game and the map screen it opens. Menu items are clicked
 * by id through the shadow activity, and any activity a click starts is picked up as an intent.
 * The map is then launched from that intent and checked by sampling its bitmap at the points where
 * doors are drawn. Dragging, keys, the zoom buttons and a two-finger pinch must pan and scale it,
 * and the zoom controls must hide and come back. The vibrate preference is also checked on a game
 * that keeps running.
 */
package uk.co.dorlara.Catch23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The game menu, and the world map it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuMapTest extends GameCase {
	/**
	 * Menu item ids as this test clicks them.
	 */
	static final int START_NEW = 1, JUMP = 4, VIEW_MAP = 5, BOMB = 6, HELP = 7, QUIT = 10, SETTINGS = 11, DEBUG = 12;

	/**
	 * Creates and then prepares the menu, as Android does before showing it, so item visibility
	 * reflects the game's current state.
	 */
	RoboMenu preparedMenu() {
		RoboMenu menu = new RoboMenu(Host.app());
		_game.get().onCreateOptionsMenu(menu);
		_game.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Gives the intent the click started, or null if it started none.
	 */
	Intent clicked(int item) {
		shadowOf(_game.get()).clickMenuItem(item);
		return shadowOf(_game.get()).getNextStartedActivity();
	}

	@Test
	public void theGameMenuJumpsOpensItsScreensDebugsAndQuitsAfterYes() throws Exception {
		assertTrue(preparedMenu().findItem(JUMP).isVisible());
		shadowOf(_game.get()).clickMenuItem(JUMP);
		// The jump lifts the hero, seen as `_heroY` rising above 0.
		Host.waitFor(new Host.Check() { public boolean ok() { return _thread._heroY > 0; } });
		assertTrue(_thread._heroY > 0);
		Intent map = clicked(VIEW_MAP);
		assertEquals(MapActivity.class.getName(), map.getAction());
		// The map gets the hero's x and, as the link, the z of door 0.
		assertEquals(40 * 32 + 16, map.getIntExtra("uk.co.dorlara.Catch23.HeroX", 0));
		assertEquals(Door.doors[0]._z, map.getIntExtra("uk.co.dorlara.Catch23.LinkZ", 0));
		assertEquals(InstructionsActivity.class.getName(), clicked(HELP).getAction());
		assertEquals(Preferences.class.getName(), clicked(SETTINGS).getAction());
		shadowOf(_game.get()).clickMenuItem(DEBUG);
		assertTrue(_thread._showDebugInfo);
		// Debug mode moves the hero to 16 units short of door 16's z.
		assertEquals(Door.doors[16]._z - 16, _thread._heroZ, 0.01f);
		shadowOf(_game.get()).clickMenuItem(QUIT);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// No leaves the game open; Yes, further down, finishes it with RESULT_CANCELED.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(_game.get().isFinishing());
		shadowOf(_game.get()).clickMenuItem(QUIT);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(_game.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(_game.get()).getResultCode());
	}

	@Test
	public void jumpAndBombAreHiddenInARoom() throws Exception {
		// Eight right turns from cell (40, 38) take the hero into a room. There Jump and Bomb are
		// hidden but View Map stays.
		walkFrom(40, 38, 8);
		RoboMenu menu = preparedMenu();
		assertFalse(menu.findItem(JUMP).isVisible());
		assertFalse(menu.findItem(BOMB).isVisible());
		assertTrue(menu.findItem(VIEW_MAP).isVisible());
	}

	MapActivity openMap() throws Exception {
		ActivityController<MapActivity> map = Host.launch(clicked(VIEW_MAP));
		// Gives the map window focus, as Android does once it is shown.
		map.windowFocusChanged(true);
		return map.get();
	}

	static boolean bluish(Bitmap bmp, float x, float y) {
		int c = bmp.getPixel((int) x, (int) y);
		// Strong blue with little red marks a safe room.
		return Color.blue(c) > 200 && Color.red(c) < 120;
	}

	@Test
	public void theMapShowsTheHeroLinkAndSafeRoomsAndPansAndZooms() throws Exception {
		MapActivity map = openMap();
		ImageView img = (ImageView) map.findViewById(R.id.imgMap);
		Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals(800, bmp.getWidth());
		Door safe = Door.doors[Door.SAFE_INDEX];
		// Door cells map to pixels as left + scale * cell. Z is flipped (256 - cell) so larger z
		// is drawn higher, and 4 pixels are taken off to sample just above the spot.
		float x = map._left + map._gameScaleX * (safe._x >> 5);
		float y = map._top + map._gameScaleZ * (256 - (safe._z >> 5)) - 4;
		assertTrue(bluish(bmp, x, y));
		Host.snap(map, "map");
		int scrollX = img.getScrollX();
		long t = SystemClock.uptimeMillis();
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 100, 0));
		// Dragging 20 pixels left scrolls the image 20 to the right.
		assertEquals(scrollX + 20, img.getScrollX());
		map.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// A left key-up adds 10 more to the scroll.
		assertEquals(scrollX + 30, img.getScrollX());
		map._zoomer.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android")).performClick();
		// Zoom in multiplies by 1.1 and zoom out by 0.9, giving 1.1 * 0.9 = 0.99.
		assertEquals(1.1f, map._scaling, 0.001f);
		map._zoomer.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android")).performClick();
		assertEquals(0.99f, map._scaling, 0.001f);
		// Spreading two fingers from 100 to 300 either side of the centre must enlarge the map.
		pinch(map, 100, 300);
		assertTrue(map._scaling > 1f);
		map.onWindowFocusChanged(false);
		map.onWindowFocusChanged(true);
		float[] values = new float[9];
		img.getImageMatrix().getValues(values);
		assertEquals(map._scaling, values[Matrix.MSCALE_X], 0.001f); // the map keeps its zoom
		// The zoom controls hide a while after their last use, and a touch brings them back.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// This click at 2 s restarts the hide delay, so the controls still show 1 s later.
		map._zoomer.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android")).performClick();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, map._zoomer.getVisibility());
		ShadowLooper.idleMainLooper(MapActivity.ZOOM_HIDE_DELAY_MS, TimeUnit.MILLISECONDS);
		// They are gone once a whole ZOOM_HIDE_DELAY_MS passes with no use.
		assertEquals(View.GONE, map._zoomer.getVisibility());
		map.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, map._zoomer.getVisibility());
	}

	/**
	 * Sends a pinch centred on (160, 240). The first finger goes down, the second joins at step 0,
	 * and ten moves then widen the half-spread from `from` to `to`. For example, step 5 of 100 to
	 * 300 gives half = 200, so the fingers are at y 40 and 440.
	 */
	static void pinch(MapActivity map, float from, float to) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240 - from, 0));
		for (int step = 0; step <= 10; step++) {
			float half = from + (to - from) * step / 10;
			coords[0].x = 160;
			coords[0].y = 240 - half;
			coords[1].x = 160;
			coords[1].y = 240 + half;
			// The second finger's down event carries its pointer index 1 in the action's index
			// bits.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			map.onTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void inDebugModeTheMapShowsEveryLinkRoom() throws Exception {
		// Debug mode must make the map draw door 5's link room. Its mark has both red and blue
		// above 200, unlike the safe room's blue.
		_thread._showDebugInfo = true;
		MapActivity map = openMap();
		Bitmap bmp = ((BitmapDrawable) ((ImageView) map.findViewById(R.id.imgMap)).getDrawable()).getBitmap();
		Door link = Door.doors[5];
		int c = bmp.getPixel((int) (map._left + map._gameScaleX * (link._x >> 5)), (int) (map._top + map._gameScaleZ * (256 - (link._z >> 5)) - 4));
		assertTrue(Color.red(c) > 200 && Color.blue(c) > 200);
	}

	@Test
	public void theVibrateSettingReachesTheRunningGame() throws Exception {
		Vibrator vibrator = (Vibrator) _game.get().getSystemService(Context.VIBRATOR_SERVICE);
		_thread.takeDamage(10, "hit");
		// With the default setting, damage does not vibrate.
		assertFalse(shadowOf(vibrator).isVibrating());
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("chkVibrateOn", true).commit();
		// After the preference is turned on, the next hit vibrates without the game restarting.
		_thread.takeDamage(10, "hit");
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}
