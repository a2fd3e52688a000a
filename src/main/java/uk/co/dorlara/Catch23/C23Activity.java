/*
 * Hosts the game screen: it turns the on-screen direction buttons into D-pad key events for the
 * game view, applies the sound, vibration and tips preferences to the game thread, and routes menu
 * choices either to the thread or to other activities. Game state is kept across the lifecycle:
 * onPause writes the default save file unless the player is quitting or the mode is Exiting.
 * onStart then loads the file named in the launch intent, or the default file, and calls initGame
 * when nothing loads. A console result reaches onStart through a shared preference that
 * onActivityResult writes and onStart reads and removes. Bomb timers are picked with a 24-hour
 * time picker and checked against the thread's clock digits.
 */
package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Serves as the listener for both preference changes and the five D-pad buttons; onCreate
 * registers it for each.
 */
public class C23Activity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener {

    public static enum States {None, StartUp, Stopped, Pause, Ready, Running};

    /**
     * Static so that showDPad can switch the button table; onCreate sets it, so showDPad depends
     * on onCreate having run.
     */
    private static TableLayout _btnLayout;
    /**
     * Each constant's ordinal is used as a menu item id in onCreateOptionsMenu and turned back
     * into a constant in onOptionsItemSelected, so reordering the constants changes both sides
     * together.
     */
    private enum MenuOption {None, StartNew, Load, RunFast, Jump, ViewMap, Bomb,
			Help, Pause, Resume, Quit, Settings, Debug, Trace};
    /**
     * Written first in every save file and compared, ignoring case, on load; a file that starts
     * with any other string is treated as a read error.
     */
    public static final String FILE_VER1 = "Catch23.v1.00";

	/**
	 * Result code the console can return; it is stored by onActivityResult and makes onStart award
	 * the win.
	 */
	static final int RESULT_WONGAME = RESULT_FIRST_USER;
    /**
     * Keys for the extras that endCurrentGame puts in its result: the game UUID split into two
     * longs, the score, the duration from HighScore.durationToTime, and the _noLnks count.
     */
    static final String C23_DURATION = "uk.co.dorlara.catch23.Time";
    static final String C23_GAMEID_LSB = "uk.co.dorlara.catch23.GamId.LSB";
    static final String C23_GAMEID_MSB = "uk.co.dorlara.catch23.GamId.MSB";
    static final String C23_SCORE = "uk.co.dorlara.catch23.Score";
    static final String C23_TRANSCOMPLETE = "uk.co.dorlara.catch23.Complete";

	static final int TIME_DIALOG_ID = 0;
    /**
     * Hour and minute of the bomb time being edited; onCreateDialog, onPrepareDialog and the time
     * listener overwrite them, and carryMinute normalises them in place.
     */
    int _hour;
    int _minute;
    
    static final int NAME_DIALOG_ID = 1;
    /**
     * Slot number taken from the last character of the filename picked in the directory activity.
     */
    int _saveSlot;
    
    /**
     * Static so that getView can hand out the view without an activity reference; each onCreate
     * replaces it.
     */
    private static C23View _view;
    private C23Thread _thread;
    /**
     * Flipped by the Trace option so that method tracing is started and stopped in pairs.
     */
    boolean tracing = false;

    /**
     * Set only by the Quit confirmation, so that onPause does not write the default save once the
     * player has chosen to leave.
     */
    protected boolean _isQuitting = false;
    /**
     * File for the next onStart to load: the intent extra, the default save when empty, or
     * START_NEWGAME to skip loading; cleared after use.
     */
    String _resumeFilename;

