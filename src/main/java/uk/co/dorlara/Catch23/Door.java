/*
 * Keeps every door of the game world in one shared static array and saves or restores their flag
 * bytes. create sizes the array and add fills each slot. Only after that can init, findDoor and
 * the save and load methods run, since they dereference every element they visit. Each door's
 * _flags byte holds its room number together with the ROOM_ITEM_USED bit.
 */
package uk.co.dorlara.Catch23;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Door extends WorldObject {

	// Index of the safe door in the doors array.
	public static final int SAFE_INDEX = 38;

	public static final byte DBOMB = 0;
	public static final byte DRADIO = 1;
	public static final byte DBATTS = 2;
	public static final byte DSAFE = 3;
	public static final byte DBOOBY = 4;

	public static volatile Door[] doors = null;

	Door(int x, int z, int roomNo, int state) {
		super(x, z, (byte) roomNo, state);
	}

	public static void create(int numDoors) {
		doors = new Door[numDoors];
		Log.w(Door.class.getName(), "Create - Door len: " + doors.length);
	}

	/**
	 * Clear the two upper flag bits of all doors
	 */
	public static void init() {
		final int l = doors.length;
		for (int i = 0; i < l; i++) {
			final Door door = doors[i];
			// Masking with 0x3f clears bits 6 and 7 and keeps bits 0 to 5.
			door._flags &= 0x3f;
		}
	}

	public static void add(int i, Door door) {
		doors[i] = door;
	}

	/**
	 * Linear search by grid position; it returns the first match, or null when no door sits at x,
	 * z.
	 */
	public static Door findDoor(int x, int z) {
		final int l = doors.length;
		for (int i = 0; i < l; i++) {
			final Door door = doors[i];
			if (door._x == x && door._z == z)
				return door;
		}
		return null;
	}

	public boolean getItemUsed() {
		return (_flags & ROOM_ITEM_USED) == ROOM_ITEM_USED;
	}

	public void setItemUsed() {
		_flags |= ROOM_ITEM_USED;
	}

	public int getRoomNo() {
		// Removing the ROOM_ITEM_USED bit leaves the room number, so setItemUsed does not change
		// it.
		return _flags & ~ROOM_ITEM_USED;
	}

	public static boolean saveGame(DataOutputStream dos) throws IOException {
		dos.writeUTF("DoorLen");
		dos.writeInt(doors.length);

		final int l = doors.length;
		for (int i = 0; i < l; i++) {
			final Door door = doors[i];
			dos.writeByte(door._flags);
		}
		return true;
	}

	/**
	 * Reads the layout saveGame writes: the "DoorLen" tag, the count, then one flag byte per door
	 * in array order. The doors must already be in the array, because only their flags are
	 * overwritten.
	 */
	public static boolean loadGame(DataInputStream dis) throws IOException {
		if (!dis.readUTF().equalsIgnoreCase("DoorLen"))
			throw new IOException();

		final int DOORS = dis.readInt();
		Log.i("door", "Doors: " + DOORS + ".");
		for (int d = 0; d < DOORS; d++) {
			final Door door = doors[d];
			door._flags = dis.readByte();
		}
		return true;
	}
}
