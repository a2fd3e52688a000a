/*
 * Holds one world object with its float x and y bounds; init overwrites all five fields, so one
 * instance can be refilled and reused.
 */
package uk.co.dorlara.Catch23;

// SEEN ITEM OBJECT ============================================================
class SeenItem {

	// PROPERTIES --------------------------------------------------------------
	WorldObject _item;
	float		_xMin,_xMax,_yMin,_yMax;
 
	// METHODS -----------------------------------------------------------------
	void init(WorldObject item, float xmin, float xmax, float ymin, float ymax) {

		_item = item;
		_xMin = xmin;
		_xMax = xmax;
		_yMin = ymin;
		_yMax = ymax;
								
	}

}
