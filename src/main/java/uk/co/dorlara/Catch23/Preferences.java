/*
 * Preference screen built from R.xml.preferences, and the home of the key constants other classes
 * use to read those settings. Only the clear-hi-score entry gets a click listener. That listener
 * asks for confirmation before HighScore.clearAllScores wipes the table, and a toast then confirms
 * the clear.
 */
package uk.co.dorlara.Catch23;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * These keys must match the keys in R.xml.preferences.
 */
public class Preferences extends PreferenceActivity  implements Preference.OnPreferenceClickListener {
	
	public static final String PREFS_ISSOUNDON = "chkSoundOn";
	public static final String PREFS_ISVIBRATEON = "chkVibrateOn";
	public static final String PREFS_ISTIPSON = "chkTipsOn";
	public static final String PREFS_ISDPADRIGHT = "chkDPadRight";
	public static final String PREFS_CLEARHISCORETABLE = "prfClearHiScoreTable";
	public static final String PREFS_LASTHISCORENAME = "prfLastHiScoreName";
	public static final String PREFS_NEWCONSOLERESULT = "consoleResult";
	public static final String PREFS_SHOW_MISSION = "chkShowMission";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);
        // findPreference looks the key up in the loaded XML, so this entry must exist there or the
        // next line fails.
        Preference hiPref = findPreference(PREFS_CLEARHISCORETABLE);
        hiPref.setOnPreferenceClickListener(this);
    }
    
  	public boolean onPreferenceClick(Preference preference) {
  		AlertDialog.Builder d = new AlertDialog.Builder(this);
  		d.setTitle("Confirm clear Hi-Scores");
  		d.setMessage("Are you really sure that you want to clear ALL Hi-Scores ?");
  		// A null listener makes No simply close the dialog without clearing anything.
  		d.setNegativeButton("No", null);
		d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearScores();
			}
  		} );
		d.show();
  		// Returning true marks the click as handled.
  		return true;
  	}

  	// Clear the Hi-Score table
  	private void clearScores() {
  		HighScore.clearAllScores(this.getApplicationContext());
		Toast.makeText(this.getApplicationContext(), "Hi-Scores cleared.", Toast.LENGTH_SHORT).show();
   	}

}
