/*
 * Wraps the platform's pinch detector: every touch event first updates the two tracked finger
 * positions and is then handed to it. Its scale callback is relayed to the caller's listener with
 * this wrapper as the argument, so inside onScale the listener can read span and focus from the
 * platform detector through this object, along with the finger positions from the same event.
 */
package uk.co.dorlara.Catch23.GestureDetector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detection handed on to the platform's detector, which calls the listener with this
 * detector. The top finger is the pointer nearer the top of the screen, the bottom finger the
 * other one; their deltas are the moves since the previous two-finger event.
 */
public class ScaleGestureDetector implements IScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);
    }

    /**
     * A default listener that returns false for every scale step.
     */
    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    }

    private final android.view.ScaleGestureDetector _detector;
    private float _topX, _topY, _topDX, _topDY;
    private float _bottomX, _bottomY, _bottomDX, _bottomDY;

    public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
        _detector = new android.view.ScaleGestureDetector(context,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(android.view.ScaleGestureDetector detector) {
                        // Passes this wrapper, not the platform detector, so the listener can
                        // reach the finger getters as well.
                        return listener.onScale(ScaleGestureDetector.this);
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only pointers 0 and 1 are read. The top finger is the one with the smaller y, since
        // screen y grows downward; on a tie, pointer 0 is the top finger. Each delta is measured
        // from that finger's position stored on the previous two-finger event.
        if (motionEvent.getPointerCount() >= 2) {
            int top = motionEvent.getY(0) <= motionEvent.getY(1) ? 0 : 1;
            float x = motionEvent.getX(top), y = motionEvent.getY(top);
            _topDX = x - _topX;
            _topDY = y - _topY;
            _topX = x;
            _topY = y;
            x = motionEvent.getX(1 - top);
            y = motionEvent.getY(1 - top);
            _bottomDX = x - _bottomX;
            _bottomDY = y - _bottomY;
            _bottomX = x;
            _bottomY = y;
        }
        // Every event is forwarded, with any pointer count, after the fingers are updated, so a
        // callback it fires sees this event's positions.
        return _detector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean isInProgress() {
        return _detector.isInProgress();
    }

    @Override
    public float getFocusX() {
        return _detector.getFocusX();
    }

    @Override
    public float getFocusY() {
        return _detector.getFocusY();
    }

    @Override
    public float getCurrentSpan() {
        return _detector.getCurrentSpan();
    }

    @Override
    public float getPreviousSpan() {
        return _detector.getPreviousSpan();
    }

    @Override
    public float getScaleFactor() {
        return _detector.getScaleFactor();
    }

    @Override
    public long getTimeDelta() {
        return _detector.getTimeDelta();
    }

    @Override
    public long getEventTime() {
        return _detector.getEventTime();
    }

    /**
     * The finger getters return the values stored by the last event with two or more pointers.
     */
    @Override
    public float getTopFingerX() {
        return _topX;
    }

    @Override
    public float getTopFingerY() {
        return _topY;
    }

    @Override
    public float getTopFingerDeltaX() {
        return _topDX;
    }

    @Override
    public float getTopFingerDeltaY() {
        return _topDY;
    }

    @Override
    public float getBottomFingerX() {
        return _bottomX;
    }

    @Override
    public float getBottomFingerY() {
        return _bottomY;
    }

    @Override
    public float getBottomFingerDeltaX() {
        return _bottomDX;
    }

    @Override
    public float getBottomFingerDeltaY() {
        return _bottomDY;
    }
}
