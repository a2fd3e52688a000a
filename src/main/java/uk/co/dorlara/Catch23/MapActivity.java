/*
 * Shows the game world as a scrollable, zoomable bitmap with markers. onCreate decodes the map,
 * derives scales from its decoded size and reads the hero and link positions from the intent. Each
 * time the window regains focus, setBitmap paints the link pin and door markers onto a copy of the
 * map, while the hero's spot is a separate pulsing view placed by matrix. Zoom buttons and pinches
 * both go through zoomIn and zoomOut, which clamp _scaling and rebuild the one shared _matrix,
 * first for the map and then for the location. Drags and d-pad releases change the shared scroll
 * offsets and scroll both views together.
 */
package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import uk.co.dorlara.Catch23.GestureDetector.IScaleGestureDetector;
import uk.co.dorlara.Catch23.GestureDetector.ScaleGestureDetector;
import uk.co.dorlara.Catch23.GestureDetector.ScaleGestureDetectorFactory;

public class MapActivity extends Activity {
	/**
	 * Map pixels per game unit at the 800 by 543 reference size; across 256 units they give
	 * 2.1640625 × 256 = 554 and 1.8046875 × 256 = 462, matching MAP_ZONES_WIDTH and
	 * MAP_ZONES_HEIGHT.
	 */
	static final float GAMEUNIT_SCALEX = 2.1640625f;
	static final float GAMEUNIT_SCALEZ = 1.8046875f;
	static final int OFFSETZ = 497;
	static final float MAP_BMP_BORDER_LEFT = 52f; // Border on the left of the map
	static final float MAP_BMP_BORDER_TOP  = 35f; // and on top
	static final float MAP_BMP_WIDTH = 800, MAP_BMP_HEIGHT = 543;
	static final float MAP_ZONES_WIDTH = 554f;
	static final float MAP_ZONES_HEIGHT = 462f;
	/**
	 * Set in onCreate from the decoded bitmap's size; being static, they are shared by every
	 * instance of the activity.
	 */
	static float _densScaleX, _densScaleZ, _gameScaleX, _gameScaleZ;
	
	ImageView _bgnd;
	ImageView _location;
	ZoomControls _zoomer;
	Bitmap _bmpMap, _bmpPin, _bmpSafeRoom, _bmpSpyRoom;
	float _x = 0f, _y = 0f;
	float _heroX, _heroZ, _linkX, _linkZ;
	/**
	 * Edges of the 256 by 256 unit area on the decoded bitmap, in its pixels; _left and _top are
	 * the origins for every marker position.
	 */
	float _left, _right, _top, _bottom;
	/**
	 * Scroll position applied to both _bgnd and _location so the marker stays over the map; it is
	 * saved and restored across recreation.
	 */
	int _canvasXOffset;
	int _canvasYOffset;
	IScaleGestureDetector _scaleDetector;
	Matrix _matrix = new Matrix();
	/**
	 * Uptime deadline after which HideZoomRunnable may hide the zoom controls; each showZoom
	 * pushes it forward.
	 */
	long hideZoomAfterMs;
	HideZoomRunnable hideZoomInstance = new HideZoomRunnable();
	static final long ZOOM_HIDE_DELAY_MS = 2500;
    /**
     * Current zoom factor, kept between MIN_SCALE and MAX_SCALE by zoomIn and zoomOut and applied
     * to both views' matrices.
     */
    float _scaling = 1f;
		
	// Scale
	static final float MIN_SCALE = 0.25f;
	static final float MAX_SCALE = 2.0f;
	static final float SCALE_STEP_IN = 1.1f;
	static final float SCALE_STEP_OUT = 0.9f;
    
