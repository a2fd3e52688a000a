/*
 * Holds a world object's two coordinates, a type byte and a byte of single-bit state flags, and
 * can be rebuilt from a Parcel through CREATOR.
 */
package uk.co.dorlara.Catch23;

import android.os.Parcel;
import android.os.Parcelable;

class WorldObject implements Parcelable {

    public static final byte DEADFLAG = (byte) 0x01;
    public static final byte SEENFLAG = (byte) 0x02;
    public static final byte DRAWNFLAG = (byte) 0x04;
    public static final byte ENTERFLAG = (byte) 0x08;
    public static final byte EXITFLAG = (byte) 0x10;

    public static final byte ROOM_ITEM_USED = 0x40;
    public static final byte ATAKFLAG = (byte) 0x80;
    /**
     * Uses the same bit as ATAKFLAG, so a test for either one matches both.
     */
    public static final byte LINKEDFLAG = (byte) 0x80;

    int _x;
    int _z;
    byte _type;
    byte _flags;

    WorldObject(int x, int z, byte type, int flags) {
        _x = x;
        _z = z;
        _type = type;
        // The cast keeps only the low 8 bits; for example, DEADFLAG | ATAKFLAG = 0x81 is stored as
        // the byte -127.
        _flags = (byte) flags;
    }

    /**
     * Reads x, z, type and flags in that order, so the parcel must hold them as two ints then two
     * bytes.
     */
    WorldObject(Parcel in) {
        _x = in.readInt();
        _z = in.readInt();
        _type = in.readByte();
        _flags = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Lets Parcel rebuild single WorldObject instances and arrays of them.
     */
    public static final Creator<WorldObject> CREATOR = new Creator<WorldObject>() {
        @Override
        public WorldObject createFromParcel(Parcel parcel) {
            return new WorldObject(parcel);
        }

        @Override
        public WorldObject[] newArray(int i) {
            return new WorldObject[i];
        }
    };
}
