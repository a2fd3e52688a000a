package uk.co.dorlara.Catch23;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Alert timers for 16 quadrants. Callers pass 1-based quadrant numbers.
 */
class QuadrantTimer {
	
	// Alerts
	static boolean _qstDiv = false;
	static int[] _qstTab = new int[16];
	
	// Quadrant Status Table (QST): each quadrant has an associated alert status.

    public static void init(int quadNo) {
		for (int i = 0; i < _qstTab.length; i++) {
			_qstTab[i] = 0;
		}
		// The starting quadrant gets 256 ticks. Slot 5 gets 1<<24 = 16777216.
		_qstTab[quadNo - 1] = ( 1 << 8 );
		_qstTab[5 ] = (1 << 24);
   }
	
	public static void effectAdjacent(int quadNo) {
		int num = quadNo - 1;
		// A 0 ends a row. The entries are quadrant numbers, so each is one above its slot.
		for (int i = 0; i < _adjacentQuadrants[num].length; i++) {
			int adj = _adjacentQuadrants[num][i] - 1;
			if (adj < 0) {
				break;
			}
			// Lowers the timer by 100 with a floor of 0: 150 becomes 50, and 80 becomes 0.
			_qstTab[adj] = ( _qstTab[adj] - 100 > 0 ? _qstTab[adj] - 100 : 0 );
		}
		// Adds 500 while the value is at most 524, otherwise sets 1024. So 400 becomes 900, and
		// 600 becomes 1024.
		_qstTab[num] = ( _qstTab[num] + 500 <= 1024 ? _qstTab[num] + 500 : 1024 );
	}
 
	public static int update(int quadNo) {
		// Each quadrant has a timer that is decremented every other game tick
		if (_qstDiv) {
			for (int i = 0; i < 16; i++) {
				if (_qstTab[i] > 0) {
					_qstTab[i]--;
				}
			}
		}
		_qstDiv = ! _qstDiv;
		return _qstTab[quadNo - 1]; 
	}

	// List of adjacent quadrants for every quadrant
	static int [][] _adjacentQuadrants = {
		{2,4,5,0,0},
		{1,3,4,5,0},
		{2,0,0,0,0},
		{1,5,7,0,0},
		
		{1,2,4,8,9},
		{2,3,5,9,10,0},
		{4,8,11,12,0},
		{5,7,9,12,13},
		
		{5,8,10,13,14},
		{9,14,0,0,0},
		{7,12,13,0,0},
		{8,11,0,0,0},
		
		{8,9,11,12,14},
		{9,10,13,0,0},		
	};

	/**
	 * Format: the tag "QSTLen", a count, then that many ints. _qstDiv is not saved.
	 */
	public static boolean saveGame(DataOutputStream dos) throws IOException {
		dos.writeUTF("QSTLen");
		dos.writeInt(_qstTab.length);
		for (int i = 0; i < _qstTab.length; i++) {
			dos.writeInt(_qstTab[i]);
		}
		return true;
	}

	public static boolean loadGame(DataInputStream dis) throws IOException{
		
		// The tag is matched ignoring case. A mismatch throws IOException.
		if (!dis.readUTF().equalsIgnoreCase("QSTLen")) {
			throw new IOException();
		}
		int numQst = dis.readInt();
		System.out.println("QST: " + numQst + ".");
		// A count above 16 throws ArrayIndexOutOfBoundsException. Slots past a smaller count keep
		// their old values.
		for (int i = 0; i < numQst; i++) {
			_qstTab[i] = dis.readInt();
		}
		return true;
	}


}