    public static C23View getView() {
    	return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(getClass().getName(), "C23Activity Create!" );
        
        // Turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the system volume keys to control the game music //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main);
        
        {
	        // Each button's background alpha drops to 180 of 255, letting the game show through,
	        // and each button reports to onClick.
	        _btnLayout = (TableLayout)findViewById(R.id.btnLayout);
	        Button btn = (Button)findViewById(R.id.btnFwd);
	        btn.getBackground().setAlpha(180);
	        btn.setOnClickListener(this);
	        btn = (Button)findViewById(R.id.btnBack);
	        btn.getBackground().setAlpha(180);
	        btn.setOnClickListener(this);
	        btn = (Button)findViewById(R.id.btnLeft);
	        btn.getBackground().setAlpha(180);
	        btn.setOnClickListener(this);
	        btn = (Button)findViewById(R.id.btnStop);
	        btn.getBackground().setAlpha(180);
	        btn.setOnClickListener(this);
	        btn = (Button)findViewById(R.id.btnRight);
	        btn.getBackground().setAlpha(180);
	        btn.setOnClickListener(this);
	
	        _view = (C23View)findViewById(R.id.catch23);
            // The thread comes from the view class rather than from the view instance, and it has
            // to exist before the assets and preference flags below are applied to it.
            _thread = C23View.getThread();
	        _thread.loadAssets(getResources());
	        _isQuitting = false;
	
	        // When a preference has never been written, sound and tips default to on and vibration
	        // to off; later changes arrive through onSharedPreferenceChanged.
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        Boolean isSoundOn = preferences.getBoolean(Preferences.PREFS_ISSOUNDON, true);
	        _thread.setSoundOn(isSoundOn);
	        boolean showTips = preferences.getBoolean(Preferences.PREFS_ISTIPSON, true);
	        _thread.setShowTips(showTips);
	        _thread.setVibrateOn(preferences.getBoolean(Preferences.PREFS_ISVIBRATEON, false));
	
	        preferences.registerOnSharedPreferenceChangeListener(this);
	
	        _resumeFilename = "";
	        Bundle extras = getIntent().getExtras(); 
	        // Only a launch intent that has extras can name a save to resume; otherwise onStart
	        // falls back to the default file.
	        if (extras != null) {
	            _resumeFilename = extras.getString(DirectoryActivity.EXTRA_FILENAME);
	        }
        }
    }
	///////////////////////////////////////////////////////////////////////////////////
    //  Touch screen handling
    //
    public void onClick(View v) {
        // Each press is sent as an ACTION_DOWN key event, so touch and a physical D-pad share the
        // view's key handling; the Stop button sends DPAD_CENTER.
        switch (v.getId()) {
        case R.id.btnFwd:
            _view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            break;
        case R.id.btnBack:
            _view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            break;
        case R.id.btnLeft:
            _view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            break;
        case R.id.btnRight:
            _view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            break;
        case R.id.btnStop:
            _view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            break;
        }
    }
    
    @Override
    protected void onStart() {
	    super.onStart();
	    Log.w(getClass().getName(), "onStart - file=" + _resumeFilename);

	    // Skipped entirely once the mode is Exiting, so an ended game is neither reloaded nor
	    // re-initialised.
	    if (_thread._Mode != C23Thread.GameMode.Exiting) {
    		boolean isLoadDone = false;
	    	if (_resumeFilename.length() == 0) {
	    		_resumeFilename = DirectoryActivity.DEFAULT_FILENAME;
	    	}
	    	// START_NEWGAME asks for a fresh game without reading any file; any other name is
	    	// tried, and a failed load also falls back to initGame.
	    	if (!_resumeFilename.equals(DirectoryActivity.START_NEWGAME)) {
				isLoadDone = loadGame(_resumeFilename);
			}
			if (!isLoadDone) {
		        _thread.initGame();
			}
				// Cleared so that later restarts of this activity, such as returning from the map
				// or help screen, reload the default file that onPause wrote.
				_resumeFilename = "";

	        // check for return coming back from the console
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // the stored result is removed once it has been read
	        int consoleResult = preferences.getInt(Preferences.PREFS_NEWCONSOLERESULT, RESULT_CANCELED);

	        if (preferences.contains(Preferences.PREFS_NEWCONSOLERESULT)) {
	            SharedPreferences.Editor ed = preferences.edit();
	            ed.remove(Preferences.PREFS_NEWCONSOLERESULT);
	            ed.commit();
	        }
	        // nextLink's result picks the message: -1 shows the final-console text, while 0 and 1
	        // show the same text formatted with the _noLnks count.
	        if (consoleResult == RESULT_OK) {
	        	int linkedCode = _thread.nextLink();
	            String s = null;
	        	 switch(linkedCode) {
	        	 case -1:
	        		s = getResources().getText(R.string.console_activated_final).toString();
	        		break;
	        	 case 0:
	        		s = String.format(getResources().getText(R.string.console_activated).toString(), _thread._noLnks);
	        		break;
	        	 case 1:
	        		s = String.format(getResources().getText(R.string.console_activated).toString(), _thread._noLnks);
	        		break;
	        	 }
	        	 Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	        }
	        // A won game adds 1000 to the score, then applies 1000 damage with the winning message
	        // before the game is marked as won.
	        if (consoleResult == RESULT_WONGAME) {
	            _thread.addScore(1000);
	        	_thread.takeDamage(1000, "YOU WON!!!!");
	        	_thread.setGameWon(); 
	        }
	     }
    }

