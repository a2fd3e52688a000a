package uk.co.dorlara.Catch23;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface: Robolectric's holder, but one that locks a Canvas on a Bitmap, so the game
 * really draws.
 */
@Implements(SurfaceView.class)
public class DrawingSurfaceShadow extends ShadowSurfaceView {

	public static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		public final Bitmap _bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			return new Canvas(_bitmap);
		}
	}

	private final BitmapHolder _holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return _holder;
	}

	@Override
	public BitmapHolder getFakeSurfaceHolder() {
		return _holder;
	}
}
