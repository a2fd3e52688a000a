/*
 * Lets the player pick one of five numbered save slots, either to save into or to load from, and
 * hands the chosen file name back to the calling activity as its result. onCreate checks the app's
 * private files directory for each slot file. It builds one two-line list row per slot, showing
 * the file's modification time and the score text from readScoresInfo, and counts the occupied
 * slots for the title. onListItemClick turns the tapped row into a file name and applies the
 * overwrite or empty-slot checks. setResultAndFinish then returns that name together with the
 * save/load mode.
 */
package uk.co.dorlara.Catch23;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DirectoryActivity extends ListActivity {

	public static final int MAX_SAVEFILES = 5;

	static final String BASE_FILENAME = "Catch23.";
	static final String DEFAULT_FILENAME = BASE_FILENAME + "0";
	static final String START_NEWGAME = "NEWGAME";
	public static final String EXTRA_IS_SAVE = "isSave";
	public static final String EXTRA_FILENAME = "filename";

	private boolean _isSave;
	private String _filename;
	/**
	 * One map per slot, in slot order, keyed by "saved" and "score" to match the adapter's
	 * from-array, so row position p always belongs to slot p + 1.
	 */
	private List<HashMap<String, String>> _directoryEntries = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle instanceState) {

		super.onCreate(instanceState);

		Intent startIntent = getIntent();

		// The starting intent must carry extras or getExtras() returns null; a missing
		// EXTRA_IS_SAVE reads as false, which opens the list in load mode.
		_isSave = startIntent.getExtras().getBoolean(EXTRA_IS_SAVE);

		setContentView(R.layout.directory);

		_directoryEntries.clear();

		String dir = getFilesDir().getPath();
		DateFormat form = new SimpleDateFormat("hh:mm:ssa dd-MMM-yyyy");
		// Counts only slots whose file exists; the title shows it against MAX_SAVEFILES, e.g. 2 of
		// 5.
		int c = 0;

		// Slots run from 1 to MAX_SAVEFILES, so the files checked are Catch23.1 through Catch23.5
		// and number 0 is never listed.
		for (int i = 1; i <= MAX_SAVEFILES; i++) {
			HashMap<String, String> group = new HashMap<String, String>();
			File file = new File(dir + "/" + BASE_FILENAME + i);

			if (file.exists()) {
				// date / time of save file
				String mod = form.format(new Date(file.lastModified()));

				group.put("saved", i + ". Saved @ " + mod);

				// show score inside saved file
				group.put("score", readScoresInfo(file.getName()));

				_directoryEntries.add(group);
				c++;
			} else {
				// The "<" in this text is what onListItemClick tests to tell an empty slot from a
				// used one, so occupied-row text must not contain "<".
				group.put("saved", i + ". <not saved yet>");
				group.put("score", "---");
				_directoryEntries.add(group);
			}
		}

		ListAdapter directoryList = new SimpleAdapter(this,
				_directoryEntries, android.R.layout.simple_list_item_2,
				new String[] { "saved", "score" }, new int[] {
						android.R.id.text1, android.R.id.text2 });

		setListAdapter(directoryList);

		Resources res = getResources();
		TextView title = (TextView) findViewById(R.id.dir_title);
		// The chosen title string is used as a format taking two arguments: the occupied count
		// first, then the slot total.
		title.setText(String.format((_isSave ? res
				.getText(R.string.dir_savegame_title).toString() : res
				.getText(R.string.dir_loadgame_title).toString()), c,
				MAX_SAVEFILES));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		HashMap<String, String> listText = _directoryEntries.get(position);

		// Position is zero-based, so the third row (position 2) selects Catch23.3; the name is
		// kept in a field because the dialog's Yes handler reads it later.
		_filename = BASE_FILENAME + (position + 1);

		// Saving over an occupied slot asks first: Yes returns the slot, while No only closes the
		// dialog and leaves the list open.
		if (_isSave && listText.get("saved").indexOf("<") < 0) {

			// Do you want to overwrite prompt
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_overwrite_game).setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									setResultAndFinish(_filename);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (!_isSave) {
			// Loading needs an existing file; tapping an empty slot shows a toast and the activity
			// stays open.
			if (listText.get("saved").indexOf("<") < 0)
				setResultAndFinish(_filename);
			else
				Toast.makeText(getApplicationContext(), R.string.msg_empty_slot,
						Toast.LENGTH_SHORT).show();
		} else {
			// Saving into an empty slot needs no confirmation.
			setResultAndFinish(_filename);
		}

		return;
	}

	private void setResultAndFinish(String filename) {
		Intent intent = new Intent();
		// Both the mode and the slot name go back, so one result handler can serve both save and
		// load.
		intent.putExtra(EXTRA_IS_SAVE, _isSave);
		intent.putExtra(EXTRA_FILENAME, filename);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns the second string stored in a save file. Returns "Score info not found." if the file
	 * is missing or unreadable, or if its first string is not C23Activity.FILE_VER1 (compared ignoring
	 * case).
	 */
	public String readScoresInfo(String filename) {

		DataInputStream dis = null;
		String task = "Score info not found.";

		try {
			FileInputStream fis = openFileInput(filename);
			dis = new DataInputStream(fis);

			// A header mismatch is turned into an IOException so it ends in the same fallback text
			// as a failed read.
			if (dis.readUTF().equalsIgnoreCase(C23Activity.FILE_VER1))
				task = dis.readUTF();
			else
				throw new IOException();

		} catch (FileNotFoundException ex) {
			Log.e(this.toString(), "**File not found " + filename);
		} catch (IOException ex) {
			Log.e(this.toString(), "**Read info error " + filename);
		} finally {
			// dis stays null when openFileInput throws, so in that case there is nothing to close.
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}
		return task;
	}
}
