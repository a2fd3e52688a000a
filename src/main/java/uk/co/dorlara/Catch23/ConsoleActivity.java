/*
 * Runs the in-game console as three stages shown one row at a time: a contact name, then an access
 * code, then the linked element's name. The single Validate listener picks the stage from which
 * row is visible, checking the link row first. Every table lookup uses _roomNo - 1 from the
 * launching intent. The screen ends through setResultAndFinish, which returns the link count and
 * whether a wrong name was entered. It returns RESULT_OK for a correct element, RESULT_FIRST_USER
 * for the final room and RESULT_CANCELED from Cancel.
 */
package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Random;

public class ConsoleActivity extends Activity
{
	static final String wellDoneStr = "CATCH 23 IS... EXPENDABILITY!";
	static final String zgigstr = "99Z42X";
	/**
	 * Indexed by _roomNo - 1 alongside elementTab; the entry is written to the log when the code
	 * stage is passed and again after a wrong element.
	 */
	static final String[] formulaTab =
		{"78P08M",
		"12M09M",
		"18A05N",
		"55C07M",
		"21S08M",
		"25M09E",
		"80M07Y",
		"88R06M",
		"76O06M",
		"43T10M",
		"17C08E",
		"08O06N",
		"18A05N",
		"74T08N",
		"30Z04C",
		"07N08N"
		};