    @Override
    protected void onPause() {
        super.onPause();
    	Log.w(getClass().getName(), "onPause - fin=" + isFinishing() + ", quit=" + _isQuitting + "!");

    	// Sounds stop and the thread is paused before the save below, whether or not that save
    	// happens.
    	SoundManager.stopAllSounds();
        _thread.onPause();
        // No save happens when quitting or in Exiting mode, so the deletion of the default file by
        // endCurrentGame stands and the next start finds no file and calls initGame.
        if (!_isQuitting && _thread._Mode != C23Thread.GameMode.Exiting) {
            saveGame(DirectoryActivity.DEFAULT_FILENAME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(getClass().getName(), "onResume." );
        _thread.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(getClass().getName(), "onStop - fin=" + isFinishing() + "." );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(getClass().getName(), "Destroy - fin=" + isFinishing() + "!" );
        // Waits for the game thread to finish; the Quit option also calls this before finish().
        _thread.requestExitAndWait();
    }

    //////////////////////////////////////////////////////////////////////
    // Notification that called activity is done.
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       super.onActivityResult(requestCode, resultCode, intent);
       Log.d(getClass().getName(), "onActivityResult(" + requestCode + "," + resultCode + "," + intent );

       // Request code 1 carries ConsoleActivity's extra; request code 3 is the one the Load option
       // uses to start the directory activity.
       if (requestCode == 1) {
    	  Log.w(getClass().getName(), "onActivityResult, set RoomMode. Thd: " + Thread.currentThread().getId());
    	  // Only OK and won results are stored, under PREFS_NEWCONSOLERESULT, for onStart to act
    	  // on and remove; any other result stores nothing.
    	  if (resultCode == RESULT_OK || resultCode == RESULT_WONGAME) {
	         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	         SharedPreferences.Editor ed = preferences.edit();
	         ed.putInt(Preferences.PREFS_NEWCONSOLERESULT, resultCode);
	         ed.commit();
    	  }
    	  // A wrong name at the console puts the hero's quadrant on full alert.
    	  if (intent != null && intent.getBooleanExtra(ConsoleActivity.EXTRA_SET_MAXDANGER, false)) {
    		  // Math.max only raises the quadrant's entry to 1024 and never lowers a higher value;
    		  // _quadNo is used as 1-based here, so quadrant 1 is index 0.
    		  QuadrantTimer._qstTab[_thread._quadNo - 1] = Math.max(QuadrantTimer._qstTab[_thread._quadNo - 1], 1024);
    	  }
    	  // Called for every result with this request code, cancelled ones included.
    	  _thread.exitComputer();
       }
       else if (requestCode == 3) {
    	   if (resultCode != RESULT_CANCELED) {
    		   boolean isSave = intent.getBooleanExtra(DirectoryActivity.EXTRA_IS_SAVE, false);
    		   String filename = intent.getStringExtra(DirectoryActivity.EXTRA_FILENAME);
    		   // The slot is the filename's last character read as a number, so a name ending in 3
    		   // gives slot 3; a name ending in a non-digit throws NumberFormatException.
    		   _saveSlot = Integer.parseInt(filename.substring(filename.length() - 1));
    		   if (isSave) {
    	            Toast.makeText(getBaseContext(), saveGame(filename) ? "Game saved in slot " + _saveSlot + "."
    	                    : "Game not saved in slot " + _saveSlot + "!", Toast.LENGTH_LONG).show();
    		   }
    		   else {
    	            Toast.makeText(getBaseContext(), "Selection has no file saved in '" + _saveSlot + "' yet!", Toast.LENGTH_LONG).show();
    	            Toast.makeText(getBaseContext(), "Picked: " + filename, Toast.LENGTH_LONG).show();
    		   }
    	   }
       }
    }
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // With every order value at 0, items appear in the order they are added, and each id is
        // its MenuOption ordinal.
        menu.add(0, MenuOption.Bomb.ordinal(), 0, R.string.menu_bomb_short);
        menu.add(0, MenuOption.ViewMap.ordinal(), 0, R.string.menu_map);
        menu.add(0, MenuOption.Help.ordinal(), 0, R.string.menu_help);
        menu.add(0, MenuOption.Jump.ordinal(), 0, R.string.menu_jump);
        menu.add(0, MenuOption.StartNew.ordinal(), 0, R.string.menu_startnew);
        menu.add(0, MenuOption.Settings.ordinal(), 0, R.string.menu_settings);
        menu.add(0, MenuOption.Quit.ordinal(), 0, R.string.menu_quit);
        menu.add(0, MenuOption.Debug.ordinal(), 0, R.string.menu_debuginfo);
        return true;
    }

