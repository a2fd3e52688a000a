package uk.co.dorlara.Catch23;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part: starts activities as Android would, gives a game view its surface,
 * moves the clock, and takes pictures of screens.
 */
public class Host {
	static final List<ActivityController<? extends Activity>> _started = new ArrayList<ActivityController<? extends Activity>>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Resolves the intent through the manifest and brings the activity up, surface and all. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(intent)).setup();
		_started.add(controller);
		createSurface(controller.get());
		return controller;
	}

	static void createSurface(Activity activity) {
		View view = activity.findViewById(R.id.catch23);
		if (view != null) {
			DrawingSurfaceShadow shadow = Shadow.extract(view);
			DrawingSurfaceShadow.BitmapHolder holder = shadow.getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, 320, 480);
			}
		}
	}

	/** The next activity the app asked for, waiting up to the given seconds of the host's clock. */
	static Intent nextStarted(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Writes a PNG of the screen, with the game's surface under the views. */
	static File snap(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		View view = activity.findViewById(R.id.catch23);
		if (view != null) {
			// The surface shows through the window; the views after it in its parent lie on top.
			ViewGroup parent = (ViewGroup) view.getParent();
			for (int i = parent.indexOfChild(view); i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				int[] at = new int[2];
				child.getLocationInWindow(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				if (child == view) {
					canvas.drawBitmap(surface(activity), 0, 0, null);
				} else if (child.getVisibility() == View.VISIBLE) {
					child.draw(canvas);
				}
				canvas.restore();
			}
		}
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** MediaPlayer needs media info in the host; the splash loads the sounds before any game. */
	static void prepareSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		SoundManager.initSounds(app());
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Lets the game thread run, and the main looper with it, until the check holds (5 s at most). */
	static void waitFor(Check check) throws Exception {
		waitFor(check, 5);
	}

	/**
	 * The check reads the game under its thread's lock, which the thread holds for each tick, so it
	 * sees the game between ticks; waiting on that lock lets the thread tick meanwhile.
	 */
	static void waitFor(Check check, int seconds) throws Exception {
		Object game = C23View.getThread() != null ? C23View.getThread() : Host.class;
		synchronized (game) {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (!check.ok() && System.currentTimeMillis() < end) {
				game.wait(50);
				ShadowLooper.idleMainLooper();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets the game run for the given time, as a player waits. */
	static void let(int millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		waitFor(new Check() {
			public boolean ok() {
				return System.currentTimeMillis() >= end;
			}
		}, millis / 1000 + 1);
	}

	static Bitmap surface(Activity activity) {
		DrawingSurfaceShadow shadow = Shadow.extract(activity.findViewById(R.id.catch23));
		return shadow.getFakeSurfaceHolder()._bitmap;
	}

	/** Ends every activity started here, so no game thread outlives its test. */
	static void finishAll() {
		for (ActivityController<? extends Activity> controller : _started) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		_started.clear();
	}
}
