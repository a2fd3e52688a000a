/*
 * Keeps up to three timed bombs in the static bombs array. add places an armed bomb in the first
 * spent slot. tick takes a clock string, recomputes each armed bomb's countdown and calls explode
 * once it reaches zero or less, and explode marks the slot spent again. getTimers only reads the
 * countdown text the last tick left behind. saveGame and loadGame write and read all three slots,
 * spent ones included, in the same field order after a "BombLen" tag.
 */
package uk.co.dorlara.Catch23;

import android.util.FloatMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds up to three timed bombs in a fixed static array. DEADFLAG set in _flags means the slot is
 * free or the bomb is spent; clear means armed and counting down.
 */
public class Bomb extends WorldObject {
	/**
	 * init and the default constructor fill slots with spent placeholders rather than nulls, so
	 * the static methods can read _flags of every slot.
	 */
	static Bomb[] bombs = {new Bomb(), new Bomb(), new Bomb()};
	/**
	 * Timer text; setCountdown reads its characters 0, 1, 3 and 4, so an armed bomb needs at least
	 * five characters here.
	 */
	String _time;
	String _countdown;
	byte _quadNo;

	public Bomb() {
		super(0, 0, Map.BOMB, 0);
		_flags |= DEADFLAG;
		_time = "";
		_countdown = "";
	}

	public Bomb(int x, int z, int quadNo, String time) {
		super(x, z, Map.BOMB, 0);
		_quadNo = (byte) quadNo;
		_flags = 0; // on
		_time = time;
		_countdown = "";
	}

	public static void init() {
		bombs[0] = new Bomb();
		bombs[0]._flags |= DEADFLAG;
		bombs[1] = new Bomb();
		bombs[1]._flags |= DEADFLAG;
		bombs[2] = new Bomb();
		bombs[2]._flags |= DEADFLAG;
	}

	/**
	 * Seconds come from the hour's units digit and the minutes, and the clock also adds its
	 * seconds at characters 6 and 7. The hour's tens digit is used only by the wrap check. For
	 * timer "12:00" and clock "11:30:00": 2*3600 - (1*3600 + 3*600) = 1800, so _countdown becomes
	 * "00:30:00" and 1800 is returned.
	 */
	int setCountdown(String clock) {
		int tmrSecs = (_time.charAt(1) - 48) * 60 * 60;
		tmrSecs += (_time.charAt(3) - 48) * 10 * 60;
		tmrSecs += (_time.charAt(4) - 48) * 60;

		int clkSecs = (clock.charAt(1) - 48) * 60 * 60;
		clkSecs += (clock.charAt(3) - 48) * 10 * 60;
		clkSecs += (clock.charAt(4) - 48) * 60;
		clkSecs += (clock.charAt(6) - 48) * 10;
		clkSecs += clock.charAt(7) - 48;

		// This applies only when the timer hour starts with '0' and the clock hour starts with
		// '2'. The clock then counts from 20:00 and the timer from midnight, so both are moved to
		// count from 22:00: 23:50 for 00:05 gives 15 minutes.
		if (_time.charAt(0) == '0' && clock.charAt(0) - 48 == 2) {
			clkSecs -= 7200; // take away 2 hrs
			tmrSecs += 7200; // add on 2 hrs
		}

		int timeDiff = tmrSecs - clkSecs;
		_countdown = String.format("%02d:%02d:%02d", timeDiff / 3600,
				timeDiff / 60 % 60, timeDiff % 60);

		return timeDiff;
	}

	public void explode() {
		C23Thread thread = C23View.getThread();

		// Marked spent before the effects run, so later ticks and getTimers skip this slot.
		_flags |= DEADFLAG;

		// sound goes before flatten
		thread.sndLargeExplosion();
		QuadrantTimer.effectAdjacent(_quadNo);

		// When flattenInRange reports true for radius 64 the hero takes 2500 damage; otherwise
		// only the distance check below can hurt.
		if (Map.flattenInRange(_x, _z, 64)) {
			thread.takeDamage(2500, C23Activity.getView().getContext()
					.getString(R.string.msg_blownup_link));
		} else {
			int dx = (int) thread._heroX - _x;
			int dz = (int) thread._heroZ - _z;
			// The distance is truncated to int before the test, so a hero 60 and 70 units away
			// (sqrt(8500) is about 92.2) still takes 25 damage.
			if ((int) FloatMath.sqrt(dx * dx + dz * dz) <= 92) {
				thread.takeDamage(25, "You blew yourself up!");
			}
		}
	}

