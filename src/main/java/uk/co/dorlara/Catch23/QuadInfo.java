/*
 * Plain holder pairing a quadrant number, starting at 1, with its WorldObject array, which is null
 * until set.
 */
package uk.co.dorlara.Catch23;

class QuadInfo {
	int _quadNo = 1;
	WorldObject _quadBlds[] = null;
}