	/**
	 * The answer expected in the link stage for each room, compared ignoring case after trimming.
	 */
	static final String[] elementTab =
	{"PLATINUM",
		"MAGNESIUM",
		"ARGON",
		"CAESIUM",
		"SCANDIUM",
		"MANGANESE",
		"MERCURY",
		"RADIUM",
		"OSMIUM",
		"TECHNETIUM",
		"CHLORINE",
		"OXYGEN",
		"ARGON",
		"TUNGSTEN",
		"ZINC",
		"NITROGEN"
	};
	/**
	 * Also feeds the name field's autocomplete. It has one entry more than the other tables. Entry
	 * 17 is only checked in the name stage, and room 17 always finishes or returns there, so
	 * formulaTab and elementTab are never indexed with 16.
	 */
	static final String[] nameTab =
		{"PETER THOMAS",
		"MARCEL GUERRE",
		"ANATOLI ROMANOV",
		"CRIS STAVROS",
		"SEAN CONNOLLY",
		"MARIO NOTRIANNI",
		"HOMERO GUEVARA",
		"RUDI APPEL",
		"OLAF STENMARK",
		"TRACEY COURT",
		"COLIN LASSITER",
		"OSWALD OSVALDO",
		"ANN ROBERTS",
		"PROFESSOR WANG",
		"ZACHARIUS NEUMAN",
		"PROFESSOR NING",
		"CATCH 23"
		};
	public static final String EXTRA_ROOMNUM = "uk.co.dorlara.Catch23.RoomNo";
	public static final String EXTRA_NUMLINKS = "uk.co.dorlara.Catch23.Lnks";
	public static final String EXTRA_SET_MAXDANGER = "uk.co.dorlara.Catch23.MaxOutDanger";
	/**
	 * Incremented before a successful finish, so the returned count includes the link just made.
	 */
	int _roomNo;
	int _noLnks;
	private boolean _showTips;
	/**
	 * Set by any wrong name and returned with every result, Cancel included.
	 */
	private boolean _setMaxDanger = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.console);


		_showTips = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(Preferences.PREFS_ISTIPSON, true);
		if(_showTips) {
			Toast.makeText(this, R.string.console_ck23, Toast.LENGTH_LONG).show();
		}

		AutoCompleteTextView txtName = (AutoCompleteTextView)findViewById(R.id.txtName);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autolist_item, nameTab);
		txtName.setAdapter(adapter);
		txtName.requestFocus();

		Bundle extras = getIntent().getExtras();
		// The lookups below need a room number from 1 to 17.
		_roomNo = extras.getInt(EXTRA_ROOMNUM);
		_noLnks = extras.getInt(EXTRA_NUMLINKS);

		Button btnValidate = (Button)findViewById(R.id.btnValidate);
		btnValidate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Resources res = getResources();
				TableRow trName = (TableRow)findViewById(R.id.trName);
				TableRow trCode = (TableRow)findViewById(R.id.trCode);
				TableRow trLink = (TableRow)findViewById(R.id.trLink);
				TextView txtName = (TextView)findViewById(R.id.txtName);
				TextView txtCode = (TextView)findViewById(R.id.txtCode);
				TextView txtLink = (TextView)findViewById(R.id.txtLink);
				TextView txtLog = (TextView)findViewById(R.id.txtLog);
				if(trLink.getVisibility() == View.VISIBLE) {
					String input = txtLink.getText().toString().trim();
					if(input.equalsIgnoreCase(elementTab[_roomNo - 1])) {
						addTextToLog(txtLog, res.getText(R.string.console_validcode).toString());
						_noLnks++;
						setResultAndFinish(RESULT_OK);
					} else {
						String output = "Invalid text value";
						// Echo string built from the input: for "neon" it is a random number below
						// 210 followed by "n04n".
						if(input.length() > 0) {
							output = String.format("%d%c%02d%c", new Random().nextInt(210), input.charAt(0),
									input.length(), input.charAt(input.length()-1));
						}
						addTextToLog(txtLog, res.getText(R.string.console_validcode) + formulaTab[_roomNo - 1] + "\n" + "\n");
						addTextToLog(txtLog, res.getText(R.string.console_errorcode2) + output + "\n" + "\n");
						txtLink.setText("");
					}
					// getLineBounds returns the last line's baseline, so this scrolls that line to
					// the view's bottom edge.
					txtLog.scrollTo(0,txtLog.getLineBounds(txtLog.getLineCount()-1, null)-txtLog.getHeight());
				} else if(trCode.getVisibility() == View.VISIBLE) {
					String input = txtCode.getText().toString().trim();
					// Two spellings are accepted with case ignored; a match swaps the code row for
					// the link row and clears the log before the formula is shown.
					if(input.equalsIgnoreCase("CK23") || input.equalsIgnoreCase("CK-23")) {
						txtCode.setEnabled(false);
						trCode.setVisibility(TableRow.GONE);
						trLink.setVisibility(TableRow.VISIBLE);
						txtLog.setText("");
						txtLink.requestFocus();
						addTextToLog(txtLog, res.getText(R.string.console_validcode) + formulaTab[_roomNo - 1] + "\n" + "\n");
					} else {
						String output = "Invalid text value";
						if(input.length() > 0) {
							output = String.format("%d%c%02d%c", new Random().nextInt(210), input.charAt(0),
									input.length(), input.charAt(input.length()-1));
						}
						addTextToLog(txtLog, output + res.getText(R.string.console_errorcode1).toString());
						txtCode.setText("");
						txtCode.requestFocus();
					}
					txtLog.scrollTo(0,txtLog.getLineBounds(txtLog.getLineCount()-1, null)-txtLog.getHeight());
				} else if(trName.getVisibility() == View.VISIBLE) {
					String contactName = nameTab[_roomNo - 1];
					String userText = txtName.getText().toString().trim();
					if(contactName.equalsIgnoreCase(userText)) {
						// Room 17 ends the game from the name stage once 16 links are counted;
						// with fewer, the stage stays open.
						if (_roomNo == 17) {
							if(_noLnks < 16) {
								addTextToLog(txtLog, res.getText(R.string.console_errortoosoon).toString());
								txtLog.scrollTo(0,txtLog.getLineBounds(txtLog.getLineCount()-1, null)-txtLog.getHeight());
								return;
							}
							Toast.makeText(ConsoleActivity.this, R.string.console_endgstr1, Toast.LENGTH_LONG).show();
							setResultAndFinish(RESULT_FIRST_USER);
							return;
						}
						txtName.setEnabled(false);
						trName.setVisibility(TableRow.GONE);
						trCode.setVisibility(TableRow.VISIBLE);
						txtLog.setText("");
						txtCode.requestFocus();

						Calendar cal = Calendar.getInstance();
						// AM gives morning. In PM, hours 19 to 23 give evening and 12 to 18 give
						// afternoon, so 18:30 is afternoon and 19:00 evening.
						String salute = "Good "+(cal.get(Calendar.AM_PM) == Calendar.AM ? "morning, "
								: (cal.get(Calendar.HOUR_OF_DAY) > 18 ? "evening, " : "afternoon, "));
						addTextToLog(txtLog, salute + contactName + ".\n\n");
						addTextToLog(txtLog, res.getText(R.string.console_validuser).toString());
					} else {
						txtName.setText("");
						addTextToLog(txtLog, userText + " : " + res.getText(R.string.console_erroruser));
						// A wrong name costs 10 points and raises the danger flag, but the name
						// stage stays open for another try.
						loseScore();
						_setMaxDanger = true;
					}

					txtLog.scrollTo(0,txtLog.getLineBounds(txtLog.getLineCount()-1, null)-txtLog.getHeight());
				}
			}
		});

		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.w(getClass().getName(), "Console Act EXIT!");
				setResultAndFinish(RESULT_CANCELED);
			}
		});
	}

	private void setResultAndFinish(int resultCode) {
		Intent i = new Intent();
		i.putExtra(EXTRA_NUMLINKS, _noLnks);
		i.putExtra(EXTRA_SET_MAXDANGER, _setMaxDanger);
		setResult(resultCode, i);
		finish();
	}

	private void addTextToLog(TextView txtLog, String text) {
		// Prepends, so the newest entry comes first in the log text.
		txtLog.setText(text + txtLog.getText());
	}


	/**
	 * Uses the game thread held statically by C23View, so that view must have been built first.
	 */
	private void loseScore() {
			C23Thread thread = C23View.getThread();
			thread.loseScore(10);
			String msg = "Score: "+thread.getScore();
			if(_showTips) {
				msg += "\n\n" + getResources().getString(R.string.console_losescore);
			}
			Toast.makeText(ConsoleActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
}
