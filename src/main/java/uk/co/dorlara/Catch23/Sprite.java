package uk.co.dorlara.Catch23;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Object that represents our sprite and its positional data and handles
 * animation. Once initialised can be drawn on to a canvas with only the x,y
 * position needed.
 */
public class Sprite {

	private Bitmap _bitmap;
	private int _xPos;
	private int _yPos;
	private int _spriteWidth;
	private int _spriteHeight;
	/**
     * The number of milliseconds each animation frame is shown for.
     */
	private int _fps;
	/**
     * The game time at which the current animation frame was started
     */
	private long _frameTimer = 0;
	/**
     * The number of frames that make up the animation
     */
	private int _noOfFrames;
	/**
     * The number of the frame that is currently being displayed
     */
	private int _currentFrame;
	/**
     * The rectangle of the current frame within the bitmap sheet
     */
	private Rect _sptRectangle = new Rect(0, 0, 0, 0);

	public Sprite() {
		_frameTimer = 0;
		_currentFrame = 0;
	}

	/**
     * The Sprite needs to know the bitmap sheet to use with it and the width
     * and height of each frame of the animation used. We also need to know how fast 
     * the animation should run (FPS) and how many frames the animations has.
     * 
     * @param bitmap
     * @param startXPos
     * @param startYPos
     * @param frameWidth
     * @param frameHeight
     * @param fps
     * @param frameCount
     */
	public void initialise(Bitmap bitmap, int startXPos, int startYPos, int frameWidth, int frameHeight, int fps, int frameCount) {
		// Stores the sheet and frame size and shows frame 0. The fps argument becomes milliseconds
		// per frame: 10 gives 100 ms. 0 throws ArithmeticException, and anything above 1000 gives
		// 0, so every call to update then advances.
		_bitmap = bitmap;

		// Set our position declaring the top left of the sprite
		_xPos = startXPos;
		_yPos = startYPos;

		_sptRectangle.top = 0;
		// The chained assignment keeps the frame size for stepping the source rectangle and sizing
		// the default destination.
		_sptRectangle.bottom = _spriteHeight = frameHeight;
		_sptRectangle.left = 0;
		_sptRectangle.right = _spriteWidth = frameWidth;

		// The FPS determines how fast the animation will run
		_fps = 1000 / fps;
		_noOfFrames = frameCount;

	}

	/**
	 * Advances one frame only once more than _fps ms have passed since the last advance. Returns
	 * true on the call that wraps back to frame 0, so once per full cycle.
	 */
	public boolean update(long gameTime) {
		boolean finished = false;


		if (gameTime > _frameTimer + _fps) {
			_frameTimer = gameTime;

			// Increment the frame
			_currentFrame += 1;

			if (_currentFrame >= _noOfFrames) {
				_currentFrame = 0;
				finished = true;
			}

			// Define the bounding rectangle of the next frame
			_sptRectangle.left = _currentFrame * _spriteWidth;
			// Frames sit side by side in one row: frame 2 of 32-pixel frames spans x 64 to 96.
			_sptRectangle.right = _sptRectangle.left + _spriteWidth; 
		}

		return finished;
	}
	
	/**
     * Draws the sprite at the set defined location and also uses the sprites bounding box
     * as defined in the initialise method. 
     * @param canvas
     */

	public void draw(Canvas canvas) {
		// Draws unscaled at the stored position.
		Rect dest = new Rect(_xPos, _yPos, _xPos + _spriteWidth,
				_yPos + _spriteHeight);
		canvas.drawBitmap(_bitmap, _sptRectangle, dest, null);
	}

	public void draw(Canvas canvas, int newWidth, int newHeight) {
		// Stretches the current frame to the given size at the stored position.
		Rect dest = new Rect(_xPos, _yPos, _xPos + newWidth, _yPos + newHeight);
		canvas.drawBitmap(_bitmap, _sptRectangle, dest, null);
	}

	/**
	 * Draws at the given position; the stored position is left unchanged.
	 */
	public void draw(Canvas canvas, int startXPos, int startYPos, int newWidth, int newHeight) {
		Rect dest = new Rect(startXPos, startYPos, startXPos + newWidth,
				startYPos + newHeight);
		canvas.drawBitmap(_bitmap, _sptRectangle, dest, null);
	}

	public int getXPos() {
		return _xPos;
	}

	public int getYPos() {
		return _yPos;
	}

	public int getWidth() {
		return _spriteWidth;
	}

	public int getHeight() {
		return _spriteHeight;
	}

	public void setXPos(int value) {
		_xPos = value;
	}

	public void setYPos(int value) {
		_yPos = value;
	}

}