	/**
	 * Counts the armed slots, then fills the array in slot order, because slot - timers-- gives 0
	 * for the first armed bomb and 1 for the next. With slots 0 and 2 armed, slot is 2, bomb 0
	 * lands at 2 - 2 = 0 and bomb 2 at 2 - 1 = 1.
	 */
	public static String[] getTimers(String clock) {
		int timers = 0;
		if ((bombs[0]._flags & DEADFLAG) == 0) {
			timers++;
		}
		if ((bombs[1]._flags & DEADFLAG) == 0) {
			timers++;
		}
		if ((bombs[2]._flags & DEADFLAG) == 0) {
			timers++;
		}

		String[] countdowns = new String[timers];

		int slot = timers;
		if ((bombs[0]._flags & DEADFLAG) == 0) {
			countdowns[slot - timers--] = bombs[0]._countdown;
		}
		if ((bombs[1]._flags & DEADFLAG) == 0) {
			countdowns[slot - timers--] = bombs[1]._countdown;
		}
		if ((bombs[2]._flags & DEADFLAG) == 0) {
			countdowns[slot - timers--] = bombs[2]._countdown;
		}
		return countdowns;
	}

	/**
	 * True exactly when add would find a slot to store a new bomb.
	 */
	public static boolean timerAvailable() {
		if ((bombs[0]._flags & DEADFLAG) != 0
				|| (bombs[1]._flags & DEADFLAG) != 0
				|| (bombs[2]._flags & DEADFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the first spent slot; if all three are armed the bomb is not stored.
	 */
	public static void add(Bomb bomb) {
		if ((bombs[0]._flags & DEADFLAG) != 0) {
			bombs[0] = bomb;
		} else if ((bombs[1]._flags & DEADFLAG) != 0) {
			bombs[1] = bomb;
		} else if ((bombs[2]._flags & DEADFLAG) != 0) {
			bombs[2] = bomb;
		}
	}

	/**
	 * The flag test comes first so spent slots neither recompute their countdown nor explode
	 * again.
	 */
	public static void tick(String clock) {
		if ((bombs[0]._flags & DEADFLAG) == 0
				&& bombs[0].setCountdown(clock) <= 0) {
			bombs[0].explode();
		}
		if ((bombs[1]._flags & DEADFLAG) == 0
				&& bombs[1].setCountdown(clock) <= 0) {
			bombs[1].explode();
		}
		if ((bombs[2]._flags & DEADFLAG) == 0
				&& bombs[2].setCountdown(clock) <= 0) {
			bombs[2].explode();
		}
	}

	/**
	 * The field order per slot must match loadGame exactly.
	 */
	public static boolean saveGame(DataOutputStream dos) throws IOException {
		dos.writeUTF("BombLen");
		for (int i = 0; i < bombs.length; i++) {
			dos.writeInt(bombs[i]._x);
			dos.writeInt(bombs[i]._z);
			dos.writeByte(bombs[i]._type);
			dos.writeByte(bombs[i]._flags);
			dos.writeUTF(bombs[i]._time);
			dos.writeByte(bombs[i]._quadNo);
		}
		return true;
	}

	/**
	 * Overwrites the fields of the bombs already in the array, so a slot saved as spent comes back
	 * spent through its flags byte.
	 */
	public static boolean loadGame(DataInputStream dis) throws IOException {
		if (!dis.readUTF().equalsIgnoreCase("BombLen")) {
			throw new IOException("Cannot read BombLen");
		}
		for (int i = 0; i < bombs.length; i++) {
			bombs[i]._x = dis.readInt();
			bombs[i]._z = dis.readInt();
			bombs[i]._type = dis.readByte();
			bombs[i]._flags = dis.readByte();
			bombs[i]._time = dis.readUTF();
			bombs[i]._quadNo = dis.readByte();
		}
		return true;
	}
}
