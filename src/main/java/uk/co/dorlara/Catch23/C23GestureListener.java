/*
 * Turns callbacks from an Android GestureDetector into InputObject actions sent through
 * C23View.sendToInputQueue, logging each one. Down, single-tap-up, show-press and long-press are
 * forwarded as they come. Scroll and fling are forwarded only when they pass distance and velocity
 * limits, which are given in dip and converted to pixels with the screen density.
 */
package uk.co.dorlara.Catch23;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class C23GestureListener extends GestureDetector.SimpleOnGestureListener
{
		private static final float SWIPE_MIN_DISTANCE_DIP = 130;
		private static final float SWIPE_THRESHOLD_VELOCITY_DIP = 325; 
		private static final float SCROLL_MIN_DISTANCE_DIP = 40;
		/**
		 * Pixels per dip from DisplayMetrics; 1.0 only until the constructor replaces it.
		 */
		float _densityGestureScale = 1.0f;
		Context _context = null;


		public C23GestureListener(Context c)
		{
			_context = c;
			_densityGestureScale = _context.getResources().getDisplayMetrics().density;
		}

		@Override
		public boolean onDown(MotionEvent e) 
		{
			Log.d("onDown", e.toString());
			C23View.sendToInputQueue(InputObject.ACTION_TOUCH_DOWN, e, null, 0,0);
			return true;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			Log.d("onSingleTapUp", e.toString());
			C23View.sendToInputQueue(InputObject.ACTION_TOUCH_SINGLETAPUP, e, null, 0,0);
			return true;
		}
		@Override
		public void onShowPress(MotionEvent e)
		{
			Log.d("onShowPress", e.toString());
			C23View.sendToInputQueue(InputObject.ACTION_TOUCH_SHOWPRESS, e, null, 0,0);
		}
		@Override
		public void onLongPress(MotionEvent e)
		{
			Log.d("onLongPress", e.toString());
			C23View.sendToInputQueue(InputObject.ACTION_TOUCH_LONGPRESS, e, null, 0,0);
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			Log.d("onScroll", e1.toString()+"|"+e2.toString()+" - "+distanceX+","+distanceY);
			// Rounded to pixels: at density 1.5, 40 * 1.5 + 0.5 = 60.5 gives 60.
			int min_distance = (int)(SCROLL_MIN_DISTANCE_DIP * _densityGestureScale + 0.5f);

			int scrollSizeX = (int)Math.abs(e1.getX()-e2.getX());
			int scrollSizeY = (int)Math.abs(e1.getY()-e2.getY());
			int scrollSize = Math.max(scrollSizeX, scrollSizeY);
			// Holds exactly when the larger of the two offsets from the gesture's start exceeds
			// min_distance. distanceX and distanceY, the step since the last callback, are passed
			// on unchanged.
			if(scrollSize == scrollSizeX && scrollSize > min_distance
					||
					scrollSize == scrollSizeY && scrollSize > min_distance
					)
			{
				C23View.sendToInputQueue(InputObject.ACTION_TOUCH_SCROLL, e1, e2, distanceX,distanceY);
			}
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			Log.d("onFling", e1.toString()+" * "+e2.toString()+" - "+velocityX+","+velocityY);
			// At density 1.5 these give 195 pixels and 488 pixels per second.
			int min_distance = (int)(SWIPE_MIN_DISTANCE_DIP * _densityGestureScale + 0.5f);
			int min_velocity = (int)(SWIPE_THRESHOLD_VELOCITY_DIP * _densityGestureScale + 0.5f);
			// One axis must pass both limits on its own. At density 1.5, a 200-pixel horizontal
			// move at 500 px/s passes even with no vertical movement.
			if (Math.abs(e1.getX() - e2.getX()) > min_distance
					&&
					Math.abs(velocityX) > min_velocity
					||
					Math.abs(e1.getY() - e2.getY()) > min_distance
					&&
					Math.abs(velocityY) > min_velocity)
			{
				C23View.sendToInputQueue(InputObject.ACTION_TOUCH_FLING, e1, e2, velocityX,velocityY);
			}

			return true;
		}

	}
