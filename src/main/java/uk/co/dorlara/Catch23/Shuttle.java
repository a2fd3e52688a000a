/*
 * Keeps shuttle records, each a grid x,z position with a step count and an angle, in the shared
 * C23Thread.shuttles array and looks one up by position. create sizes the array, add fills a slot
 * by index, and find scans it, so create must run before either of the others.
 */
package uk.co.dorlara.Catch23;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

class Shuttle implements Parcelable {

	int _x, _z, _steps, _angle;

	Shuttle(int x, int z, int steps, int angle) {
		_x = x;
		_z = z;
		_steps = steps;
		_angle = angle;
	}

    /**
     * Reads the four ints in the order x, z, steps, angle, so any writer must use the same order.
     */
    Shuttle(Parcel in) {
        _x 			= in.readInt();
        _z 			= in.readInt();
        _steps 		= in.readInt();
        _angle 		= in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<Shuttle> CREATOR = new Parcelable.Creator<Shuttle>() {
        public Shuttle createFromParcel(Parcel in) {
            return new Shuttle(in);
        }

		public Shuttle[] newArray(int size) {
			return new Shuttle[size];
		}

    };

	public static void create(int numShuts) 
	{
		C23Thread.shuttles = new Shuttle[numShuts];
	}

	public static void add(int shutNum, Shuttle shuttle) 
	{
		C23Thread.shuttles[shutNum] = shuttle;
	}

	public static Shuttle find(int x, int z)		
	{
		boolean found = false;
		Shuttle shuttle 	= null;
	
		int numShuttles = C23Thread.shuttles.length;
		// Linear scan that stops at the first entry whose x and z both match; every slot must
		// already hold a shuttle, since its fields are read without a null check.
		for (int sCount=0;sCount<numShuttles;sCount++)			
		{
			shuttle = C23Thread.shuttles[sCount];
			if ( (x == shuttle._x) && (z == shuttle._z) )
			{
				found = true;
				break;
			}
		}
		
		// With no match the loop leaves shuttle pointing at the last entry, so it is reset to null
		// here.
		if (! found) {
			Log.w("C23Thread","Shuttle NOT FOUND " + x + "," + z + "!");
			shuttle = null;
		}

		return shuttle;
	}
}
