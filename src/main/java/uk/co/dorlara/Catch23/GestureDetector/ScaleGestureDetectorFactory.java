/*
 * Picks a scale gesture detector for the running Android version, handing back either a working
 * one or the no-op one behind the same interface.
 */
package uk.co.dorlara.Catch23.GestureDetector;

import android.content.Context;
import android.os.Build;

public class ScaleGestureDetectorFactory {
    private ScaleGestureDetectorFactory() {

    }

    public static IScaleGestureDetector createScaleGestureDetector(Context ctx, ScaleGestureDetector.OnScaleGestureListener listener) {
        // ECLAIR is API level 5; older devices get the dummy detector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            return new ScaleGestureDetector(ctx, listener);
        }
        return new DummyScaleGestureDetector();
    }
}
