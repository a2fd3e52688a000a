/*
 * Shows the high-score table for the game and acts as its launcher: it starts the game activity,
 * takes the result it returns, and, if the result earns a place, asks for a name and inserts the
 * entry. Scores live in the default SharedPreferences under indexed keys; onResume loads and
 * displays them and onPause saves them. A finished game goes through onActivityResult to find a
 * slot, then the name dialog, then ready, which writes into the shared _scores list. Touches, menu
 * items and the mission dialog's dismissal each lead to startGame, and _isLaunching blocks repeat
 * launches until the game returns. Background music follows the sound preference.
 */
package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class HighScore extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
		EnterNameDialog.ReadyListener, DialogInterface.OnDismissListener {

	private static final String SCORE_STRING = "Score[";
	private static final String GAMEID_MSB_STRING = "GameIdMSB[";
	private static final String GAMEID_LSB_STRING = "GameIdLSB[";
	private static final String NAME_STRING = "Name[";
	private static final String ISCOMPLETE_STRING = "IsComplete[";
	private static final String TIME_STRING = "Time[";

	/**
	 * One table entry; the copy constructor copies every field except _checked, which starts false
	 * again.
	 */
	public class Score {
		private UUID _gameId;
		private String _name;
		private int _isComplete;
		private long _time;
		private int _score;
		private boolean _checked;

		public Score(UUID gameId, String name, int isComplete, int score, long time) {
			_gameId = gameId;
			_name = name;
			_isComplete = isComplete;
			_time = time;
			_score = score;
			_checked = false;
		}

		public Score(Score entity) {
			this(entity.getGameId(), entity.getName(), entity.getTransmittersComplete(), entity.getScore(), entity.getTime());
		}

		public UUID getGameId() {
			return _gameId;
		}

		public String getName() {
			return _name;
		}

		public int getTransmittersComplete() {
			return _isComplete;
		}

		public int getScore() {
			return _score;
		}

		public long getTime() {
			return _time;
		}

		public boolean getChecked() {
			return _checked;
		}

		public void setChecked(boolean value) {
			_checked = value;
		}

	}

	private enum MenuOption {
		None, Help, StartNew, Load, Settings, Quit
	};

	public final static byte MAXNUM_SCORES = 10;

	/**
	 * Kept in rank order, best first, and trimmed to MAXNUM_SCORES by ready.
	 */
	private ArrayList<Score> _scores = new ArrayList<Score>(MAXNUM_SCORES);
	private MediaPlayer _mpMusic = null;
	private UUID _gameId = null;
	private int _score = 0;
	/**
	 * Slot where a new result goes, 0-based; -1 until a game result has been checked, and
	 * showScores highlights it.
	 */
	private int _scoreIndex = -1;
	/**
	 * Index of an existing entry from the same game that the new result will replace, or -1 when
	 * there is none.
	 */
	private int _scoreToRemove = -1;
	private int _transComplete = 0;
	private long _duration = -1;
	private EnterNameDialog _enterNameDialog;
	private MissionDialog _missionDialog;
	/**
	 * Set when the game activity is started and cleared when its result comes back, so taps in
	 * between do not launch it again.
	 */
	private boolean _isLaunching = false;

	public final static byte GO_CATCH23 = 23;

	public final static int DIALOG_ENTERNAME_ID = 1;
	public final static int DIALOG_SHOWMISSION_ID = 2;

	public HighScore() {
		Log.w(getClass().getName(), "Intermediate - ctor @ " + System.currentTimeMillis());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(getClass().getName(), "Intermediate - create @ " + System.currentTimeMillis());
		setContentView(R.layout.high_score);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ENTERNAME_ID:
			_enterNameDialog = new EnterNameDialog(this, this);
			dialog = _enterNameDialog;
			break;

		case DIALOG_SHOWMISSION_ID:
			_missionDialog = new MissionDialog(this);
			_missionDialog.setOnDismissListener(this);
			dialog = _missionDialog;
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ENTERNAME_ID) {
			// The dialog is given a 1-based rank, so slot 0 shows as 1.
			_enterNameDialog.setScoreIndex(_scoreIndex + 1);
			_enterNameDialog.setTransmitters(_transComplete);
			_enterNameDialog.setScore(_score);
			_enterNameDialog.setTime(timeToDuration(_duration));
			_enterNameDialog.formatPrompt();
		}
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopSound();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// Saving here is what makes an entry added through ready persist.
		saveScores();
		Log.w(getClass().getName(), "Intermediate - onPause @ " + System.currentTimeMillis());
	}

	@Override
	public void onResume() {
		super.onResume();
		loadScores();
		showScores();

		Boolean isSoundOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Preferences.PREFS_ISSOUNDON, true);
		if (isSoundOn) {
			startSound();
		}
		Log.w(getClass().getName(), "Intermediate - onResume @ " + System.currentTimeMillis());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == GO_CATCH23) {
			// The game has been finished.
			_isLaunching = false;
			Log.w(getClass().getName(), "HighScore onActivityResult- " + resultCode);
			// A cancelled game closes this screen as well.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getBaseContext(), "Exiting Catch23... What was the 'Catch'?", Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else {
				long msb = intent.getLongExtra(C23Activity.C23_GAMEID_MSB, 0);
				long lsb = intent.getLongExtra(C23Activity.C23_GAMEID_LSB, 0);
				_gameId = new UUID(msb, lsb);
				_score = intent.getIntExtra(C23Activity.C23_SCORE, 0);
				_duration = intent.getLongExtra(C23Activity.C23_DURATION, 0);
				_transComplete = intent.getIntExtra(C23Activity.C23_TRANSCOMPLETE, 0);
				// Reset so that a replacement from an earlier game cannot carry over.
				_scoreToRemove = -1;

				if (_score <= 0) {
					// Weird - No score.
					return;
				}

				// Is this our gameId?
				for (_scoreIndex = 0; _scoreIndex < _scores.size(); ++_scoreIndex) {
					if (_gameId.compareTo(_scores.get(_scoreIndex).getGameId()) == 0) {
						if (!isNewHiScoreForSlot()) {
							// Already exists but not a hiscore.
							return;
						}

						// Remember this position - we'll overwrite when the
						// gamer enters their name.
						_scoreToRemove = _scoreIndex;
						break;
					}
				}

				// Now find index to insert our score.
				for (_scoreIndex = 0; _scoreIndex < MAXNUM_SCORES; ++_scoreIndex) {
					if (_scoreIndex < _scores.size() && !isNewHiScoreForSlot()) {
						continue;
					}
					showDialog(DIALOG_ENTERNAME_ID);
					return;
				}
			}
		}
		// Request 3 is the saved-game directory started from the Load menu item; its result names
		// the file to load.
		if (requestCode == 3) {
			if (resultCode != RESULT_CANCELED) {
				String filename = intent.getStringExtra(DirectoryActivity.EXTRA_FILENAME);
				Toast.makeText(getBaseContext(), "Loading saved game...", Toast.LENGTH_SHORT).show();
				startGame(filename);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the mission dialog is what starts the game after a tap.
		startGame(DirectoryActivity.DEFAULT_FILENAME);
	}

	/**
	 * Called by the name dialog; it replaces the old entry for this game if there is one, inserts
	 * at _scoreIndex, and drops an eleventh entry so the table keeps at most ten.
	 */
	@Override
	public void ready(String name) {
		if (_scoreToRemove > -1) {
			_scores.remove(_scoreToRemove);
		}
		_scores.add(_scoreIndex, new Score(_gameId, name, _transComplete, _score, _duration));
		if (_scores.size() > MAXNUM_SCORES) {
			_scores.remove(MAXNUM_SCORES);
		}
		showScores();
	}

	// Note: The scores array is already sorted for us.
	private boolean isNewHiScoreForSlot() {
		return _scores.get(_scoreIndex).getTransmittersComplete() < _transComplete ? true : _scores.get(_scoreIndex)
				.getTransmittersComplete() > _transComplete ? false : _scores.get(_scoreIndex).getScore() < _score ? true : _scores
				.get(_scoreIndex).getScore() > _score ? false : _scores.get(_scoreIndex).getTime() > _duration;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(Preferences.PREFS_ISSOUNDON)) {
			Boolean isOn = sharedPreferences.getBoolean(Preferences.PREFS_ISSOUNDON, false);
			if (isOn) {
				startSound();
			} else {
				stopSound();
			}
		}
	}

	private void startSound() {
		// The null check stops a second player from being created when sound is turned on while
		// music already plays.
		if (_mpMusic == null) {
			_mpMusic = MediaPlayer.create(getBaseContext(), R.raw.tune1);
			_mpMusic.setLooping(true);
			_mpMusic.start();
		}
	}

	private void stopSound() {
		if (_mpMusic != null) {
			_mpMusic.stop();
			_mpMusic.release();
			// Nulled after release so that startSound builds a new player next time.
			_mpMusic = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		Log.w(getClass().getName(), "Intermediate - onTouchEvent " + _isLaunching + " @ " + Thread.currentThread().getId());
		// Only a press starts anything; when the mission preference is on, the dialog is shown and
		// the game starts on its dismissal instead.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!_isLaunching) {
				Boolean chk = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Preferences.PREFS_SHOW_MISSION, true);
				if (chk) {
					showDialog(DIALOG_SHOWMISSION_ID);
					result = false;
				} else {
					startGame(DirectoryActivity.DEFAULT_FILENAME);
				}
			}
		}
		return result;
	}

	private void startGame(String filename) {
		boolean showTips = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(Preferences.PREFS_ISTIPSON, true);
		if (showTips) {
			Toast.makeText(getBaseContext(), getText(R.string.msg_dropping), Toast.LENGTH_LONG).show();
		}
		Intent intent = new Intent(C23Activity.class.getName());
		intent.putExtra(DirectoryActivity.EXTRA_FILENAME, filename);
		// Set before the activity starts so that any touch arriving meanwhile is ignored.
		_isLaunching = true;
		startActivityForResult(intent, GO_CATCH23);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids are MenuOption ordinals, which onOptionsItemSelected turns back into the enum
		// through values().
		menu.add(Menu.NONE, MenuOption.StartNew.ordinal(), Menu.NONE, R.string.menu_startnew);
		menu.add(Menu.NONE, MenuOption.Load.ordinal(), Menu.NONE, R.string.menu_load);
		menu.add(Menu.NONE, MenuOption.Help.ordinal(), Menu.NONE, R.string.menu_help);
		menu.add(Menu.NONE, MenuOption.Settings.ordinal(), Menu.NONE, R.string.menu_settings);
		menu.add(Menu.NONE, MenuOption.Quit.ordinal(), Menu.NONE, R.string.menu_quit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.findItem(MenuOption.Quit.ordinal());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		MenuOption option = MenuOption.values()[item.getItemId()];
		switch (option) {
		case Help:
			i = new Intent(InstructionsActivity.class.getName());
			startActivity(i);
			return true;
		case StartNew:
			Log.w(this.getClass().getName(), " Option/StartNew...");
			// Deletes the default save so the new game does not start from it.
			deleteFile(DirectoryActivity.DEFAULT_FILENAME);
			startGame(DirectoryActivity.START_NEWGAME);
			return true;
		case Load:
			Log.w(this.getClass().getName(), " Go to Save Directory...");
			i = new Intent(DirectoryActivity.class.getName());
			i.putExtra(DirectoryActivity.EXTRA_IS_SAVE, false);
			// Request code 3 is matched in onActivityResult, which loads the chosen file.
			startActivityForResult(i, 3);
			return true;
		case Settings:
			i = new Intent(Preferences.class.getName());
			startActivity(i);
			return true;
		case Quit:
			Log.w(getClass().getName(), "Intermediate - Quit->finish() ");
			finish();
			return true;
		default:
			return false;
		}
	}

	private void showScores() {
		ListView lv = (ListView) findViewById(R.id.lstHiScore);
		TextView tv = (TextView) findViewById(R.id.txtNoScores);
		// The list is shown only when there are entries; otherwise the no-scores text takes its
		// place.
		if (_scores.size() > 0) {
			lv.setAdapter(new ScoreAdapter(this, R.layout.hi_score_row, _scores));
			lv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			if (_scores.size() >= 0) {
				lv.setItemChecked(0, true);
			}
			// Highlights the slot of the most recent result, which replaces the highlight on the
			// first row.
			if (_scoreIndex >= 0) {
				lv.setItemChecked(_scoreIndex, true);
			}
		} else {
			lv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		}
	}

	private class ScoreAdapter extends ArrayAdapter<HighScore.Score> {

		private ArrayList<HighScore.Score> items;

		public ScoreAdapter(Context context, int textViewResourceId, ArrayList<HighScore.Score> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses the recycled row when there is one and inflates a new one only otherwise.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.hi_score_row, null);
			}
			Score score = items.get(position);
			if (score != null) {
				TextView txtRank = (TextView) view.findViewById(R.id.txtRank);
				if (txtRank != null) {
					// Ranks on screen are 1-based.
					txtRank.setText("" + (position + 1));
				}
				TextView txtName = (TextView) view.findViewById(R.id.txtName);
				if (txtName != null) {
					txtName.setText(score.getName());
				}
				TextView txtHiScore = (TextView) view.findViewById(R.id.txtScore);
				if (txtHiScore != null) {
					// Appends a literal zero, so a stored 42 shows as 420.
					txtHiScore.setText(score.getScore() + "0");
				}
				TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
				if (txtTime != null) {
					txtTime.setText(timeToDuration(score.getTime()));
				}
				TextView txtComplete = (TextView) view.findViewById(R.id.txtComplete);
				if (txtComplete != null) {
					// More than 16 transmitters shows the win text; otherwise it reads like 12/17
					// Links.
					txtComplete.setText(score.getTransmittersComplete() > 16 ? "YOU WON!" : "" + score.getTransmittersComplete()
							+ "/17 Links.");
				}
			}
			return view;
		}
	}

	public static void clearAllScores(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Removes all six keys for indexes 0 to 20, for example Score[3], then commits.
		for (int i = 0; i < 21; ++i) {
			editor.remove(GAMEID_MSB_STRING + i + "]").remove(GAMEID_LSB_STRING + i + "]").remove(NAME_STRING + i + "]")
					.remove(ISCOMPLETE_STRING + i + "]").remove(SCORE_STRING + i + "]").remove(TIME_STRING + i + "]");
		}
		editor.commit();
	}

	// Loading from storage.
	private void loadScores() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Rebuilt from storage on each resume, so changes made in memory and not yet saved are
		// discarded.
		_scores.clear();
		for (int i = 0; i < MAXNUM_SCORES; ++i) {
			long msb = settings.getLong(GAMEID_MSB_STRING + i + "]", 0L);
			long lsb = settings.getLong(GAMEID_LSB_STRING + i + "]", 0L);
			// The game id is kept only when both halves are non-zero; otherwise the entry gets a
			// null id.
			UUID gameId = msb != 0 && lsb != 0 ? new UUID(msb, lsb) : null;
			String name = settings.getString(NAME_STRING + i + "]", null);
			int transComplete = settings.getInt(ISCOMPLETE_STRING + i + "]", 0);
			int scoreValue = settings.getInt(SCORE_STRING + i + "]", 0);
			long timeValue = settings.getLong(TIME_STRING + i + "]", 0L);

			// Slots with no stored name are skipped, so later entries move up in the list.
			if (name != null) {
				if (_scores.size() <= i) {
					_scores.add(new HighScore.Score(gameId, name, transComplete, scoreValue, timeValue));
				} else {
					_scores.set(i, new HighScore.Score(null, name, transComplete, scoreValue, timeValue));
				}
			}
		}
	}

	// Saving to storage.
	private void saveScores() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();

		int l = _scores.size();
		// Writes only indexes below the list size; keys at higher indexes keep whatever they held.
		for (int i = 0; i < l; ++i) {
			String appendName = i + "]";
			if (_scores.get(i).getName() != null) {
				UUID gameId = _scores.get(i).getGameId();
				// A null game id is stored as two zero halves, which loadScores reads back as
				// null.
				editor.putLong(GAMEID_MSB_STRING + appendName, gameId != null ? gameId.getMostSignificantBits() : 0L);
				editor.putLong(GAMEID_LSB_STRING + appendName, gameId != null ? gameId.getLeastSignificantBits() : 0L);
				editor.putString(NAME_STRING + appendName, _scores.get(i).getName());
				editor.putInt(ISCOMPLETE_STRING + appendName, _scores.get(i).getTransmittersComplete());
				editor.putInt(SCORE_STRING + appendName, _scores.get(i).getScore());
				editor.putLong(TIME_STRING + appendName, _scores.get(i).getTime());
			} else {
				editor.putLong(GAMEID_MSB_STRING + appendName, 0L);
				editor.putLong(GAMEID_LSB_STRING + appendName, 0L);
				editor.putString(NAME_STRING + appendName, null);
				editor.putInt(ISCOMPLETE_STRING + appendName, 0);
				editor.putInt(SCORE_STRING + appendName, 0);
				editor.putLong(TIME_STRING + appendName, 0L);
			}
		}
		editor.commit();
	}

	public static String timeToDuration(long time) {
		// Turns milliseconds into hh:mm:ss; for example 3,723,000 ms gives 1 h, 2 min and 3 s, so
		// 01:02:03.
		int h = (int) (time / (3600 * 1000) % 60);
		int m = (int) (time / (60 * 1000) % 60);
		int s = (int) ((time / 1000) % 60);
		return String.format("%02d:%02d:%02d", h, m, s);
	}

	/**
	 * Reads fixed character positions 0, 1, 3, 4, 6 and 7, so it needs the hh:mm:ss form that
	 * timeToDuration produces; for example 01:02:03 gives 3,723,000 ms.
	 */
	public static long durationToTime(String duration) {
		long time = 0;
		time += (duration.charAt(0) - '0') * 10 * 60 * 60 * 1000;
		time += (duration.charAt(1) - '0') * 60 * 60 * 1000;
		time += (duration.charAt(3) - '0') * 10 * 60 * 1000;
		time += (duration.charAt(4) - '0') * 60 * 1000;
		time += (duration.charAt(6) - '0') * 10 * 1000;
		time += (duration.charAt(7) - '0') * 1000;
		if (duration.charAt(0) == '2') {
			time -= 22 * 60 * 60 * 1000;
		}
		return time;
	}
}
