package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in the host from its launcher activity and follows it, as Android would, until a
 * screen waits for the player. Every screen shown is written to target/screens/.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.prepareSounds();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName());
		for (int n = 1; intent != null; n++) {
			Activity activity = Host.launch(intent).get();
			System.out.println("Screen " + n + ": " + activity.getClass().getSimpleName() + " -> "
					+ Host.snap(activity, n + "-" + activity.getClass().getSimpleName()));
			intent = Host.nextStarted(10);
		}
		System.out.println("Waiting for the player.");
	}
}
