/*
 * Asks the player for a name when a high score is entered, prefilling the name last used and
 * remembering the new one in the default shared preferences. The caller sets rank, transmitters,
 * score and time, then calls formatPrompt once the layout exists. The OK button stores the name,
 * passes it to the ReadyListener and dismisses the dialog.
 */
package uk.co.dorlara.Catch23;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterNameDialog extends Dialog implements android.view.View.OnClickListener {

	public interface ReadyListener {
		public void ready(String name);
	}

	private ReadyListener _readyListener;
	private EditText _txtName;
	private String _name;
	private int _score;
	private int _scoreIndex;
	private int _transm;
	private String _time;

	public EnterNameDialog(Context context, ReadyListener readyListener) {
		super(context);
		_readyListener = readyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_name);
		setTitle("Enter your Name ");

		Context context = getContext();
		String lastName = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(Preferences.PREFS_LASTHISCORENAME, "");

		_txtName = (EditText) findViewById(R.id.txtName);
		_txtName.setText(lastName);

		Button buttonOK = (Button) findViewById(R.id.btnSave);
		buttonOK.setOnClickListener(this);
	}

	public void onClick(View v) {

		// The text is taken as entered, even when empty, and is stored before the listener runs so
		// the next dialog prefills it.
		_name = String.valueOf(_txtName.getText());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Preferences.PREFS_LASTHISCORENAME, _name);
		editor.commit();

		_readyListener.ready(_name);
		dismiss();
	}

	public String getName() {
		return _name;
	}

	public void formatPrompt() {
		// These labels can only be found after onCreate has set the content view, and the setters
		// alone do not refresh the text, so this must run after the dialog is created.
		TextView lblRank = (TextView) findViewById(R.id.lblRank);
		lblRank.setText("Rank: " + _scoreIndex);
		TextView lblMsg = (TextView) findViewById(R.id.lblMessage);
		// A literal "0" is appended after the score, so a stored score of 12 is shown as 120.
		lblMsg.setText("Transmitters activated: " + _transm + "\nScore: " + _score + "0, Time: "
				+ _time);
	}

	public void setScoreIndex(int scoreIndex) {
		_scoreIndex = scoreIndex;
	}

	public void setTransmitters(int transm) {
		_transm = transm;
	}

	public void setScore(int _score) {
		this._score = _score;
	}

	public void setTime(String _time) {
		this._time = _time;
	}
}