    // Handle When Optionsmenu is opened.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Jump & bomb are hidden by default.
        MenuItem jumpMenu = menu.findItem(MenuOption.Jump.ordinal()).setVisible(false);
        // Both items start hidden each time the menu is prepared, so leaving Move mode hides them
        // again.
        MenuItem bombMenu = menu.findItem(MenuOption.Bomb.ordinal()).setVisible(false);
        // Modes outside these four return with the items hidden; Gun, Shuttle and Room also leave
        // them hidden, because only Move shows them.
        if (_thread._Mode != C23Thread.GameMode.Move
          && _thread._Mode != C23Thread.GameMode.Gun
          && _thread._Mode != C23Thread.GameMode.Shuttle
          && _thread._Mode != C23Thread.GameMode.Room) {
        	return true;
        }
        // Only allow space jump & bomb during move mode
        if (_thread._Mode == C23Thread.GameMode.Move) {
	        jumpMenu.setVisible(true);
	        bombMenu.setVisible(true);
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Handle Menu selection...
    public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = true;

		// Relies on every item id being a MenuOption ordinal; an id outside the enum would throw
		// ArrayIndexOutOfBoundsException.
		MenuOption option = MenuOption.values()[item.getItemId()];

		switch (option) {
		case StartNew:
			Log.d(getClass().getName(), " Option/StartNew..."  );
			// A game already in Exiting mode ends without asking; otherwise the player must
			// confirm abandoning it.
			if (_thread._Mode == C23Thread.GameMode.Exiting) {
				endCurrentGame();
			}
			else {
				new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.msg_abandon))
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						endCurrentGame();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			}
			break;
		case Load: {
			Log.w(getClass().getName(), " Go to Save Directory...");
			// Activities are started through intent action strings equal to the target class
			// names.
			Intent i = new Intent(DirectoryActivity.class.getName());
			i.putExtra(DirectoryActivity.EXTRA_IS_SAVE, false);
			// The result comes back to onActivityResult under request code 3, carrying the chosen
			// filename and the save flag.
			startActivityForResult(i, 3);

			break;
		}
		case Jump:
			_thread.jump();
			break;
		case RunFast:
			_thread._heroY += 10;
			_thread.toggleRunFast();
			handled = false;
			break;
		case Help: {
			Intent i = new Intent(InstructionsActivity.class.getName());
			startActivity(i);


			break;
		}
		case Settings: {
			Intent i = new Intent(Preferences.class.getName());
			startActivity(i);

			break;
		}
		case Debug:
			// Toggles the thread's debug display flag and also calls debugGotoLastRoom on every
			// selection.
			_thread._showDebugInfo = !_thread._showDebugInfo;
			_thread.debugGotoLastRoom();
			break;
		case Quit: {
			Log.w(getClass().getName(), " Option/Quit..."  );
			new AlertDialog.Builder(C23Activity.this)
			.setMessage("Are you sure that you want to exit Catch23?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Set before finish(), so the onPause that follows skips saving.
					_isQuitting = true;
				    _thread.requestExitAndWait();
					setResult(RESULT_CANCELED);                                          
					finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();

			break;
		}
		case ViewMap: {
			Intent i = new Intent(MapActivity.class.getName());

			// In Room mode the map gets _lastHeroX and _lastHeroZ, otherwise the current position;
			// both are cast to int.
			if (_thread._Mode == C23Thread.GameMode.Room) {
				i.putExtra("uk.co.dorlara.Catch23.HeroX", (int)_thread._lastHeroX);
				i.putExtra("uk.co.dorlara.Catch23.HeroZ", (int)_thread._lastHeroZ);
			}
			else {
				i.putExtra("uk.co.dorlara.Catch23.HeroX", (int)_thread._heroX);
				i.putExtra("uk.co.dorlara.Catch23.HeroZ", (int)_thread._heroZ);
			}
			i.putExtra("uk.co.dorlara.Catch23.LinkX", _thread._spyX);
			i.putExtra("uk.co.dorlara.Catch23.LinkZ", _thread._spyZ);
			startActivity(i);

			break;
		}
		case Bomb: {
			// Checks run in order: the timer limit, then the bomb count, and the picker opens only
			// when both pass; the bomb is used up in the picker's listener, not here.
			if (!Bomb.timerAvailable()) { //check if 3 timers are active
				Toast.makeText(getBaseContext(), "Only 3 active bomb timers allowed.", Toast.LENGTH_SHORT).show();				
			}
			else if (_thread._numBombs <= 0) {
				Toast.makeText(getBaseContext(), "Out of bombs!.", Toast.LENGTH_SHORT).show();
			}
			else {
				// showDialog builds the picker once through onCreateDialog and resets its time
				// through onPrepareDialog on every later call.
				showDialog(TIME_DIALOG_ID);
			}
			break;
		}
		case Trace:
			if (tracing) {
				Debug.stopMethodTracing();
			} else {
				Debug.startMethodTracing();
			}
			tracing = !tracing;
			break;
		default:
			handled = false;
			break;
		} // end switch

