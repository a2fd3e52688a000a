package uk.co.dorlara.Catch23.GestureDetector;

import android.view.MotionEvent;

/**
 * No-op detector: it never consumes a touch, never reports a gesture in progress, and returns 0
 * for every value.
 */
public class DummyScaleGestureDetector implements IScaleGestureDetector {
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public float getFocusX() {
        return 0;
    }

    @Override
    public float getFocusY() {
        return 0;
    }

    @Override
    public float getCurrentSpan() {
        return 0;
    }

    @Override
    public float getPreviousSpan() {
        return 0;
    }

    /**
     * The scale factor is 0, not 1, so scaling by it collapses sizes; isInProgress is always
     * false, so check it first.
     */
    @Override
    public float getScaleFactor() {
        return 0;
    }

    @Override
    public long getTimeDelta() {
        return 0;
    }

    @Override
    public long getEventTime() {
        return 0;
    }

    @Override
    public float getTopFingerX() {
        return 0;
    }

    @Override
    public float getTopFingerY() {
        return 0;
    }

    @Override
    public float getTopFingerDeltaX() {
        return 0;
    }

    @Override
    public float getTopFingerDeltaY() {
        return 0;
    }

    @Override
    public float getBottomFingerX() {
        return 0;
    }

    @Override
    public float getBottomFingerY() {
        return 0;
    }

    @Override
    public float getBottomFingerDeltaX() {
        return 0;
    }

    @Override
    public float getBottomFingerDeltaY() {
        return 0;
    }
}