	// Constructor
	public MapActivity() {
		// Passes false because the image views are not found yet; only _matrix, initialised above,
		// is touched.
		setMapMatrix(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapview);
		
		// Image views
		_location = (ImageView)findViewById(R.id.imgLocation);
		_bgnd = (ImageView)findViewById(R.id.imgMap);

		// Resources
		Context ctxt = getApplicationContext();
		Resources res = ctxt.getResources();
		_bmpMap = BitmapFactory.decodeResource(res, R.drawable.c23_map);
		// Ratio of the decoded size to the 800 by 543 reference, which covers density scaling of
		// the resource; a 1200 pixel wide decode gives 1.5, so _gameScaleX becomes about 3.246.
		_densScaleX = _bmpMap.getWidth() / MAP_BMP_WIDTH;
		_densScaleZ = _bmpMap.getHeight() / MAP_BMP_HEIGHT;
		_gameScaleX = _densScaleX * GAMEUNIT_SCALEX;
		_gameScaleZ = _densScaleZ * GAMEUNIT_SCALEZ;
		// With a density scale of 1 these give left 52, right 52 + 554 = 606, top 35 and bottom 35
		// + 462 = 497.
		_left = _densScaleX * MAP_BMP_BORDER_LEFT;
		_right =  _densScaleX * MAP_BMP_BORDER_LEFT + _gameScaleX * 256;
		_top = _densScaleZ * MAP_BMP_BORDER_TOP;
		_bottom = _densScaleZ * MAP_BMP_BORDER_TOP + _gameScaleZ * 256;
		_bmpPin= BitmapFactory.decodeResource(res, R.drawable.pushpin);
		_bmpSafeRoom = BitmapFactory.decodeResource(res, R.drawable.safe_here);
		_bmpSpyRoom = BitmapFactory.decodeResource(res, R.drawable.spy_here);

		// Convert World map co-ords to x-y co-ords
		Bundle bnd = getIntent().getExtras();
		
		// Shifting right by 5 divides world coordinates by 32, rounding down, to get map units;
		// 4096 becomes 128.
		_heroX = (bnd.getInt("uk.co.dorlara.Catch23.HeroX") >> 5);
		_heroZ = (bnd.getInt("uk.co.dorlara.Catch23.HeroZ") >> 5);
		_linkX = (bnd.getInt("uk.co.dorlara.Catch23.LinkX") >> 5);
		_linkZ = (bnd.getInt("uk.co.dorlara.Catch23.LinkZ") >> 5);
		
		// A recreated activity keeps its zoom and scroll instead of recentring on the hero.
		if (savedInstanceState != null) {
			_scaling = savedInstanceState.getFloat("scaling");
			_canvasXOffset = savedInstanceState.getInt("canvasXOffset");
			_canvasYOffset = savedInstanceState.getInt("canvasYOffset");
		} else {
			// Centre map on heroes location
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth(); 
			int height = display.getHeight(); 
			// Puts the hero's bitmap position at the screen centre; at density 1, hero X 128 lies
			// at 52 + 277 = 329, so a 480 pixel wide screen gives offset 89.
			_canvasXOffset = (int)(_left + _gameScaleX * _heroX - width / 2);
			// scrolling axis is x = EAST, y = SOUTH, so Z axis is reversed
			_canvasYOffset = (int)(_top + (_gameScaleZ * (256 - _heroZ) - height / 2));
		}
		_bgnd.scrollTo(_canvasXOffset, _canvasYOffset);
		_location.scrollTo(_canvasXOffset, _canvasYOffset);
		
		// Zoom in and out buttons
		_zoomer = (ZoomControls) findViewById(R.id.zoomer);
        _zoomer.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomIn(MapActivity.this, SCALE_STEP_IN);
			}
		});
        _zoomer.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomOut(MapActivity.this, SCALE_STEP_OUT);
			}
		});
                
		// Fed every touch event in onTouchEvent; its listener routes pinches into zoomIn and
		// zoomOut.
		_scaleDetector = ScaleGestureDetectorFactory.createScaleGestureDetector( ctxt,  new  ScaleListener() );
		
        // Show tip
		boolean tipsEnabled = PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(Preferences.PREFS_ISTIPSON, true);
        if (tipsEnabled) {
        	Toast.makeText(this, R.string.msg_openmap, Toast.LENGTH_SHORT).show();
        }
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time focus returns, resets _matrix to the current zoom, recomposes the map and
		// restarts the marker animation.
		if (hasFocus) {
			setMapMatrix(false);
			setBitmap();
		}
	}
	
	void setBitmap() {
		// Work space for drawing on
		Bitmap bmp = Bitmap.createBitmap(_bmpMap.getWidth(), _bmpMap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas cvs = new Canvas();
		cvs.setBitmap(bmp);
		// Background map
		cvs.drawBitmap(_bmpMap, 0, 0, null);

		// Location of hero
		float locationScaleX = getHeroXOnBitmap();
		float locationScaleZ = getHeroYOnBitmap();
				
		// Location of Link
		float linkScaleX = _left + _gameScaleX * (_linkX );
		float linkScaleZ = _top + _gameScaleZ * (256 - _linkZ ); 			
		// The pin's bottom edge sits on the link point, and the point lies an eighth of the pin's
		// width in from its left edge.
		cvs.drawBitmap(_bmpPin, linkScaleX - _bmpPin.getWidth() / 8, linkScaleZ - _bmpPin.getHeight(), null);		

		boolean debugMode = C23View.getThread()._showDebugInfo;
		// Safe rooms
		if (debugMode) {
			// In debug mode show all doors, marking the blown ones
			for (int i = 0; i <= 16; i++) {
				Door door = Door.doors[i];
				WorldObject bld = Map.findDoor(door._x, door._z);
				// A linked door counts as opened. Map.findDoor must return an object for every door.
				boolean opened = (bld._flags & WorldObject.LINKEDFLAG) != 0;
				float wldScaleX = _left + _gameScaleX * (door._x >> 5);
				float wldScaleZ = _top + _gameScaleZ * (256 - (door._z >> 5));
				// Icons are anchored bottom-centre on the door, and _bmpSpyRoom's size serves as
				// the anchor for both icons.
				cvs.drawBitmap(opened ? _bmpSafeRoom : _bmpSpyRoom, wldScaleX - _bmpSpyRoom.getWidth()/2, wldScaleZ - _bmpSpyRoom.getHeight(), null);
			}
		} else {
			// In Live mode show only safe rooms
			for (int i = Door.SAFE_INDEX; i <= 48; i++) {
				float wldScaleX = _left + _gameScaleX * (Door.doors[i]._x >> 5);
				float wldScaleZ = _top + _gameScaleZ * (256 - (Door.doors[i]._z >> 5));
				cvs.drawBitmap(_bmpSafeRoom, wldScaleX - _bmpSafeRoom.getWidth()/2, wldScaleZ - _bmpSafeRoom.getHeight(), null);
			}
		}
		
		// The MATRIX scale type makes the view draw through its image matrix, so _matrix, still
		// scale-only from setMapMatrix, sets the zoom; it is handed over here before
		// setLocationMatrix resets it.
		_bgnd.setScaleType(ImageView.ScaleType.MATRIX);
        _bgnd.setImageMatrix(_matrix);
		_bgnd.setImageBitmap(bmp);

		// Alpha animations for My location
        Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.pulse_alpha);
        _location.startAnimation(animFadeIn);
        // set location symbol matrix
        setLocationMatrix(locationScaleX, locationScaleZ);
	}

	
	private float getHeroXOnBitmap() {
		return _left + _gameScaleX * (_heroX  );
	}

	private float getHeroYOnBitmap() {
		// Z runs north while the bitmap's y runs down, so unit 256 lands on _top and unit 0 on
		// _bottom.
		return _top + _gameScaleZ * (256 - _heroZ);
	}

	/**
	 * Translating before scaling scales the offset too, so the marker follows its map point: at
	 * zoom 2, map pixel 329 and the marker anchor both land at 658.
	 */
	private void setLocationMatrix(float locationScaleX, float locationScaleZ) {
		_matrix.reset();
		_matrix.postTranslate(locationScaleX - _bmpSpyRoom.getWidth()/2, locationScaleZ - _bmpSpyRoom.getHeight());
		_matrix.postScale(_scaling, _scaling);
		_location.setImageMatrix(_matrix);
		_location.invalidate();	
	}	
	
	private void setMapMatrix(boolean invalidate) {
		// Scaling only, with no translation, because panning is done by scrolling the views.
		_matrix.reset();
		_matrix.postScale(_scaling, _scaling);
		if (invalidate) {
	        _bgnd.setImageMatrix(_matrix);
	        _bgnd.invalidate();
		}
	}

	// Zoom in 
    void zoomIn(MapActivity actv, float stepScale) {
    	// Multiplies rather than adds, so repeated steps compound; 1.9 × 1.1 = 2.09 is clamped to
    	// 2.0 and zoom-in is disabled.
    	_scaling *= stepScale;
    	if ( _scaling > MAX_SCALE) {
    		_scaling = MAX_SCALE;
     		_zoomer.setIsZoomInEnabled(false);
    	} 
    	_zoomer.setIsZoomOutEnabled(true);
    	// Map first, then location, because both rebuild the same _matrix.
    	setMapMatrix(true);
    	setLocationMatrix(getHeroXOnBitmap(), getHeroYOnBitmap());
    	showZoom();
  
		Log.d("Zoomer", "IN " + _scaling);    	
    }
	
    // Zoom out
    void zoomOut(MapActivity actv, float stepScale) {
    	_scaling *= stepScale;
    	// 0.27 × 0.9 = 0.243 is clamped to 0.25 and zoom-out is disabled; reaching exactly 0.25
    	// also disables it.
    	if ( _scaling <= MIN_SCALE) {
    		_scaling = MIN_SCALE;
     		actv._zoomer.setIsZoomOutEnabled(false);
    	} 
    	_zoomer.setIsZoomInEnabled(true);
    	setMapMatrix(true);
    	setLocationMatrix(getHeroXOnBitmap(), getHeroYOnBitmap());
    	showZoom();
    	
 		Log.d("Zoomer", "OUT " + _matrix.toString());    	
    }

    // Shows the zoom controls until ZOOM_HIDE_DELAY_MS after their last use
    void showZoom() {
    	_zoomer.show();
    	hideZoomAfterMs = SystemClock.uptimeMillis() + ZOOM_HIDE_DELAY_MS;
    	// Each call posts another runnable; earlier ones still run but do nothing because the
    	// deadline has moved on.
    	_zoomer.postDelayed(hideZoomInstance, ZOOM_HIDE_DELAY_MS);
    }
	
	// The user has touched the screen
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
	    // The scale detector sees every event before the drag handling below.
	    _scaleDetector.onTouchEvent(event);  
	    float x,y;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d("Map","Hero " + _heroX + "," + _heroZ);
			showZoom();
			_x = event.getX();
			_y = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moving the finger 20 pixels left gives x = 20 and raises the offset by 20, so the
			// map follows the finger; the stored position is then updated so each move adds only
			// its own step.
			x = _x - event.getX();
			y = _y - event.getY();
			_canvasXOffset = (int)(_canvasXOffset + x);
			_canvasYOffset = (int)(_canvasYOffset + y);
			_bgnd.scrollTo(_canvasXOffset, _canvasYOffset);
			_location.scrollTo(_canvasXOffset, _canvasYOffset);
			_x = event.getX();
			_y = event.getY();
		}
		return true;
	}

	// Cursor key UP
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
        // Each release moves the view by 10 pixels; other keys leave the offsets unchanged but
        // still rescroll.
        case KeyEvent.KEYCODE_DPAD_DOWN: _canvasYOffset -= 10; break;
        case KeyEvent.KEYCODE_DPAD_UP: _canvasYOffset += 10; break;
        case KeyEvent.KEYCODE_DPAD_LEFT: _canvasXOffset += 10; break;
        case KeyEvent.KEYCODE_DPAD_RIGHT: _canvasXOffset -= 10; break;
		}
		_bgnd.scrollTo(_canvasXOffset, _canvasYOffset);
		_location.scrollTo(_canvasXOffset, _canvasYOffset);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match those read back in onCreate.
		outState.putFloat("scaling", _scaling);
		outState.putInt("canvasXOffset", _canvasXOffset);
		outState.putInt("canvasYOffset", _canvasYOffset);
	}
	
	// GestureDetector
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	
		/**
		 * Factors above 1 zoom in, and the rest, including exactly 1, go to zoomOut, where
		 * multiplying by 1 leaves the scale unchanged.
		 */
		public boolean onScale(ScaleGestureDetector sgd) {
			float factor = sgd.getScaleFactor();
			Log.d("PINCH Zoomer**", factor + "");
 
	    	if (factor > 1) {
	    		zoomIn(MapActivity.this, factor);
	    	} else {
	    		zoomOut(MapActivity.this, factor);
	    	}
			return true;
    	}
    }

	private class HideZoomRunnable implements Runnable {	
		public void run() {
			// Hides only once the latest deadline set by showZoom has passed.
			if (SystemClock.uptimeMillis() >= hideZoomAfterMs) {
				_zoomer.hide();
			}
		}
	}

}
