/*
 * Robolectric tests that check fixed game data against the built app: door placement and free
 * cells after the map loads, quadrant alert changes after a blast, resource names resolving to the
 * ids in R, and hi-score ranking of a finished game. Each test prepares sounds first and finishes
 * all launched activities afterwards, so activities from one test don't carry into the next.
 */
package uk.co.dorlara.Catch23;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The rules the game rests on: the map file, the resource ids, the hi-score order.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		Host.prepareSounds();
	}

	@After
	public void tearDown() {
		Host.finishAll();
	}

	@Test
	public void theMapFileHas49DoorsEachOnAHouse() {
		// The map is loaded before the door, shuttle and tank tables are checked.
		Map.Load(Host.app().getResources());
		assertEquals(49, Door.doors.length);
		for (Door door : Door.doors) {
			WorldObject doorObj = Map.findDoor(door._x, door._z);
			assertNotNull(doorObj);
			assertTrue(Map.checkDoorOnAHouse(doorObj));
		}
		assertEquals(Door.DRADIO, Door.doors[16]._type);
		assertEquals(Door.DSAFE, Door.doors[Door.SAFE_INDEX]._type);
		assertTrue(Map.isCellFree(Door.doors[16]._x, Door.doors[16]._z - 32));
		// Shifting left by 5 multiplies by 32, putting the start cell on the same scale as the
		// door coordinates used just above.
		assertTrue(Map.isCellFree(C23Thread.START_X << 5, C23Thread.START_Z << 5));
		assertEquals(4, C23Thread.shuttles.length);
		assertTrue(Tank.tanks.length > 0);
	}

	@Test
	public void aBlastLowersEachNeighboursAlertAndRaisesItsOwn() {
		Arrays.fill(QuadrantTimer._qstTab, 1000);
		// Quadrant numbers are one-based, so quadrant 13 is index 12: its own alert rises from 100
		// to 600, each neighbour at indices 7, 8, 10, 11 and 13 falls from 1000 to 900, and every
		// other entry stays at 1000.
		QuadrantTimer._qstTab[12] = 100;
		QuadrantTimer.effectAdjacent(13); // neighbours 8, 9, 11, 12 and 14
		assertArrayEquals(new int[] {1000, 1000, 1000, 1000, 1000, 1000, 1000, 900, 900, 1000, 900, 900, 600, 900, 1000, 1000},
				QuadrantTimer._qstTab);
	}

	@Test
	public void aaptGivesEveryResourceItsIdInRJava() throws Exception {
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				if (field.getType() != int.class || type == R.styleable.class || field.getName().equals("dir_title")) {
					continue;
				}
				int id = Host.app().getResources().getIdentifier(field.getName(), type.getSimpleName(), Host.app().getPackageName());
				// getIdentifier returns 0 for a name it cannot find, so such fields are skipped
				// rather than failed.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
					checked++;
				}
			}
		}
		// Requiring more than 90 matches stops the test passing when almost no names resolve.
		assertTrue(checked > 90);
	}

	@Test
	public void hiScoresRankByLinksThenScoreAndInsertTheNewRowThere() throws Exception {
		ScreensTest.addScore(0, "ANN", 100, 5);
		ScreensTest.addScore(1, "BOB", 500, 3);
		HighScore hs = Host.<HighScore>launch(new Intent(HighScore.class.getName())).get();
		// ANN has 5 links and BOB 3; the new game's 3 links and 600 points tie BOB on links but
		// beat his 500, so it ranks second, under ANN.
		Intent result = new Intent().putExtra(C23Activity.C23_SCORE, 600).putExtra(C23Activity.C23_TRANSCOMPLETE, 3)
				.putExtra(C23Activity.C23_GAMEID_MSB, 9L).putExtra(C23Activity.C23_GAMEID_LSB, 9L);
		shadowOf(hs).clickMenuItem(2); // Start new
		shadowOf(hs).receiveResult(shadowOf(hs).getNextStartedActivity(), Activity.RESULT_OK, result);
		EnterNameDialog dialog = (EnterNameDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rank: 2", ((TextView) dialog.findViewById(R.id.lblRank)).getText().toString());
		((TextView) dialog.findViewById(R.id.txtName)).setText("CAT");
		dialog.findViewById(R.id.btnSave).performClick();
		assertEquals("ANN", ScreensTest.row(hs, 0, R.id.txtName));
		assertEquals("CAT", ScreensTest.row(hs, 1, R.id.txtName));
		assertEquals("BOB", ScreensTest.row(hs, 2, R.id.txtName));
	}
}
