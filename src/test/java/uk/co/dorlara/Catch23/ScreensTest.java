/*
 * Robolectric tests that drive the screens around the game and check where each one leads: the
 * splash handing over to the hi-score table, the table's rows and menu, the mission dialog, the
 * instructions, clearing scores from settings, and the load and save slot lists. Screens read
 * hi-score rows from the default shared preferences and save slots from app file storage, so the
 * helpers here write that data before a screen is launched. Started activities are checked by
 * resolving their intents to class names.
 */
package uk.co.dorlara.Catch23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

/**
 * The screens around the game: splash, hi-scores, mission, menus, help, settings, save slots.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The app's default preferences, the same store the tests below read to see what the mission
	 * dialog and settings screen wrote.
	 */
	SharedPreferences _prefs;

	@Before
	public void setUp() {
		Host.prepareSounds();
		_prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	@After
	public void tearDown() {
		Host.finishAll();
	}

	static MotionEvent touch() {
		// A single ACTION_DOWN at (10, 10) stamped now, enough to fire the screens' touch
		// handlers.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
	}

	static String started(Intent intent) {
		// Intents under test may carry only an action, so the package manager resolves them to the
		// class name of the activity that would open.
		return Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	@Test
	public void splashOpensTheHiScoresOnATouch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
		ActivityController<Activity> turned = Host.launch(main);
		turned.recreate(); // the screen turned: the first splash is gone
		Activity splash = turned.get();
		assertTrue(splash instanceof SplashScreen);
		splash.onTouchEvent(touch());
		int opened = 0;
		// 80 polls of 50 ms give 4 s, past the 3 s delay; counting every start over that span
		// checks that the touch and both splashes together open the hi-scores only once.
		for (int i = 0; i < 80; i++) {
			Thread.sleep(50); // real time: both splashes' 3 s are over
			Intent next = shadowOf(Host.app()).getNextStartedActivity();
			if (next != null) {
				assertEquals(HighScore.class.getName(), started(next));
				opened++;
			}
		}
		assertEquals(1, opened);
		assertTrue(splash.isFinishing());
	}

	/**
	 * Time 3723000 ms is 1 h 2 min 3 s, shown as 01:02:03; IsComplete holds the link count; the
	 * game id halves are slot+1, so each row has its own id. commit writes synchronously, so a
	 * screen launched next reads the row.
	 */
	static void addScore(int slot, String name, int score, int links) {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("Name[" + slot + "]", name).putInt("Score[" + slot + "]", score)
				.putInt("IsComplete[" + slot + "]", links).putLong("Time[" + slot + "]", 3723000L)
				.putLong("GameIdMSB[" + slot + "]", slot + 1).putLong("GameIdLSB[" + slot + "]", slot + 1).commit();
	}

	static String row(HighScore hs, int position, int id) {
		ListView list = (ListView) hs.findViewById(R.id.lstHiScore);
		// getView is called with no recycled view, so the row is built fresh from the adapter
		// without the list being laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void hiScoresShowTheRankedTableAndATouchShowsTheMission() throws Exception {
		addScore(0, "ANN", 123, 17);
		addScore(1, "BOB", 50, 3);
		HighScore hs = Host.<HighScore>launch(new Intent(HighScore.class.getName())).get();
		assertEquals("1", row(hs, 0, R.id.txtRank));
		assertEquals("ANN", row(hs, 0, R.id.txtName));
		// The stored 123 is shown as 1230, and 17 links reads YOU WON! while 3 reads 3/17 Links.
		assertEquals("1230", row(hs, 0, R.id.txtScore));
		assertEquals("01:02:03", row(hs, 0, R.id.txtTime));
		assertEquals("YOU WON!", row(hs, 0, R.id.txtComplete));
		assertEquals("3/17 Links.", row(hs, 1, R.id.txtComplete));
		hs.onTouchEvent(touch());
		assertTrue(ShadowDialog.getLatestDialog() instanceof MissionDialog);
	}

	@Test
	public void noScoresTextAndWithTheMissionOffATouchStartsTheGame() throws Exception {
		// With the mission box off, a touch skips the dialog and starts the game on the autosave
		// slot Catch23.0.
		_prefs.edit().putBoolean("chkShowMission", false).commit();
		HighScore hs = Host.<HighScore>launch(new Intent(HighScore.class.getName())).get();
		assertEquals(android.view.View.VISIBLE, hs.findViewById(R.id.txtNoScores).getVisibility());
		hs.onTouchEvent(touch());
		Intent next = shadowOf(hs).getNextStartedActivity();
		assertEquals(C23Activity.class.getName(), started(next));
		assertEquals("Catch23.0", next.getStringExtra("filename"));
	}

	@Test
	public void missionOkSavesTheBoxAndStartsTheAutosave() throws Exception {
		HighScore hs = Host.<HighScore>launch(new Intent(HighScore.class.getName())).get();
		hs.onTouchEvent(touch());
		Dialog mission = ShadowDialog.getLatestDialog();
		((CheckBox) mission.findViewById(R.id.chkShowMission)).setChecked(false);
		mission.findViewById(R.id.btnOK).performClick();
		// Work posted by the click runs only when the main looper idles, so it is drained before
		// the saved box and the started game are checked.
		ShadowLooper.idleMainLooper();
		assertFalse(_prefs.getBoolean("chkShowMission", true));
		Intent next = shadowOf(hs).getNextStartedActivity();
		assertEquals(C23Activity.class.getName(), started(next));
		assertEquals("Catch23.0", next.getStringExtra("filename"));
	}

	@Test
	public void hiScoreMenuStartsNewLoadsHelpsSetsAndQuits() throws Exception {
		// An empty autosave file lets the test see Start new delete it before the game opens with
		// NEWGAME.
		Host.app().openFileOutput("Catch23.0", 0).close();
		HighScore hs = Host.<HighScore>launch(new Intent(HighScore.class.getName())).get();
		shadowOf(hs).clickMenuItem(2); // Start new
		assertFalse(Host.app().getFileStreamPath("Catch23.0").exists());
		assertEquals("NEWGAME", shadowOf(hs).getNextStartedActivity().getStringExtra("filename"));
		shadowOf(hs).clickMenuItem(3); // Load
		Intent load = shadowOf(hs).getNextStartedActivity();
		assertEquals(DirectoryActivity.class.getName(), started(load));
		assertFalse(load.getBooleanExtra("isSave", true));
		// The slot chosen in the load screen comes back as the result and is passed on to the game
		// unchanged.
		shadowOf(hs).receiveResult(load, Activity.RESULT_OK, new Intent().putExtra("filename", "Catch23.4"));
		assertEquals("Catch23.4", shadowOf(hs).getNextStartedActivity().getStringExtra("filename"));
		shadowOf(hs).clickMenuItem(1); // Help
		assertEquals(InstructionsActivity.class.getName(), started(shadowOf(hs).getNextStartedActivity()));
		shadowOf(hs).clickMenuItem(4); // Settings
		assertEquals(Preferences.class.getName(), started(shadowOf(hs).getNextStartedActivity()));
		shadowOf(hs).clickMenuItem(5); // Quit
		assertTrue(hs.isFinishing());
	}

	@Test
	public void helpShowsTheInstructions() throws Exception {
		Activity help = Host.launch(new Intent(InstructionsActivity.class.getName())).get();
		// The content view's first child is a scroll container whose first child holds the
		// instructions text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("HOW TO PLAY"));
	}

	@Test
	public void settingsClearTheHiScoresOnlyAfterYes() throws Exception {
		addScore(0, "ANN", 123, 2);
		Preferences prefs = Host.<Preferences>launch(new Intent(Preferences.class.getName())).get();
		prefs.onPreferenceClick(prefs.findPreference("prfClearHiScoreTable"));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// No must leave the row; only Yes, once the looper runs its handler, removes Name[0].
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("ANN", _prefs.getString("Name[0]", null));
		prefs.onPreferenceClick(prefs.findPreference("prfClearHiScoreTable"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(_prefs.getString("Name[0]", null));
	}

	static void writeSave(String filename, String summary) throws Exception {
		// A save file starts with the version string and then a summary, both in writeUTF form;
		// the slot list shows the summary.
		DataOutputStream dos = new DataOutputStream(Host.app().openFileOutput(filename, 0));
		dos.writeUTF(C23Activity.FILE_VER1);
		dos.writeUTF(summary);
		dos.close();
	}

	static DirectoryActivity slots(boolean isSave) throws Exception {
		return Host.<DirectoryActivity>launch(new Intent(DirectoryActivity.class.getName()).putExtra("isSave", isSave)).get();
	}

	@Test
	public void loadSlotsTakeASavedSlotAndRefuseAnEmptyOne() throws Exception {
		writeSave("Catch23.2", "Links: 3 Score: 40 Time: 22:10:00");
		DirectoryActivity dir = slots(false);
		// Slot files are numbered from 1, so Catch23.2 sits at list position 1 and position 0,
		// Catch23.1, is empty.
		assertEquals("Load game: 1 of 5 slots used", ((TextView) dir.findViewById(R.id.dir_title)).getText().toString());
		ListView list = dir.getListView();
		assertEquals("Links: 3 Score: 40 Time: 22:10:00",
				((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2)).getText().toString());
		shadowOf(list).performItemClick(0);
		// An empty slot only raises a toast and the screen stays open.
		assertEquals(Host.app().getString(R.string.msg_empty_slot), ShadowToast.getTextOfLatestToast());
		assertFalse(dir.isFinishing());
		shadowOf(list).performItemClick(1);
		assertTrue(dir.isFinishing());
		assertEquals("Catch23.2", shadowOf(dir).getResultIntent().getStringExtra("filename"));
	}

	@Test
	public void saveSlotsTakeAnEmptySlotAndAskBeforeOverwriting() throws Exception {
		writeSave("Catch23.1", "Links: 1 Score: 10 Time: 22:01:00");
		DirectoryActivity dir = slots(true);
		// Picking a used slot asks before overwriting; only Yes finishes with that slot's name.
		shadowOf(dir.getListView()).performItemClick(0);
		assertFalse(dir.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dir.isFinishing());
		assertEquals("Catch23.1", shadowOf(dir).getResultIntent().getStringExtra("filename"));
		dir = slots(true);
		// Position 4 is the empty Catch23.5, taken at once with isSave set in the result.
		shadowOf(dir.getListView()).performItemClick(4);
		assertTrue(dir.isFinishing());
		assertEquals("Catch23.5", shadowOf(dir).getResultIntent().getStringExtra("filename"));
		assertTrue(shadowOf(dir).getResultIntent().getBooleanExtra("isSave", false));
	}
}