		return handled;
	}

    void showScore(int noLnks, int score) {

        // The stored score is shown with a trailing 0, so a score of 12 shows as 120; saveGame's
        // summary line uses the same form.
        Toast.makeText(this, "Score: " + score + "0", Toast.LENGTH_SHORT).show();

        	TextView v = (TextView) findViewById(R.id.txtLinks);
        	if (v != null) {
        		// The links count is padded to two digits: 5 links and a score of 12 give "05
        		// Score: 120".
        		v.setText(String.format("%02d  Score: %d0", noLnks, score));
        	}

    }

    public void endCurrentGame() {
    	// The mode is set first, the hero is then stopped with a DPAD_CENTER key-up, and the
    	// default save is deleted so that a later start finds no file and begins a new game.
    	_thread.setGameExiting();
    	getView().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));	// stop hero.
		deleteFile(DirectoryActivity.DEFAULT_FILENAME); // empty slot
		Intent intent = new Intent();
		UUID gameId = _thread._gameId;
		intent.putExtra(C23_GAMEID_MSB, gameId.getMostSignificantBits());
		intent.putExtra(C23_GAMEID_LSB, gameId.getLeastSignificantBits());
		intent.putExtra(C23_SCORE, _thread._score);
		intent.putExtra(C23_DURATION, HighScore.durationToTime(_thread.getClock()));
		intent.putExtra(C23_TRANSCOMPLETE, _thread._noLnks);
		// RESULT_OK with these extras marks an ended game, unlike Quit, which sets RESULT_CANCELED
		// and no intent.
		setResult(RESULT_OK, intent);
		finish();
    }    

    // Monitor Change in the preferences
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these three keys are handled and other keys are ignored; the fallbacks match
        // onCreate's except for sound, which falls back to off here.
        if (key.equals(Preferences.PREFS_ISSOUNDON)) {
            Boolean isOn = sharedPreferences.getBoolean(Preferences.PREFS_ISSOUNDON, false);
            _thread.setSoundOn(isOn);
        }
        if (key.equals(Preferences.PREFS_ISVIBRATEON)) {
            Boolean isOn = sharedPreferences.getBoolean(Preferences.PREFS_ISVIBRATEON, false);
            _thread.setVibrateOn(isOn);
        }
        if (key.equals(Preferences.PREFS_ISTIPSON)) {
            Boolean isOn = sharedPreferences.getBoolean(Preferences.PREFS_ISTIPSON, true);
            _thread.setShowTips(isOn);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.w(getClass().getName(), "SIS called @ " + System.currentTimeMillis());

        Log.w(getClass().getName(), "SIS finished @ " + System.currentTimeMillis());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.w(getClass().getName(), "RIS called @ " + System.currentTimeMillis());

        Log.w(getClass().getName(), "RIS finished @ " + System.currentTimeMillis());
    }

    private TimePickerDialog.OnTimeSetListener _timeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                _hour = hourOfDay;
                _minute = minuteOfHour;
                String time = String.format("%02d:%02d", _hour, _minute);

                // The clock is advanced first, so the digit fields read below are current.
                _thread.clockTick(); // update clock for accurate calculation

                // The clock digits are characters, so subtracting '0' gives their values;
                // '2','1','3','0' give 21 and 30, making thdTime 1290 minutes.
                int thdHour = (_thread._hrTens - '0') * 10 + (_thread._hrOnes - '0');
                int thdMins = (_thread._minTens - '0') * 10 + (_thread._minOnes - '0');
                int thdTime = thdHour * 60 + thdMins;
                int pckTime = hourOfDay * 60 + minuteOfHour;
                Log.w(getClass().getName(), "SetBOMB - " + time + ", thd: " + thdTime + "Picker: " + pckTime);

                // time chosen is earlier than now (on the same side of 22:00), OR
                // now is before 22:00 and the time chosen is 22:00 or later
                if ((thdHour >= 22 && hourOfDay >= 22 && thdTime > pckTime) 
                        || (thdHour < 22 && hourOfDay < 22 && thdTime > pckTime)
                        || (thdHour < 22 && hourOfDay >= 22))
                {
                    // With the clock at 21:30, picking 21:10 (1270 is less than 1290) or picking
                    // 22:15 (before 22 now, 22 or later chosen) resets the time to 21:31; with the
                    // clock at 23:00, picking 01:00 matches no branch and is kept as given.
                    _hour = thdHour;
                    _minute = thdMins + 1;
                    // A minute of 60 rolls into the next hour, so 21:59 plus one becomes 22:00.
                    carryMinute();
                    time = String.format("%02d:%02d", _hour, _minute);
                    Toast.makeText(getBaseContext(), "Time was in past, setting to " + time + "...", Toast.LENGTH_LONG).show();
                }
                // Set Bomb at chosen time
                Bomb b = new Bomb((int)_thread._heroX, (int)_thread._heroZ, _thread._quadNo, time);
                Bomb.add(b);

                // The count drops only when a time is actually set; cancelling the picker does not
                // call this listener.
                _thread._numBombs--;  // one bomb used
                Toast.makeText(getBaseContext(), "Timer set for " + time + "...", Toast.LENGTH_SHORT).show();
            }
        };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case TIME_DIALOG_ID:
            _hour = (_thread._hrTens - '0') * 10 + (_thread._hrOnes - '0');
            // The picker starts two minutes ahead of the game clock. For example, 10:58 gives
            // minute 60, which the check below turns into 11:00, and 23:58 gives 00:00.
            _minute = (_thread._minTens - '0') * 10 + (_thread._minOnes - '0' + 2);  // Set up with 2 mins from now
            carryMinute();
            dialog = new TimePickerDialog(this, _timeSetListener, _hour, _minute, true);
        break;
        }
        return dialog;
    }    
   
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Recomputes the start time on every showing, since onCreateDialog runs only once for this
        // dialog id.
        _hour = (_thread._hrTens - '0') * 10 + (_thread._hrOnes - '0');
        _minute = (_thread._minTens - '0') * 10 + (_thread._minOnes - '0' + 2);  // Set to 2 mins from now
        carryMinute();
        ((TimePickerDialog)dialog).updateTime(_hour, _minute);
    }

    /**
     * Past minute 59 the hour moves on, and 23 wraps to 0.
     */
    private void carryMinute() {
        // A minute of 59 or less is left alone; 23:61 becomes 00:01.
        if (_minute > 59) {
            _hour = (_hour + 1) % 24;
            _minute = _minute % 60;
        }
    }

    public void showDPad(Boolean visibility) {
        // GONE removes the table from the layout entirely instead of just hiding it.
        _btnLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }
    ///////////////////////////////////////////////////////////////////////////////////
    //  Persist game state
    //  loadGame(filename), saveGame(filename)
    //
    ///////////////////////////////////////////////////////
    //   Load a Game
    //
    boolean loadGame(String filename) {
        Log.w(getClass().getName(), "loadGame begin - fileNum=" + _resumeFilename + " @ " + System.currentTimeMillis());
        boolean error = false;
        DataInputStream dis = null;
        try {
            // Reads from the app's private files, where saveGame writes with MODE_PRIVATE.
            FileInputStream fis = openFileInput(filename);
            dis = new DataInputStream(fis);
            // Verify file type
            String sig = dis.readUTF(); // verify signature
            // A wrong signature takes the same path as a read error: the alert and, for the
            // default file, deletion.
            if (!(sig.equalsIgnoreCase(FILE_VER1))){
                throw new IOException();
            }
            // The second string is the readable summary that saveGame writes; reading it here only
            // skips past it to the thread's own data.
            dis.readUTF();	// informational
            // The thread has to read its fields in the exact order its saveGame wrote them after
            // these two strings.
            _thread.loadGame(dis);
        } catch (FileNotFoundException e) {
            error = true;
            // A missing file is only logged, with no alert, as happens after endCurrentGame
            // deleted the default file.
            Log.e(toString(), "**File not found " + filename);	
        } 
        catch (IOException e) { 
            error = true;
            e.printStackTrace();
            // tell the user the saved game could not be read
            new AlertDialog.Builder(this)
            .setMessage(R.string.msg_loadgame_error)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setCancelable(true)
            .show();
            Log.e(toString(), "**File read error " + filename);
        }
        finally {
            // A failure on close also counts as an error, even after a complete read.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        // Only the default file is deleted after an error; a file with any other name is kept.
        if (error && filename.equals(DirectoryActivity.DEFAULT_FILENAME)) {
            deleteFile(filename);	// delete active game that is corrupt
            Log.e(toString(), "**DELETE 'active' after error " + filename);
        }
        Log.w(getClass().getName(), "loadGame done - fileNum=" + _resumeFilename + " @ " + System.currentTimeMillis());

        // The score toast and link counter refresh even after a failed load, showing whatever the
        // thread holds.
        showScore(_thread._noLnks, _thread._score);

        return !error;
    }

    ///////////////////////////////////////////////////////
    //   Save a game
    //
    boolean saveGame(String filename) {
        Log.w(getClass().getName(), "saveGame begin - fileName=" + filename + " @ " + System.currentTimeMillis());
        boolean saved = false;
        DataOutputStream dos = null;
        try {
            // MODE_PRIVATE overwrites any existing file of that name.
            FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);

            dos = new DataOutputStream(fos);
            // Config File signature
            dos.writeUTF(FILE_VER1);
            // The layout matches loadGame: the signature, a summary such as "Links: 4 Score: 120
            // Time: " plus the clock for a score of 12, then the thread's data.
            dos.writeUTF("Links: " + _thread._noLnks + " Score: " + _thread._score + "0 Time: " + _thread.getClock());
            _thread.saveGame(dos);
            dos.flush();
            // Set only after flush succeeds; the close below can still turn it back to false.
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Failures are logged, and the result tells the caller the save failed.
            e.printStackTrace();
        }
        finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        Log.w(getClass().getName(), "saveGame done - fileName=" + filename + " @ " + System.currentTimeMillis());
        return saved;
    }

}
