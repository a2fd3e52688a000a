/*
 * Dialog showing the mission layout with an OK button and a checkbox tied to the
 * PREFS_SHOW_MISSION preference. The constructor reads the stored value, defaulting to true;
 * onCreate puts it on the checkbox, and OK writes the box back only when it differs, then
 * dismisses.
 */
package uk.co.dorlara.Catch23;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public class MissionDialog extends Dialog implements View.OnClickListener {

	Boolean _chk = false;
	CheckBox _chkShowMission;

	public MissionDialog(Context ctxt) {
		super(ctxt);
		// Get preferences from Preferences dialog
		_chk = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(Preferences.PREFS_SHOW_MISSION, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mission);
		
		Button button = (Button)findViewById(R.id.btnOK);
		button.setOnClickListener(this);
		// Set state of check box to last user choice
		_chkShowMission = (CheckBox)findViewById(R.id.chkShowMission);
		_chkShowMission.setChecked(_chk);
	}
	
	// The user has clicked on the OK button
	public void onClick(View v) {
		// Update changes to preferences
		if (_chk != _chkShowMission.isChecked()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(Preferences.PREFS_SHOW_MISSION, _chkShowMission.isChecked());
			// commit writes synchronously, so the new value is stored before the dialog closes.
			edit.commit();
		}
		dismiss();
	}
}
