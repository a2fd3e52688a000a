package uk.co.dorlara.Catch23.GestureDetector;

import android.view.MotionEvent;

/**
 * A pinch detector: fed every touch event, it reports the span, focus and the two fingers of the
 * pinch in progress.
 */
public interface IScaleGestureDetector {
    boolean onTouchEvent(MotionEvent motionEvent);

    boolean isInProgress();

    float getFocusX();

    float getFocusY();

    float getCurrentSpan();

    float getPreviousSpan();

    float getScaleFactor();

    long getTimeDelta();

    long getEventTime();

    float getTopFingerX();

    float getTopFingerY();

    float getTopFingerDeltaX();

    float getTopFingerDeltaY();

    float getBottomFingerX();

    float getBottomFingerY();

    float getBottomFingerDeltaX();

    float getBottomFingerDeltaY();
}
