/*
 * Stand-in for android.util.FloatMath, which the Android SDK dropped after API level 22; Map and
 * Bomb still call it. Only the member they call, doing the real work.
 */
package android.util;

public class FloatMath {
	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
