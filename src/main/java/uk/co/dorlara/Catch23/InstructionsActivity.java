package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help screen, opened from the Help menu item of the hi-score and game screens.
 */
public class InstructionsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions);
	}
}
